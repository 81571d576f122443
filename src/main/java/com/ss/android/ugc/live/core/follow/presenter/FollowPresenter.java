/*
 * follow and unfollow differ only in the path they give to send, whose job posts the user id and
 * wraps the reply's follow_status in a FollowPair. The outcome arrives in handleMessage as
 * msg.obj. An Exception goes to the view's error callback. Anything else is treated as a
 * FollowPair: it reaches the view first and then every EventBus subscriber as a FollowEvent.
 */
package com.ss.android.ugc.live.core.follow.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.ugc.live.core.app.api.LiveApi;
import com.ss.android.ugc.live.core.follow.event.FollowEvent;
import com.ss.android.ugc.live.core.follow.model.FollowPair;

import org.json.JSONObject;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/** Follows and unfollows users on the live API; the view and the EventBus (FollowEvent) get the new status. */
public class FollowPresenter implements Handler.Callback {
    private final FollowView view;
    /**
     * Tied to the main looper with this object as its callback, so handleMessage runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    public FollowPresenter(FollowView view) {
        this.view = view;
    }

    public void follow(long userId) {
        send("user/follow/", userId);
    }

    public void unfollow(long userId) {
        send("user/unfollow/", userId);
    }

    private void send(final String path, final long userId) {
        LiveApi.call(handler, 0, new Callable<FollowPair>() {
            @Override
            public FollowPair call() throws Exception {
                JSONObject data = (JSONObject) LiveApi.post(path, "user_id", userId);
                return new FollowPair(userId, data.getInt("follow_status"));
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof Exception) {
            view.onFollowError((Exception) msg.obj);
        } else {
            FollowPair pair = (FollowPair) msg.obj;
            view.onFollowChanged(pair);
            EventBus.getDefault().post(new FollowEvent(pair));
        }
        return true;
    }
}
