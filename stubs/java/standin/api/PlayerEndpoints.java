// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video side of the stand-in: the CDN of the feed's videos and the local DNS lookup of the video
 * statistics. A video essay (seed: "is_video", "video_duration" in seconds) plays from
 * http://video.cdn.example/video/ID.mp4: that host (the scheduler) redirects to the edge
 * /cdn/video/ID.mp4 on this server's address, which serves the video's bytes, video_duration seconds
 * at BYTES_PER_SECOND (the rate the player stand-ins play at). /getlocaldns (the lookup host) answers
 * the client's address as seen here and the local DNS server (Store.localDnsIp).
 */
final class PlayerEndpoints {
    static final int BYTES_PER_SECOND = 100000;
    private static final Pattern VIDEO = Pattern.compile("/(cdn/)?video/(\\d+)\\.mp4");
    private static final Pattern NAMESERVER = Pattern.compile("^nameserver\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)");

    private PlayerEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request) throws JSONException {
        if ("/getlocaldns".equals(request.path)) {
            return new JSONObject().put("ClientIP", request.remoteAddress).put("LocalDnsIP", store.localDnsIp);
        }
        Matcher video = VIDEO.matcher(request.path);
        if (!video.matches()) {
            return null;
        }
        JSONObject essay = videoEssay(store, Long.parseLong(video.group(2)));
        if (essay == null) {
            return new Endpoints.Raw(404, "text/plain", "no such video".getBytes());
        }
        if (video.group(1) == null) {
            Endpoints.Raw redirect = new Endpoints.Raw(302, "text/plain", new byte[0]);
            redirect.headers.put("Location", "http://" + System.getProperty(ApiServer.ADDRESS_PROPERTY)
                    + "/cdn" + request.path);
            return redirect;
        }
        if ("HEAD".equals(request.method)) {
            return new Endpoints.Raw(200, "video/mp4", new byte[0]);
        }
        byte[] bytes = new byte[essay.optInt("video_duration") * BYTES_PER_SECOND];
        Arrays.fill(bytes, (byte) (essay.getLong("group_id") & 0x7f));
        return new Endpoints.Raw(200, "video/mp4", bytes);
    }

    private static JSONObject videoEssay(Store store, long groupId) {
        JSONObject essay = store.essay(groupId);
        return essay != null && essay.optBoolean("is_video") ? essay : null;
    }

    /** The video fields of a feed group: its URL on the CDN (unless the essay names one), length, plays. */
    static void putVideo(JSONObject group, JSONObject essay) throws JSONException {
        String url = essay.optString("video_url",
                "http://video.cdn.example/video/" + essay.getLong("group_id") + ".mp4");
        group.put("is_video", true).put("video_url", url)
                .put("video_duration", essay.optInt("video_duration")).put("play_times", essay.optInt("play_times"));
    }

    /** The first IPv4 name server of this machine's resolver configuration, "" when none. */
    static String systemResolver() {
        try {
            for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
                Matcher m = NAMESERVER.matcher(line.trim());
                if (m.find()) {
                    return m.group(1);
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }
}
