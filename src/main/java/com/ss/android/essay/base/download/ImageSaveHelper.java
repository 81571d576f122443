/*
 * Downloads one image to the public Pictures directory on a new thread and reports the outcome
 * with a toast on the main thread. save resolves the URL through urlOf and rejects missing input
 * at once. The worker downloads under a size limit, counts the save as done only when the file
 * exists afterwards, and then registers it with the media scanner before posting the result. Each
 * call starts its own thread; calls share only the activity and the main handler.
 */
package com.ss.android.essay.base.download;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.newmedia.data.ImageInfo;

import org.json.JSONArray;

import java.io.File;

/**
 * Saves an image from the server into the device's Pictures folder, in the background, and tells the
 * user where it went (the gallery is told of the new file).
 */
public class ImageSaveHelper {
    /**
     * Size limit handed to the download: 10 × 1024 × 1024 bytes, that is 10 MiB.
     */
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageSaveHelper(Activity activity) {
        this.activity = activity;
    }

    public void save(ImageInfo image, final String fileName) {
        final String url = urlOf(image);
        // An empty URL or file name fails at once on the calling thread, and no thread is started.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(fileName)) {
            ToastUtils.showToast(activity, R.string.image_save_fail);
            return;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        new Thread("ImageSaveHelper") {
            @Override
            public void run() {
                boolean saved;
                // Any exception from the download is logged and counts as failure, so a toast is
                // still posted.
                try {
                    saved = NetworkUtils.download(MAX_IMAGE_BYTES, url, dir.getAbsolutePath(), fileName, null);
                } catch (Exception e) {
                    Logger.w("ImageSaveHelper", "save " + url + " failed: " + e);
                    saved = false;
                }
                final File file = new File(dir, fileName);
                // Both a true result from the download and a regular file at the target path are
                // needed for success.
                final boolean done = saved && file.isFile();
                if (done) {
                    // The scanner gets the application context rather than the activity.
                    MediaScannerConnection.scanFile(activity.getApplicationContext(),
                            new String[] {file.getAbsolutePath()}, null, null);
                }
                // Toasts are shown through the main looper, so the result is posted there from the
                // worker thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            ToastUtils.showToast(activity, 0, activity.getString(R.string.image_saved, file.getAbsolutePath()));
                        } else {
                            ToastUtils.showToast(activity, R.string.image_save_fail);
                        }
                    }
                });
            }
        }.start();
    }

    /** The image's address: its uri when that is a URL, else the first of its URL list. */
    private static String urlOf(ImageInfo image) {
        if (image == null) {
            return null;
        }
        // Only a uri starting with http is taken as an address; otherwise the first entry of the
        // JSON URL list is read.
        if (!StringUtils.isEmpty(image.mUri) && image.mUri.startsWith("http")) {
            return image.mUri;
        }
        try {
            JSONArray urls = new JSONArray(image.mUrlList);
            return urls.getJSONObject(0).optString("url");
        } catch (Exception e) {
            // A malformed or empty list ends as null, which save treats as a failure.
            return null;
        }
    }
}
