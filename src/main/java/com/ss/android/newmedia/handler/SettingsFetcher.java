/*
 * launch runs the fetch on a new thread. It builds the settings URL with the default flag and the
 * common parameters, reads the reply, and posts exactly one message to the handler. Any non-empty
 * JSON reply gives 10008 with a Result, even when the server's message is not success. An empty
 * reply or any exception gives 10009 with no object.
 */
package com.ss.android.newmedia.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.ListDiffUtils;

import org.json.JSONObject;

/**
 * Fetches the app settings from the server, and the default user settings when asked, off the main thread.
 * The handler gets 10008 with a {@link Result} when the server answered, 10009 when the request failed.
 */
public class SettingsFetcher implements Runnable {
    static final String SETTINGS_URL = "http://ib.service.example/2/app/settings/";
    private static final int MSG_SETTINGS_OK = 10008;
    private static final int MSG_SETTINGS_ERROR = 10009;

    private final Handler handler;
    /**
     * Sent as default=1 or default=0.
     */
    private final boolean requestDefaults;

    /** What the server sent: whether it said success, the default user settings and the app settings. */
    public static class Result {
        public boolean success;
        public JSONObject defaultUserSettings;
        public JSONObject remoteSettings;
    }

    public SettingsFetcher(Context context, Handler handler, boolean requestDefaults) {
        this.handler = handler;
        this.requestDefaults = requestDefaults;
    }

    public void launch() {
        new Thread(this, "SettingsFetcher").start();
    }

    @Override
    public void run() {
        // Stays null for an empty reply, which makes the message 10009.
        Result result = null;
        try {
            StringBuilder url = new StringBuilder(SETTINGS_URL);
            url.append("?default=").append(requestDefaults ? 1 : 0);
            ListDiffUtils.appendCommonParams(url);
            String response = NetworkUtils.executeGet(204800, url.toString());
            if (!StringUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                result = new Result();
                // A reply without success still yields a Result, so 10008 alone does not mean
                // settings arrived; the receiver must check success.
                result.success = "success".equals(json.optString("message"));
                JSONObject data = json.optJSONObject("data");
                // Both objects stay null unless the reply succeeded and has data. Either one can
                // still be null alone when its name is missing.
                if (result.success && data != null) {
                    result.remoteSettings = data.optJSONObject("app");
                    result.defaultUserSettings = data.optJSONObject("default");
                }
            }
        } catch (Throwable t) {
            Logger.w("SettingsFetcher", "fetch settings exception: " + t);
            // Discards a partly filled Result, so a parse error reports 10009.
            result = null;
        }
        // The message's obj is the Result, or null for the error code.
        Message msg = handler.obtainMessage(result != null ? MSG_SETTINGS_OK : MSG_SETTINGS_ERROR, result);
        handler.sendMessage(msg);
    }
}
