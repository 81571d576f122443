/*
 * One instance can serve every tab indicator, because the tapped view is passed to the activity's
 * static dispatch.
 */
package com.ss.android.essay.base.main;

import android.view.View;

/** Taps on the main screen's tab indicators (their tag is the tab name). */
class TabClickListener implements View.OnClickListener {
    private final EssayTabActivity activity;

    TabClickListener(EssayTabActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        EssayTabActivity.dispatchTabClick(activity, v);
    }
}
