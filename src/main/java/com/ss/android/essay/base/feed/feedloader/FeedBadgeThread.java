/*
 * Asks the server for the badge count and tip text of one feed, or of one category and level, and
 * reports the outcome to a Handler. run() calls queryBadgeCount(), which writes count and tips
 * into the shared BadgeInfo, then posts a message to the handler. The message code is the query's
 * return value and its obj is that same BadgeInfo, so the receiver reads the results from the
 * object it passed in.
 */
package com.ss.android.essay.base.feed.feedloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.ApiUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.newmedia.ListDiffUtils;

import org.json.JSONObject;

public class FeedBadgeThread extends ApiUtils {

    /**
     * Carries both the request (minTime, categoryId, level) and, after a successful query, the
     * reply (count, tips); displayType is never set here.
     */
    public static class BadgeInfo {
        public long minTime = 0;
        public int categoryId;
        public int level;
        public int count;
        public String tips;
        public int displayType;

        public BadgeInfo(long minTime, int categoryId, int level) {
            this.minTime = minTime;
            this.categoryId = categoryId;
            this.level = level;
        }
    }

    private Context context;
    private Handler handler;
    private BadgeInfo badgeInfo;

    public FeedBadgeThread(Context context, Handler handler, BadgeInfo info) {
        this.context = context;
        this.handler = handler;
        this.badgeInfo = info;
    }

    /**
     * Returns the message code for run(): 10 once count and tips are stored, 11 for an empty body,
     * an unsuccessful reply or a missing "data" object, and otherwise whatever checkApiException
     * maps the exception to.
     */
    private int queryBadgeCount() {
        String url = "http://api.essay.example/2/essay/zone/feed/count/";
        // The category endpoint and its two parameters are used only when both categoryId and
        // level are positive; categoryId 3 with level 0 falls back to the general feed count.
        if (badgeInfo.categoryId > 0 && badgeInfo.level > 0) {
            url = "http://api.essay.example/2/essay/zone/category/count/";
        }
        final UrlBuilder builder = new UrlBuilder(url);

        if (badgeInfo.categoryId > 0 && badgeInfo.level > 0) {
            builder.addIntParam("category_id", badgeInfo.categoryId);
            builder.addIntParam("level", badgeInfo.level);
        }
        // A minTime of 0 or less sends no min_time, so the server applies no lower time bound.
        if (badgeInfo.minTime > 0) {
            builder.addLongParam("min_time", badgeInfo.minTime);
        }
        url = builder.build();
        if (Logger.debug()) {
            Logger.d("FeedListBadgeThread", "API badge count min_time is " + badgeInfo.minTime + " category_id " + badgeInfo.categoryId + " level " + badgeInfo.level);
        }

        String data = null;

        try {
            data = NetworkUtils.executeGet(0, url);
            if (StringUtils.isEmpty(data))
                return 11;
            JSONObject json = new JSONObject(data);
            if (!isSuccess(json)) {
                return 11;
            }

            json = json.optJSONObject("data");
            if (json == null) {
                return 11;
            }

            int count = json.optInt("count");
            String tips = json.optString("tips");

            // Count and tips are written only on the success path, so on failure the handler sees
            // whatever values the BadgeInfo already held.
            badgeInfo.count = count;
            badgeInfo.tips = tips;
            if (Logger.debug()) {
                Logger.d("FeedListBadgeThread", "badge API count is " + count + " category_id " + badgeInfo.categoryId + " level " + badgeInfo.level);
                Logger.d("FeedListBadgeThread", "badge API tip is " + tips + " category_id " + badgeInfo.categoryId + " level "+ badgeInfo.level);
            }
            return 10;
        } catch (Exception e) {
            e.printStackTrace();
            return ListDiffUtils.checkApiException(context, e);
        }
    }

    @Override
    public void run() {
        final int msgType = queryBadgeCount();
        // The message code doubles as the outcome; the BadgeInfo goes along as obj so the handler
        // knows which request this reply answers.
        Message msg = handler.obtainMessage(msgType);
        msg.obj = badgeInfo;
        handler.sendMessage(msg);
    }

}
