// Stand-in for the app's FFmpeg manager, which downloads and version-checks the native ffmpeg and
// media-maker libraries (native code that can't be had here). The "download" fetches nothing: it
// installs the media-maker stand-in library found on java.library.path (if one is built) into the
// app's lib directory, reporting its progress as the real one does, and marks the libraries present.
package com.ss.android.essay.lib.ffmpeg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ss.android.common.util.FileUtils;

import java.io.File;

public class FFmpegManager {
    /** The broadcast of the download's progress: int download_progress, 0..100, below 0 on failure. */
    public static final String ACTION_PROGRESS = "com.ss.android.lib.ffmpeg";
    static final String[] LIBS = {"nhmm_sf"};

    private static FFmpegManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean downloading;

    private FFmpegManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FFmpegManager getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegManager(context);
        }
        return instance;
    }

    /**
     * The directory (ending with a separator) holding the installed media-maker libraries, or null
     * before they are installed (the library is then loaded by name from the library path).
     */
    public static String getMMLibDir() {
        FFmpegManager manager = instance;
        if (manager == null || !manager.getMarker().exists()) {
            return null;
        }
        return manager.getLibDir().getPath() + File.separator;
    }

    public boolean needToDownloadFFmpeg() {
        return !getMarker().exists();
    }

    public boolean isDownloading() {
        return downloading;
    }

    /** Starts installing the libraries unless they are there or being installed. */
    public void startDownload() {
        if (downloading || !needToDownloadFFmpeg()) {
            return;
        }
        downloading = true;
        new Thread("FFmpegDownload") {
            @Override
            public void run() {
                boolean ok = true;
                File dir = getLibDir();
                dir.mkdirs();
                for (int i = 0; i < LIBS.length; i++) {
                    String name = System.mapLibraryName(LIBS[i]);
                    File source = findOnLibraryPath(name);
                    if (source != null) {
                        ok &= FileUtils.copyFile(source.getPath(), dir.getPath(), name);
                    }
                    report(50 * (i + 1) / LIBS.length);
                }
                try {
                    ok &= getMarker().createNewFile() || getMarker().exists();
                } catch (Exception e) {
                    ok = false;
                }
                final boolean success = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloading = false;
                        send(success ? 100 : -1);
                    }
                });
            }
        }.start();
    }

    /** Would compare the installed libraries' version with the server's; the stand-in's never change. */
    public void tryCheckFFmepgVersion() {
    }

    private void report(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(progress);
            }
        });
    }

    private void send(int progress) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_PROGRESS).putExtra("download_progress", progress));
    }

    private File getLibDir() {
        return new File(context.getFilesDir(), "mmlib");
    }

    private File getMarker() {
        return new File(getLibDir(), "installed");
    }

    private static File findOnLibraryPath(String name) {
        String path = System.getProperty("java.library.path", "");
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, name);
            if (!dir.isEmpty() && file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
