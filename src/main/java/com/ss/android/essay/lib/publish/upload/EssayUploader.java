/*
 * Runs one UploadTask at a time on a background thread and reports the outcome to listeners on the
 * main thread. upload builds the task from the manager's draft and settings and stores the thread
 * in running; the result is posted back through a main-looper handler. The handler delivers only
 * while running still points at that thread, so cancel, which clears running, silences an upload
 * already under way. deliver treats a Long as success and anything else as a result with a
 * message.
 */
package com.ss.android.essay.lib.publish.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.publish.draft.PublishManager;
import com.ss.android.essay.lib.publish.model.PublishDraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the draft of a PublishManager in the background and tells the listeners on the main
 * thread: onSubmitSuccess, or onSubmitResult with the reason and a message whose obj is the
 * server's UploadResult (or the exception when the server could not be reached).
 */
public class EssayUploader {

    public interface UploadListener {
        void onSubmitResult(String message, Message msg);

        void onSubmitSuccess();
    }

    private final PublishManager manager;
    /**
     * deliver walks a copy of this list, so a listener may remove itself while being told.
     */
    private final List<UploadListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cleared only by the posted runnable or by cancel. While it is set, upload refuses to start
     * another.
     */
    private Thread running;

    private EssayUploader(PublishManager manager) {
        this.manager = manager;
    }

    public static EssayUploader create(PublishManager manager) {
        return new EssayUploader(manager);
    }

    public void addListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    /** Starts sending the manager's draft; false when there is none or one is being sent. */
    public boolean upload(Context context) {
        PublishDraft draft = manager.getDraft();
        if (draft == null || running != null) {
            return false;
        }
        // Read now with the caller's context, so the worker thread needs no context.
        final String networkError = context.getString(R.string.publish_network_error);
        final UploadTask task = new UploadTask(draft, draft.getChannelId(), manager.getActivityId(),
                manager.getAnonymous(), manager.isIgnoreDuplicate());
        running = new Thread("EssayUpload") {
            @Override
            public void run() {
                Object result;
                try {
                    result = task.run();
                } catch (Exception e) {
                    Logger.w("EssayUploader", "upload failed: " + e);
                    result = e;
                }
                final Thread self = this;
                final Object outcome = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After cancel, or after a newer upload has started, the outcome is thrown
                        // away. For example, cancel and then upload again starts a new thread, and
                        // the old thread no longer matches running.
                        if (running == self) {
                            running = null;
                            deliver(outcome, networkError);
                        }
                    }
                });
            }
        };
        running.start();
        return true;
    }

    /** Drops the upload under way: its outcome is not told. */
    public void cancel() {
        running = null;
    }

    private void deliver(Object outcome, String networkError) {
        for (UploadListener listener : new ArrayList<>(listeners)) {
            // UploadTask.run returns a boxed Long group id on success.
            if (outcome instanceof Long) {
                listener.onSubmitSuccess();
            } else {
                // obj is the UploadResult or the exception. A new message is built for each
                // listener.
                Message msg = Message.obtain(handler, 0, outcome);
                String message = outcome instanceof UploadTask.UploadResult
                        ? ((UploadTask.UploadResult) outcome).message : null;
                // A refused post with no description, or an exception, gets the network-error
                // text.
                listener.onSubmitResult(message != null ? message : networkError, msg);
            }
        }
    }
}
