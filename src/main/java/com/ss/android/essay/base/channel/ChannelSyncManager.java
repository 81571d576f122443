/*
 * Records each local subscribe or leave as a boolean keyed by channel id in its own preferences,
 * and check sends all of them in one POST as two comma-separated id lists. The send runs on a new
 * thread, and its outcome is applied on the main thread, where the sending flag is cleared and the
 * sent entries are removed. ChannelRepository writes changes here and reads them back so that they
 * override the server's list until they are sent.
 */
package com.ss.android.essay.base.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.sdk.app.SessionManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes the channel subscriptions changed on this device to the server. The changes wait in the
 * preferences until a check, signed in and online, has sent them.
 */
public class ChannelSyncManager {
    static final String SUBSCRIBE_URL = "http://isub.service.example/2/essay/channel/subscribe/";

    private static ChannelSyncManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the calling thread and cleared on the main thread, so only one send is in flight at a
     * time.
     */
    private boolean sending;

    private ChannelSyncManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("channel_sync", Context.MODE_PRIVATE);
    }

    public static synchronized ChannelSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    void onSubscriptionChanged(int channelId, boolean subscribed) {
        // A later change to the same channel overwrites the earlier one, so only the newest state
        // is sent.
        SharedPrefsEditorCompat.apply(prefs.edit().putBoolean(String.valueOf(channelId), subscribed));
    }

    /** The change waiting for the server for this channel, or null. */
    Boolean getPendingSubscription(int channelId) {
        String key = String.valueOf(channelId);
        // Every key in this file is a channel id; a stored value is returned, and a missing key
        // gives null.
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    /** Sends the waiting changes, if any, when signed in and online. */
    public void check() {
        // This is a snapshot, so changes made during the send go to the preferences and not into
        // this map.
        final Map<String, ?> pending = new HashMap<>(prefs.getAll());
        if (sending || pending.isEmpty() || !SessionManager.getInstance().isLogin()
                || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        StringBuilder subscribe = new StringBuilder();
        StringBuilder unsubscribe = new StringBuilder();
        for (Map.Entry<String, ?> entry : pending.entrySet()) {
            StringBuilder target = Boolean.TRUE.equals(entry.getValue()) ? subscribe : unsubscribe;
            // Example: {3=true, 7=false, 9=true} gives subscribe "3,9" or "9,3", since map order
            // is not fixed, and unsubscribe "7".
            target.append(target.length() > 0 ? "," : "").append(entry.getKey());
        }
        final List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("subscribe", subscribe.toString()));
        // Both parameters are always sent, and either one may be empty.
        params.add(new BasicNameValuePair("unsubscribe", unsubscribe.toString()));
        sending = true;
        new Thread("ChannelSubscribe") {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    JSONObject json = new JSONObject(NetworkUtils.executePost(-1, SUBSCRIBE_URL, params));
                    // Only a success message counts; any other reply or an exception keeps every
                    // change for the next check.
                    ok = "success".equals(json.optString("message"));
                } catch (Exception e) {
                    Logger.w("ChannelSyncManager", "subscribe exception: " + e);
                }
                final boolean sent = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sending = false;
                        if (sent) {
                            // a change made again while sending stays for the next check
                            SharedPreferences.Editor editor = prefs.edit();
                            for (Map.Entry<String, ?> entry : pending.entrySet()) {
                                // Example: 7=false was sent, but if the user subscribed to 7 again
                                // during the send, the preferences now hold true, which differs,
                                // so that entry stays.
                                if (entry.getValue().equals(prefs.getAll().get(entry.getKey()))) {
                                    editor.remove(entry.getKey());
                                }
                            }
                            SharedPrefsEditorCompat.apply(editor);
                        }
                    }
                });
            }
        }.start();
    }
}
