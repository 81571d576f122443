// Stand-in for the Umeng analytics SDK (com.umeng.analytics), which no registry serves.
// Only the call the app makes is here; it fetches nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /**
     * The body is empty here, while the Umeng SDK's updateOnlineConfig asks the Umeng server for
     * the app's online parameters in the background.
     */
    public static void updateOnlineConfig(Context context) {
    }
}
