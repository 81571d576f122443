/*
 * Makes one GET on its own thread, reads the link-ad list and its ttl from a success reply, and
 * hands the result to the caller's handler. Every failure path ends in the error message, so the
 * handler hears back exactly once for each run.
 */
package com.ss.android.essay.base.app;

import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the link-ad configuration (the keywords linked in essays) and how long it stays valid. The
 * handler gets 10004 with an {@link ExpireResult}, or 10005 when the request failed.
 */
public class ExpireSyncTask extends Thread {
    static final String LINK_AD_URL = "http://i.service.example/2/essay/link_ad/config/";
    private static final int MSG_OK = 10004;
    private static final int MSG_ERROR = 10005;

    /** The link ads as JSON, and their time to live in ms. */
    public static class ExpireResult {
        public String json;
        public long ttl;
    }

    private final Handler handler;

    public ExpireSyncTask(Handler handler) {
        super("ExpireSyncTask");
        this.handler = handler;
    }

    @Override
    public void run() {
        ExpireResult result = null;
        try {
            JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, LINK_AD_URL));
            // A reply whose message is not "success" leaves result null, which counts as a
            // failure.
            if ("success".equals(json.optString("message"))) {
                // A missing data object throws here, and the catch below turns that into the error
                // message.
                JSONObject data = json.getJSONObject("data");
                JSONArray ads = data.optJSONArray("link_ads");
                result = new ExpireResult();
                // A missing link_ads array becomes an empty JSON array, so a success always
                // carries JSON that can be parsed.
                result.json = ads != null ? ads.toString() : "[]";
                // The server's ttl is in seconds, so 600 becomes 600000 ms; a missing ttl gives 0.
                result.ttl = data.optLong("ttl") * 1000L;
            }
        } catch (Exception e) {
            Logger.w("ExpireSyncTask", "link ad config exception: " + e);
        }
        // Network, parse and missing-field errors all reach this point with result null.
        if (result != null) {
            handler.obtainMessage(MSG_OK, result).sendToTarget();
        } else {
            handler.sendEmptyMessage(MSG_ERROR);
        }
    }
}
