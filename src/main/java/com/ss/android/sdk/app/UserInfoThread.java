/*
 * Runs one network round off the main thread: an optional POST that publishes a text or signs in,
 * then always a GET of the user's info. It reports the outcome to the caller's handler. The public
 * constructors choose the mode by which fields they leave null, and run checks text before user,
 * so a share never also signs in. readData turns each response into its data object or an ApiError
 * with a code, and parseUserInfo maps that data into a UserInfo. Any other throwable is turned
 * into a code by ListDiffUtils.checkApiException.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.sdk.platform.PlatformItem;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the signed-in user's info (SessionManager.USER_INFO_URL), after first publishing a text to
 * a platform (SHARE_MESSAGE_URL) or signing in with an account (LOGIN_URL) when built for that.
 * Sends 1001 with the UserInfo and the platform flag in arg1, or 1002 with the error code in arg1:
 * 105 session expired, 111 account bound to another user, 12/14/15 network, 18 other.
 */
public class UserInfoThread extends Thread {

    /**
     * Filled only by parseUserInfo through the opt getters. Missing keys leave 0, false or an
     * empty string rather than null.
     */
    public static class UserInfo {
        public long userId;
        public String userName;
        public String screenName;
        public int gender;
        public String description;
        public String avatarUrl;
        public boolean isVerified;
        public String pgcAvatarUrl;
        public String pgcName;
        public long pgcMediaId;
        public int score;
        public boolean isNewUser;
        /** The bound platforms by name. */
        public final Map<String, PlatformItem> platformMap = new HashMap<>();
    }

    private final Context context;
    private final Handler handler;
    /**
     * Passed back untouched in arg1 of the success message and never sent to the server.
     */
    private final int flag;
    private final String platform;
    private final String text;
    private final String type;
    private final String user;
    private final String password;

    /**
     * @param serial the session request this answers; the handler tells requests apart by the
     *               SessionManager's counters, so it is not sent
     */
    public UserInfoThread(Context context, Handler handler, int serial, int flag) {
        // Info-only mode: text and user are both null, so run goes straight to the GET.
        this(context, handler, serial, null, null, null, null, null, flag);
    }

    public UserInfoThread(Context context, Handler handler, int serial, String platform, String text, int flag) {
        // Share mode: a non-null text makes run POST it with the platform before the GET.
        this(context, handler, serial, platform, text, null, null, null, flag);
    }

    public UserInfoThread(Context context, Handler handler, int serial, String platform, String type,
            String user, String password, int flag) {
        // Sign-in mode: a non-null user makes run POST the credentials before the GET. text stays
        // null, so the share branch is skipped.
        this(context, handler, serial, platform, null, type, user, password, flag);
    }

    private UserInfoThread(Context context, Handler handler, int serial, String platform, String text,
            String type, String user, String password, int flag) {
        super("UserInfoThread");
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.flag = flag;
        this.platform = platform;
        this.text = text;
        this.type = type;
        this.user = user;
        this.password = password;
    }

    @Override
    public void run() {
        int error;
        try {
            // The POST's data is only checked for errors and then dropped. An error there throws
            // before the info GET, so no user info is fetched.
            if (text != null) {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("platform", platform));
                params.add(new BasicNameValuePair("text", text));
                readData(NetworkUtils.executePost(4096, SessionManager.SHARE_MESSAGE_URL, params));
            } else if (user != null) {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("platform", platform));
                params.add(new BasicNameValuePair("type", type));
                params.add(new BasicNameValuePair("user", user));
                params.add(new BasicNameValuePair("password", password));
                readData(NetworkUtils.executePost(4096, SessionManager.LOGIN_URL, params));
            }
            JSONObject data = readData(NetworkUtils.executeGet(8192, SessionManager.USER_INFO_URL));
            // obj carries the parsed UserInfo. The return below skips the failure message.
            Message msg = handler.obtainMessage(1001, parseUserInfo(data));
            msg.arg1 = flag;
            handler.sendMessage(msg);
            return;
        } catch (ApiError e) {
            error = e.code;
        } catch (Throwable e) {
            // Covers everything readData did not turn into an ApiError, such as network failures
            // and malformed JSON.
            error = ListDiffUtils.checkApiException(context, e);
        }
        // Reached only through one of the catches. arg1 holds the code they chose.
        Message msg = handler.obtainMessage(1002);
        msg.arg1 = error;
        handler.sendMessage(msg);
    }

    /**
     * A response succeeds only when message is "success" and data is an object. Otherwise
     * data.name picks the code. For example, {"message":"error","data":{"name":"session_expired"}}
     * gives 105, and an unknown name gives 18.
     */
    private static JSONObject readData(String response) throws Exception {
        JSONObject json = new JSONObject(response);
        JSONObject data = json.optJSONObject("data");
        if ("success".equals(json.optString("message")) && data != null) {
            return data;
        }
        // Without a data object the name is empty and matches neither case, so the result is 18.
        String name = data != null ? data.optString("name") : "";
        if ("session_expired".equals(name)) {
            throw new ApiError(105);
        }
        if ("connect_switch".equals(name)) {
            throw new ApiError(111);
        }
        throw new ApiError(18);
    }

    /**
     * Entries in connects that are not objects are skipped. Each other entry becomes a
     * PlatformItem keyed by its platform value, so a repeated platform keeps its last entry. A
     * missing connects array leaves platformMap empty.
     */
    private static UserInfo parseUserInfo(JSONObject data) {
        UserInfo info = new UserInfo();
        info.userId = data.optLong("user_id");
        info.userName = data.optString("name");
        info.screenName = data.optString("screen_name");
        info.gender = data.optInt("gender");
        info.description = data.optString("description");
        info.avatarUrl = data.optString("avatar_url");
        info.isVerified = data.optBoolean("user_verified");
        info.pgcAvatarUrl = data.optString("pgc_avatar_url");
        info.pgcName = data.optString("pgc_name");
        info.pgcMediaId = data.optLong("media_id");
        info.score = data.optInt("score");
        info.isNewUser = data.optBoolean("new_user");
        JSONArray connects = data.optJSONArray("connects");
        if (connects != null) {
            for (int i = 0; i < connects.length(); i++) {
                JSONObject connect = connects.optJSONObject(i);
                if (connect == null) {
                    continue;
                }
                // Label resource 0: these items carry the account's state from the server, not a
                // display label.
                PlatformItem item = new PlatformItem(connect.optString("platform"), 0);
                item.expireAt = connect.optLong("expired_time");
                item.expiresIn = connect.optLong("expires_in");
                item.nickname = connect.optString("platform_screen_name");
                item.avatarUrl = connect.optString("profile_image_url");
                item.platformUid = connect.optString("platform_uid");
                info.platformMap.put(item.name, item);
            }
        }
        return info;
    }

    /**
     * Checked exception that carries a code from readData to run's catch.
     */
    private static class ApiError extends Exception {
        final int code;

        ApiError(int code) {
            this.code = code;
        }
    }
}
