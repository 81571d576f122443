// Stand-in for the app's splash-ad screen (the ad SDK behind it can't be had): no ad is served, so
// it closes at once like SplashAdActivity.
package com.ss.android.essay.base.app;

import com.ss.android.sdk.activity.SplashAdActivity;

public class SimpleAdActivity extends SplashAdActivity {
}
