/*
 * One callback carrying the current unread count each time it changes.
 */
package com.ss.android.ugc.live.core.chatroom.view;

/** Shows how many text messages came in below what the user is reading. */
public interface IUnreadCountView {
    void onUnreadCountChanged(int count);
}
