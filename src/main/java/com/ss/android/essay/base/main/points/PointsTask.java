/*
 * A one-shot worker thread, started once per request. run posts form fields, parses the JSON reply
 * and, on success, fills the same PointsResult it was given and sends that object as the message's
 * obj.
 */
package com.ss.android.essay.base.main.points;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the points of an action (the server grants each action's points once a
 * day) and sends the handler 10001 with the result: the user and their points now. A failed request
 * sends nothing.
 */
public class PointsTask extends Thread {
    static final String POINTS_URL = "http://isub.service.example/2/essay/zone/user/points/award/";
    private static final int MSG_POINTS = 10001;

    private final Handler handler;
    private final PointsResult request;

    public PointsTask(Context context, Handler handler, PointsResult request) {
        super("PointsTask");
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            // The user and action go out as form fields, for example user_id=42 and action=1 for a
            // daily login.
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("user_id", String.valueOf(request.userId)));
            params.add(new BasicNameValuePair("action", String.valueOf(request.action)));
            JSONObject json = new JSONObject(NetworkUtils.executePost(-1, POINTS_URL, params));
            // A reply whose message is not "success" is only logged, and the request object is
            // left unchanged.
            if (!"success".equals(json.optString("message"))) {
                Logger.w("PointsTask", "points error: " + json);
                return;
            }
            JSONObject data = json.getJSONObject("data");
            // The reply overwrites the request's user id. A missing user_id or points field
            // becomes 0.
            request.userId = data.optLong("user_id");
            request.points = data.optInt("points");
            // The same object is sent, so the receiver reads the fields this thread has just
            // written.
            handler.obtainMessage(MSG_POINTS, request).sendToTarget();
        } catch (Exception e) {
            // Network errors, parse errors and a missing data object all end here and are only
            // logged.
            Logger.w("PointsTask", "points exception: " + e);
        }
    }
}
