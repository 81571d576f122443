package com.ss.android.essay.base.message;

import android.content.Context;

/** Loads one type of the user's message list (AppData keeps one per type, and one for notifications). */
public class MessageListLoader {
    private final Context context;
    private final boolean notification;
    private final int type;

    public MessageListLoader(Context context, boolean notification, int type) {
        this.context = context.getApplicationContext();
        this.notification = notification;
        this.type = type;
    }
}
