package com.ss.android.essay.base.message;

import android.app.Activity;
import android.view.View;

import com.ss.android.sdk.app.SessionManager;

/** The login button of a list screen's empty state: opens the login screen. */
class LoginClickListener implements View.OnClickListener {
    private final BaseListFragment<?, ?> fragment;

    LoginClickListener(BaseListFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            SessionManager.getInstance().startLoginActivity(activity);
        }
    }
}
