/*
 * send starts a new thread that posts exactly one profile field and reports the result through the
 * optional handler. Gender goes to the gender URL as its number. Any other field value, not just
 * FIELD_DESCRIPTION, posts the description. Success needs only the "success" message; a refusal
 * maps the data object's error name through errorCode, and an exception is classified by
 * ListDiffUtils.checkApiException.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.ListDiffUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes one field of the signed-in user's profile: the description (FIELD_DESCRIPTION, through
 * SessionManager.USER_UPDATE_V2_URL) or the gender (FIELD_GENDER, through MODIFY_GENDER_URL). When a
 * handler is given it gets 1021 with the new description, or 1022 with the error code in arg1 (105
 * session expired, 114 profile locked, 12/14/15 network, 18 other) and the server's description of it.
 */
public class ProfileUpdateRequest {
    public static final int FIELD_DESCRIPTION = 2;
    public static final int FIELD_GENDER = 3;

    private final Context context;
    private final Handler handler;
    private final String description;
    private final int gender;
    private final int field;

    public ProfileUpdateRequest(Context context, Handler handler, String description, int gender, int field) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.description = description;
        this.gender = gender;
        this.field = field;
    }

    public void send() {
        new Thread("ProfileUpdateRequest") {
            @Override
            public void run() {
                update();
            }
        }.start();
    }

    private void update() {
        // Starts at 18, so a refusal without a data object reports 18 with no description.
        int error = 18;
        String message = null;
        try {
            List<BasicNameValuePair> params = new ArrayList<>();
            String url;
            if (field == FIELD_GENDER) {
                url = SessionManager.MODIFY_GENDER_URL;
                params.add(new BasicNameValuePair("gender", String.valueOf(gender)));
            } else {
                url = SessionManager.USER_UPDATE_V2_URL;
                params.add(new BasicNameValuePair("description", description));
            }
            JSONObject json = new JSONObject(NetworkUtils.executePost(4096, url, params));
            JSONObject data = json.optJSONObject("data");
            if ("success".equals(json.optString("message"))) {
                // Reports the description the server echoes when present, and otherwise the value
                // sent. For a gender change this is still the description field, which may be
                // null.
                reply(1021, 0, data != null ? data.optString("description", description) : description);
                return;
            }
            if (data != null) {
                // A data object without "description" leaves the message null.
                message = data.optString("description", null);
                error = errorCode(data);
            }
        } catch (Throwable e) {
            // Throwable is caught, so even a runtime Error becomes an error reply instead of
            // ending the thread.
            error = ListDiffUtils.checkApiException(context, e);
        }
        reply(1022, error, message);
    }

    /** The error code of a refused change: 105 session expired, 114 profile locked, 18 other. */
    static int errorCode(JSONObject data) {
        String name = data.optString("name");
        if ("session_expired".equals(name)) {
            return 105;
        }
        return "profile_locked".equals(name) ? 114 : 18;
    }

    private void reply(int what, int error, String text) {
        // Without a handler the result is dropped, although the request has still been sent.
        if (handler != null) {
            Message msg = handler.obtainMessage(what, text);
            msg.arg1 = error;
            handler.sendMessage(msg);
        }
    }
}
