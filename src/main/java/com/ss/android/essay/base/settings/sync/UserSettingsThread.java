/*
 * Runs one GET of the account's settings on its own thread and parses the JSON reply. Only when
 * the reply's message is "success" does it post a Result to the handler, so the handler's own
 * thread receives it. Every failure, whether network, parse or missing data, is only logged.
 */
package com.ss.android.essay.base.settings.sync;

import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import org.json.JSONObject;

/**
 * Fetches the account's privacy settings and sends them to the handler as message 7991 with a Result.
 * A failed fetch sends nothing.
 */
public class UserSettingsThread extends Thread {
    private static final int MSG_USER_SETTINGS = 7991;
    private static final String URL = "http://isub.service.example/2/essay/zone/user/settings/";

    private final Handler handler;

    public UserSettingsThread(Handler handler) {
        super("UserSettingsThread");
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            String response = NetworkUtils.executeGet(-1, URL);
            JSONObject json = new JSONObject(response);
            if (!"success".equals(json.optString("message"))) {
                Logger.w("UserSettingsThread", "get user settings error: " + response);
                return;
            }
            JSONObject data = json.getJSONObject("data");
            Result result = new Result();
            // Each flag counts as on when above zero and defaults to on when the key is absent:
            // location_public 0 gives false, while 2 or a missing key gives true; pm_receive_type
            // is copied as is, 0 when absent.
            result.locationPublic = data.optInt("location_public", 1) > 0;
            result.pmPush = data.optInt("pm_push", 1) > 0;
            result.pmReceiveType = data.optInt("pm_receive_type", 0);
            handler.obtainMessage(MSG_USER_SETTINGS, result).sendToTarget();
        } catch (Exception e) {
            Logger.w("UserSettingsThread", "get user settings exception: " + e);
        }
    }

    public static class Result {
        public boolean locationPublic;
        public boolean pmPush;
        public int pmReceiveType;
    }
}
