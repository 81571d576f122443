/*
 * Stores the banner list version in private preferences through one app-wide instance. Each banner
 * request sends this version, and a request that gets a new one saves it here.
 */
package com.ss.android.newmedia.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.android.common.util.SharedPrefsEditorCompat;

/** The version of the banners last received, kept in the preferences; "" before the first. */
public class BannerSettings {
    private static BannerSettings instance;

    private final SharedPreferences prefs;

    private BannerSettings(Context context) {
        prefs = context.getSharedPreferences("banner_settings", Context.MODE_PRIVATE);
    }

    public static synchronized BannerSettings getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no reference to the screen
            // that first asked for it.
            instance = new BannerSettings(context.getApplicationContext());
        }
        return instance;
    }

    public String getVersion() {
        // Returns "" until the first version is saved, and a request sends that value as its
        // version.
        return prefs.getString("version", "");
    }

    public void setVersion(String version) {
        SharedPrefsEditorCompat.apply(prefs.edit().putString("version", version));
    }
}
