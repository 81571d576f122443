/*
 * Runs a MessageHandler on the main looper with a pause flag. While paused, handleMessage queues
 * copies of incoming messages. onResume then replays them through the base handler, in arrival
 * order, and recycles them.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's message handler that follows its pause/resume: messages arriving while the screen is
 * paused are held and handed to the callback when it resumes, in their order.
 */
public class LifecycleHelper extends MessageHandler {

    /**
     * These fields have no locking, so onPause, onResume and handleMessage must all run on the
     * main thread.
     */
    private final List<Message> held = new ArrayList<>();
    private boolean paused;

    public LifecycleHelper(Context context, LoadMoreListener callback) {
        super(context.getMainLooper(), callback);
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            // The looper recycles msg once handleMessage returns, so only a copy may be kept for
            // later.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            held.add(copy);
            return;
        }
        super.handleMessage(msg);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        // Copying the list and clearing it first means a message held during the replay goes into
        // the emptied list rather than the one being walked.
        List<Message> pending = new ArrayList<>(held);
        held.clear();
        for (Message msg : pending) {
            super.handleMessage(msg);
            msg.recycle();
        }
    }
}
