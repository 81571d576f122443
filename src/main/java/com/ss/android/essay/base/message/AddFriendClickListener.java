/*
 * Used by the list screens' empty views. It reads the activity from its fragment when the tap
 * happens, not when the listener is built.
 */
package com.ss.android.essay.base.message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ss.android.essay.base.main.EssayTabActivity;

/**
 * The "find people" button of a list screen's empty state: brings up the main screen on its
 * discovery tab, where the channels and their authors are.
 */
class AddFriendClickListener implements View.OnClickListener {
    private final BaseListFragment<?, ?> fragment;

    AddFriendClickListener(BaseListFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity, and the tap is then ignored.
        if (activity != null) {
            // The tab_name extra names the tab the main screen should open.
            activity.startActivity(new Intent(activity, EssayTabActivity.class).putExtra("tab_name", "discovery"));
        }
    }
}
