package com.ss.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ss.android.newmedia.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser: the page, its menu, back through history, and the page's calls to the app. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static BrowserActivity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Idling the main looper lets work that loading posted finish before the test inspects the
        // page.
        ShadowLooper.idleMainLooper();
        return browser;
    }

    /** Opens the page menu from the title bar and picks its item at position. */
    private static void pickFromMenu(BrowserActivity browser, int position) {
        browser.moreButton.performClick();
        // The menu is the latest popup window the application recorded.
        PopupWindow popup = shadowOf(browser.getApplication()).getLatestPopupWindow();
        // The popup's content view may wrap the list in other views, so the list is looked up
        // recursively.
        ListView items = findList(popup.getContentView());
        // Clicks the row at position with its view and id, just as a tap would.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order: returns the first ListView found, or null when there is
     * none; a view that is not a ViewGroup ends the loop at once.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void loadsTheUrlRefreshesCopiesTheLinkAndGoesBackThroughHistory() {
        BrowserActivity browser = open("http://alpha.example/page");
        WebView webView = browser.getWebView();
        ShadowWebView page = shadowOf(webView);
        assertEquals("http://alpha.example/page", page.getLastLoadedUrl());
        // The title bar shows a fixed "Browser" here, not the page URL.
        assertEquals("Browser", browser.titleView.getText().toString());

        pickFromMenu(browser, 0);
        // Menu item 0 reloads the page once.
        assertEquals(1, page.getReloadInvocations());
        pickFromMenu(browser, 1);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        // Menu item 1 puts the current URL on the clipboard.
        assertEquals("http://alpha.example/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the shadow web view keeps no history of its own: the page and a link followed from it
        page.pushEntryToHistory("http://alpha.example/page");
        page.pushEntryToHistory("http://alpha.example/next");
        // With two history entries the back button goes back, and the activity stays open.
        browser.findViewById(R.id.back).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.back).performClick();
        // Once the history is down to one entry, back closes the browser.
        assertTrue(browser.isFinishing());
    }

    /** The page's queue as the page script hands it over: one call to copyToClipboard. */
    private static String queuedCall() throws Exception {
        // One call message: its type, a callback id the answer must echo, the function name, and
        // its params.
        JSONObject call = new JSONObject().put("__msg_type", "call").put("__callback_id", "cb1")
                .put("func", "copyToClipboard").put("params", new JSONObject().put("content", "a joke"));
        // The JSON array is UTF-8 encoded, then Base64 with NO_WRAP, so the payload contains no
        // line breaks and fits in one URL.
        String queue = Base64.encodeToString(new JSONArray().put(call).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        // The queue rides after "&" in a setresult URL for the fetch-queue scene.
        return "bytedance://private/setresult/SCENE_FETCHQUEUE&" + queue;
    }

    private static String callFrom(String url) throws Exception {
        BrowserActivity browser = open(url);
        WebView webView = browser.getWebView();
        ShadowWebView page = shadowOf(webView);
        // The dispatch URL is consumed (returns true), and the browser asks the page for its queue
        // by evaluating _fetchQueue.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "bytedance://dispatch_message/"));
        assertEquals("javascript:ToutiaoJSBridge._fetchQueue()", page.getLastEvaluatedJavascript());
        // Hands the queue back as the page script would, and the browser then handles the call.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, queuedCall());
        ShadowLooper.idleMainLooper();
        // The last script the browser evaluated is its answer to the call.
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void aCallFromAnAllowedPageIsAnsweredAndOneFromAnotherDomainRefused() throws Exception {
        // Both pages get a callback with the same id; the allowed page gets code 1 and the other
        // domain gets code -1.
        assertEquals("javascript:ToutiaoJSBridge._handleMessageFromToutiao("
                + "{\"__msg_type\":\"callback\",\"__callback_id\":\"cb1\",\"__params\":{\"code\":1}})",
                callFrom("http://m.alpha.example/help"));
        assertEquals("javascript:ToutiaoJSBridge._handleMessageFromToutiao("
                + "{\"__msg_type\":\"callback\",\"__callback_id\":\"cb1\",\"__params\":{\"code\":-1}})",
                callFrom("http://elsewhere.example/page"));
    }

    @Test
    public void onlyAnAllowedPageCanStartAnAppDownload() {
        // The download URL is URL-encoded so it survives as a single query value.
        String download = "bytedance://download_app?app_name=Game&download_url=http%3A%2F%2Fapi.essay.example%2Fgame.apk";
        WebView other = open("http://elsewhere.example/page").getWebView();
        shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, download);
        ShadowLooper.idleMainLooper();
        // From a page outside the allowed domains the download request is ignored, so no toast
        // appears.
        assertEquals(0, ShadowToast.shownToastCount());

        WebView allowed = open("http://m.alpha.example/help").getWebView();
        shadowOf(allowed).getWebViewClient().shouldOverrideUrlLoading(allowed, download);
        // The same request from the allowed page is acted on.
        ShadowLooper.idleMainLooper();
        // the download starts with its toast
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
