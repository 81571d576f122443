/*
 * Builds event JSON and writes each event to LogDatabase, where AppLog.upload sends it later.
 * onResume records when a screen came to the front, and onPause turns the time since then into a
 * "page" event with the seconds as its value. The helper overloads all go through the full
 * onEvent, which adds the aid, channel, user id, session id and timestamp.
 */
package com.ss.android.common.applog;

import android.app.Activity;
import android.content.Context;

import com.ss.android.common.util.EventSender;
import com.ss.android.common.util.Logger;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The event log. Each event (category, tag, label, value, ext_value, extra fields) is stored in the
 * log store for upload, also sent to the debug EventSender when that is on. Page stays (resume to
 * pause of a tracked activity) are logged as category "page".
 */
public class AppLog2 {

    /**
     * Keys are weakly held, so a screen that is never paused is not kept alive by this map. Access
     * is synchronized because the map itself is not thread-safe.
     */
    private static final Map<Activity, Long> sResumeTimes = new WeakHashMap<>();
    private static volatile int sAid;
    private static volatile String sChannel = "";
    private static volatile boolean sEcho;

    /** @param echo also print each event to the log */
    public static void init(int aid, Context context, String channel, boolean echo) {
        sAid = aid;
        // A null channel is stored as "", so events always carry a channel string.
        sChannel = channel != null ? channel : "";
        sEcho = echo;
    }

    public static void onResume(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (sResumeTimes) {
            sResumeTimes.put(activity, System.currentTimeMillis());
        }
    }

    public static void onPause(Activity activity) {
        Long start;
        synchronized (sResumeTimes) {
            // Removing the entry means a second pause without a new resume logs nothing.
            start = sResumeTimes.remove(activity);
        }
        if (start != null) {
            // Integer division drops the fraction; for example, a stay of 2500 ms is logged as 2.
            long seconds = (System.currentTimeMillis() - start) / 1000L;
            onEvent(activity, "page", activity.getClass().getSimpleName(), null, seconds, 0, null);
        }
    }

    public static void onEvent(Context context, String tag, String label) {
        // These helpers log with no label or extra fields; value and extValue are 0 unless given.
        onEvent(context, "umeng", tag, label, 0, 0, null);
    }

    public static void onEvent(Context context, String tag, String label, long value, long extValue) {
        onEvent(context, "umeng", tag, label, value, extValue, null);
    }

    public static void onSimpleEvent(Context context, String tag, String label, long value, long extValue) {
        onEvent(context, "umeng", tag, label, value, extValue, null);
    }

    /** An event whose parameters (key to text) go into the event's fields, with the given value. */
    public static void onEventWithParams(Context context, String tag, Map<String, String> params, long value) {
        JSONObject extra = null;
        if (params != null) {
            // Each parameter becomes a string field of the event; the label is left out.
            extra = new JSONObject(params);
        }
        onEvent(context, "umeng", tag, null, value, 0, extra);
    }

    public static void onEvent(Context context, String category, String tag, String label, long value,
                               long extValue, JSONObject extra) {
        if (context == null || tag == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            // Extra fields are copied first, so the fixed fields written after them overwrite any
            // extra field with the same name, such as "tag".
            if (extra != null) {
                for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                    String key = it.next();
                    event.put(key, extra.get(key));
                }
            }
            event.put("category", category);
            event.put("tag", tag);
            if (label != null) {
                event.put("label", label);
            }
            event.put("value", value);
            event.put("ext_value", extValue);
            event.put("aid", sAid);
            event.put("channel", sChannel);
            event.put("user_id", AppLog.getUserId());
            event.put("session_id", AppLogSession.getInstance(context).getSessionId());
            event.put("timestamp", System.currentTimeMillis());
            LogDatabase.getInstance(context).insertEvent(event.toString());
            EventSender.getInstance().send(event);
            // The event is printed to the log when echo was set in init or Logger is in debug
            // mode.
            if (sEcho || Logger.debug()) {
                Logger.i("AppLog2", event.toString());
            }
        } catch (Exception e) {
            // Any failure in building or storing an event is logged and swallowed, so logging
            // never throws to the caller.
            Logger.w("AppLog2", "onEvent failed: " + e);
        }
    }
}
