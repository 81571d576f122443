/*
 * Posts the settings string as the form field "settings" from its own thread, optionally with the
 * common parameters added to the URL. It reports the outcome as one empty message. Only a
 * non-empty reply whose message is success counts as 10005; empty replies, other messages and
 * exceptions all give 10006.
 */
package com.ss.android.newmedia.handler;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.ListDiffUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the user's changed settings (a JSON object) to the server off the main thread. The handler gets
 * 10005 when the server took them, 10006 otherwise.
 */
public class SettingsUploader implements Runnable {
    static final String UPLOAD_URL = "http://isub.service.example/2/user/settings/";
    private static final int MSG_UPLOAD_OK = 10005;
    private static final int MSG_UPLOAD_ERROR = 10006;

    private final Handler handler;
    /**
     * Sent exactly as given; the caller supplies the already-serialized JSON text.
     */
    private final String settings;
    private final boolean withCommonParams;

    public SettingsUploader(Context context, Handler handler, String settings, boolean withCommonParams) {
        this.handler = handler;
        this.settings = settings;
        this.withCommonParams = withCommonParams;
    }

    public void launch() {
        new Thread(this, "SettingsUploader").start();
    }

    @Override
    public void run() {
        // Starts false, so any exception leaves the outcome at failure.
        boolean ok = false;
        try {
            StringBuilder url = new StringBuilder(UPLOAD_URL);
            if (withCommonParams) {
                ListDiffUtils.appendCommonParams(url);
            }
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("settings", settings));
            String response = NetworkUtils.executePost(8192, url.toString(), params);
            ok = !StringUtils.isEmpty(response)
                    && "success".equals(new JSONObject(response).optString("message"));
        } catch (Throwable t) {
            Logger.w("SettingsUploader", "upload settings exception: " + t);
        }
        // Exactly one message per run, with no payload.
        handler.sendEmptyMessage(ok ? MSG_UPLOAD_OK : MSG_UPLOAD_ERROR);
    }
}
