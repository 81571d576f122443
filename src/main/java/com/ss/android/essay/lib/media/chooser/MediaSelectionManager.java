package com.ss.android.essay.lib.media.chooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media the publish screen picks from, by kind (1: images, 4: videos), read from the
 * media store off the main thread.
 */
public class MediaSelectionManager {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 4;

    private static MediaSelectionManager instance;

    private final SparseArray<List<String>> media = new SparseArray<>();
    private Thread loader;
    /** The files picked for the post being written, in order. */
    private final List<MediaFile2> selected = new ArrayList<>();
    private boolean processing;

    public static synchronized MediaSelectionManager getInstance() {
        if (instance == null) {
            instance = new MediaSelectionManager();
        }
        return instance;
    }

    /** Loads every kind, unless something is loaded or loading already. */
    public synchronized void prepare() {
        if (media.size() == 0 && loader == null) {
            load(new int[] { TYPE_IMAGE, TYPE_VIDEO });
        }
    }

    /** Reads the given kinds again, in the background; a load still running is cancelled first. */
    public synchronized void load(final int[] types) {
        final Context context = NetworkUtils.getAppContext();
        if (context == null) {
            return;
        }
        // a load whose thread is no longer the current loader has been cancelled
        loader = new Thread("MediaSelectionLoad") {
            @Override
            public void run() {
                for (int type : types) {
                    List<String> paths = query(context, type, 0, 0);
                    synchronized (MediaSelectionManager.this) {
                        if (loader != this) {
                            return;
                        }
                        media.put(type, paths);
                    }
                }
                synchronized (MediaSelectionManager.this) {
                    if (loader == this) {
                        loader = null;
                    }
                }
            }
        };
        loader.start();
    }

    /** Forgets the picked files. */
    public synchronized void clear() {
        selected.clear();
        processing = false;
    }

    public synchronized List<MediaFile2> getSelectedFiles() {
        return new ArrayList<>(selected);
    }

    /** The picked files become these paths, in this order; a file already picked keeps its entry. */
    public synchronized void setSelectedPaths(List<String> paths) {
        List<MediaFile2> files = new ArrayList<>();
        for (String path : paths) {
            MediaFile2 file = null;
            for (MediaFile2 old : selected) {
                if (old.getPath().equals(path)) {
                    file = old;
                }
            }
            files.add(file != null ? file : new MediaFile2(path, path, null, 0));
        }
        selected.clear();
        selected.addAll(files);
    }

    public synchronized void removeFile(String path) {
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.get(i).getPath().equals(path)) {
                selected.remove(i);
            }
        }
    }

    public synchronized void replaceFile(int index, MediaFile2 file) {
        if (index >= 0 && index < selected.size()) {
            selected.set(index, file);
        }
    }

    /** Records what was done to the file (1 image processed, 4 video processed); source is who did it (0 the publish screen). */
    public synchronized void setFileState(int source, int state, MediaFile2 file) {
        file.state = state;
    }

    synchronized void startProcessing() {
        processing = true;
    }

    public synchronized void finishProcessing() {
        processing = false;
    }

    public synchronized boolean isProcessing() {
        return processing;
    }

    /** Stops a running load. */
    public synchronized void cancel() {
        loader = null;
    }

    /** Forgets what was loaded. */
    public synchronized void reset() {
        media.clear();
    }

    /** The paths of the kind's media, newest first; videos outside [minDuration, maxDuration] ms left out when maxDuration > 0. */
    static List<String> query(Context context, int type, int minDuration, int maxDuration) {
        Uri uri = type == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        boolean byDuration = type == TYPE_VIDEO && maxDuration > 0;
        String[] projection = byDuration ? new String[] { MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION }
                : new String[] { MediaStore.MediaColumns.DATA };
        List<String> paths = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                long duration = byDuration ? cursor.getLong(1) : 0;
                if (!byDuration || (duration >= minDuration && duration <= maxDuration)) {
                    paths.add(cursor.getString(0));
                }
            }
        } catch (RuntimeException e) {
            Logger.w("MediaSelectionManager", "media query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }
}
