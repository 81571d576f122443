/*
 * Progress-dialog callback whose only action on hide is an analytics event; it does not touch the
 * download itself.
 */
package com.ss.android.essay.base.publish.ui;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.essay.base.widget.FfmpegProgressDialog;

/** The download's progress was hidden; the download goes on and "take video" shows it again. */
class FfmpegDownloadListener implements FfmpegProgressDialog.DownloadListener {
    private final UgcPublishEssayActivity activity;

    FfmpegDownloadListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHide() {
        AppLog2.onEvent(activity, "publish", "ffmpeg_download_hide");
    }
}
