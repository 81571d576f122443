package com.ss.android.essay.base.pm.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.pm.chat.ChatManager;
import com.ss.android.essay.base.pm.listener.PmListener;
import com.ss.android.essay.base.pm.model.PmEvent;
import com.ss.android.sdk.app.SessionManager;

import org.json.JSONObject;

/**
 * Checks the signed-in user's private messages: the server's newest message cursor and the unread
 * count. Once started it checks on refresh and every message check interval until paused (the next
 * refresh starts the interval again). A newer cursor has the chat manager pull the new messages;
 * each check ends with message 1065 (arg1: unread count) to the listeners.
 */
public class MessageManager {
    static final String UNREAD_URL = "http://ib.service.example/neihan/pm/unread/v1/";
    static final int MSG_UNREAD = 1065;
    private static final long MIN_INTERVAL = 10000L;
    private static MessageManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ListenerList<PmListener> listeners = new ListenerList<>();
    private volatile long cursor;
    private boolean started;
    private boolean checking;

    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        refresh();
    }

    /** Checks now, and schedules the next check. */
    public void refresh() {
        if (!started) {
            return;
        }
        mainHandler.removeCallbacks(periodicCheck);
        long interval = Math.max(AppData.getInstance().getMessageCheckInterval() * 1000L, MIN_INTERVAL);
        mainHandler.postDelayed(periodicCheck, interval);
        if (checking || !SessionManager.getInstance().isLogin()) {
            return;
        }
        checking = true;
        final long since = cursor;
        new Thread("PmCheck") {
            @Override
            public void run() {
                long newCursor = -1;
                int unread = 0;
                try {
                    JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, UNREAD_URL + "?cursor=" + since));
                    if ("success".equals(json.optString("message"))) {
                        JSONObject data = json.getJSONObject("data");
                        newCursor = data.optLong("cursor", since);
                        unread = data.optInt("unread_count");
                    }
                } catch (Exception e) {
                    Logger.w("MessageManager", "check exception: " + e);
                }
                final long resultCursor = newCursor;
                final int resultUnread = unread;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChecked(resultCursor, resultUnread);
                    }
                });
            }
        }.start();
    }

    /** Stops the periodic checks until the next refresh. */
    public void pause() {
        mainHandler.removeCallbacks(periodicCheck);
    }

    public void addListener(PmListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PmListener listener) {
        listeners.remove(listener);
    }

    /** The cursor of the newest private message known. */
    public long getMessageCursor() {
        return cursor;
    }

    /** Type 4 (a new message was hinted) checks at once; may be sent from any thread. */
    public void sendEvent(PmEvent event) {
        if (event != null && event.type == 4) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    private void onChecked(long newCursor, int unread) {
        checking = false;
        if (newCursor < 0) {
            return;
        }
        if (newCursor > cursor) {
            cursor = newCursor;
            ChatManager.getInstance().pullMessages();
        }
        for (PmListener listener : listeners) {
            listener.handleMsg(Message.obtain(null, MSG_UNREAD, unread, 0));
        }
    }
}
