package com.ss.android.essay.base.message;

import android.content.Context;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.newmedia.data.NetworkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads one type of the user's notifications (update messages: who commented on or digged the
 * user's essays), newer than a cursor (a time in seconds; 0 for all), a page at a time. AppData
 * keeps one per type; the message tab's list shows it.
 */
public class NotifyListLoader extends ListDataManager<UpdateMessage> {
    static final String NOTIFY_LIST_URL = "http://isub.service.example/2/essay/zone/message/notify/";
    static final int PAGE_SIZE = 20;

    private final long cursor;
    private final int type;

    public NotifyListLoader(Context context, long cursor, int type) {
        super(context);
        this.cursor = cursor;
        this.type = type;
    }

    @Override
    protected NetworkResult fetch(int offset, List<UpdateMessage> out) throws Exception {
        UrlBuilder url = new UrlBuilder(NOTIFY_LIST_URL);
        url.addIntParam("type", type);
        url.addIntParam("count", PAGE_SIZE);
        url.addIntParam("offset", offset);
        url.addLongParam("min_time", cursor);
        JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, url.build()));
        if (!"success".equals(json.optString("message"))) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        JSONArray list = data.optJSONArray("data");
        for (int i = 0; list != null && i < list.length(); i++) {
            try {
                UpdateMessage message = UpdateMessage.parse(list.getJSONObject(i));
                if (message != null) {
                    out.add(message);
                }
            } catch (JSONException e) {
                Logger.w("NotifyListLoader", "bad update message: " + e);
            }
        }
        return new NetworkResult(data, data.optBoolean("has_more"));
    }
}
