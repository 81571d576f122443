/*
 * Shows a web page inside a BrowserFragment and wraps it in a title bar with back, close-all and
 * "more" buttons. initContent reads the launch intent, requests a screen orientation and checks
 * the URL. It then passes the non-empty extras on as fragment arguments and adds the fragment to
 * R.id.browser_fragment. The fragment is held only through a weak reference, and getWebView and
 * refreshPage reach it only while its view is valid. The title bar and popup menu clicks go to the
 * nested listeners, which call back into this activity. A back press first steps back through the
 * WebView's history and closes the activity only when there is none.
 */
package com.ss.android.sdk.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.ClipboardUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.app.SwipeControl;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity that shows browser.
 */
public class BrowserActivity extends BaseActivity implements SwipeControl {

    /**
     * Set in initContent from the "title" extra, or from ss_title_browser when that extra is null
     * or empty.
     */
    protected String title = "";
    private boolean useAnim = false;
    private boolean useSwipe = false;
    /**
     * Read from "swipe_mode": 1 makes isSwipeAllowed return false, while 1 or 2 makes
     * isSwipeEnabledByDefault return true.
     */
    private int swipeMode = 0;
    private int orientation = 1;// 0-随传感器 1-竖屏 2-横屏

    /**
     * The corresponding fragment
     */
    private WeakReference<BrowserFragment> fragmentRef;


    /**
     * Looked up in initContent and made visible by RefreshPageTask once the page has back history.
     */
    protected ImageView closeAllView;

    /**
     * From "hide_more"; when true the more button is made INVISIBLE, so it still takes up its
     * space in the layout.
     */
    private boolean hideMore;
    /**
     * Ids of popup menu items to hide; when it is null or empty, every item stays visible.
     */
    private List<Integer> hiddenMenuIds;

    /**
     * The types that the operation buttons represent.
     */
    protected static enum OperationButton {
        /**
         * Each constant pairs an item id in R.menu.browser_more with a key, and the id is used
         * both to hide the item and to dispatch its click.
         */
        refresh(R.id.refresh, "refresh"),
        copylink(R.id.copylink, "copylink"),
        openwithbrowser(R.id.openwithbrowser, "openwithbrowser");

        public int buttonId;
        public String key;

        OperationButton(int buttonId, String key) {
            this.buttonId = buttonId;
            this.key = key;
        }
    }

    /**
     * The click listener for all the buttons in the title bar.
     */
    private final View.OnClickListener clickListener = new BrowserClickListener(this);
    /**
     * Package-private so that BrowserClickListener can attach it to each popup it builds.
     */
    PopupMenu.OnMenuItemClickListener popupMenuListener = new BrowserMenuItemClickListener(this);

    /**
     * An item is hidden only if its id is in hiddenMenuIds and the menu really has it; a null menu
     * or a missing item is ignored.
     */
    private void hideMenuItem(Menu menu, int buttonId) {
        if (null == menu)
            return;
        if (null != hiddenMenuIds && (!hiddenMenuIds.isEmpty()) && hiddenMenuIds.contains(buttonId)) {
            MenuItem menuItem = menu.findItem(buttonId);
            if (null != menuItem) {
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * An ACTION_VIEW intent with the URL as its data lets the system choose the handler. Any
     * exception, such as no app handling the scheme, is printed and not rethrown.
     */
    private void openUrlExternally(String url) {
        if (StringUtils.isEmpty(url))
            return;
        try {
            Intent intent = new Intent();
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null or empty URL, for example when there is no WebView, does nothing and shows no toast.
     */
    final void copyLink(String url) {
        if (StringUtils.isEmpty(url))
            return;
        ClipboardUtils.copyText(this, "", url);
        showIconToast(R.drawable.doneicon_popup_textpage, R.string.toast_copylink_success);
    }

    void showIconToast(int iconId, int msgId) {
        ToastUtils.showToast(this, iconId, msgId);
    }

    /**
     * Returns null when no fragment was created because the URL was invalid, when the fragment has
     * been collected, or when its view is not valid; every caller checks for null.
     */
    final WebView getWebView() {
        BrowserFragment fragment = (fragmentRef != null) ? fragmentRef.get() : null;
        if (fragment != null && fragment.isViewValid()){
            return fragment.webView;
        }
        return null;
    }

    @Override
    public void disableSwipe() {
        if (null != swipeLayout) {
            swipeLayout.setSwipeEnabled(false);
        }
    }

    /**
     * Any value outside 0 to 2 falls back to the sensor, so 5 behaves like 0.
     */
    public void setScreenOrientation(int orientation) {
        switch (orientation) {
        case 0:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
        case 1:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 2:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        default:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
        }
    }

    /**
     * The extras are read and the orientation is requested before super.initContent; the title
     * view and the buttons are used only after it.
     */
    @Override
    protected void initContent() {

        Intent intent = getIntent();

        String url = null;
        boolean showToolbar = false;
        long adId = 0;
        String referer = null;
        String webviewTrackKey = null;
        boolean useWebViewTitle = false;
        boolean isFromAppAd = false;
        int appAdFrom = 0;
        String downloadUrl = null;
        String downloadAppName = null;
        String downloadAppExtra = null;
        String downloadAppLogExtra = null;
        boolean noHwAcc = false;
        String gdLabel = null;
        String gdExtJson = null;
        String wapHeaders = null;
        if (intent != null) {
            url = intent.getDataString();
            showToolbar = intent.getBooleanExtra("show_toolbar", false);
            useAnim = intent.getBooleanExtra("use_anim", false);
            useSwipe = intent.getBooleanExtra("use_swipe", false);
            swipeMode = intent.getIntExtra("swipe_mode", 0);
            referer = intent.getStringExtra("referer");
            orientation = intent.getIntExtra("orientation", 1);
            adId = intent.getLongExtra("ad_id", 0);
            // Ad pages ignore the requested orientation: orientation=1 with ad_id=42 ends up as 0,
            // the sensor.
            if (adId > 0){
                orientation = 0;
            }
            useWebViewTitle = intent.getBooleanExtra("bundle_user_webview_title", false);
            isFromAppAd = intent.getBooleanExtra("bundle_is_from_app_ad", false);
            appAdFrom = intent.getIntExtra("bundle_app_ad_from", 0);
            downloadUrl = intent.getStringExtra("bundle_download_url");
            downloadAppName = intent.getStringExtra("bundle_download_app_name");
            downloadAppExtra = intent.getStringExtra("bundle_download_app_extra");
            downloadAppLogExtra = intent.getStringExtra("bundle_download_app_log_extra");
            noHwAcc = intent.getBooleanExtra("bundle_no_hw_acceleration", false);
            gdLabel = intent.getStringExtra("gd_label");
            gdExtJson = intent.getStringExtra("gd_ext_json");
            webviewTrackKey = intent.getStringExtra("webview_track_key");
            wapHeaders = intent.getStringExtra("wap_headers");
            hideMore = intent.getBooleanExtra("hide_more", false);
        }
        setScreenOrientation(orientation);

        super.initContent();

        String title = (intent != null) ? intent.getStringExtra("title") : null;
        if (StringUtils.isEmpty(title)) {
            title = getString(R.string.ss_title_browser);
        }
        this.title = title;
        titleView.setText(title);
        moreButton.setOnClickListener(clickListener);

        backButton.setOnClickListener(clickListener);

        closeAllView = (ImageView) findViewById(R.id.close_all_webpage);
        closeAllView.setOnClickListener(clickListener);

        // With an invalid URL the activity finishes without adding a fragment, so fragmentRef
        // stays null and getWebView and refreshPage do nothing.
        if (!ListDiffUtils.isValidUrl(url)){
            finish();
        } else {
    
            // show fragment
            Bundle args = new Bundle();
            args.putString("bundle_url", url);
            args.putBoolean("show_toolbar", showToolbar);
            args.putBoolean("bundle_use_day_night", true);
            args.putBoolean("bundle_user_webview_title", useWebViewTitle);
            // Optional values are put in only when non-empty, so the fragment sees an absent key
            // rather than an empty string.
            if (!StringUtils.isEmpty(webviewTrackKey)) {
                args.putString("webview_track_key", webviewTrackKey);
            }
            if (!StringUtils.isEmpty(referer))
                args.putString("referer", referer);
            if (adId > 0)
                args.putLong("ad_id", adId);
            if (!TextUtils.isEmpty(downloadAppLogExtra)){
                args.putString("bundle_download_app_log_extra", downloadAppLogExtra);
            }
            if (noHwAcc){
                args.putBoolean("bundle_no_hw_acceleration", noHwAcc);
            }
            if (!StringUtils.isEmpty(gdLabel)){
                args.putString("gd_label", gdLabel);
            }
            if (!StringUtils.isEmpty(gdExtJson)){
                args.putString("gd_ext_json", gdExtJson);
            }
            // The download fields go over as one group, only when the page comes from an app ad
            // and the download URL is non-empty; the name and extra may still be null.
            if (isFromAppAd && !StringUtils.isEmpty(downloadUrl)) {
                args.putString("bundle_download_url", downloadUrl);
                args.putString("bundle_download_app_name", downloadAppName);
                args.putBoolean("bundle_is_from_app_ad", isFromAppAd);
                args.putInt("bundle_app_ad_from", appAdFrom);
                args.putString("bundle_download_app_extra", downloadAppExtra);
            }
            if (!StringUtils.isEmpty(wapHeaders)){
                args.putString("wap_headers", wapHeaders);
            }
            BrowserFragment fragment = createFragment();
            // The reference is taken before commit, which runs the transaction later; the
            // isViewValid checks in the callers cover the time before the fragment's view exists.
            fragmentRef = new WeakReference<BrowserFragment>(fragment);
            fragment.setUseWebViewTitle(true);
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.add(R.id.browser_fragment, fragment);
            transaction.commit();

            backButton.setOnClickListener(clickListener);

            closeAllView = (ImageView) findViewById(R.id.close_all_webpage);
            closeAllView.setOnClickListener(clickListener);

            // The entry event is logged only when gd_label is set. A gd_ext_json that does not
            // parse leaves the extras null, and the event is still sent.
            if (!StringUtils.isEmpty(gdLabel)) {
                JSONObject extJsonObject = null;
                if (!StringUtils.isEmpty(gdExtJson)) {
                    try {
                        extJsonObject = new JSONObject(gdExtJson);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                AppLog2.onEvent(getApplicationContext(), "wap_stat", "wap_enter", gdLabel, 0, 0, extJsonObject);
            }
            
            if(hideMore){
                moreButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.browser_activity;
    }

    @Override
    protected boolean isSwipeAllowed() {
        return swipeMode != 1;
    }

    @Override
    public void onBackPressed() {
        AppLog2.onEvent(this, "webview", "click_back");
        // The task runs 300 ms later, after the goBack below, and shows close-all only if the page
        // still has history by then.
        if (closeAllView != null && closeAllView.getVisibility() != View.VISIBLE) {
            closeAllView.postDelayed(new RefreshPageTask(this), 300);
        }

        WebView webView = getWebView();
        // History is used up first; closeActivity runs only when the WebView is missing or cannot
        // go back.
        if (webView != null && webView.canGoBack()){
            webView.goBack();
            return;
        }
        closeActivity();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initSwipeLayout runs before super.onCreate, so it comes ahead of the base class's
        // creation steps.
        initSwipeLayout();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isSwipeEnabledByDefault() {
        // For example, use_swipe=false with swipe_mode=0 gives false, and swipe_mode=2 gives true
        // even when use_swipe is false.
        return useSwipe || swipeMode == 1 || swipeMode == 2;
    }

    @Override
    protected int getActivityType() {
        return 2;
    }

    @Override
    protected void closeActivity() {
        finish();
    }


    /**
     * The fragment used to show the Browser. This method can be overrided by subclasses who have different implementation
     * @return the corresponding fragment for the activity
     */
    protected BrowserFragment createFragment() {
        // Subclasses override this to supply a different BrowserFragment; the default comes from
        // appData.
        return appData.createPushFragment();
    }



    /**
     * Gets reference to fragment. Then calls {@link BrowserFragment#reloadPage()}
     */
    protected void refreshPage() {
        BrowserFragment fragment = (fragmentRef != null) ? fragmentRef.get() : null;
        if (fragment != null && fragment.isViewValid()) {
            fragment.reloadPage();
        }
    }

    @Override
    protected int getDestroyMode() {
        return BaseAppData.getInstance().getWebViewDestroyMode();
    }

    /**
     * The title bar's buttons: back goes back in the page or closes, more opens the page menu, close-all
     * closes the browser.
     */
    static class BrowserClickListener implements View.OnClickListener {
        private final BrowserActivity activity;

        BrowserClickListener(BrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The back button goes through onBackPressed, so it gets the same logging and history
            // handling as the system back key.
            if (id == R.id.back) {
                activity.onBackPressed();
            } else if (id == R.id.close_all_webpage) {
                activity.closeActivity();
            } else if (id == R.id.more_action) {
                PopupMenu popup = new PopupMenu(activity, v);
                // A fresh menu is inflated on every click, and only ids listed in OperationButton
                // are checked against hiddenMenuIds.
                popup.inflate(R.menu.browser_more);
                for (OperationButton button : OperationButton.values()) {
                    activity.hideMenuItem(popup.getMenu(), button.buttonId);
                }
                popup.setOnMenuItemClickListener(activity.popupMenuListener);
                popup.show();
            }
        }
    }

    /** The page menu: reload the page, copy its link, or open it in another browser. */
    static class BrowserMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private final BrowserActivity activity;

        BrowserMenuItemClickListener(BrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            WebView webView = activity.getWebView();
            // The URL is read at click time from the current WebView, so copy and open use the
            // page now shown, not the launch URL.
            String url = webView != null ? webView.getUrl() : null;
            int id = item.getItemId();
            if (id == OperationButton.refresh.buttonId) {
                activity.refreshPage();
            } else if (id == OperationButton.copylink.buttonId) {
                activity.copyLink(url);
            } else if (id == OperationButton.openwithbrowser.buttonId) {
                activity.openUrlExternally(url);
            } else {
                // Returning false for ids it does not know leaves those items to other handling.
                return false;
            }
            return true;
        }
    }

    /** After a back press: once the page has history to go back through, the close-all button shows. */
    static class RefreshPageTask implements Runnable {
        private final BrowserActivity activity;

        RefreshPageTask(BrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            WebView webView = activity.getWebView();
            // isFinishing is checked because the task runs after a delay, and the activity may be
            // closing by then.
            if (!activity.isFinishing() && activity.closeAllView != null && webView != null && webView.canGoBack()) {
                activity.closeAllView.setVisibility(View.VISIBLE);
            }
        }
    }
}
