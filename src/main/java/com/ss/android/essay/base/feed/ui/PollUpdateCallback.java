/*
 * Receives handler messages for the feed and makes the fragment redraw its list for one message
 * code.
 */
package com.ss.android.essay.base.feed.ui;

import android.os.Message;

import com.ss.android.common.util.MessageHandler;

/** When the polls of the list were refreshed (PollRefreshThread, what 10), the list shows their new state. */
class PollUpdateCallback implements MessageHandler.LoadMoreListener {
    private final EssayFeedFragment fragment;

    PollUpdateCallback(EssayFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMsg(Message msg) {
        // Any other what value is ignored, and so is a result that arrives after the fragment's
        // view is gone.
        if (msg.what == 10 && fragment.isViewActive()) {
            fragment.onDataChanged();
        }
    }
}
