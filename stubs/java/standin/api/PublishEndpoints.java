// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The publish endpoints of the API stand-in: a post (text, pictures image_0.. or a video, with
 * category_id) from a logged-in user goes into that channel's feed. A known channel refuses content
 * its rule_id does not take (1 text, 2 pictures, 4 gifs, 8 videos). Unless check_duplicate is 0, a
 * post with the same content (text and media bytes) as an essay already there is refused as
 * "duplicate" with that essay's group id. Posted pictures are served from here.
 */
final class PublishEndpoints {
    static final String POST_PATH = "/2/essay/zone/ugc/post/";
    static final String MEDIA_PATH = "/2/essay/zone/ugc/media/";

    private PublishEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        if (request.path.startsWith(MEDIA_PATH)) {
            return Endpoints.storedFile(store, request.path.substring(MEDIA_PATH.length()), "application/octet-stream");
        }
        if (!POST_PATH.equals(request.path)) {
            return null;
        }
        if (user == null) {
            return Endpoints.error("session_expired");
        }
        String content = request.param("content") == null ? "" : request.param("content").trim();
        long categoryId = request.longParam("category_id", 0);
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; request.files.containsKey("image_" + i); i++) {
            images.add(request.files.get("image_" + i));
        }
        byte[] video = request.files.get("video");
        if (content.isEmpty() && images.isEmpty() && video == null) {
            return Endpoints.error("content_empty");
        }
        int flags = video != null ? 8 : 0;
        for (byte[] image : images) {
            flags |= isGif(image) ? 4 : 2;
        }
        if (flags == 0) {
            flags = 1;
        }
        String digest = digest(content, images, video);
        synchronized (store) {
            JSONObject channel = channel(store, categoryId);
            if (channel != null && (channel.optInt("rule_id") & flags) != flags) {
                return Endpoints.error("content_not_allowed");
            }
            if (!"0".equals(request.param("check_duplicate"))) {
                for (JSONObject essay : store.essays) {
                    String other = essay.has("content_digest") ? essay.optString("content_digest")
                            : digest(essay.optString("content").trim(), new ArrayList<byte[]>(), null);
                    if (other.equals(digest)) {
                        JSONObject error = Endpoints.error("duplicate");
                        error.getJSONObject("data").put("description", "The same post is already there")
                                .put("group_id", essay.getLong("group_id"));
                        return error;
                    }
                }
            }
            JSONObject essay = store.addEssay(user.getLong("user_id"), categoryId,
                    channel == null ? "" : channel.optString("name"), content);
            long groupId = essay.getLong("group_id");
            essay.put("content_digest", digest).put("is_anonymous", request.longParam("is_anonymous", 0) == 1);
            JSONArray list = new JSONArray();
            for (int i = 0; i < images.size(); i++) {
                String name = groupId + "_" + i + (isGif(images.get(i)) ? ".gif" : ".img");
                store.images.put(name, images.get(i));
                int[] size = imageSize(images.get(i));
                list.put(new JSONObject().put("url", "http://api.essay.example" + MEDIA_PATH + name)
                        .put("width", size[0]).put("height", size[1]));
            }
            if (list.length() > 0) {
                essay.put("large_image", list.getJSONObject(0)).put("large_image_list", list)
                        .put("thumb_image_list", list).put("is_multi_image", list.length() > 1);
            }
            if (video != null) {
                String name = groupId + ".mp4";
                store.images.put(name, video);
                essay.put("is_video", true).put("video_url", "http://api.essay.example" + MEDIA_PATH + name)
                        .put("cover_time", request.longParam("cover_time", 0));
            }
            return Endpoints.success(new JSONObject().put("group_id", groupId));
        }
    }

    private static JSONObject channel(Store store, long id) throws JSONException {
        JSONArray channels = store.mainScreen.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            if (channels.getJSONObject(i).optLong("id") == id) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean isGif(byte[] bytes) {
        return bytes.length >= 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
    }

    /** Width and height from a PNG, GIF or JPEG header; 0, 0 when unknown. */
    static int[] imageSize(byte[] b) {
        if (b.length >= 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return new int[] {int32(b, 16), int32(b, 20)};
        }
        if (isGif(b) && b.length >= 10) {
            return new int[] {(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8};
        }
        for (int i = 2; b.length > 1 && (b[0] & 0xff) == 0xff && i + 9 < b.length; ) {
            int marker = b[i + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xc3) {
                return new int[] {int16(b, i + 7), int16(b, i + 5)};
            }
            i += 2 + int16(b, i + 2);
        }
        return new int[] {0, 0};
    }

    private static int int16(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
    }

    private static int int32(byte[] b, int at) {
        return int16(b, at) << 16 | int16(b, at + 2);
    }

    private static String digest(String text, List<byte[]> images, byte[] video) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
            for (byte[] image : images) {
                md.update((byte) 0);
                md.update(image);
            }
            if (video != null) {
                md.update((byte) 1);
                md.update(video);
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : md.digest()) {
                hex.append(String.format("%02x", value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
