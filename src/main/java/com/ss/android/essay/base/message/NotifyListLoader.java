package com.ss.android.essay.base.message;

import android.content.Context;

/** Loads one type of the user's notifications, newer than a cursor (AppData keeps one per type). */
public class NotifyListLoader {
    private final Context context;
    private final long cursor;
    private final int type;

    public NotifyListLoader(Context context, long cursor, int type) {
        this.context = context.getApplicationContext();
        this.cursor = cursor;
        this.type = type;
    }
}
