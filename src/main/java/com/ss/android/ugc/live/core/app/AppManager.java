/*
 * Eager singleton for the live part's shared state. The context is not stored: each getContext
 * call fetches it from NetworkUtils, so it reflects whatever NetworkUtils holds at that moment.
 * currentRoom is a plain field with no synchronization.
 */
package com.ss.android.ugc.live.core.app;

import android.content.Context;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.ugc.live.core.chatroom.model.Room;

/** The live part's app-wide state: the app context, the room being watched, the stats extra of the entry. */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();

    /** Hands out the app's context. */
    public interface ContextHolder {
        Context getContext();
    }

    /**
     * The single holder through which GuideSettings and LiveSettings reach the context.
     */
    private final ContextHolder contextHolder = new ContextHolder() {
        @Override
        public Context getContext() {
            return NetworkUtils.getAppContext();
        }
    };
    /**
     * Null until setCurrentRoom is called.
     */
    private Room currentRoom;
    private int statsExtra;

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public ContextHolder getContextHolder() {
        return contextHolder;
    }

    /** The value logged with live events: where the room was opened from (0 unknown). */
    public int getStatsExtra() {
        return statsExtra;
    }

    public Room getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(Room currentRoom) {
        this.currentRoom = currentRoom;
    }
}
