/*
 * Hosts a web page in a fragment, building its view in two steps. onCreateView only inflates the
 * layout and finds the web view and progress bar. onActivityCreated then enables JavaScript, sets
 * the user agent, builds the JsBridge and installs both clients before loading, so no page loads
 * without them. The bridge follows the fragment's resume, pause and destroy, and the chrome
 * client's progress drives the progress bar. When the host is a BaseActivity, its destroy mode
 * decides whether the web view is removed and destroyed, and its title view can receive the page
 * title.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.app.JsBridge;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows the web page named by the "bundle_url" argument (with the "referer" and the "wap_headers"
 * JSON object as request headers) and connects the page's bytedance:// calls to a JsBridge. With
 * setUseWebViewTitle(true) the page's title becomes the screen's title.
 */
public class BrowserFragment extends Fragment {
    protected WebView webView;
    protected ProgressBar progressBar;
    protected JsBridge jsBridge;
    /**
     * Read each time a page reports a title, so it can be set at any point before the page loads.
     */
    private boolean useWebViewTitle;

    public void setUseWebViewTitle(boolean useWebViewTitle) {
        this.useWebViewTitle = useWebViewTitle;
    }

    public boolean isViewValid() {
        Activity activity = getActivity();
        return isAdded() && getView() != null && activity != null && !activity.isFinishing();
    }

    public void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.ss_webview);
        progressBar = (ProgressBar) view.findViewById(R.id.ss_htmlprogessbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BaseAppData appData = BaseAppData.getInstance();
        // JavaScript is enabled before any url loads.
        webView.getSettings().setJavaScriptEnabled(true);
        appData.setUserAgent(webView);
        jsBridge = appData.createJsBridge(getActivity(), null);
        jsBridge.setWebView(webView);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new PageChromeClient());

        Bundle args = getArguments();
        String url = args != null ? args.getString("bundle_url") : null;
        // Without a url the web view is set up but stays blank; the lifecycle methods still work
        // on it.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        String referer = args.getString("referer");
        // Example: a missing or empty referer argument sends appData.getHttpReferer() as Referer.
        headers.put("Referer", StringUtils.isEmpty(referer) ? appData.getHttpReferer() : referer);
        String wapHeaders = args.getString("wap_headers");
        if (!StringUtils.isEmpty(wapHeaders)) {
            try {
                JSONObject json = new JSONObject(wapHeaders);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each JSON key becomes a header with its value as a string, for example
                    // {"X-A":"1"} adds X-A: 1; a key named Referer replaces the one set above,
                    // since both share the map.
                    headers.put(key, json.optString(key));
                }
            } catch (Exception e) {
                // malformed extra headers are left out
            }
        }
        webView.loadUrl(url, headers);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // WebView.onResume and onPause resume and pause work the page can pause, such as
            // animations, while the fragment is hidden.
            webView.onResume();
        }
        if (jsBridge != null) {
            jsBridge.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        if (jsBridge != null) {
            jsBridge.onActivityPause();
        }
    }

    /**
     * The web view is destroyed unless the screen's destroy mode is 0.
     */
    @Override
    public void onDestroy() {
        if (jsBridge != null) {
            jsBridge.onActivityDestroy();
        }
        Activity activity = getActivity();
        // A host that is not a BaseActivity counts as mode 0, so its web view is left in place.
        int destroyMode = activity instanceof BaseActivity ? ((BaseActivity) activity).getDestroyMode() : 0;
        if (webView != null && destroyMode != 0) {
            // The view is removed from its parent before destroy().
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // Clearing the field lets the null checks in reloadPage, onResume and onPause skip the
            // destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("bytedance://")) {
                jsBridge.handleBytedanceUrl(url);
                jsBridge.handleUrl(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the bar when loading ends, even if the last progress report was below 100.
            progressBar.setVisibility(View.GONE);
        }
    }

    private class PageChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // Example: progress 40 shows the bar at 40, and 100 hides it.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Activity activity = getActivity();
            // Empty titles are ignored, so the screen keeps its own title until the page names
            // one.
            if (useWebViewTitle && !StringUtils.isEmpty(title) && activity instanceof BaseActivity
                    && ((BaseActivity) activity).titleView != null) {
                ((BaseActivity) activity).titleView.setText(title);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The bridge decides on location access and answers the page through callback.
            jsBridge.showGeoPermissionDialog(origin, callback);
        }
    }
}
