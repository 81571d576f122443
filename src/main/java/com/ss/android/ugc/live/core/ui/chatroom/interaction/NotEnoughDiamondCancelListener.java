/*
 * Handles the cancel button of the not-enough-diamonds dialog by closing it and, when the fragment
 * reports barrage mode, calling its onDanmuToggle.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.content.DialogInterface;

/** Declining the barrage goes back to plain chat. */
class NotEnoughDiamondCancelListener implements DialogInterface.OnClickListener {
    private final LiveInteractionFragment fragment;

    NotEnoughDiamondCancelListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (fragment.isDanmuMode()) {
            fragment.onDanmuToggle();
        }
    }
}
