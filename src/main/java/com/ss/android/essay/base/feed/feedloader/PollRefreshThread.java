/*
 * Runs one request for a batch of poll options. It joins their ids into one parameter and indexes
 * the Details by id. On a successful answer it passes each returned entry to the matching Detail's
 * update, which also records it in PollItem.State. Exactly one message reaches the handler at the
 * end, whatever happened.
 */
package com.ss.android.essay.base.feed.feedloader;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.ApiUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.essay.base.feed.data.PollItem;
import com.ss.android.newmedia.ListDiffUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the server for the current detail (vote count, the user's vote) of poll options and applies it;
 * then sends what 10 (done) or 11 (failed, arg1 the error code) to the handler.
 */
public class PollRefreshThread extends ApiUtils {
    static final String POLL_DETAIL_URL = "http://api.essay.example/2/essay/zone/poll/detail/";

    private final Context context;
    private final List<PollItem.Detail> details;
    private final Handler handler;

    public PollRefreshThread(Context context, List<PollItem.Detail> details, Handler handler) {
        // Keeps only the application context, so the thread holds no reference to a screen.
        this.context = context.getApplicationContext();
        this.details = details;
        this.handler = handler;
    }

    @Override
    public void run() {
        int error = 0;
        try {
            StringBuilder ids = new StringBuilder();
            Map<Long, PollItem.Detail> byId = new HashMap<>();
            for (PollItem.Detail detail : details) {
                // Puts a comma only between ids: ids 11, 12 and 13 give "11,12,13".
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(detail.id);
                // If an id appears twice, the last Detail with it wins the map entry.
                byId.put(detail.id, detail);
            }
            UrlBuilder builder = new UrlBuilder(POLL_DETAIL_URL);
            builder.addStringParam("option_ids", ids.toString());
            String data = NetworkUtils.executeGet(-1, builder.build());
            JSONObject json = StringUtils.isEmpty(data) ? null : new JSONObject(data);
            if (isSuccess(json)) {
                JSONArray list = json.getJSONArray("data");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // Entries for ids that were not asked for are ignored. Details missing from
                    // the answer keep their old count and vote.
                    PollItem.Detail detail = byId.get(item.optLong("id"));
                    if (detail != null) {
                        detail.update(item);
                    }
                }
            } else {
                error = 17;
            }
        } catch (Exception e) {
            Logger.w("PollRefreshThread", "poll refresh failed: " + e);
            // Any exception, including bad JSON or a missing "data" array, takes its error code
            // from checkApiException.
            error = ListDiffUtils.checkApiException(context, e);
        }
        // what is 10 only when error is still 0; the error code travels in arg1 either way.
        handler.sendMessage(handler.obtainMessage(error == 0 ? 10 : 11, error, 0));
    }
}
