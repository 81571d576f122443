/*
 * Singleton over a private preferences file. Each call looks the file up again through
 * AppManager's context holder, so a context must be available when the method is called, not when
 * the class is loaded.
 */
package com.ss.android.ugc.live.core.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether the live room's first-run guide has been shown (kept in preferences). */
public class GuideSettings {
    private static final GuideSettings INSTANCE = new GuideSettings();
    private static final String KEY_GUIDE_SHOWN = "live_guide_shown";

    public static GuideSettings getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppManager.getInstance().getContextHolder().getContext()
                .getSharedPreferences("live_guide", Context.MODE_PRIVATE);
    }

    public boolean isGuideShown() {
        // Defaults to false, so a key that was never written reports the guide as not yet shown.
        return prefs().getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public void setGuideShown(boolean shown) {
        // apply writes to disk in the background but updates the in-memory value at once, so an
        // immediate isGuideShown sees the new value.
        prefs().edit().putBoolean(KEY_GUIDE_SHOWN, shown).apply();
    }
}
