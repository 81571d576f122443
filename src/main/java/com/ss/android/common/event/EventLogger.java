/*
 * Adds one static entry point that forwards to the inherited onEvent with a fixed category string,
 * passing tag, label, value, extra value and JSON fields through unchanged.
 */
package com.ss.android.common.event;

import android.content.Context;

import com.ss.android.common.applog.AppLog2;

import org.json.JSONObject;

/** The event log (AppLog2) with the call that takes a value, an extra value and extra fields. */
public class EventLogger extends AppLog2 {

    public static void onEventWithExtra(Context context, String tag, String label, long value, long extValue,
                                        JSONObject extra) {
        onEvent(context, "umeng", tag, label, value, extValue, extra);
    }
}
