/*
 * Holds one VisitorDialog and forwards every click of the view it is set on to that dialog's
 * onFollowClick.
 */
package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.view.View;

/** A click on the follow button: VisitorDialog.onFollowClick. */
class FollowClickListener implements View.OnClickListener {
    private final VisitorDialog dialog;

    FollowClickListener(VisitorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.onFollowClick();
    }
}
