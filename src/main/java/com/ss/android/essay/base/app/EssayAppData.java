/*
 * Builds the app's single AppData subclass and registers it through setAppData, so inst can hand
 * it back already typed. It adds a banner settings lookup, a per-run flag for the login points
 * check, and a sync entry point that does nothing while offline.
 */
package com.ss.android.essay.base.app;

import android.content.Context;

import com.ss.android.common.AppInfo;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.data.BannerSettings;

/** The app's concrete app data: the one AppData instance, created by the Application. */
public class EssayAppData extends AppData {
    static final String WX_APP_ID = "wx_essay_example";

    /** Whether this run has already asked for the login points award (asked once per run). */
    public boolean pointsChecked;

    private EssayAppData(AppInfo appInfo) {
        super(appInfo, appInfo.getAppName(), WX_APP_ID);
    }

    /**
     * Each call builds a fresh instance and passes it to setAppData, so this is meant to run once
     * at start-up.
     */
    public static EssayAppData init(AppInfo appInfo) {
        EssayAppData appData = new EssayAppData(appInfo);
        setAppData(appData);
        return appData;
    }

    public static EssayAppData inst() {
        // The cast relies on the registered instance being the one that init built.
        return (EssayAppData) getInstance();
    }

    /** The version of the banners the app holds. */
    public BannerSettings getBannerSettings() {
        return BannerSettings.getInstance(context);
    }

    /**
     * Sends the settings changed since the last upload, and refreshes the account's settings when
     * they are due (see tryRefreshUserSettings).
     */
    public void startSyncTask(Context context) {
        // When offline, both steps are skipped rather than queued, so a later call has to run
        // them.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        syncSettingsToServer(false);
        tryRefreshUserSettings();
    }
}
