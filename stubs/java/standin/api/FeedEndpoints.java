// Part of the API server stand-in (the app's server can't be had): see ApiServer.
package standin.api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feed endpoints of the API stand-in: the category list (paged by online time: min_time asks for
 * what is newer, max_time for what is older, has_more tells whether more is left), the count of new
 * items with its tip, the poll details, and the share image of a group's
 * hot comment (a PNG drawn from the comment's text bytes, served from here). All from the store's
 * essays, comments and polls; null for a path that is not one of them.
 */
final class FeedEndpoints {
    static final String IMAGE_PATH = "/2/essay/zone/god_comment/image/file/";
    private static final int IMAGE_BLOCK = 8;
    private static final int IMAGE_COLUMNS = 40;

    private FeedEndpoints() {
    }

    static Object dispatch(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        if (request.path.startsWith(IMAGE_PATH)) {
            return Endpoints.storedFile(store, request.path.substring(IMAGE_PATH.length()), "image/png");
        }
        switch (request.path) {
            case "/2/essay/zone/feed/":
            case "/neihan/stream/category/data/v2/":
                return feed(store, request, user);
            case "/2/essay/zone/feed/count/":
            case "/2/essay/zone/category/count/":
                return count(store, request);
            case "/2/essay/zone/poll/detail/":
                return pollDetail(store, request.param("option_ids"), user);
            case "/2/essay/zone/god_comment/image/":
                return generateImage(store, request.longParam("group_id", 0));
            default:
                return null;
        }
    }

    /** The essays and polls of the category (all for 0), newest first. */
    private static List<JSONObject> timeline(Store store, long categoryId, boolean withPolls) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject essay : store.essays) {
            if (categoryId <= 0 || essay.optLong("category_id") == categoryId) {
                items.add(essay);
            }
        }
        if (withPolls) {
            for (JSONObject poll : store.polls) {
                if (categoryId <= 0 || poll.optLong("category_id") == categoryId) {
                    items.add(poll);
                }
            }
            for (JSONObject room : store.live.rooms) {
                if (categoryId <= 0 || room.optLong("category_id") == categoryId) {
                    items.add(room);
                }
            }
        }
        items.sort((a, b) -> Long.compare(b.optLong("online_time"), a.optLong("online_time")));
        return items;
    }

    private static Object feed(Store store, ApiServer.Request request, JSONObject user) throws JSONException {
        long categoryId = request.longParam("category_id", 0);
        int count = (int) request.longParam("count", 20);
        if (count <= 0) {
            count = 20;
        }
        long minTime = request.longParam("min_time", 0);
        long maxTime = request.longParam("max_time", 0);
        long userId = user == null ? 0 : user.getLong("user_id");
        synchronized (store) {
            List<JSONObject> candidates = new ArrayList<>();
            int newEssays = 0;
            for (JSONObject item : timeline(store, categoryId, true)) {
                long time = item.optLong("online_time");
                if ((maxTime > 0 && time >= maxTime) || (maxTime <= 0 && minTime > 0 && time <= minTime)) {
                    continue;
                }
                candidates.add(item);
                if (!item.has("items")) {
                    newEssays++;
                }
            }
            List<JSONObject> page = candidates.subList(0, Math.min(count, candidates.size()));
            JSONArray data = new JSONArray();
            for (JSONObject item : page) {
                long time = item.optLong("online_time");
                JSONObject entry = new JSONObject().put("online_time", time).put("display_time", time);
                if (item.has("owner_id")) {
                    entry.put("type", 8).put("room", LiveEndpoints.room(store, item, userId));
                } else if (item.has("items")) {
                    entry.put("type", 9).put("poll", poll(store, item, userId));
                } else {
                    entry.put("type", 1).put("group", group(store, item, userId)).put("comments", hotComments(store, item, userId));
                }
                data.put(entry);
            }
            JSONObject result = new JSONObject().put("data", data).put("has_more", candidates.size() > count)
                    .put("min_time", page.isEmpty() ? minTime : page.get(0).optLong("online_time"))
                    .put("max_time", page.isEmpty() ? maxTime : page.get(page.size() - 1).optLong("online_time"))
                    .put("has_new_message", false);
            if (minTime > 0 && maxTime <= 0) {
                result.put("tip", newEssays > 0 ? newEssays + " new" : "No new jokes yet");
            }
            return Endpoints.success(result);
        }
    }

    private static Object count(Store store, ApiServer.Request request) throws JSONException {
        long minTime = request.longParam("min_time", 0);
        int count = 0;
        synchronized (store) {
            for (JSONObject essay : timeline(store, request.longParam("category_id", 0), false)) {
                if (essay.optLong("online_time") > minTime) {
                    count++;
                }
            }
        }
        return Endpoints.success(new JSONObject().put("count", count).put("tips", count > 0 ? count + " new" : ""));
    }

    private static JSONObject author(Store store, long userId) throws JSONException {
        JSONObject user = store.user(userId);
        JSONObject author = new JSONObject().put("user_id", userId);
        if (user != null) {
            author.put("name", user.optString("screen_name")).put("avatar_url", user.optString("avatar_url"))
                    .put("description", user.optString("description"));
        }
        return author;
    }

    private static JSONObject group(Store store, JSONObject essay, long userId) throws JSONException {
        JSONArray comments = essay.optJSONArray("comments");
        int commentCount = comments == null ? 0 : comments.length();
        JSONObject group = new JSONObject().put("group_id", essay.getLong("group_id")).put("type", 4)
                .put("category_id", essay.optLong("category_id")).put("category_name", essay.optString("category_name"))
                .put("content", essay.optString("content")).put("create_time", essay.optLong("create_time"))
                .put("digg_count", essay.optInt("digg_count")).put("bury_count", essay.optInt("bury_count"))
                .put("repin_count", essay.optInt("repin_count")).put("share_count", essay.optInt("share_count"))
                .put("comment_count", commentCount).put("has_hot_comments", commentCount > 0)
                .put("user", author(store, essay.optLong("user_id")));
        if (essay.has("large_image")) {
            group.put("large_image", essay.getJSONObject("large_image"))
                    .put("is_multi_image", essay.optBoolean("is_multi_image"))
                    .put("large_image_list", essay.optJSONArray("large_image_list"))
                    .put("thumb_image_list", essay.optJSONArray("thumb_image_list"));
        }
        if (essay.optBoolean("is_video")) {
            PlayerEndpoints.putVideo(group, essay);
        }
        return group;
    }

    /** The essay's hot comments by digg count, most digged first, as the user sees them. */
    private static JSONArray hotComments(Store store, JSONObject essay, long userId) throws JSONException {
        List<JSONObject> comments = new ArrayList<>();
        JSONArray stored = essay.optJSONArray("comments");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            if (Store.isHot(stored.getJSONObject(i))) {
                comments.add(stored.getJSONObject(i));
            }
        }
        comments.sort((a, b) -> Integer.compare(b.optInt("digg_count"), a.optInt("digg_count")));
        JSONArray result = new JSONArray();
        for (JSONObject comment : comments) {
            JSONObject author = author(store, comment.optLong("user_id"));
            Set<Long> diggers = store.commentDiggs.getOrDefault(comment.getLong("id"), Collections.emptySet());
            result.put(new JSONObject().put("id", comment.getLong("id")).put("group_id", essay.getLong("group_id"))
                    .put("text", comment.optString("text")).put("user_id", comment.optLong("user_id"))
                    .put("user_name", author.optString("name")).put("avatar_url", author.optString("avatar_url"))
                    .put("digg_count", comment.optInt("digg_count")).put("create_time", comment.optLong("create_time"))
                    .put("user_digg", diggers.contains(userId)).put("comment_type", 5));
        }
        return result;
    }

    private static JSONObject poll(Store store, JSONObject poll, long userId) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray options = poll.getJSONArray("items");
        for (int i = 0; i < options.length(); i++) {
            items.put(option(options.getJSONObject(i), userId));
        }
        JSONArray users = new JSONArray();
        JSONArray ids = poll.optJSONArray("recommend_user_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            users.put(author(store, ids.getLong(i)).put("is_following", false));
        }
        return new JSONObject().put("id", poll.getLong("id")).put("title", poll.optString("title"))
                .put("items", items).put("recommend_users", users);
    }

    private static JSONObject option(JSONObject option, long userId) throws JSONException {
        JSONArray voters = option.optJSONArray("voters");
        boolean voted = false;
        for (int i = 0; voters != null && i < voters.length(); i++) {
            voted |= voters.getLong(i) == userId;
        }
        return new JSONObject().put("id", option.getLong("id")).put("text", option.optString("text"))
                .put("count", voters == null ? 0 : voters.length()).put("voted", voted);
    }

    private static Object pollDetail(Store store, String optionIds, JSONObject user) throws JSONException {
        Set<Long> wanted = new HashSet<>();
        for (String id : (optionIds == null ? "" : optionIds).split(",")) {
            try {
                wanted.add(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                // not an option id
            }
        }
        long userId = user == null ? 0 : user.getLong("user_id");
        JSONArray data = new JSONArray();
        synchronized (store) {
            for (JSONObject poll : store.polls) {
                JSONArray options = poll.getJSONArray("items");
                for (int i = 0; i < options.length(); i++) {
                    if (wanted.contains(options.getJSONObject(i).getLong("id"))) {
                        data.put(option(options.getJSONObject(i), userId));
                    }
                }
            }
        }
        return Endpoints.success(data);
    }

    /** Makes the share image of the group's most digged comment and tells where it is served. */
    private static Object generateImage(Store store, long groupId) throws JSONException {
        synchronized (store) {
            JSONObject essay = store.essay(groupId);
            if (essay == null) {
                return Endpoints.error("not_found");
            }
            JSONArray comments = hotComments(store, essay, 0);
            if (comments.length() == 0) {
                return Endpoints.error("no_hot_comment");
            }
            JSONObject comment = comments.getJSONObject(0);
            byte[] text = (comment.optString("user_name") + ": " + comment.optString("text")).getBytes(StandardCharsets.UTF_8);
            int width = (IMAGE_COLUMNS + 2) * IMAGE_BLOCK;
            int height = ((text.length + IMAGE_COLUMNS - 1) / IMAGE_COLUMNS + 2) * IMAGE_BLOCK;
            String name = groupId + "_" + comment.getLong("id") + ".png";
            store.images.put(name, png(text, width, height));
            return Endpoints.success(new JSONObject().put("url", "http://api.essay.example" + IMAGE_PATH + name)
                    .put("width", width).put("height", height));
        }
    }

    /** A grey PNG: a white margin of one block, then one block per text byte (darker for larger bytes). */
    private static byte[] png(byte[] text, int width, int height) {
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            raw[y * (width + 1)] = 0;
            for (int x = 0; x < width; x++) {
                int column = x / IMAGE_BLOCK - 1;
                int row = y / IMAGE_BLOCK - 1;
                int index = row * IMAGE_COLUMNS + column;
                boolean inText = column >= 0 && column < IMAGE_COLUMNS && row >= 0 && index < text.length;
                raw[y * (width + 1) + 1 + x] = (byte) (inText ? 255 - (text[index] & 0xff) : 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;  // bits per sample
        header[9] = 0;  // greyscale
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.write(sum, 0, 4);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }
}
