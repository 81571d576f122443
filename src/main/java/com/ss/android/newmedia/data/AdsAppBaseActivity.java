package com.ss.android.newmedia.data;

import android.app.Activity;

/** The base of the app's screen of advertised apps (AppData.getAdsAppActivityClass). */
public abstract class AdsAppBaseActivity extends Activity {
}
