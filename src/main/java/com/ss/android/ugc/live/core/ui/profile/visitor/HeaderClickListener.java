/*
 * Holds one VisitorDialog and forwards every click of the view it is set on to that dialog's
 * onHomePageClick.
 */
package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.view.View;

/** A click on the header (the profile, except in mode 3): VisitorDialog.onHomePageClick. */
class HeaderClickListener implements View.OnClickListener {
    private final VisitorDialog dialog;

    HeaderClickListener(VisitorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.onHomePageClick();
    }
}
