/*
 * A horizontal progress dialog on a 0..100 scale that back and outside taps cannot cancel; its one
 * negative button dismisses it and calls the listener.
 */
package com.ss.android.essay.base.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ss.android.essay.base.R;

/** Shows the progress (0..100) of the video libraries' download; "hide" leaves it running. */
public class FfmpegProgressDialog extends ProgressDialog {

    public interface DownloadListener {
        void onHide();
    }

    public FfmpegProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setCancelable(false);
    }

    public void setDownloadListener(final DownloadListener listener) {
        // Each call replaces the button's listener; the listener must not be null, since a tap
        // calls it directly.
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.ffmpeg_hide), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onHide();
            }
        });
    }
}
