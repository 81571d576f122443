/*
 * Process-wide setup and app identity: onCreate wires the network utilities, app data, session,
 * image pipeline and listeners in order. The lifecycle callbacks forward only resume and pause to
 * the app data. The AppInfo methods report a fixed name and id, the channel from the app config,
 * and version data from the package manager.
 */
package com.ss.android.essay.joke;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.ss.android.common.AppInfo;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.update.UpdateManager;
import com.ss.android.common.util.AppConfigUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.app.EssayAppData;
import com.ss.android.sdk.app.SessionManager;

/**
 * The app: creates the app data and the session, sets up Fresco's image pipeline, registers the app
 * data for device registration and update checks, loads the saved settings, and tells the app data
 * about every activity's resume and pause (which fetches the remote settings and refreshes a stale
 * session).
 */
public class JokeApplication extends Application implements AppInfo, Application.ActivityLifecycleCallbacks {
    private EssayAppData appData;

    @Override
    public void onCreate() {
        super.onCreate();
        // The network utilities get the context first, before any other setup can use them.
        NetworkUtils.setAppContext(this);
        appData = EssayAppData.init(this);
        // The session is built on the app data just made, so EssayAppData.init must come first.
        SessionManager.init(this, appData);
        // BUFFER_MEMORY and no native code keep the image pipeline in Java
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
        // The same app data object serves as both the log config listener and the update listener.
        AppLog.setConfigListener(appData);
        UpdateManager.getInstance().setUpdateListener(appData);
        // Saved settings load after every listener is in place.
        appData.onSettingsRefresh(this);
        // Registered last, so no resume reaches the app data before it is set up.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        appData.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        appData.onActivityPaused(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public android.content.Context getContext() {
        return this;
    }

    @Override
    public String getAppName() {
        // Fixed values, not read from any config.
        return "joke_essay";
    }

    @Override
    public int getAppId() {
        return 7;
    }

    @Override
    public String getChannel() {
        // Falls back to an empty string when the config has no channel entry.
        return AppConfigUtils.getInstance(this).getString("meta_umeng_channel", "");
    }

    @Override
    public String getVersion() {
        PackageInfo info = packageInfo();
        // Gives an empty name and code 0 when the package lookup fails.
        return info == null ? "" : info.versionName;
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
