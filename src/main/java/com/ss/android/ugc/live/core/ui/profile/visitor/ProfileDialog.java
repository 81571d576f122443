/*
 * Base dialog for live profile cards. The subclass supplies getLayoutId and may override the hooks
 * initViews, refreshRoleViews, recordVisit, handleMessage and onDismissed, all of which are empty
 * or header-only here. Both refresh methods share bindHeader, and the handler routes loaded
 * answers back into handleMessage on the main thread.
 */
package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.app.FrescoHelper;
import com.ss.android.ugc.live.core.ui.widget.VHeadView;
import com.ss.android.ugc.live.core.user.model.User;
import com.ss.android.ugc.live.core.user.model.UserStats;

/**
 * A live profile card: a dialog with the user's header (avatar, name, signature, counts). Subclasses give
 * the layout and the actions; on show it lays them out, refreshes them and records the visit (which
 * loads the full profile, answered to {@link #handleMessage}).
 */
public abstract class ProfileDialog extends Dialog {
    protected final Context context;
    /**
     * Not final, so a subclass may swap in a fuller user and refresh the views.
     */
    protected User user;
    /** The value logged with the card's events: the id of the user shown. */
    protected long tag;
    /**
     * Runs on the main looper and forwards each message to the overridable handleMessage, so
     * subclasses can answer loads without a handler of their own.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ProfileDialog.this.handleMessage(msg);
        }
    };
    private VHeadView avatarView;
    private TextView nameView;
    private TextView signatureView;
    private TextView countsView;

    public ProfileDialog(Context context, User user) {
        super(context, R.style.ProfileDialogStyle);
        this.context = context;
        this.user = user;
        // The constructor reads the id, so user must not be null.
        this.tag = user.getId();
        setCanceledOnTouchOutside(true);
        // Set here so onDismissed runs on every dismissal; a subclass calling setOnDismissListener
        // would replace this listener.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes before finding views, finding views before binding, and recordVisit
        // last, so its answer finds the views ready.
        setContentView(getLayoutId());
        initViews();
        refreshViews(true);
        refreshRoleViews();
        recordVisit();
    }

    protected void initViews() {
        avatarView = (VHeadView) findViewById(R.id.profile_avatar);
        nameView = (TextView) findViewById(R.id.profile_name);
        signatureView = (TextView) findViewById(R.id.profile_signature);
        countsView = (TextView) findViewById(R.id.profile_counts);
    }

    /** Shows the user in the header. */
    public void refreshViews(boolean showOperationDivider) {
        // Both refreshes end in bindHeader, so an override that skips super leaves the header
        // stale.
        bindHeader();
    }

    /** Shows what the viewer may do to the user; the header follows the user too. */
    protected void refreshRoleViews() {
        bindHeader();
    }

    private void bindHeader() {
        // Before onCreate the views are null and binding is skipped.
        if (nameView == null) {
            return;
        }
        nameView.setText(user.getNickName());
        signatureView.setText(user.getSignature());
        UserStats stats = user.getStats();
        // Example: following 12 and followers 340 give "12 / 340"; a user without stats gives "".
        countsView.setText(stats == null ? "" : stats.getFollowingCount() + " / " + stats.getFollowerCount());
        avatarView.setVAble(user.isVerified());
        FrescoHelper.bindImage(avatarView, user.getAvatarThumb(), 0, 0);
    }

    /**
     * Empty here; a subclass loads the full profile and answers through handler.
     */
    protected void recordVisit() {
    }

    protected abstract int getLayoutId();

    protected void handleMessage(Message msg) {
    }

    protected String formatString(int resId, String arg) {
        // resId must be a format string taking one string argument.
        return context.getString(resId, arg);
    }

    public void onDismissed() {
    }
}
