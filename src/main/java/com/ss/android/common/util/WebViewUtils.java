/*
 * Runs a script in a WebView, choosing the API by platform version.
 */
package com.ss.android.common.util;

import android.os.Build;
import android.webkit.WebView;

/** Runs a script in a page. */
public class WebViewUtils {

    public static void loadJs(WebView webView, String js) {
        if (webView == null || StringUtils.isEmpty(js)) {
            return;
        }
        // From API 19 the script runs without navigating and its result is discarded; earlier
        // versions load it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }
}
