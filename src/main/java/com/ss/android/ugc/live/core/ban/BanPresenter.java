/*
 * Sends a silence or unsilence request for a user in a room and reports the outcome to a BanView
 * on the main thread. The request's what code (1 for silence, 0 for unsilence) is how the reply
 * tells which of the two it answers.
 */
package com.ss.android.ugc.live.core.ban;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.ugc.live.core.app.api.LiveApi;

import java.util.concurrent.Callable;

/** Silences (bans from chat) or unsilences a user in a room, on the live API. */
public class BanPresenter implements Handler.Callback {
    private final BanView view;
    /**
     * Bound to the main looper, so handleMessage, and with it onBanResult, runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    public BanPresenter(BanView view) {
        this.view = view;
    }

    public void setSilenced(final boolean isSilence, final long roomId, final long userId) {
        LiveApi.call(handler, isSilence ? 1 : 0, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return LiveApi.post(isSilence ? "room/silence/" : "room/unsilence/", "room_id", roomId, "user_id", userId);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Success means the reply carries no Exception; a null or any other result counts as
        // success.
        view.onBanResult(msg.what == 1, !(msg.obj instanceof Exception));
        return true;
    }
}
