/*
 * Shows a list of comments as rows inside this LinearLayout, optionally headed by a label row and
 * always followed by a 15dp spacer once anything was added. Row views are inflated once and cached
 * by position in mViewList, so later bindComments calls rebind them instead of inflating again.
 * Each row carries its Comment as the plain view tag and its CommentViewHolder under
 * tag_view_holder, and the click handlers read the comment back from the tag. Row clicks go to the
 * optional HotCommentListener and to analytics. Long presses go through handleCommentAction. The
 * share button and the digg count get helper listeners that are given this layout and the row's
 * comment.
 */
package com.ss.android.essay.base.feed.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.detail.CommentTextFormatter;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.profile.ui.OtherHomePageActivity;
import com.ss.android.essay.base.widget.LinkMovementHelper;
import com.ss.android.sdk.app.DiggTask;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.model.Comment;
import com.ss.android.sdk.view.ActionAnimView;

import java.util.ArrayList;
import java.util.List;

public class HotCommentLayout extends LinearLayout {
    /**
     * The list passed to the last bindComments call, held as given.
     */
    private List<Comment> mCommentList;
    private TextView mLabel;
    private View mHotLabelView;
    /**
     * Cached rows indexed by position. The list only grows, so the row at index i is reused by
     * every later bind that reaches i.
     */
    private ArrayList<View> mViewList = new ArrayList();
    /**
     * Null until bindComments runs; while it is null, sendCommentEvent logs nothing.
     */
    private Essay mItem;
    /**
     * May be null. Clicks are still logged then, and long presses return false.
     */
    HotCommentListener listener;
    String source;

    public interface HotCommentListener {
        void onCommentClick(Comment comment);

        void onCommentDigg(Comment comment);
    }


    /**
     * One instance is shared by every row. Views whose tag is not a Comment are ignored.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            Comment comment;
            if (tag instanceof Comment) {
                comment = (Comment) tag;
            } else {
                return;
            }
            if (listener != null) {
                listener.onCommentClick(comment);
            }
            // Logged whether or not a listener is set.
            sendCommentEvent("click_comment", comment);
        }
    };

    /**
     * Whatever handleCommentAction returns decides whether the long press is consumed. A
     * non-Comment tag leaves it unconsumed.
     */
    private OnLongClickListener itemLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag();
            Comment comment;
            if (tag instanceof Comment) {
                comment = (Comment) tag;
            } else {
                return false;
            }
            return handleCommentAction(comment, true);
        }
    };

    private Context context;

    public HotCommentLayout(Context context) {
        super(context);
        setContext(context);
    }

    public HotCommentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    /**
     * Inflates the label once and reuses it; only the text changes per call. It is not attached
     * here because bindComments adds it after clearing the children.
     */
    private View buildLabelView(int labelResId) {
        if (this.mHotLabelView == null) {
            this.mHotLabelView = LayoutInflater.from(this.context).inflate(R.layout.hot_comment_label_layout, this, false);
            this.mLabel = ((TextView) this.mHotLabelView.findViewById(R.id.hot_comment_label));
        }
        this.mLabel.setText(labelResId);
        return this.mHotLabelView;
    }

    private void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * The first matching flag wins, in the order video, pics, gif, pic, txt; for example, an item
     * flagged both video and multi-image logs "video". The group id comes from the comment, not
     * from mItem.
     */
    private void sendCommentEvent(String event, Comment comment) {
        if (this.mItem == null)
            return;
        long commentId = comment.id;
        long groupId = comment.groupId;
        String mediaType;
        if (this.mItem.isVideo) {
            mediaType = "video";
        } else if (this.mItem.isMultiImage) {
            mediaType = "pics";
        } else if (this.mItem.isGif) {
            mediaType = "gif";
        } else if (this.mItem.isPicture()) {
            mediaType = "pic";
        } else
            mediaType = "txt";
        AppLog2.onSimpleEvent(this.context, event, mediaType, groupId, commentId);
    }

    /**
     * Returns true only when a listener exists, after calling onCommentDigg and logging. The
     * non-long-click branch reads mItem.groupId, so mItem must already be set by bindComments.
     */
    boolean handleCommentAction(Comment comment, boolean isLongClick) {
        if (comment == null)
            return false;

        HotCommentListener hotCommentListener = this.listener;
        if (hotCommentListener != null) {
            hotCommentListener.onCommentDigg(comment);
            if (isLongClick)
                sendCommentEvent("long_press_godcomments", comment);
            else
                AppLog2.onSimpleEvent(this.context, "share_comment", "click_share_feed_godcomment", this.mItem.groupId, comment.id);
            return true;
        }
        return false;
    }

    /**
     * Refuses, with a toast and false, the logged-in user's own comment or one already dug.
     * Otherwise it marks the comment dug and raises its count locally first. A DiggTask is started
     * only when the network is available; offline, the local change stands without a request.
     */
    final boolean diggComment(Comment comment) {
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isLogin() && sessionManager.getUserId() == comment.userId) {
            ToastUtils.showToast(this.context, R.string.ss_hint_digg_self_comment);
            return false;
        }
        if (comment.userDigg) {
            ToastUtils.showToast(this.context, R.string.ss_hint_digg);
            return false;
        }
        comment.userDigg = true;
        comment.diggCount = (1 + comment.diggCount);
        if (NetworkUtils.isNetworkAvailable(this.context))
            new DiggTask(this.context, null, "digg", comment, null).startTask();
        return true;
    }

    /**
     * Rebuilds all children in order: optional label (only for labelResId > 0), one row per
     * non-null comment, then the spacer. comments must be non-null.
     */
    public void bindComments(int labelResId, Essay item, List<Comment> comments,
                             String source) {
        mItem = item;
        this.source = source;
        mCommentList = comments;

        // Detaches cached rows from this layout, so they can be added again below; adding a view
        // that still has a parent throws IllegalStateException.
        removeAllViews();
        if (labelResId > 0)
            addView(buildLabelView(labelResId));

        int commentCount = mCommentList.size();
        int viewSize = mViewList.size();
        for (int i = 0; i < commentCount; i++) {
            Comment comment = mCommentList.get(i);
            if (comment == null)
                continue;

            View view;
            CommentViewHolder holder;
            // Reused rows keep their holder under tag_view_holder because the plain tag is
            // overwritten with the comment on every bind.
            if (i < viewSize) {
                view = mViewList.get(i);
                holder = (CommentViewHolder) view.getTag(R.id.tag_view_holder);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.hot_comment_item, this, false);
                holder = new CommentViewHolder(
                        (SimpleDraweeView) view.findViewById(R.id.avatar),
                        (TextView) view.findViewById(R.id.name),
                        (TextView) view.findViewById(R.id.content),
                        (TextView) view.findViewById(R.id.digg_count),
                        (ImageView) view.findViewById(R.id.share_comment),
                        (ActionAnimView) view.findViewById(R.id.digg_anim));
                view.setTag(R.id.tag_view_holder, holder);
                mViewList.add(view);
            }

            // A row without a holder is still added, just left unbound.
            if (holder != null) {
                view.setTag(comment);
                view.setOnClickListener(this.itemClickListener);
                view.setOnLongClickListener(this.itemLongClickListener);

                View.OnClickListener authorClick = new View.OnClickListener() {
                    public void onClick(View v) {
                        openAuthorProfile(comment);
                    }
                };
                SimpleDraweeView avatarView = holder.avatar;
                TextView name = holder.name;
                TextView content = holder.content;
                holder.shareButton.setOnClickListener(new HotCommentShareClickListener(this, comment));
                avatarView.setOnClickListener(authorClick);
                name.setOnClickListener(authorClick);

                TextView diggCount = holder.diggCount;
                ActionAnimView diggAnim = holder.diggAnim;
                // Hidden on every bind, including reused rows.
                diggAnim.setVisibility(View.INVISIBLE);

                avatarView.setImageURI(Uri.parse(comment.avatarUrl));
                content.setTextSize(AppData.getInstance().getCommentTextSize());
                name.setText(comment.userName);
                // The highlight color passed to the formatter follows night mode.
                content.setText(CommentTextFormatter.format(
                        HotCommentLayout.this.context,
                        comment, null, getResources()
                        .getColor(AppData.getInstance().isNightMode() ? R.color.s1_night : R.color.s1)));
                content.setMovementMethod(LinkMovementHelper.getInstance());

                diggCount.setText(String.valueOf(comment.diggCount));
                // Once the user has dug the comment, the count shows selected and stops accepting
                // taps.
                diggCount.setSelected(comment.userDigg);
                diggCount.setEnabled(!comment.userDigg);

                diggCount.setOnClickListener(new HotCommentDiggClickListener(this, comment, diggCount, diggAnim));
            }

            addView(view);
        }

        // With no label and only null comments, nothing was added and no spacer is shown. The
        // spacer is full width (-1 is MATCH_PARENT) and 15dp tall.
        if (getChildCount() > 0) {
            View line = new View(this.context);
            line.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, (int) ToastUtils.dip2Px(this.context, 15.0F)));
            line.setBackgroundColor(getResources().getColor(AppData.getInstance().isNightMode() ? R.color.s7_night : R.color.s7));
            addView(line);
        }

    }

    /**
     * Only negative user ids are rejected; an id of 0 still opens a profile.
     */
    void openAuthorProfile(Comment comment) {
        if (comment == null || comment.userId < 0)
            return;
        OtherHomePageActivity.open(this.context, comment.userId, comment.userName, comment.avatarUrl, "");
    }

    public void setHotCommentListener(HotCommentListener hotCommentListener) {
        this.listener = hotCommentListener;
    }

    /**
     * Holds a row's subviews, so rebinding a cached row needs no findViewById lookups.
     */
    private static class CommentViewHolder {
        ActionAnimView diggAnim;
        TextView diggCount;
        SimpleDraweeView avatar;
        ImageView shareButton;
        TextView name;
        TextView content;

        public CommentViewHolder(SimpleDraweeView avatar, TextView name,
                                 TextView content, TextView diggCount,
                                 ImageView shareButton, ActionAnimView diggAnim) {
            this.avatar = avatar;
            this.name = name;
            this.content = content;
            this.diggCount = diggCount;
            this.shareButton = shareButton;
            this.diggAnim = diggAnim;
        }
    }

}
