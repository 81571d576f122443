/*
 * Hosts the login screen: a fragment from BaseAppData goes into fragment_container under the tag
 * "login_fragment", with the check_first_auth flag and the tip as its arguments. Intent extras are
 * read before super.initContent and the title is set after it. A back press that finishes the
 * task's root activity also starts the app's launch intent, so the user lands back in the app.
 */
package com.ss.android.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.TaskIntentUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;

public class LoginActivity extends BaseActivity {

    private boolean useAnim = false;
    private boolean useSwipe = false;

    @Override
    protected void initContent() {
        Intent intent = getIntent();
        boolean checkFirstAuth = false;
        String tip = "";
        if (intent != null) {
            checkFirstAuth = intent.getBooleanExtra("check_first_auth", false);
            useAnim = intent.getBooleanExtra("use_anim", false);
            useSwipe = intent.getBooleanExtra("use_swipe", false);
            // tip is null if the extra is absent; the "" default holds only when there is no
            // intent.
            tip = intent.getStringExtra("tip");
        }

        super.initContent();

        titleView.setText(R.string.ss_login_title);

        Fragment fragment = BaseAppData.getInstance().createLoginFragment();
        Bundle bundle = new Bundle();
        // The flag is put only when true, so otherwise the fragment sees no key.
        if (checkFirstAuth) {
            bundle.putBoolean("check_first_auth", true);
        }
        bundle.putString("tip", tip);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // replace swaps out any fragment already in the container, so repeated calls never stack
        // login screens.
        transaction.replace(R.id.fragment_container, fragment, "login_fragment");
        transaction.commit();
        AppLog2.onEvent(LoginActivity.this, "xiangping", "auth_enter");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activity;
    }

    @Override
    protected boolean isSwipeAllowed() {
        return useSwipe;
    }

    @Override
    public void onBackPressed() {
        AppLog2.onEvent(this, "login_register", "back");
        // Guards against a second back press finishing again or starting the launch intent twice.
        if (!isFinishing()) {
            Intent homeIntent = null;
            // isTaskRoot is checked before finish, while this activity is still the root of its
            // task.
            if (this.isTaskRoot()) {
                homeIntent = TaskIntentUtils.getLaunchIntent(this, this.getPackageName());
            }
            this.finish();
            if (homeIntent != null) {
                startActivity(homeIntent);
            }
        }
    }

    @Override
    protected int getActivityType() {
        return 2;
    }
}
