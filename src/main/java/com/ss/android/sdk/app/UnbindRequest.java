/*
 * send starts a thread that GETs the unbind URL built for the platform and reports to the handler,
 * which must not be null. Both replies carry the platform as the message object, so the receiver
 * learns which platform each reply concerns.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.ListDiffUtils;

import org.json.JSONObject;

/**
 * Unbinds a platform from the signed-in user (SessionManager.buildLogoutUrl). The handler gets 1019
 * with the platform, or 1020 with the platform and the error code in arg1 (12/14/15 network, 18 other).
 */
public class UnbindRequest {
    private final Context context;
    private final Handler handler;
    private final String platform;

    public UnbindRequest(Context context, Handler handler, String platform) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.platform = platform;
    }

    public void send() {
        new Thread("UnbindRequest") {
            @Override
            public void run() {
                // Stays 18 when the server answers with any message other than "success"; only a
                // thrown failure is classified further.
                int error = 18;
                try {
                    JSONObject json = new JSONObject(NetworkUtils.executeGet(4096, SessionManager.buildLogoutUrl(platform)));
                    if ("success".equals(json.optString("message"))) {
                        handler.sendMessage(handler.obtainMessage(1019, platform));
                        return;
                    }
                } catch (Throwable e) {
                    error = ListDiffUtils.checkApiException(context, e);
                }
                Message msg = handler.obtainMessage(1020, platform);
                msg.arg1 = error;
                handler.sendMessage(msg);
            }
        }.start();
    }
}
