package com.ss.android.essay.base.app;

import com.ss.android.newmedia.data.AdsAppBaseActivity;

/** The app's screen of advertised apps (AppData.getAdsAppActivityClass). */
public class AdsAppActivity extends AdsAppBaseActivity {
}
