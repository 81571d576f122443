package com.ss.android.essay.base.message.callback;

/** Told on the main thread when a message list has refreshed its unread count. */
public interface MessageCallback {
    /** @param totalUnread the user's unread messages over all lists */
    void onUnreadCountChanged(int totalUnread);
}
