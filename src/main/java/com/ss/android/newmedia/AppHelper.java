/*
 * Static helpers: one reads a user agent, preferring the given web view's settings over the system
 * default, and one replaces a container's fragment in a FragmentActivity.
 */
package com.ss.android.newmedia;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Helpers for web views and fragments. */
public final class AppHelper {
    private AppHelper() {
    }

    /** The web view's own user agent, or the system default when no web view is given. */
    public static String getUserAgent(Context context, WebView webView) {
        // Any exception here, for example when the system web view can't load, ends in null, as do
        // a null context and a null view.
        try {
            if (webView != null) {
                return webView.getSettings().getUserAgentString();
            }
            if (context != null) {
                return WebSettings.getDefaultUserAgent(context);
            }
        } catch (Exception e) {
            // no web view support: no user agent
        }
        return null;
    }

    /** Puts the fragment into the container view {@code containerId} of a fragment activity. */
    public static void showFragment(Activity activity, Fragment fragment, int containerId) {
        // Plain activities have no support fragment manager, and finishing ones are skipped.
        // commitAllowingStateLoss lets the swap run even after state was saved, though the change
        // may then be lost on recreation.
        if (!(activity instanceof FragmentActivity) || fragment == null || activity.isFinishing()) {
            return;
        }
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment).commitAllowingStateLoss();
    }
}
