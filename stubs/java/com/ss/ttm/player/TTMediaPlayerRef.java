// Stand-in for the TT player process's connection (not available): its players, addressed by id, run in this process.
package com.ss.ttm.player;

import android.content.Context;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/** The app's connection to the player process: engine players by id; their notifications go to the notifyer. */
public class TTMediaPlayerRef {
    private final Context mContext;
    private final ITTPlayerNotifyer mNotifyer;
    private final Map<Long, TTPlayer> mPlayers = new HashMap<Long, TTPlayer>();

    public TTMediaPlayerRef(Context context, ITTPlayerNotifyer notifyer) {
        mContext = context;
        mNotifyer = notifyer;
    }

    public Context getContext() {
        return mContext;
    }

    /** A new player; its id is the seed, or the next free number after it. */
    public synchronized long create(long seed) {
        long id = seed;
        while (id == 0 || mPlayers.containsKey(id)) {
            id++;
        }
        TTPlayer player = new TTPlayer(id);
        player.setNotifyer(mNotifyer);
        mPlayers.put(id, player);
        return id;
    }

    private synchronized TTPlayer player(long id) {
        return mPlayers.get(id);
    }

    public String getErrorInfo() {
        return TTPlayer.getErrorInfo();
    }

    public void setDataSource(long id, String uri) {
        TTPlayer p = player(id);
        if (p != null) {
            p.setDataSource(uri);
        }
    }

    public void prepare(long id) {
        TTPlayer p = player(id);
        if (p != null) {
            p.prepare();
        }
    }

    public void start(long id) {
        TTPlayer p = player(id);
        if (p != null) {
            p.start();
        }
    }

    public void pause(long id) {
        TTPlayer p = player(id);
        if (p != null) {
            p.pause();
        }
    }

    public void stop(long id) {
        TTPlayer p = player(id);
        if (p != null) {
            p.stop();
        }
    }

    public void prevClose(long id) {
        stop(id);
    }

    public void close(long id) {
        TTPlayer p = player(id);
        if (p != null) {
            p.close();
        }
    }

    public void reset(long id) {
        TTPlayer p = player(id);
        if (p != null) {
            p.reset();
        }
    }

    public void release(long id) {
        TTPlayer p;
        synchronized (this) {
            p = mPlayers.remove(id);
        }
        if (p != null) {
            p.release();
        }
    }

    public void seekTo(long id, int msec) {
        TTPlayer p = player(id);
        if (p != null) {
            p.seekTo(msec);
        }
    }

    public int getValue(long id, int key) {
        TTPlayer p = player(id);
        return p == null ? 0 : p.getValue(key);
    }

    public void setOption(long id, int key, int value) {
        TTPlayer p = player(id);
        if (p != null) {
            p.setOption(key, value);
        }
    }

    public void setLooping(long id, int looping) {
        setOption(id, 5, looping);
    }

    public void setVolume(long id, float left, float right) {
        TTPlayer p = player(id);
        if (p != null) {
            p.setVolume(left, right);
        }
    }

    /** 0 when set, 1 when the player process has no such player. */
    public int setVideoSurface(long id, Surface surface) {
        TTPlayer p = player(id);
        if (p == null) {
            return 1;
        }
        p.setVideoSurface(surface);
        return 0;
    }

    public void mouseEvent(long id, int action, int x, int y) {
        TTPlayer p = player(id);
        if (p != null) {
            p.mouseEvent(action, x, y);
        }
    }
}
