/*
 * A confirmation dialog whose cancel button is set up at construction and whose download button is
 * only added by setConfirmListener, so that call has to happen before the dialog is shown for the
 * download choice to appear.
 */
package com.ss.android.essay.base.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ss.android.essay.base.R;

/** Asks whether to download the video libraries; "download" tells the listener. */
public class FfmpegConfirmDialog extends AlertDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    public FfmpegConfirmDialog(Context context) {
        super(context);
        // A null click listener leaves the cancel button to just dismiss the dialog, with no
        // further action.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.label_cancel), (OnClickListener) null);
    }

    public void setConfirmListener(final ConfirmListener listener) {
        // Calling this again replaces the positive button, so only the latest listener is told.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ffmpeg_download), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        });
    }
}
