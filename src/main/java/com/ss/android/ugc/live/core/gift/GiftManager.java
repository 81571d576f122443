/*
 * Singleton that keeps the gift catalogue in a volatile field. loadGifts fetches gift/list/ and
 * parses each element of its gifts array into a Gift. It swaps the new list in whole and also
 * hands it to the caller's handler. findGift and getGifts read the list last swapped in, which is
 * empty until the first load finishes. sendGift posts the room and gift ids and returns the
 * reply's left_diamond.
 */
package com.ss.android.ugc.live.core.gift;

import android.os.Handler;

import com.ss.android.ugc.live.core.app.api.JsonUtils;
import com.ss.android.ugc.live.core.app.api.LiveApi;
import com.ss.android.ugc.live.core.gift.model.Gift;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The live rooms' gifts (loaded once from the live API) and sending one in a room. */
public class GiftManager {
    private static final GiftManager INSTANCE = new GiftManager();

    /**
     * This class only replaces the list and never edits it in place, so a reader that is iterating
     * never sees a half-built list; volatile makes the new reference visible across threads.
     */
    private volatile List<Gift> gifts = new ArrayList<>();

    public static GiftManager getInstance() {
        return INSTANCE;
    }

    public List<Gift> getGifts() {
        return gifts;
    }

    public Gift findGift(long giftId) {
        // Linear scan that returns null when no gift matches, including before any load.
        for (Gift gift : gifts) {
            if (gift.getId() == giftId) {
                return gift;
            }
        }
        return null;
    }

    /** Loads the gift list; the handler gets what with the list. */
    public void loadGifts(Handler handler, int what) {
        LiveApi.call(handler, what, new Callable<List<Gift>>() {
            @Override
            public List<Gift> call() throws Exception {
                JSONArray array = ((JSONObject) LiveApi.get("gift/list/")).getJSONArray("gifts");
                List<Gift> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(JsonUtils.fromJson(array.getJSONObject(i), Gift.class));
                }
                gifts = list;
                return list;
            }
        });
    }

    /** Sends the gift in the room; the handler gets what with the diamonds left (Long). */
    public void sendGift(Handler handler, int what, final long roomId, final long giftId) {
        LiveApi.call(handler, what, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return ((JSONObject) LiveApi.post("gift/send/", "room_id", roomId, "gift_id", giftId)).getLong("left_diamond");
            }
        });
    }
}
