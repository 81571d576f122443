/*
 * Creates one TTMediaPlayerRef and one main-looper Handler lazily on the first create, then
 * registers each new TTIPMediaPlayer in a map keyed by its id. The ref reports through sNotifyer,
 * which looks the id up under the class lock. Notifications are re-posted to the main thread
 * before the lookup, while log lines are delivered at once on the thread that calls in. release
 * removes the id, so anything that arrives for it later finds no player and is dropped.
 */
package com.ss.ttm.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the players that live in the player process: one connection (TTMediaPlayerRef) for the app,
 * and the players by id, to which the connection's notifications and log lines are handed on the
 * main thread.
 */
public class TTMediaPlayerFactory {
    private static TTMediaPlayerRef sRef;
    private static final Map<Long, TTIPMediaPlayer> sPlayers = new HashMap<Long, TTIPMediaPlayer>();
    private static Handler sHandler;

    private static final ITTPlayerNotifyer sNotifyer = new ITTPlayerNotifyer() {
        @Override
        public void onPlayerNotify(final long id, final int what, final int ext1) {
            // create assigns sHandler before sRef, so the handler already exists when the ref can
            // first call in.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The lookup happens when the runnable runs, so a notification queued before
                    // release but run after it is dropped as well.
                    TTIPMediaPlayer player = find(id);
                    if (player != null) {
                        player.handleNotify(what, ext1);
                    }
                }
            });
        }

        @Override
        public void onPlayerLogInfo(long id, String info) {
            // Log lines skip the handler and reach the player on the calling thread.
            TTIPMediaPlayer player = find(id);
            if (player != null) {
                player.onLogInfo(info);
            }
        }
    };

    private static synchronized TTIPMediaPlayer find(long id) {
        return sPlayers.get(id);
    }

    public static synchronized TTIPMediaPlayer create(Context context) {
        if (sRef == null) {
            sHandler = new Handler(Looper.getMainLooper());
            // The application context is kept because the ref is static and lives as long as the
            // process.
            sRef = new TTMediaPlayerRef(context.getApplicationContext(), sNotifyer);
        }
        TTIPMediaPlayer player = new TTIPMediaPlayer(sRef);
        sPlayers.put(player.getId(), player);
        return player;
    }

    /** The player is gone: its later notifications are dropped. */
    public static synchronized void release(TTIPMediaPlayer player) {
        sPlayers.remove(player.getId());
    }
}
