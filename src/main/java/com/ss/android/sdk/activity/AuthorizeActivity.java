package com.ss.android.sdk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.SessionManager;

import org.json.JSONObject;

/**
 * Signs in with the platform named by the "platform" extra. The platform's own sign-in page is not
 * part of this build: the screen asks the login URL (SessionManager.buildLoginUrl) directly and turns
 * the answer into the snssdk callback the page would have given. On success it starts the session
 * and returns RESULT_OK with the "callback" and "platform" extras; when the platform account is bound
 * to another user it returns RESULT_CANCELED with "repeat_bind_error" set.
 */
public class AuthorizeActivity extends BaseActivity implements MessageHandler.LoadMoreListener {
    private static final int MSG_DONE = 1;

    private final MessageHandler handler = new MessageHandler(this);
    private String platform;

    @Override
    protected void initContent() {
        platform = getIntent() != null ? getIntent().getStringExtra("platform") : null;
        super.initContent();
        if (titleView != null) {
            titleView.setText(R.string.ss_authorize_title);
        }
        // Without a platform there is nothing to sign in to, so the screen closes with the default
        // canceled result.
        if (StringUtils.isEmpty(platform)) {
            finish();
            return;
        }
        final String url = SessionManager.buildLoginUrl(platform);
        new Thread("AuthorizeThread") {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    // Any failure, including a reply that is not a JSON object, leaves json null.
                    json = new JSONObject(NetworkUtils.executeGet(4096, url));
                } catch (Exception e) {
                    // answered below as a failure
                }
                // Always sent, so handleMsg decides every outcome.
                handler.sendMessage(handler.obtainMessage(MSG_DONE, json));
            }
        }.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ss_authorize_activity;
    }

    @Override
    public void handleMsg(Message msg) {
        // Ignores the reply once the screen is finishing, so no result or session change happens
        // after it closes.
        if (msg.what != MSG_DONE || isFinishing()) {
            return;
        }
        JSONObject json = (JSONObject) msg.obj;
        JSONObject data = json != null ? json.optJSONObject("data") : null;
        // Covers both a missing reply and a reply that lacks data.
        if (data == null) {
            ToastUtils.showToast(this, R.drawable.close_popup_textpage, R.string.ss_states_fail_network_error);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Uri.Builder callback = new Uri.Builder().scheme("snssdk").authority("auth");
        Intent result = new Intent();
        result.putExtra("platform", platform);
        if ("success".equals(json.optString("message"))) {
            callback.appendQueryParameter("session_key", data.optString("session_key"));
            callback.appendQueryParameter("new_platform", data.optBoolean("new_platform") ? "1" : "0");
            result.putExtra("callback", callback.build().toString());
            // The session starts here, before the result is set and the screen finishes.
            SessionManager.getInstance().handleAuthCallback(this, RESULT_OK, result);
            setResult(RESULT_OK, result);
        } else {
            String name = data.optString("name");
            callback.appendQueryParameter("error_name", name);
            callback.appendQueryParameter("error_description", data.optString("description"));
            result.putExtra("callback", callback.build().toString());
            // connect_switch marks a platform account bound to another user; only that error sets
            // the flag true.
            result.putExtra("repeat_bind_error", "connect_switch".equals(name));
            if (!"connect_switch".equals(name)) {
                // Other errors are still passed to SessionManager with RESULT_OK, while the
                // activity itself returns RESULT_CANCELED.
                SessionManager.getInstance().handleAuthCallback(this, RESULT_OK, result);
            }
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
