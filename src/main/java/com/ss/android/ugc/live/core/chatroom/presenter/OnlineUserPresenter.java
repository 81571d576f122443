/*
 * Loads a room's viewer list and count through LiveApi, either once through refresh or repeatedly
 * through startPolling. Both paths end in handleMessage on the main thread. WHAT_POLL triggers a
 * refresh and schedules the next tick; WHAT_LOADED clears the loading flag and hands the users and
 * count to the view. The loading flag keeps polls from stacking requests while one is still open.
 */
package com.ss.android.ugc.live.core.chatroom.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.ugc.live.core.app.api.JsonUtils;
import com.ss.android.ugc.live.core.app.api.LiveApi;
import com.ss.android.ugc.live.core.chatroom.view.IOnlineUserView;
import com.ss.android.ugc.live.core.user.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Loads who watches a room (the first page of its members, with the count), now or every interval. */
public class OnlineUserPresenter implements Handler.Callback {
    private static final int WHAT_LOADED = 1;
    private static final int WHAT_POLL = 2;

    private final IOnlineUserView view;
    /**
     * Main-looper handler: poll ticks and load replies both run here, so the flag and poll fields
     * are touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private long pollRoomId;
    private long pollInterval;
    private boolean loading;

    public OnlineUserPresenter(IOnlineUserView view) {
        this.view = view;
    }

    /** Loads the room's viewers; unless forced, not while a load is under way. */
    public void refresh(final long roomId, boolean force) {
        // A poll that finds a load still open is skipped, and its next tick still comes after the
        // interval.
        if (loading && !force) {
            return;
        }
        loading = true;
        LiveApi.call(handler, WHAT_LOADED, new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception {
                JSONObject data = (JSONObject) LiveApi.get("room/" + roomId + "/members/");
                JSONArray array = data.getJSONArray("users");
                List<User> users = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    users.add(JsonUtils.fromJson(array.getJSONObject(i), User.class));
                }
                // Users sit at index 0 and the count at index 1, and handleMessage unpacks them by
                // these positions.
                return new Object[] {users, data.getInt("count")};
            }
        });
    }

    public void startPolling(long roomId, long intervalMs) {
        // Clears any pending tick first, so only one poll chain runs; calling this twice does not
        // double the rate.
        stopPolling();
        pollRoomId = roomId;
        pollInterval = intervalMs;
        // The first load happens at once, then one follows every interval: with 10000 ms, at 0 s,
        // 10 s and 20 s.
        handler.sendEmptyMessage(WHAT_POLL);
    }

    public void stopPolling() {
        handler.removeMessages(WHAT_POLL);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        if (msg.what == WHAT_POLL) {
            refresh(pollRoomId, false);
            handler.sendEmptyMessageDelayed(WHAT_POLL, pollInterval);
        } else if (msg.what == WHAT_LOADED) {
            // Cleared on failure as well as on success, so the next poll can load again.
            loading = false;
            if (msg.obj instanceof Exception) {
                view.onOnlineUsersFailed((Exception) msg.obj);
            } else {
                Object[] result = (Object[]) msg.obj;
                view.onOnlineUsersLoaded((List<User>) result[0]);
                view.updateOnlineCount((Integer) result[1]);
            }
        }
        return true;
    }
}
