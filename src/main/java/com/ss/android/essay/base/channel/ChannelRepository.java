/*
 * Holds the channels in an insertion-ordered map keyed by id, filled from the kept JSON by load
 * and replaced by the server's list after a sync. A sync makes its GET on a new thread and applies
 * the result on the main thread, where the map, the flags and the preferences are changed. Local
 * subscription changes are recorded through ChannelSyncManager and override the server's state
 * until they are sent. Call load before reading so the kept list is in place; every change writes
 * the whole list back as JSON.
 */
package com.ss.android.essay.base.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.channel.data.ChannelItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The channels (the categories essays are posted in) as the server lists them, kept in the
 * preferences between runs. A sync fetches the list again at most every ten minutes; a sync that
 * brings a discovery channel not seen before turns on the discovery red point. Every change posts a
 * {@link ChannelUpdateEvent} on the event bus.
 */
public class ChannelRepository {
    static final String CHANNEL_LIST_URL = "http://i.service.example/2/essay/channel/list/";
    /**
     * Ten minutes in ms: 10 * 60 * 1000 = 600000.
     */
    static final long SYNC_INTERVAL = 10 * 60 * 1000L;

    /** The channel list or a channel's subscription changed. */
    public static class ChannelUpdateEvent {
    }

    private static ChannelRepository instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A LinkedHashMap keeps the list's order; a repeated id keeps its first position but holds the
     * later item.
     */
    private final Map<Integer, ChannelItem> channels = new LinkedHashMap<>();
    /**
     * Set before parsing, so kept data that cannot be read is not tried again this run.
     */
    private boolean loaded;
    private boolean syncing;
    /**
     * 0 until the first successful sync, so the first sync is never held back; failed syncs leave
     * it alone, so they can be retried at once.
     */
    private long lastSyncTime;

    private ChannelRepository(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("channel_repository", Context.MODE_PRIVATE);
    }

    public static synchronized ChannelRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelRepository(context.getApplicationContext());
        }
        return instance;
    }

    /** Reads the kept list, once. */
    public void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            // With nothing kept the string reads as "[]", which leaves the map empty; unreadable
            // data leaves the map as it was.
            replace(parse(new JSONArray(prefs.getString("channels", "[]"))));
        } catch (JSONException e) {
            Logger.w("ChannelRepository", "kept channels unreadable: " + e);
        }
    }

    /** Fetches the list from the server, unless it was fetched less than ten minutes ago. */
    public void sync() {
        long now = System.currentTimeMillis();
        // Example: with lastSyncTime 1000000 and now 1300000, the gap is 300000, which is under
        // 600000, so the call returns; from 1600000 on it fetches.
        if (syncing || (lastSyncTime > 0 && now - lastSyncTime < SYNC_INTERVAL)
                || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // Cleared by the post below on the main thread; calling sync from the main thread keeps
        // this flag on a single thread.
        syncing = true;
        new Thread("ChannelSync") {
            @Override
            public void run() {
                List<ChannelItem> list = null;
                try {
                    JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, CHANNEL_LIST_URL));
                    if ("success".equals(json.optString("message"))) {
                        // A failed or non-success reply leaves list null, and the current channels
                        // stay as they are.
                        list = parse(json.getJSONObject("data").getJSONArray("channels"));
                    }
                } catch (Exception e) {
                    Logger.w("ChannelRepository", "channel sync exception: " + e);
                }
                final List<ChannelItem> result = list;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncing = false;
                        if (result != null) {
                            // Only a successful fetch starts the ten-minute wait.
                            lastSyncTime = System.currentTimeMillis();
                            onSynced(result);
                        }
                    }
                });
            }
        }.start();
    }

    public ChannelItem getChannel(int id) {
        return channels.get(id);
    }

    /** Every channel, in the server's order. */
    public List<ChannelItem> getChannels() {
        // Returns a copy, so callers can change the list without touching the map; the items
        // themselves are shared.
        return new ArrayList<>(channels.values());
    }

    /** The discovery channels, in display order. */
    public List<ChannelItem> getDiscoveryChannels() {
        List<ChannelItem> list = new ArrayList<>();
        for (ChannelItem item : channels.values()) {
            // The result follows map order, which is the parsed list's order; the order field is
            // not used for sorting here.
            if (item.is_discovery) {
                list.add(item);
            }
        }
        return list;
    }

    /** Subscribes to or leaves a channel here; ChannelSyncManager takes the change to the server. */
    public void setSubscribed(ChannelItem item, boolean subscribed) {
        // Setting the state a channel already has does nothing: no save, no pending change and no
        // event.
        if (item.is_subscribed == subscribed) {
            return;
        }
        item.is_subscribed = subscribed;
        // The subscribe time is stored in seconds, and leaving resets it to 0.
        item.subscribe_time = subscribed ? System.currentTimeMillis() / 1000L : 0;
        // The count is adjusted locally and never drops below 0; for example, 0 followed by
        // leaving stays 0.
        item.subscribe_count = Math.max(0, item.subscribe_count + (subscribed ? 1 : -1));
        save();
        ChannelSyncManager.getInstance(context).onSubscriptionChanged(item.id, subscribed);
        EventBus.getDefault().post(new ChannelUpdateEvent());
    }

    private void onSynced(List<ChannelItem> list) {
        // A first sync into an empty map would see every discovery channel as new, so hadList
        // keeps the red point off in that case.
        boolean hadList = !channels.isEmpty();
        boolean newDiscovery = false;
        for (ChannelItem item : list) {
            // A discovery channel counts as new when its id was not in the map before this sync.
            if (item.is_discovery && !channels.containsKey(item.id)) {
                newDiscovery = true;
            }
        }
        // changes not yet on the server stay as made here
        ChannelSyncManager syncManager = ChannelSyncManager.getInstance(context);
        for (ChannelItem item : list) {
            Boolean pending = syncManager.getPendingSubscription(item.id);
            // Example: the server says subscribed with count 5, but the user left the channel here
            // and that change is not yet sent, so the item becomes unsubscribed with count 4.
            if (pending != null && pending != item.is_subscribed) {
                item.is_subscribed = pending;
                item.subscribe_count = Math.max(0, item.subscribe_count + (pending ? 1 : -1));
            }
        }
        // The new list replaces the old one entirely; channels missing from the reply are dropped.
        replace(list);
        save();
        if (hadList && newDiscovery) {
            AppData.getInstance().setShowDiscoveryRedPoint(true);
        }
        EventBus.getDefault().post(new ChannelUpdateEvent());
    }

    private void replace(List<ChannelItem> list) {
        channels.clear();
        for (ChannelItem item : list) {
            channels.put(item.id, item);
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (ChannelItem item : channels.values()) {
                array.put(toJson(item));
            }
        } catch (JSONException e) {
            // If any item fails to convert, nothing is written and the kept list stays as it was.
            return;
        }
        SharedPrefsEditorCompat.apply(prefs.edit().putString("channels", array.toString()));
    }

    static List<ChannelItem> parse(JSONArray array) throws JSONException {
        List<ChannelItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A channel without an id throws, which fails the whole parse.
            ChannelItem item = new ChannelItem(json.getInt("id"));
            item.name = json.optString("name");
            item.event_tag = json.optString("tag");
            item.icon = json.optString("icon");
            item.intro = json.optString("intro");
            // Defaults when a key is missing: rule_id 1, is_discovery true, and order equal to the
            // position in the array.
            item.rule_id = json.optInt("rule_id", 1);
            item.is_subscribed = json.optBoolean("is_subscribed");
            item.is_discovery = json.optBoolean("is_discovery", true);
            item.subscribe_count = json.optInt("subscribe_count");
            item.subscribe_time = json.optLong("subscribe_time");
            item.today_update_count = json.optInt("today_update_count");
            item.total_essay_count = json.optInt("total_essay_count");
            item.order = json.optInt("order", i);
            list.add(item);
        }
        return list;
    }

    /**
     * Writes the same keys that parse reads, so saved channels load back with their fields.
     */
    private static JSONObject toJson(ChannelItem item) throws JSONException {
        return new JSONObject().put("id", item.id).put("name", item.name).put("tag", item.event_tag)
                .put("icon", item.icon).put("intro", item.intro).put("rule_id", item.rule_id)
                .put("is_subscribed", item.is_subscribed).put("is_discovery", item.is_discovery)
                .put("subscribe_count", item.subscribe_count).put("subscribe_time", item.subscribe_time)
                .put("today_update_count", item.today_update_count)
                .put("total_essay_count", item.total_essay_count).put("order", item.order);
    }
}
