/*
 * Holds one VisitorDialog and forwards every click of the view it is set on to that dialog's
 * onNoSpeakClick, whatever the view's role.
 */
package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.view.View;

/** A click on the home page button (the ban toggle in mode 3, else the profile): VisitorDialog.onNoSpeakClick. */
class HomePageClickListener implements View.OnClickListener {
    private final VisitorDialog dialog;

    HomePageClickListener(VisitorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.onNoSpeakClick();
    }
}
