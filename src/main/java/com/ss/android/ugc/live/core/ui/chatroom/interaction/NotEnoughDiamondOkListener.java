/*
 * Handles the confirm button of the not-enough-diamonds dialog: it only dismisses the dialog and
 * leaves the fragment's mode and input as they are.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.content.DialogInterface;

/** Acknowledges the not-enough-diamonds notice; the barrage stays unsent. */
class NotEnoughDiamondOkListener implements DialogInterface.OnClickListener {
    private final LiveInteractionFragment fragment;

    NotEnoughDiamondOkListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
