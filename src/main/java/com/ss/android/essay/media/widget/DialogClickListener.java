/*
 * Declares the base button callback; its empty default lets an implementer ignore presses.
 */
package com.ss.android.essay.media.widget;

import android.content.DialogInterface;

/** A button of one of the maker's dialogs was pressed: the dialog's id and the button. */
public interface DialogClickListener {
    default void onDialogButton(DialogInterface dialog, int dialogId, int button) {
    }
}
