/*
 * Runs callbacks on this class's own background thread. enqueue wraps an action and its payload in
 * a Job and sends it under a message code to a Handler bound to this thread's looper.
 * handleMessage later unwraps the Job on that thread and calls the action with the payload. The
 * Handler is only created on the first enqueue, so the thread must already be started, and every
 * cancel method does nothing before then. post and postDelayed always use code 100, which the
 * no-argument cancel removes.
 */
package com.ss.android.essay.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class HandlerWorker extends HandlerThread implements Handler.Callback {
    private Handler handler;

    public static interface TaskAction {
        public void accept(Object object);
    }

    /** The same task under the name CutFragment uses. */
    public static interface Task extends TaskAction {
    }

    /**
     * Holds one queued call as the message's obj; handleMessage casts obj back to this type.
     */
    private class Job {
        TaskAction callback;
        Object payload;

        public Job(TaskAction callback, Object payload) {
            this.callback = callback;
            this.payload = payload;
        }
    }

    public HandlerWorker(String name) {
        super(name);
    }

    /**
     * Reverses pack with an arithmetic shift, for example pack(3) = 3145728 and unpack gives 3.
     * Only values from -2048 to 2047 survive the round trip, because the left shift drops the top
     * 20 bits. Any non-Integer, null included, gives -1.
     */
    public static int unpack(Object data) {
        if ((data instanceof Integer))
            return ((int)data >> 20);
        return -1;
    }

    public static Integer pack(int data) {
        return data << 20;
    }

    /**
     * Removes only pending code-100 jobs, which are the ones queued by post and postDelayed.
     */
    public void cancel() {
        if (handler != null) {
            handler.removeMessages(100);
        }
    }

    /** Removes every pending job, whatever its code. */
    public void cancelAll() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void cancel(int what) {
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    /**
     * With unique set, the call is dropped while a message with the same code is still pending. A
     * delay of 0 queues the job right away, behind the messages already waiting.
     */
    public void enqueue(int what, TaskAction action, Object payload, int delayMillis, boolean unique) {
        if (handler == null) {
            // getLooper only gives a usable looper once the thread has been started.
            handler = new Handler(getLooper(), this);
        }
        if (unique && handler.hasMessages(what))
            return;
        Message msg = handler.obtainMessage();
        msg.obj = new Job(action, payload);
        msg.what = what;
        if (delayMillis == 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, delayMillis);
        }
    }

    public void post(TaskAction action, Object obj) {
        postDelayed(action, obj, 0);
    }

    public void postDelayed(TaskAction action, Object obj, int delayMillis) {
        enqueue(100, action, obj, delayMillis, false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for a message with no obj leaves it to the Handler's own handling.
        if (msg.obj == null)
            return false;
        Job job = (Job) msg.obj;
        job.callback.accept(job.payload);
        return true;
    }
}
