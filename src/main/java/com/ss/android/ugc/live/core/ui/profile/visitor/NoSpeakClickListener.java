/*
 * Holds one VisitorDialog and forwards every click of the view it is set on to that dialog's
 * onSpeakToggle.
 */
package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.view.View;

/** A click on the ban button of mode 1: VisitorDialog.onSpeakToggle. */
class NoSpeakClickListener implements View.OnClickListener {
    private final VisitorDialog dialog;

    NoSpeakClickListener(VisitorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.onSpeakToggle();
    }
}
