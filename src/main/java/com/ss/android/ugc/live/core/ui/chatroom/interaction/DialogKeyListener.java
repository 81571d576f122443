/*
 * Consumes every back key event, so the dialog's own handling never sees it. It closes the room
 * only on the key's release, so one press closes once. Other keys return false and pass through.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Back on the (not cancelable) overlay leaves the room. */
class DialogKeyListener implements DialogInterface.OnKeyListener {
    private final LiveInteractionFragment fragment;

    DialogKeyListener(LiveInteractionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            InteractionClickListener.close(fragment);
        }
        return true;
    }
}
