/*
 * Holds a watermark URL and a target directory; each download call starts a new thread that saves
 * the file under a fixed name and logs whether the download worked.
 */
package com.ss.android.essay.base.app;

import com.ss.android.common.util.Logger;
import com.ss.android.newmedia.DownloadUtils;

/** Downloads the essay-king watermark image into a directory, off the calling thread. */
class WatermarkDownloadTask {
    /** The file name in the directory: a new watermark replaces the old one. */
    private static final String FILE_NAME = "essay_king_watermark";
    private static final int MAX_SIZE = 512000;

    private final AppData appData;
    private final String url;
    private final String dir;

    WatermarkDownloadTask(AppData appData, String url, String dir) {
        this.appData = appData;
        this.url = url;
        this.dir = dir;
    }

    /**
     * Returns at once, and every call starts another thread, so repeated calls download in
     * parallel to the same file name.
     */
    void download() {
        new Thread("WatermarkDownload") {
            @Override
            public void run() {
                // The result is only logged, so callers are never told whether the download
                // failed.
                boolean success = DownloadUtils.downloadFile(appData.context, MAX_SIZE, url, null, dir, null,
                        FILE_NAME, null, null, null);
                Logger.d("AppData", "watermark download " + url + " success " + success);
            }
        }.start();
    }
}
