// Part of the API server stand-in (the app's server can't be had): the account endpoints; see ApiServer.
package standin.api;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with a platform (which binds it when a user is signed in), unbinding, profile updates (name,
 * description, gender) and avatar upload. A user whose "profile_locked" is true may not change the profile.
 */
final class AccountEndpoints {
    private static final String AVATAR_PATH = "/avatar/";

    private AccountEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        if (request.path.startsWith(AVATAR_PATH)) {
            return Endpoints.storedFile(store, request.path.substring(1), "image/png");
        }
        switch (request.path) {
            case "/2/auth/login/v2/":
                return login(store, request, user);
            case "/2/auth/logout/":
                return unbind(store, user, request.param("platform"));
            case "/2/user/update/v2/":
                return update(store, user, request.param("name"), request.param("description"));
            case "/2/essay/zone/modify_gender/":
                return gender(store, user, (int) request.longParam("gender", -1));
            case "/2/user/upload_photo/":
                return uploadPhoto(store, user, request.files.get("photo"));
            default:
                return null;
        }
    }

    /** The user the platform account is bound to, or 0. */
    private static long boundUser(Store store, String platform) throws JSONException {
        for (JSONObject candidate : store.users) {
            JSONArray connects = candidate.optJSONArray("connects");
            for (int i = 0; connects != null && i < connects.length(); i++) {
                if (connects.getJSONObject(i).optString("platform").equals(platform)) {
                    return candidate.getLong("user_id");
                }
            }
        }
        return 0;
    }

    /**
     * Signed out: signs in the user the platform is bound to, else the first user. Signed in: binds the
     * platform to the user, unless it is bound to another one (connect_switch).
     */
    private static Object login(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        String platform = request.param("platform");
        if (platform == null || platform.isEmpty()) {
            return Endpoints.error("platform_invalid");
        }
        long userId;
        boolean newPlatform = false;
        synchronized (store) {
            long bound = boundUser(store, platform);
            if (user == null) {
                userId = bound != 0 ? bound : store.users.get(0).getLong("user_id");
            } else {
                userId = user.getLong("user_id");
                if (bound != 0 && bound != userId) {
                    return Endpoints.error("connect_switch");
                }
                if (bound == 0) {
                    JSONArray connects = user.optJSONArray("connects");
                    if (connects == null) {
                        connects = new JSONArray();
                        user.put("connects", connects);
                    }
                    connects.put(new JSONObject().put("platform", platform)
                            .put("platform_screen_name", user.optString("screen_name"))
                            .put("platform_uid", platform + "-" + userId));
                    newPlatform = true;
                }
            }
        }
        String session = store.login(userId);
        Endpoints.Raw reply = new Endpoints.Raw(200, "application/json; charset=utf-8", Endpoints.success(new JSONObject()
                .put("session_key", session).put("new_platform", newPlatform)).toString().getBytes(StandardCharsets.UTF_8));
        reply.setCookie = "sessionid=" + session + "; Domain=.service.example; Path=/";
        return reply;
    }

    private static JSONObject unbind(Store store, JSONObject user, String platform) throws JSONException {
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        synchronized (store) {
            JSONArray connects = user.optJSONArray("connects");
            for (int i = 0; connects != null && i < connects.length(); i++) {
                if (connects.getJSONObject(i).optString("platform").equals(platform)) {
                    connects.remove(i);
                    return Endpoints.success(new JSONObject().put("platform", platform));
                }
            }
        }
        return Endpoints.error("platform_not_bound");
    }

    private static JSONObject update(Store store, JSONObject user, String name, String description)
            throws JSONException {
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        if (user.optBoolean("profile_locked")) {
            return Endpoints.error("profile_locked");
        }
        if (name != null) {
            if (name.length() < 2 || name.length() > 20) {
                return Endpoints.error("name_invalid");
            }
            if (store.nameTaken(name, user.getLong("user_id"))) {
                return Endpoints.error("name_existed");
            }
        }
        JSONObject data = new JSONObject();
        synchronized (store) {
            if (name != null) {
                user.put("name", name).put("screen_name", name);
                data.put("name", name);
            }
            if (description != null) {
                user.put("description", description);
                data.put("description", description);
            }
        }
        return Endpoints.success(data);
    }

    private static JSONObject gender(Store store, JSONObject user, int gender) throws JSONException {
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        if (gender < 0 || gender > 2) {
            return Endpoints.error("gender_invalid");
        }
        synchronized (store) {
            user.put("gender", gender);
        }
        return Endpoints.success(new JSONObject().put("gender", gender));
    }

    private static JSONObject uploadPhoto(Store store, JSONObject user, byte[] photo) throws JSONException {
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        if (user.optBoolean("profile_locked")) {
            return Endpoints.error("profile_locked");
        }
        if (photo == null || photo.length == 0) {
            return Endpoints.error("photo_invalid");
        }
        String url;
        synchronized (store) {
            String name = "avatar/" + user.getLong("user_id") + "-" + store.newId() + ".png";
            store.images.put(name, photo);
            url = "http://api.essay.example/" + name;
            user.put("avatar_url", url);
        }
        return Endpoints.success(new JSONObject().put("web_url", url));
    }
}
