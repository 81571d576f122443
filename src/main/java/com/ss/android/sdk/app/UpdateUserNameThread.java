/*
 * Posts a single "name" parameter and replies on the handler exactly once per run; the handler
 * must not be null. Success requires both the "success" message and a data object. The reply then
 * carries the name from the server, or the name sent when data has none.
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
 * Changes the signed-in user's name (SessionManager.USER_UPDATE_V2_URL). Sends 1007 with the new
 * name, or 1008 with the error code in arg1 (105 session expired, 106 name taken, 107 invalid name,
 * 114 profile locked, 12/14/15 network, 18 other) and the server's description of it.
 */
public class UpdateUserNameThread extends Thread {
    private final Context context;
    private final Handler handler;
    private final String name;

    /**
     * The two numbers are fixed by the only caller (0, 1) and are not sent.
     */
    public UpdateUserNameThread(Context context, Handler handler, String name, int unused1, int unused2) {
        super("UpdateUserNameThread");
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.name = name;
    }

    @Override
    public void run() {
        // Defaults to 18, which stays when data is missing or its error name is not one of the
        // four known ones.
        int error = 18;
        String description = null;
        try {
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("name", name));
            JSONObject json = new JSONObject(NetworkUtils.executePost(4096, SessionManager.USER_UPDATE_V2_URL, params));
            JSONObject data = json.optJSONObject("data");
            if ("success".equals(json.optString("message")) && data != null) {
                handler.sendMessage(handler.obtainMessage(1007, data.optString("name", name)));
                return;
            }
            if (data != null) {
                // Captured for any refusal that has data, so even an unknown error name can carry
                // the server's text.
                description = data.optString("description", null);
                String errorName = data.optString("name");
                if ("session_expired".equals(errorName)) {
                    error = 105;
                } else if ("name_existed".equals(errorName)) {
                    error = 106;
                } else if ("name_invalid".equals(errorName)) {
                    error = 107;
                } else if ("profile_locked".equals(errorName)) {
                    error = 114;
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including a JSON parse failure, is turned into a code by
            // ListDiffUtils.checkApiException.
            error = ListDiffUtils.checkApiException(context, e);
        }
        // The error code goes in arg1 and the description, which may be null, as the message
        // object.
        Message msg = handler.obtainMessage(1008, description);
        msg.arg1 = error;
        handler.sendMessage(msg);
    }
}
