/*
 * Wraps an AlertDialog holding a horizontal ProgressBar. The dialog is built once by create and
 * then shown, updated and dismissed through the wrapper. Back is disabled, so the cancel button is
 * the only way out, and it reports to a DialogClickListener.
 */
package com.ss.android.essay.media.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

/**
 * A progress dialog (0 to 100) with a cancel button; the button reaches the listener as
 * BUTTON_NEUTRAL of dialog DIALOG_ID.
 */
public class ProgressDialog2 {
    public static final int DIALOG_ID = 1;

    private final AlertDialog dialog;
    private final ProgressBar bar;

    /**
     * Private, so create is the only way to build one.
     */
    private ProgressDialog2(AlertDialog dialog, ProgressBar bar) {
        this.dialog = dialog;
        this.bar = bar;
    }

    public static ProgressDialog2 create(Activity activity, int theme, final DialogClickListener listener, int title) {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // With setCancelable(false) the neutral button is the only way to end the dialog; as an
        // AlertDialog button it also dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity, theme)
                .setTitle(title)
                .setView(bar)
                .setCancelable(false)
                .setNeutralButton(android.R.string.cancel, (d, which) -> {
                    if (listener != null) {
                        listener.onDialogButton(d, DIALOG_ID, which);
                    }
                })
                .create();
        return new ProgressDialog2(dialog, bar);
    }

    public void show() {
        // Reset to 0 so a reused dialog doesn't show the last run's value.
        bar.setProgress(0);
        dialog.show();
    }

    public void updateProgress(int percent) {
        // The bar clamps the value to 0..100, its max.
        bar.setProgress(percent);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
