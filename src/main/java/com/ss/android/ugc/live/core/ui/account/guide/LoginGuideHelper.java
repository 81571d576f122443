/*
 * show builds a full-width text bar once, adds it to the bottom of the window's decor view and
 * makes it visible; later calls only make it visible again. It does nothing when forceDismiss is
 * set, the activity is finishing or the session is logged in. dismiss hides the bar without
 * removing it. A tap on the bar starts the login screen through LoginHelper.
 */
package com.ss.android.ugc.live.core.ui.account.guide;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ss.android.sdk.app.SessionManager;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.auth.LoginHelper;

/**
 * A bar at the bottom of the screen asking a logged-out viewer to log in; tapping it opens login.
 * It shows only while logged out; once force-dismissed it is not shown again.
 */
public class LoginGuideHelper {
    private final Activity activity;
    /**
     * Null until the first show that passes its checks; from then on the same view is reused.
     */
    private TextView guideView;
    /**
     * Only show checks this flag, so setting it does not hide a bar that is already showing;
     * dismiss does that.
     */
    private boolean forceDismiss;

    public LoginGuideHelper(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (forceDismiss || activity.isFinishing() || SessionManager.getInstance().isLogin()) {
            return;
        }
        if (guideView == null) {
            guideView = new TextView(activity);
            guideView.setText(R.string.live_login_guide);
            guideView.setGravity(Gravity.CENTER);
            guideView.setBackgroundResource(R.color.live_panel_bg);
            guideView.setTextColor(activity.getResources().getColor(R.color.hs_s7));
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginHelper.startLogin();
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(guideView, params);
        }
        guideView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        if (guideView != null) {
            guideView.setVisibility(View.GONE);
        }
    }

    public void setForceDismiss(boolean forceDismiss) {
        this.forceDismiss = forceDismiss;
    }
}
