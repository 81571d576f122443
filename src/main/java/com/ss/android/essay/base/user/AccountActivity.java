/*
 * Reads the two boolean extras, then fills the layout's container with the account fragment from
 * appData and passes the same two flags to it as arguments.
 */
package com.ss.android.essay.base.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ss.android.essay.base.R;
import com.ss.android.sdk.activity.BaseActivity;

/**
 * The account settings screen: hosts the app's account page (BaseAppData.createAccountFragment) with
 * the "use_anim" and "use_swipe" extras as its arguments, and closes when the page asks after a logout.
 */
public class AccountActivity extends BaseActivity {
    private boolean useSwipe;

    @Override
    protected void initContent() {
        Intent intent = getIntent();
        // A missing intent or extra counts as false for both flags.
        boolean useAnim = intent != null && intent.getBooleanExtra("use_anim", false);
        // Stored before super.initContent runs, so isSwipeAllowed already answers with the extra's
        // value.
        useSwipe = intent != null && intent.getBooleanExtra("use_swipe", false);
        super.initContent();
        titleView.setText(R.string.ss_account_setting);
        Fragment fragment = appData.createAccountFragment();
        Bundle args = new Bundle();
        args.putBoolean("use_anim", useAnim);
        args.putBoolean("use_swipe", useSwipe);
        fragment.setArguments(args);
        // Uses replace, not add, so a second initContent still leaves one account_fragment in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, "account_fragment").commit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activity;
    }

    @Override
    protected boolean isSwipeAllowed() {
        return useSwipe;
    }
}
