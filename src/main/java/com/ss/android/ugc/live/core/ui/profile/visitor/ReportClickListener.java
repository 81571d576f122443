package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.view.View;

/** A click on the report button (admin in mode 3): VisitorDialog.onReportClick. */
class ReportClickListener implements View.OnClickListener {
    private final VisitorDialog dialog;

    ReportClickListener(VisitorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.onReportClick();
    }
}
