/*
 * Requests a share image for one group and reports the result in a single handler message. The
 * message is created as a failure up front. It is switched to success only when the answer carries
 * a non-empty URL and a positive width and height. So a failed call, bad JSON or a missing field
 * all end in MSG_IMAGE_FAILED.
 */
package com.ss.android.essay.base.feed.task;

import android.os.Handler;
import android.os.Message;

import com.ss.android.common.ApiUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;

import org.json.JSONObject;

/**
 * Asks the server to make the share image of a group's hot comment. Sends what 4331 with the image URL
 * in obj and its width and height in arg1 and arg2, or what 4332 when no image could be made.
 */
public class HotCommentImageGenerateThread extends ApiUtils {
    public static final int MSG_IMAGE_READY = 4331;
    public static final int MSG_IMAGE_FAILED = 4332;
    static final String GENERATE_URL = "http://api.essay.example/2/essay/zone/god_comment/image/";

    private final Handler handler;
    private final long groupId;

    public HotCommentImageGenerateThread(Handler handler, long groupId) {
        this.handler = handler;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        // The same message serves both outcomes; only what and the extras change below.
        Message msg = handler.obtainMessage(MSG_IMAGE_FAILED);
        try {
            UrlBuilder builder = new UrlBuilder(GENERATE_URL);
            builder.addLongParam("group_id", groupId);
            String data = NetworkUtils.executeGet(-1, builder.build());
            JSONObject json = StringUtils.isEmpty(data) ? null : new JSONObject(data);
            JSONObject image = isSuccess(json) ? json.optJSONObject("data") : null;
            // Width 720 with height 0, for example, still counts as a failure.
            if (image != null && !StringUtils.isEmpty(image.optString("url"))
                    && image.optInt("width") > 0 && image.optInt("height") > 0) {
                msg.what = MSG_IMAGE_READY;
                msg.obj = image.getString("url");
                msg.arg1 = image.getInt("width");
                msg.arg2 = image.getInt("height");
            }
        } catch (Exception e) {
            Logger.w("HotCommentImageGenerate", "group " + groupId + ": " + e);
        }
        // Sent after the try block, so exactly one message goes out per run.
        handler.sendMessage(msg);
    }
}
