/*
 * Shows the login page, where sign-in itself happens in AuthorizeActivity and the result arrives
 * from SessionManager. onCreateView builds the page and registers the fragment with
 * SessionManager, and onDestroyView unregisters it. As a result, login changes reach the fragment
 * only while it has a view. Each platform button passes its platform's name to AuthorizeActivity,
 * and SessionManager then reports through onAccountRefresh.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.platform.PlatformItem;

/**
 * The login page: the "tip" argument (or the default tip) and one button per sign-in platform, each
 * opening AuthorizeActivity. The hosting screen closes with RESULT_OK once the user is logged in.
 */
public class LoginFragment extends Fragment implements LoginStateListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ss_login_fragment, container, false);
        TextView tipView = (TextView) view.findViewById(R.id.ss_hint);
        String tip = getArguments() != null ? getArguments().getString("tip") : null;
        if (StringUtils.isEmpty(tip)) {
            tipView.setText(R.string.ss_login_tip);
        } else {
            tipView.setText(tip);
        }
        LinearLayout platformLayout = (LinearLayout) view.findViewById(R.id.platform_layout);
        // Buttons appear in SessionManager's platform order, and each click listener keeps its own
        // item.
        for (final PlatformItem item : SessionManager.getInstance().getOrderedPlatforms()) {
            Button button = new Button(getActivity());
            button.setText(item.labelRes);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AuthorizeActivity.class);
                    intent.putExtra("platform", item.name);
                    startActivity(intent);
                }
            });
            platformLayout.addView(button);
        }
        // Registered here and removed in onDestroyView, pairing with the view's lifetime rather
        // than the fragment's.
        SessionManager.getInstance().addLoginStateListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        SessionManager.getInstance().removeLoginStateListener(this);
        super.onDestroyView();
    }

    @Override
    public void onAccountRefresh(boolean success, int errorRes) {
        Activity activity = getActivity();
        // A failed refresh, or one that leaves the user logged out, keeps the page open, and a
        // host that is already finishing is not finished again.
        if (success && SessionManager.getInstance().isLogin() && activity != null && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
