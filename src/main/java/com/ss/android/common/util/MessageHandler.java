/*
 * Delivers messages on the given looper, or on the constructing thread's looper, by looking the
 * listener up afresh for each message. LifecycleHelper builds on handleMessage to hold messages
 * while a screen is paused.
 */
package com.ss.android.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that passes its messages to a callback held weakly, so a pending message does not keep
 * a finished screen alive. Messages that arrive after the callback is gone are dropped.
 */
public class MessageHandler extends Handler {

    public interface LoadMoreListener {
        void handleMsg(Message msg);
    }

    /**
     * This weak reference is the only link to the listener, so the caller must keep its own strong
     * reference or delivery stops.
     */
    private final WeakReference<LoadMoreListener> callbackRef;

    public MessageHandler(Looper looper, LoadMoreListener callback) {
        super(looper);
        callbackRef = new WeakReference<>(callback);
    }

    public MessageHandler(LoadMoreListener callback) {
        // Handler's no-argument constructor uses the calling thread's Looper, so this constructor
        // must run on a thread that has one.
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        LoadMoreListener callback = callbackRef.get();
        if (callback != null && msg != null) {
            callback.handleMsg(msg);
        }
    }
}
