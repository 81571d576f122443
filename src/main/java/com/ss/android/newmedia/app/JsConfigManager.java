/*
 * Caches per-client bridge permissions fetched from the server. getConfig answers from the cache
 * at once, or returns null and starts at most one background fetch per key; a set of in-flight
 * keys stops duplicate fetches. The fetch thread caches a good result and clears its in-flight
 * mark. It then posts the outcome to the main thread for JsBridge.notifyJsConfigLoaded, whether or
 * not the fetch succeeded.
 */
package com.ss.android.newmedia.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JS bridge permissions of web clients, fetched from the server once per host and client id and kept
 * for the app's life. A fetch ends with JsBridge.notifyJsConfigLoaded on the main thread (config null when
 * it failed).
 */
public class JsConfigManager {
    static final String CONFIG_URL = "http://ib.service.example/2/js_sdk/config/";
    private static final String TAG = "JsConfigManager";

    private static JsConfigManager sInstance;

    /**
     * Written by loader threads and read by callers on any thread, hence concurrent. Only
     * successful fetches are stored, so a failed key is fetched again on its next lookup.
     */
    private final Map<String, JsConfig> configs = new ConcurrentHashMap<>();
    /**
     * Keys whose fetch is running; a plain set, so every access synchronizes on the set itself.
     */
    private final Set<String> loading = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private JsConfigManager(Context context) {
    }

    public static synchronized JsConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JsConfigManager(context);
        }
        return sInstance;
    }

    /** The config of the client on the host if it is known; otherwise null, and a fetch starts. */
    public JsConfig getConfig(String host, String clientId) {
        // Without both parts there is no key, so nothing is cached or fetched.
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(clientId)) {
            return null;
        }
        final String key = JsConfig.create(host, clientId);
        JsConfig config = configs.get(key);
        if (config != null) {
            return config;
        }
        synchronized (loading) {
            // add returns false when the key is already loading. A second caller then gets null
            // and waits for the same notification instead of starting another thread.
            if (!loading.add(key)) {
                return null;
            }
        }
        new Thread("JsConfigLoader") {
            @Override
            public void run() {
                JsConfig loaded = fetch(host, clientId);
                if (loaded != null) {
                    // A null result is not cached, and the key is freed below, so a later
                    // getConfig retries.
                    configs.put(key, loaded);
                }
                synchronized (loading) {
                    loading.remove(key);
                }
                // Posted even when loaded is null, so listeners always learn that the fetch ended.
                mainHandler.post(() -> JsBridge.notifyJsConfigLoaded(key, loaded, host));
            }
        }.start();
        return null;
    }

    private static JsConfig fetch(String host, String clientId) {
        try {
            // Both values are URL-encoded, so a client id containing & or = cannot split the
            // query.
            String url = CONFIG_URL + "?client_id=" + Uri.encode(clientId) + "&partner_domain=" + Uri.encode(host);
            String response = NetworkUtils.executeGet(-1, url);
            if (StringUtils.isEmpty(response)) {
                return null;
            }
            JSONObject json = new JSONObject(response);
            // Any reply whose message is not "success" counts as no config.
            if (!"success".equals(json.optString("message"))) {
                return null;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return null;
            }
            JsConfig config = new JsConfig();
            addAll(data.optJSONArray("call"), config.callList);
            addAll(data.optJSONArray("info"), config.infoList);
            return config;
        } catch (Throwable t) {
            Logger.w(TAG, "load js config exception: " + t);
            return null;
        }
    }

    /**
     * A missing array leaves the list empty, and empty entries are skipped, so the lists hold only
     * non-empty names.
     */
    private static void addAll(JSONArray array, java.util.List<String> list) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i);
            if (!StringUtils.isEmpty(item)) {
                list.add(item);
            }
        }
    }
}
