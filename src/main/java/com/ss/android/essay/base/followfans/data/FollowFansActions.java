/*
 * Runs a repeating check on the given handler. startSync posts syncRound, which starts one worker
 * thread per round and then posts itself again after the interval. Each worker sends its result
 * back to the same handler as a message, and the handler's owner passes it to handleSyncResult
 * after comparing the Point's y with getSyncId. The worker receives the id as a parameter and
 * never reads syncId or running itself.
 */
package com.ss.android.essay.base.followfans.data;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.sdk.app.SessionManager;

import org.json.JSONObject;

/**
 * Keeps the signed-in user's new follower and like counts in sync with the server: while started it
 * asks the server every message check interval and sends the handler 1053 with a Point (x: 0 on
 * success, 1 on failure; y: the sync id), arg1 the new followers and arg2 the new likes. Results of
 * an earlier sync (another id) are to be dropped by the caller.
 */
public class FollowFansActions {
    static final String COUNTS_URL = SessionManager.RELATION_COUNTS_URL;
    private static final int MSG_SYNC_RESULT = 1053;
    /**
     * Lower limit for the round interval in milliseconds. For example, a 3-second interval setting
     * gives 3000 ms, which is raised to 10000.
     */
    private static final long MIN_INTERVAL = 10000L;

    private final Handler handler;
    private final SessionManager sessionManager;
    private final String source;
    /**
     * Increased on every start and stop, so each sync session has its own id and replies from an
     * earlier session carry a different y.
     */
    private int syncId;
    private boolean running;

    private final Runnable syncRound = new Runnable() {
        @Override
        public void run() {
            // A round still queued after stopSync, or one that runs while logged out, ends here
            // and is not posted again.
            if (!running || !sessionManager.isLogin()) {
                return;
            }
            requestCounts(syncId);
            // getMessageCheckInterval is taken as seconds. For example, 60 gives 60000 ms, while 0
            // or any value under 10 falls back to MIN_INTERVAL.
            long interval = Math.max(AppData.getInstance().getMessageCheckInterval() * 1000L, MIN_INTERVAL);
            // Posting this same Runnable again is what lets stopSync cancel the next round with
            // removeCallbacks.
            handler.postDelayed(this, interval);
        }
    };

    public FollowFansActions(Context context, Handler handler, SessionManager sessionManager,
                             FollowFansManager manager, String source) {
        this.handler = handler;
        this.sessionManager = sessionManager;
        this.source = source;
    }

    /** Starts syncing (a running sync goes on unchanged). */
    public void startSync() {
        if (running) {
            return;
        }
        running = true;
        syncId++;
        // The round is posted rather than run directly, so even the first round runs on the
        // handler's thread, like the later ones.
        handler.post(syncRound);
    }

    /** Stops syncing; the results of requests still running get dropped (their id is old). */
    public void stopSync() {
        if (!running) {
            return;
        }
        running = false;
        syncId++;
        // This removes only a queued round. A request already on a worker thread still finishes
        // and sends its message, and the increased id marks that message as stale.
        handler.removeCallbacks(syncRound);
    }

    public int getSyncId() {
        return syncId;
    }

    /** Applies a sync result; a failed one changes nothing. */
    public void handleSyncResult(int result, int followCount, int likeCount, FollowFansInfo info) {
        // The sync id is not checked here; the caller filters out stale messages before calling.
        if (result != 0) {
            return;
        }
        // Listeners are called only when a count actually differs, so a round that returns the
        // same counts causes no redraw.
        if (info.followCount != followCount || info.likeCount != likeCount) {
            info.followCount = followCount;
            info.likeCount = likeCount;
            info.notifyChanged();
        }
    }

    /** Applies the count of unread private messages found locally: they show as a dot. */
    public void handleLocalResult(FollowFansInfo info, int unreadCount) {
        // Any positive count turns the dot on, and 0 or a negative count turns it off; the count
        // itself is not stored.
        boolean showDot = unreadCount > 0;
        if (info.showDot != showDot) {
            info.showDot = showDot;
            info.notifyChanged();
        }
    }

    /**
     * Each call starts a new thread, so rounds can overlap if a request takes longer than the
     * interval. Each reply carries the id its round started with.
     */
    private void requestCounts(final int id) {
        new Thread("FollowFansSync") {
            @Override
            public void run() {
                // The defaults mean failure: result stays 1 and both counts stay 0 unless the
                // server answers with message "success".
                int result = 1;
                int followers = 0;
                int likes = 0;
                try {
                    JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, COUNTS_URL));
                    if ("success".equals(json.optString("message"))) {
                        // getJSONObject throws when data is missing. Control then goes to the
                        // catch block, and the round still reports failure.
                        JSONObject data = json.getJSONObject("data");
                        followers = data.optInt("new_follower_count");
                        likes = data.optInt("new_like_count");
                        result = 0;
                    }
                } catch (Exception e) {
                    Logger.w("FollowFansActions", source + " sync exception: " + e);
                }
                // Sent in every case, so the handler hears back from each round; arg1 and arg2 are
                // 0 on failure.
                handler.obtainMessage(MSG_SYNC_RESULT, followers, likes, new Point(result, id)).sendToTarget();
            }
        }.start();
    }
}
