/*
 * Dialog callback that starts the download through the FFmpegManager instance for this activity's
 * context, then asks the activity to show the download's progress.
 */
package com.ss.android.essay.base.publish.ui;

import com.ss.android.essay.base.publish.FfmpegConfirmDialog;
import com.ss.android.essay.lib.ffmpeg.FFmpegManager;

/** The user agreed to download the video libraries: the download starts and its progress shows. */
class FfmpegConfirmListener implements FfmpegConfirmDialog.ConfirmListener {
    private final UgcPublishEssayActivity activity;

    FfmpegConfirmListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        FFmpegManager.getInstance(activity).startDownload();
        activity.showFfmpegDownloading();
    }
}
