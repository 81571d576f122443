// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The API stand-in's endpoints, by path (the hosts are the code's placeholders and are not told apart). */
final class Endpoints {

    /** A reply that is not the usual JSON: its own status, type and bytes. */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;
        String setCookie;
        /** More headers of the reply (e.g. Location). */
        final java.util.Map<String, String> headers = new java.util.HashMap<>();

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private Endpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request) throws JSONException {
        String session = request.cookies.get("sessionid");
        JSONObject user = store.userOfSession(session);
        switch (request.path) {
            case "/service/2/device_register/":
                return success(new JSONObject().put("device_id", String.valueOf(store.newId()))
                        .put("install_id", String.valueOf(store.newId()))
                        .put("config", new JSONObject().put("api_report", new JSONArray())));
            case "/service/2/app_log/":
                synchronized (store) {
                    store.logs.add(new JSONObject(request.param("log")));
                }
                return success(new JSONObject());
            case "/check_version/":
                // the version asked about is the newest one: no update
                return success(new JSONObject().put("update_version_code", request.longParam("version_code", 0)));
            case "/2/app/settings/":
                JSONObject settings = new JSONObject().put("app", store.appSettings);
                if (request.longParam("default", 0) == 1) {
                    settings.put("default", store.userSettings);
                }
                return success(settings);
            case "/2/user/settings/":
                JSONObject changed = new JSONObject(request.param("settings"));
                synchronized (store) {
                    for (java.util.Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        store.userSettings.put(key, changed.get(key));
                    }
                }
                return success(new JSONObject());
            case "/2/essay/settings/":
                return success(new JSONObject().put("ugc", store.ugcSettings));
            case "/2/user/info/":
                return user == null ? error("session_expired") : success(userInfo(user));
            case "/2/user/logout/":
                if (user == null) {
                    return error("session_expired");
                }
                store.logout(session);
                return success(new JSONObject());
            case "/2/essay/zone/user/settings/":
                return user == null ? error("session_expired") : success(new JSONObject()
                        .put("location_public", 1).put("pm_push", 1).put("pm_receive_type", 0));
            case "/2/essay/ugc/delete/":
                return user == null ? error("session_expired") : success(new JSONObject()
                        .put("group_id", request.longParam("group_id", 0)));
            default:
                Object reply = MainEndpoints.dispatch(store, request, user);
                if (reply == null) {
                    reply = AccountEndpoints.dispatch(store, request, user);
                }
                if (reply == null) {
                    reply = CommentEndpoints.dispatch(store, request, user);
                }
                if (reply == null) {
                    reply = FeedEndpoints.dispatch(store, request, user);
                }
                if (reply == null) {
                    reply = PublishEndpoints.dispatch(store, request, user);
                }
                if (reply == null) {
                    reply = PlayerEndpoints.dispatch(store, request);
                }
                if (reply == null) {
                    reply = MessageEndpoints.dispatch(store, request, user);
                }
                if (reply == null) {
                    reply = LiveEndpoints.dispatch(store, request, user);
                }
                if (reply != null) {
                    return reply;
                }
                return new Raw(404, "application/json; charset=utf-8",
                        error("not_found").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file of that name kept in the store's images, served as the type; null when there is none. */
    static Raw storedFile(Store store, String name, String contentType) {
        byte[] bytes;
        synchronized (store) {
            bytes = store.images.get(name);
        }
        return bytes == null ? null : new Raw(200, contentType, bytes);
    }

    static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("message", "success").put("data", data);
    }

    static JSONObject error(String name) throws JSONException {
        return new JSONObject().put("message", "error")
                .put("data", new JSONObject().put("name", name).put("description", name.replace('_', ' ')));
    }

    private static JSONObject userInfo(JSONObject user) throws JSONException {
        JSONObject info = new JSONObject(user.toString());
        info.remove("session");
        info.put("new_user", false);
        info.put("connects", user.optJSONArray("connects") == null ? new JSONArray() : user.optJSONArray("connects"));
        return info;
    }
}
