package com.ss.android.sdk.activity;

/**
 * The browser page BaseAppData.createPushFragment gives the in-app browser.
 */
public class PushSettingsFragment extends BrowserFragment {
}
