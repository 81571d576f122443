// Stand-in for the SMS mobile binding service (phone number and text-message code can't be had here).
package com.ss.android.essay.base.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.ss.android.sdk.activity.AuthorizeActivity;
import com.ss.android.sdk.app.UnbindRequest;
import com.ss.android.sdk.platform.PlatformItem;

/**
 * Binds and unbinds the user's mobile number. No text message is sent: binding signs in with the
 * "mobile" platform as a confirmed code would, and unbinding asks the server directly.
 */
public class MobileBindUtils {

    /** Starts the binding; its result comes back to the activity under requestCode. */
    public static void bindMobile(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AuthorizeActivity.class);
        intent.putExtra("platform", PlatformItem.MOBILE.name);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The handler gets 1019 or 1020 with "mobile", as UnbindRequest sends them. */
    public static void unbindMobile(Activity activity, Handler handler) {
        new UnbindRequest(activity, handler, PlatformItem.MOBILE.name).send();
    }
}
