/*
 * BannerRequestThread sends a Result under MSG_BANNERS; handleMessage unpacks it into
 * onBannerLoaded on the main thread.
 */
package com.ss.android.newmedia.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.newmedia.data.BannerItem;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Brings a banner request's result to the main thread and hands it to its callback, held weakly so
 * a pending result does not keep a closed screen alive.
 */
public class CallbackHandler extends Handler {
    static final int MSG_BANNERS = 1;

    /** What a banner request got. */
    static class Result {
        boolean success;
        String tip;
        List<BannerItem> banners;
    }

    private final WeakReference<HandlerCallback> callbackRef;

    public CallbackHandler(HandlerCallback callback) {
        // Bound to the main looper whatever thread creates it, so the callback always runs on the
        // main thread.
        super(Looper.getMainLooper());
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        HandlerCallback callback = callbackRef.get();
        // A message is dropped when the callback has been collected, the code is not MSG_BANNERS,
        // or the object is not a Result.
        if (callback != null && msg.what == MSG_BANNERS && msg.obj instanceof Result) {
            Result result = (Result) msg.obj;
            callback.onBannerLoaded(result.success, result.tip, result.banners);
        }
    }
}
