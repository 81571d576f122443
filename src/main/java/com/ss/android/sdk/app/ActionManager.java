/*
 * Keeps one shared impression record per list kind and source, with a count of the adapters
 * holding it. obtain creates or reuses the record and raises its count. release lowers the count
 * and forgets the record when it reaches zero. Every method that touches the two maps is
 * synchronized on the single instance, so obtain and release may be called from any thread.
 */
package com.ss.android.sdk.app;

import com.ss.android.newmedia.ModuleManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the impression records of the app's lists (one per list kind and source, shared by the
 * adapters showing it) and passes item actions that arrive with the event log to the module that
 * handles items.
 */
public class ActionManager {
    private static ActionManager instance;

    /**
     * Records by key "kind:source"; kind 2 and source "42" give the key "2:42".
     */
    private final Map<String, FeedActionHandler> handlers = new HashMap<>();
    /**
     * How many obtain calls each record has had without a matching release. The map is keyed by
     * object identity, because FeedActionHandler keeps Object's equals and hashCode.
     */
    private final Map<FeedActionHandler, Integer> users = new HashMap<>();

    public static synchronized ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    /**
     * @param kind the kind of list (2: comments)
     * @param source the key of the list, e.g. the item whose comments it shows
     */
    public synchronized FeedActionHandler obtain(int kind, String source) {
        String key = kind + ":" + source;
        FeedActionHandler handler = handlers.get(key);
        if (handler == null) {
            handler = new FeedActionHandler();
            handlers.put(key, handler);
        }
        // A fresh record has no count yet, so the first user sets it to 1. A second obtain for the
        // same key finds the same record and sets 2.
        Integer count = users.get(handler);
        users.put(handler, count == null ? 1 : count + 1);
        return handler;
    }

    /**
     * Drops the record once no adapter uses it any more.
     */
    public synchronized void release(FeedActionHandler handler, String source) {
        Integer count = users.get(handler);
        // Null means the record was never handed out or was already dropped, so an extra release
        // changes nothing.
        if (count == null) {
            return;
        }
        if (count > 1) {
            users.put(handler, count - 1);
            return;
        }
        users.remove(handler);
        // Removes the map entry whose value is this record, so the next obtain for its key builds
        // a new, empty one.
        handlers.values().remove(handler);
    }

    /**
     * The records belong to the account that saw the items, so a change of account clears them.
     */
    public synchronized void onAccountRefresh(boolean success) {
        // Counts and keys stay, so adapters that hold a record keep using it with an empty
        // history.
        for (FeedActionHandler handler : handlers.values()) {
            handler.clear();
        }
    }

    /**
     * An action the server sent with the event log's answer: the item id, the action's name (see
     * SessionManager.getActionCode) and its extras. Item actions go to the module; others are
     * ignored.
     */
    public void handleAction(long id, String action, JSONObject extra, ModuleManager module) {
        int code = SessionManager.getActionCode(action);
        // A code of 0 or less, or a missing module, drops the action; this method reads neither
        // map, so it needs no lock.
        if (module != null && code > 0) {
            module.onItemAction(code, id, null);
        }
    }
}
