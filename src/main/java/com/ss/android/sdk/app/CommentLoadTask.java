/*
 * Runs on its own thread. It checks connectivity, builds a GET query from the request's group,
 * tab, offset and count, and parses the JSON answer into three optional comment lists. It then
 * posts the request object itself back to the handler, so the receiver reads the results or
 * errorCode from its fields. Error codes set here are 12 for no network, 14 for a deleted item, 15
 * for banned comments and 18 for anything else.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.sdk.model.Comment;
import com.ss.android.sdk.model.CommentRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of comments (SessionManager.COMMENTS_URL) and hands the request back to the handler:
 * 1003 when loaded, 1004 with request.errorCode set when not.
 */
public class CommentLoadTask extends Thread {
    private final Context context;
    private final Handler handler;
    private final CommentRequest request;

    public CommentLoadTask(Context context, Handler handler, CommentRequest request) {
        super("CommentLoadTask");
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void run() {
        boolean success = load();
        Message msg = handler.obtainMessage(success ? 1003 : 1004, request);
        handler.sendMessage(msg);
    }

    private boolean load() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            request.errorCode = 12;
            return false;
        }
        StringBuilder url = new StringBuilder(SessionManager.COMMENTS_URL);
        url.append("?group_id=").append(request.source.groupId);
        url.append("&tab=").append(tabName(request.listType));
        url.append("&offset=").append(request.offset);
        url.append("&count=").append(request.count);
        // concern_id is added only when it is positive, and short=1 only when needShort is set;
        // the other parameters are always sent.
        if (request.concernId > 0) {
            url.append("&concern_id=").append(request.concernId);
        }
        if (request.needShort) {
            url.append("&short=1");
        }
        try {
            // A failed request or an unparsable body goes to the catch below.
            JSONObject json = new JSONObject(NetworkUtils.executeGet(204800, url.toString()));
            JSONObject data = json.optJSONObject("data");
            // Failure is a message other than "success" or a missing data object. The error name
            // is read only from data, so a missing data object always yields 18.
            if (!"success".equals(json.optString("message")) || data == null) {
                String name = data != null ? data.optString("name") : "";
                if ("item_deleted".equals(name)) {
                    request.errorCode = 14;
                } else if ("comment_banned".equals(name)) {
                    request.errorCode = 15;
                } else {
                    request.errorCode = 18;
                }
                return false;
            }
            request.totalCount = data.optInt("total_number", -1);
            request.banComment = data.optBoolean("ban_comment");
            request.interactive = data.optBoolean("interactive");
            request.friendList = parseList(data, "friend");
            request.hotList = parseList(data, "hot");
            request.recentList = parseList(data, "recent");
            // count is rewritten to the size of the page of the requested tab: hot for 1, friend
            // for 3, and recent for every other type including -1. For example, listType 1 with 20
            // hot comments gives 20, and an absent list gives 0.
            CommentList page = request.listType == 1 ? request.hotList
                    : request.listType == 3 ? request.friendList : request.recentList;
            request.count = page != null ? page.comments.size() : 0;
            return true;
        } catch (Exception e) {
            // Connectivity is checked again, so a connection lost during the request reports 12
            // instead of 18.
            request.errorCode = NetworkUtils.isNetworkAvailable(context) ? 18 : 12;
            return false;
        }
    }

    private CommentList parseList(JSONObject data, String name) {
        JSONArray array = data.optJSONArray(name + "_comments");
        if (array == null) {
            // A missing "<name>_comments" array gives null, not an empty list.
            return null;
        }
        CommentList list = new CommentList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                Comment comment = new Comment();
                comment.parseJson(item);
                list.comments.add(comment);
            }
        }
        list.hasMore = data.optBoolean(name + "_has_more");
        // Entries that are not objects are skipped, and the next offset counts only the parsed
        // comments: offset 20 with 15 comments gives 35, for every section alike.
        list.offset = request.offset + list.comments.size();
        return list;
    }

    private static String tabName(int listType) {
        // -1 asks for "dual", and any type not listed falls back to "all".
        switch (listType) {
            case 1:
                return "hot";
            case 2:
                return "recent";
            case 3:
                return "friend";
            case -1:
                return "dual";
            default:
                return "all";
        }
    }
}
