/*
 * Starts the login activity from the context that AppManager holds, adding NEW_TASK so the start
 * also works when that context is not an activity.
 */
package com.ss.android.ugc.live.core.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.ugc.live.core.app.AppManager;

/** Opens the app's login screen from the live part (as SessionManager.startLoginActivity does). */
public class LoginHelper {

    public static void startLogin() {
        Context context = AppManager.getInstance().getContextHolder().getContext();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("use_swipe", true);
        intent.putExtra("use_anim", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
