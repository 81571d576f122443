/*
 * Turns an epoch-millisecond time into display text. Times less than a week old get a relative
 * span, and older ones get a date formatted with the application context.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats the times shown next to users' posts.
 */
public class UserInfoCache {
    private final Context context;

    /**
     * Keeps the application context rather than the caller's, so a long-held instance does not
     * hold on to an activity.
     */
    public UserInfoCache(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * "5 minutes ago" style for recent times, the date for older ones.
     */
    public String formatTime(long timeMillis) {
        long now = System.currentTimeMillis();
        // A future time gives a negative difference and also takes the relative branch. A time
        // exactly one week old falls through to the date.
        if (now - timeMillis < DateUtils.WEEK_IN_MILLIS) {
            // MINUTE_IN_MILLIS as the minimum resolution keeps spans no finer than minutes. For
            // example, a post three days old reads "3 days ago".
            return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE);
    }
}
