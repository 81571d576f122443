/*
 * Shows a dialog fragment with a title, a message and up to two buttons, all taken from string
 * resource ids, and sends each button press to a ConfirmListener together with the dialog id. The
 * static show methods build it with newInstance and the setters, then show it under one shared
 * tag. onSaveInstanceState writes the id fields to the bundle and onCreate reads them back. A
 * listener that is a Fragment is also kept as the target fragment, so it can be found again after
 * the dialog is recreated.
 */
package com.ss.android.essay.media.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A message with a confirm button (BUTTON_NEUTRAL) and, unless its text is -1, a cancel button
 * (BUTTON_NEGATIVE). The listener hears (dialog, the id given at creation, button).
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Every instance is added under this one tag.
     */
    private static final String TAG = "media_confirm_dialog";

    /**
     * The one callback of the maker's dialogs, under the names the screens use: onConfirm calls
     * onDialogClick, which calls onDialogButton.
     */
    public interface ConfirmListener extends DialogClickListener {
        default void onConfirm(DialogInterface dialog, int dialogId, int button) {
            onDialogClick(dialog, dialogId, button);
        }

        default void onDialogClick(DialogInterface dialog, int dialogId, int button) {
            onDialogButton(dialog, dialogId, button);
        }
    }

    /**
     * Passed back unchanged with each press, so one listener can tell its dialogs apart.
     */
    private int dialogId;
    /**
     * 0 means no title; message works the same way.
     */
    private int title;
    private int message;
    private int confirmText = android.R.string.ok;
    /**
     * The value -1 leaves out the cancel button.
     */
    private int cancelText = android.R.string.cancel;
    /**
     * This field is not written to the bundle; after recreation it comes back only through the
     * target fragment.
     */
    private ConfirmListener listener;

    public static ConfirmDialog newInstance(int dialogId) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.dialogId = dialogId;
        return dialog;
    }

    public static ConfirmDialog show(int dialogId, FragmentManager manager, int message, ConfirmListener listener) {
        // Title 0 and confirm text 0 give a dialog with no title and the default ok text.
        return showDialog(dialogId, manager, 0, message, 0, listener);
    }

    public static ConfirmDialog showDialog(int dialogId, FragmentManager manager, int title, int message,
                                           int confirmText, ConfirmListener listener) {
        return showDialog(dialogId, manager, title, message, confirmText, android.R.string.cancel, listener);
    }

    public static ConfirmDialog showDialog(int dialogId, FragmentManager manager, int title, int message,
                                           int confirmText, int cancelText, ConfirmListener listener) {
        ConfirmDialog dialog = newInstance(dialogId);
        dialog.title = title;
        dialog.setMessage(message);
        // 0 keeps the default confirm text, android ok.
        if (confirmText != 0) {
            dialog.setConfirmText(confirmText);
        }
        dialog.setCancelText(cancelText);
        dialog.setListener(listener);
        dialog.show(manager);
        return dialog;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public void setConfirmText(int confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(int cancelText) {
        this.cancelText = cancelText;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
        if (listener instanceof Fragment) {
            // The fragment manager keeps the target fragment across recreation; the plain listener
            // field does not survive it.
            setTargetFragment((Fragment) listener, 0);
        }
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key falls back to the field's current value.
            dialogId = savedInstanceState.getInt("dialog_id", dialogId);
            title = savedInstanceState.getInt("dialog_title", title);
            message = savedInstanceState.getInt("dialog_message", message);
            confirmText = savedInstanceState.getInt("dialog_confirm_text", confirmText);
            cancelText = savedInstanceState.getInt("dialog_cancel_text", cancelText);
        }
        // A listener that is not a fragment is gone after recreation, and presses then reach no
        // one.
        if (listener == null && getTargetFragment() instanceof ConfirmListener) {
            listener = (ConfirmListener) getTargetFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialog_id", dialogId);
        outState.putInt("dialog_title", title);
        outState.putInt("dialog_message", message);
        outState.putInt("dialog_confirm_text", confirmText);
        outState.putInt("dialog_cancel_text", cancelText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        // Confirm is the neutral button, so the listener gets BUTTON_NEUTRAL for it and
        // BUTTON_NEGATIVE for cancel.
        builder.setNeutralButton(confirmText, this);
        if (cancelText != -1) {
            builder.setNegativeButton(cancelText, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm(dialog, dialogId, which);
        }
    }
}
