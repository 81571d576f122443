/*
 * Adapts the message module's callback interface to EssayTabActivity by forwarding the total
 * unread count.
 */
package com.ss.android.essay.base.main;

import com.ss.android.essay.base.message.callback.MessageCallback;

/** Brings the message lists' unread counts to the main screen's badge. */
class MessageCallbackImpl implements MessageCallback {
    private final EssayTabActivity activity;

    MessageCallbackImpl(EssayTabActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUnreadCountChanged(int totalUnread) {
        // The total is passed to updateFollowCount unchanged; the activity decides how the badge
        // shows it.
        activity.updateFollowCount(totalUnread);
    }
}
