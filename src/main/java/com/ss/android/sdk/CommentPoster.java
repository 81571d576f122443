/*
 * showPostDialog builds a dialog with an editor and a send button. A tap sends the trimmed text on
 * a new thread, which posts a success or failure message through the MessageHandler to handleMsg.
 * Success closes the dialog, shows a toast and passes the parsed Comment to the listener. Failure
 * re-enables the send button and toasts the error string chosen on the worker thread.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.model.Comment;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog for writing a comment on an item, or a repost of one of its comments, and its sending
 * (SessionManager.POST_MESSAGE_URL). The comment the server stored goes to the listener.
 */
public class CommentPoster implements MessageHandler.LoadMoreListener {

    public interface OnCommentLoadListener {
        void onCommentPosted(Comment comment);
    }

    private static final int MSG_POSTED = 1;
    private static final int MSG_FAILED = 2;

    private final Activity activity;
    private final MessageHandler handler = new MessageHandler(this);
    /**
     * Optional; when it is null, a posted comment only produces the toast.
     */
    private OnCommentLoadListener listener;
    /**
     * Refers to the latest dialog; each showPostDialog call replaces it and sendButton.
     */
    private Dialog dialog;
    private View sendButton;

    public CommentPoster(Activity activity) {
        this.activity = activity;
    }

    public void setCommentListener(OnCommentLoadListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * @param content the text the editor starts with (a repost's quote), or null
     * @param repostCommentId the comment reposted, 0 for a new comment
     */
    public void showPostDialog(final ActionSource source, String content, final long repostCommentId) {
        // A finishing activity should not show a dialog, so nothing is built.
        if (source == null || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        // A positive repost id picks the repost title; 0 or less means a new comment.
        dialog.setTitle(repostCommentId > 0 ? R.string.ss_title_comment_dialog_repost
                : R.string.ss_title_comment_dialog);
        dialog.setContentView(R.layout.ss_comment_dialog);
        final EditText editor = (EditText) dialog.findViewById(R.id.comment_editor);
        if (content != null) {
            editor.setText(content);
        }
        sendButton = dialog.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editor.getText().toString().trim();
                // Whitespace-only text counts as empty and sends nothing.
                if (text.length() == 0) {
                    ToastUtils.showToast(activity, R.drawable.close_popup_textpage, R.string.ss_error_empty_content);
                    return;
                }
                // Disabled until the reply arrives, so repeated taps do not post twice. handleMsg
                // enables it again on failure.
                sendButton.setEnabled(false);
                post(source, text, repostCommentId);
            }
        });
        dialog.show();
    }

    private void post(final ActionSource source, final String text, final long repostCommentId) {
        new Thread("CommentPoster") {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("group_id", String.valueOf(source.groupId)));
                params.add(new BasicNameValuePair("text", text));
                // Example: with repostCommentId 0, only group_id and text are sent.
                if (repostCommentId > 0) {
                    params.add(new BasicNameValuePair("repost_comment_id", String.valueOf(repostCommentId)));
                }
                // The default error, kept when the server answers without success and without a
                // session_expired name.
                int error = R.string.ss_send_fail_unknown;
                try {
                    String response = NetworkUtils.executePost(8192, SessionManager.POST_MESSAGE_URL, params);
                    // A reply that is not a JSON object throws and is reported below as a network
                    // error or no connection.
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.optJSONObject("data");
                    if ("success".equals(json.optString("message")) && data != null) {
                        Comment comment = new Comment();
                        comment.parseJson(data);
                        handler.sendMessage(handler.obtainMessage(MSG_POSTED, comment));
                        // Returning skips the failure message, so each post sends exactly one
                        // message.
                        return;
                    }
                    if (data != null && "session_expired".equals(data.optString("name"))) {
                        error = R.string.ss_send_fail_session_expire;
                    }
                } catch (Exception e) {
                    // Tells a device that is offline apart from one whose request failed anyway.
                    error = NetworkUtils.isNetworkAvailable(activity) ? R.string.ss_send_fail_network_error
                            : R.string.ss_send_fail_no_connection;
                }
                // The error string id travels in arg1.
                handler.sendMessage(handler.obtainMessage(MSG_FAILED, error, 0));
            }
        }.start();
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.what == MSG_POSTED) {
            // The user may already have closed the dialog, so only a showing one is dismissed.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            ToastUtils.showToast(activity, R.drawable.doneicon_popup_textpage, R.string.ss_send_success);
            if (listener != null) {
                listener.onCommentPosted((Comment) msg.obj);
            }
        } else if (msg.what == MSG_FAILED) {
            if (sendButton != null) {
                sendButton.setEnabled(true);
            }
            ToastUtils.showToast(activity, R.drawable.close_popup_textpage, msg.arg1);
        }
    }
}
