/*
 * Checks that AppData keeps its settings across a restart and applies server settings when an
 * activity resumes. One test parses a settings JSON, saves it, and then builds a new instance
 * through restart, which clears the BaseAppData singleton by reflection before EssayAppData.init.
 * The other tests start an activity with or without an ApiServer running and wait for
 * isSettingsCheckDone before reading the outcome.
 */
package com.ss.android.essay.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import com.ss.android.common.AppInfo;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.testing.Loop;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import standin.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    /**
     * The assertions read feed_tip_refresh_interval 42 back as 42000, message_check_interval 90
     * unchanged, and audit_area 0 as not an audit area.
     */
    private static final String SETTINGS = "{\"feed_tip_refresh_interval\":42,\"message_check_interval\":90,"
            + "\"audit_area\":0,\"extra_link\":{\"url\":\"http://api.essay.example/week/\",\"title\":\"Week\"},"
            + "\"extra_link2\":{\"url\":\"http://api.essay.example/game/\",\"title\":\"Game\"},"
            + "\"essay_king_watermark\":[{\"url\":\"http://api.essay.example/mark.png\"}]}";

    /** A new app data as at the next start of the app, loading what the last one saved. */
    private static AppData restart() {
        Context app = RuntimeEnvironment.getApplication();
        // sInstance is cleared so that init builds a new object, which has to read the settings
        // back from storage.
        ReflectionHelpers.setStaticField(BaseAppData.class, "sInstance", null);
        // The cast requires the Robolectric application class to implement AppInfo.
        AppData appData = EssayAppData.init((AppInfo) app);
        appData.onSettingsRefresh(app);
        return appData;
    }

    @Test
    public void savedSettingsComeBackAfterARestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppData appData = EssayAppData.inst();
        // parseAppSettings reports true for this JSON; the tab position is set separately before
        // saveSettings writes both.
        assertTrue(appData.parseAppSettings(new JSONObject(SETTINGS)));
        appData.setTabPosition(2);
        appData.saveSettings(app);

        AppData restarted = restart();
        assertEquals(42000L, restarted.getFeedTipRefreshInterval());
        assertEquals(90L, restarted.getMessageCheckInterval());
        assertFalse(restarted.isAuditArea());
        assertEquals(2, restarted.getTabPosition());
        // the extra link keeps its own key: the watermark URL, saved later, does not overwrite it
        assertEquals("http://api.essay.example/week/",
                app.getSharedPreferences("app_setting", 0).getString("url", ""));
    }

    @Test
    public void resumingAnActivityAppliesTheServerSettings() throws Exception {
        ApiServer api = ApiServer.start(0);
        try {
            api.store.appSettings.put("audit_area", 0).put("message_check_interval", 75);
            // Setting up an activity takes it through resume, which starts the settings fetch;
            // Loop.until waits for isSettingsCheckDone instead of sleeping.
            Robolectric.buildActivity(Activity.class).setup();
            AppData appData = EssayAppData.inst();
            Loop.until(appData::isSettingsCheckDone);
            assertFalse(appData.isAuditArea());
            assertEquals(75L, appData.getMessageCheckInterval());
        } finally {
            api.stop();
        }
    }

    @Test
    public void aFailedSettingsFetchKeepsTheSavedSettings() {
        // No ApiServer is started here, so the fetch cannot succeed; the check still completes,
        // and isAuditArea is expected to be true.
        Robolectric.buildActivity(Activity.class).setup();
        AppData appData = EssayAppData.inst();
        Loop.until(appData::isSettingsCheckDone);
        assertTrue(appData.isAuditArea());
    }
}
