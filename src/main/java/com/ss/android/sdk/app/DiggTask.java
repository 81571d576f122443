/*
 * A one-shot thread that posts the action name, comment id and group id to the comment action
 * endpoint and does not read the response body. startTask only starts the thread, so it can be
 * called once per instance; a second start of a Java thread throws.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.model.Comment;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a digg or bury of a comment (SessionManager.COMMENT_ACTION_URL). The comment's flags and
 * counts are changed by the caller beforehand; a failed request is only logged.
 */
public class DiggTask extends Thread {
    private final String action;
    private final Comment comment;
    private final ActionSource source;

    /**
     * @param handler no caller needs to hear the result; it is not used
     * @param action "digg" or "bury"
     */
    public DiggTask(Context context, Handler handler, String action, Comment comment, ActionSource source) {
        super("DiggTask");
        this.action = action;
        this.comment = comment;
        this.source = source;
    }

    public void startTask() {
        start();
    }

    @Override
    public void run() {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("action", action));
        params.add(new BasicNameValuePair("comment_id", String.valueOf(comment.id)));
        // The source's group id is used when a source is given; without one, the comment's own
        // group id is sent.
        long groupId = source != null ? source.groupId : comment.groupId;
        params.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
        try {
            NetworkUtils.executePost(4096, SessionManager.COMMENT_ACTION_URL, params);
        } catch (Exception e) {
            Logger.w("DiggTask", action + " of comment " + comment.id + " failed: " + e);
        }
    }
}
