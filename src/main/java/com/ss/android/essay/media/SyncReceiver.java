/*
 * A Handler bound to the main looper. send wraps a callback and its data in a Task message, and
 * handleMessage runs the callback on the UI thread, so worker threads can hand back results
 * without touching views. All tasks share one message code unless the caller picks another, and
 * that code is what clearMessage(what) and the unique flag act on.
 */
package com.ss.android.essay.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands tasks to the UI thread: each message carries a callback and its data. Integer data packs a
 * type (bits 20 and up) and a value (the low 20 bits).
 */
public class SyncReceiver extends Handler {
    private static final int DEFAULT_WHAT = 100;

    public interface TaskCallback {
        void onReceiveTask(Object data);
    }

    private static class Task {
        final TaskCallback callback;
        final Object data;

        Task(TaskCallback callback, Object data) {
            this.callback = callback;
            this.data = data;
        }
    }

    public SyncReceiver() {
        super(Looper.getMainLooper());
    }

    public static Integer getParameter(int type) {
        return getParameter(type, 0);
    }

    public static Integer getParameter(int type, int value) {
        // The type is shifted above bit 20 and the value is masked to 20 bits; for example, type 3
        // and value 5 give 3145733, and values of 2^20 or more lose their high bits.
        return (type << 20) | (value & 0xFFFFF);
    }

    public static int getParameterType(Object data) {
        // The arithmetic shift keeps the sign, so a negative type comes back negative; data that
        // is not an Integer gives -1.
        return data instanceof Integer ? ((Integer) data) >> 20 : -1;
    }

    public static int getParameterValue(Object data) {
        return data instanceof Integer ? ((Integer) data) & 0xFFFFF : -1;
    }

    public void send(TaskCallback callback, Object data) {
        send(DEFAULT_WHAT, callback, data, 0, false);
    }

    public void send(TaskCallback callback, Object data, int delayMillis) {
        send(DEFAULT_WHAT, callback, data, delayMillis, false);
    }

    /** With unique set, nothing is sent while a message with the same code is pending. */
    public void send(int what, TaskCallback callback, Object data, int delayMillis, boolean unique) {
        if (unique && hasMessages(what)) {
            return;
        }
        Message msg = obtainMessage(what, new Task(callback, data));
        sendMessageDelayed(msg, delayMillis);
    }

    public void clearMessage() {
        // A null token removes every pending callback and message of this handler, delayed tasks
        // included.
        removeCallbacksAndMessages(null);
    }

    public void clearMessage(int what) {
        removeMessages(what);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof Task) {
            Task task = (Task) msg.obj;
            task.callback.onReceiveTask(task.data);
        }
    }
}
