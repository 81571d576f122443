// Stand-in for the push services (the vendors' push SDKs behind the app's push manager), which can't be
// had: it keeps the settings and the state the app gives it, and receives no pushes.
package com.ss.android.newmedia.message;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PushManager {
    private static final PushManager sInstance = new PushManager();

    private boolean enabled;
    private boolean registered;
    private final Set<Integer> startedTypes = new HashSet<>();
    private boolean notifyEnabled = true;
    private long userId;
    private int shutOnStopService;
    private int appStartMode;
    private final Map<Object, Object> config = new HashMap<>();
    private String uninstallQuestionUrl;

    public static PushManager getInstance() {
        return sInstance;
    }

    public synchronized void setEnabled(Context context, boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            startedTypes.clear();
        }
    }

    public synchronized void registerPush() {
        registered = enabled;
    }

    /** Starts the push channel of the type (1, 6, ...) while push is enabled. */
    public synchronized void startPush(Context context, int type) {
        if (enabled) {
            startedTypes.add(type);
        }
    }

    public synchronized void stopPush(Context context, int type) {
        startedTypes.remove(type);
    }

    public synchronized void setNotifyEnabled(Context context, long userId, boolean notifyEnabled) {
        this.userId = userId;
        this.notifyEnabled = notifyEnabled;
    }

    public synchronized void setShutOnStopService(Context context, int shut) {
        shutOnStopService = shut;
    }

    public synchronized void handleAppStart(Context context, int mode) {
        appStartMode = mode;
    }

    public void onActivityPaused(Activity activity) {
    }

    public synchronized void updateConfig(Context context, long userId, Map params) {
        this.userId = userId;
        if (params != null) {
            config.putAll(params);
        }
    }

    public synchronized void setUninstallQuestionUrl(Context context, String url) {
        uninstallQuestionUrl = url;
    }
}
