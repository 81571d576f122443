/*
 * Adapter for category feeds that picks one of three row layouts per item and binds it. Essay and
 * poll rows keep their holder in the view tag, and text rows look up their view on every bind.
 * Essay binding splits into ads and normal essays; the normal path fills the picture, picture
 * list, video and hot comments through helpers that reset whatever a reused row showed before.
 * Taps lead to the comment screen, user pages, login, live rooms, the video player and the share
 * screen, and hot-comment taps come back through the HotCommentListener methods.
 */
package com.ss.android.essay.base.feed.adapter.multipart.bar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.StringUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.detail.ui.EssayCommentActivity;
import com.ss.android.essay.base.feed.adapter.multipart.ReleasableHolder;
import com.ss.android.essay.base.feed.data.AdEssay;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedPoll;
import com.ss.android.essay.base.feed.data.LiveRef;
import com.ss.android.essay.base.feed.data.PollItem;
import com.ss.android.essay.base.feed.ui.EssayFeedFragment;
import com.ss.android.essay.base.feed.ui.FeedAdapter;
import com.ss.android.essay.base.feed.ui.HotCommentLayout;
import com.ss.android.essay.base.feed.ui.RecommendUsersLayout;
import com.ss.android.essay.base.feed.ui.ShareHotCommentActivity;
import com.ss.android.essay.base.profile.ui.OtherHomePageActivity;
import com.ss.android.essay.base.video.VideoPlayer;
import com.ss.android.essay.base.video.VideoPlayerProvider;
import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.model.Comment;
import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.ui.live.LiveActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * The rows of a category ("bar") feed: an essay (author, category, text, picture, counts and its hot
 * comments), a poll (question, options with their votes, recommended users), and the rows of the list
 * itself: the "read up to here" marker (tap to refresh) and the login guide (tap to log in).
 */
public class BarFeedAdapter extends FeedAdapter implements HotCommentLayout.HotCommentListener {
    /**
     * View type numbers; getViewTypeCount returns 3 to match, and ListView needs every type to lie
     * in 0 to 2.
     */
    private static final int TYPE_ESSAY = 0;
    private static final int TYPE_POLL = 1;
    private static final int TYPE_TEXT = 2;

    /**
     * When true, every essay that has a category name shows it; otherwise only rows whose item
     * marks the category visible show it.
     */
    private final boolean showCategoryName;
    private final EssayFeedFragment fragment;
    private final String tabName;
    /**
     * Pixel offset used by getFirstVisibleItem: a row whose bottom is at or above it counts as
     * covered by the title bar.
     */
    private final int titleBarHeight;
    private final String source;
    private final String label;
    private final boolean showFavor;
    /**
     * Zero or less leaves the content view's line limit as the layout set it.
     */
    private final int maxContentLines;

    /**
     * @param showCategoryName every essay shows its category (else only those the server marks)
     * @param pinnedPoll the poll a poll list is about; a category list has none and shows polls as rows
     * @param tabName the tab the list is on, for the stats
     * @param showPublishStatus rows of one's own posts show their review state; a category list has none
     * @param titleBarHeight the height of the title bar over the list: a row under it is not on screen
     * @param source where the rows are shown, for the stats of hot comments and users
     * @param label the stats label of the list
     * @param showFavor rows show how often the essay was saved
     * @param maxContentLines lines of an essay's text shown, 0 for all
     */
    public BarFeedAdapter(Context context, boolean showCategoryName, EssayFeedFragment fragment, FeedPoll pinnedPoll,
                          String tabName, boolean showPublishStatus, int titleBarHeight, String source, String label,
                          boolean showFavor, int maxContentLines) {
        super(context);
        this.showCategoryName = showCategoryName;
        this.fragment = fragment;
        this.tabName = tabName;
        this.titleBarHeight = titleBarHeight;
        this.source = source;
        this.label = label;
        this.showFavor = showFavor;
        this.maxContentLines = maxContentLines;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        EssayItem item = getItem(position);
        // A row is a poll only when the cell type is 9 and the essay is a FeedPoll; cell type 9
        // holding a plain essay is drawn as an essay.
        if (item.cellType == 9 && item.essay instanceof FeedPoll) {
            return TYPE_POLL;
        }
        // An item with no essay at all is a text row (read marker, login guide or live room),
        // whatever its cell type.
        return item.essay == null ? TYPE_TEXT : TYPE_ESSAY;
    }

    /** The first row not hidden under the title bar. */
    @Override
    public EssayItem getFirstVisibleItem(ListView listView) {
        if (listView == null) {
            return null;
        }
        // Header rows are subtracted to turn list positions into indexes of items; the result can
        // be negative while headers are on screen, and the range check below skips those children.
        int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        for (int i = 0; i < listView.getChildCount(); i++) {
            int position = first + i;
            // Children are checked from the top; e.g. with a 120 px title bar, a first child whose
            // bottom is at 100 lies under the bar, so the next child's item is returned.
            if (position >= 0 && position < items.size() && listView.getChildAt(i).getBottom() > titleBarHeight) {
                return items.get(position);
            }
        }
        // When no child qualifies (all under the bar, or only headers and footers shown), the
        // parent class decides.
        return super.getFirstVisibleItem(listView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EssayItem item = getItem(position);
        // Dispatch uses the same type as getItemViewType, so a recycled convertView always comes
        // from the matching layout and the tag casts hold.
        switch (getItemViewType(position)) {
            case TYPE_POLL:
                return bindPoll(item, convertView, parent);
            case TYPE_TEXT:
                return bindText(item, convertView, parent);
            default:
                return bindEssay(item, convertView, parent);
        }
    }

    private View bindEssay(EssayItem item, View view, ViewGroup parent) {
        // Only a freshly inflated row gets a new holder; a recycled row reuses the one in its tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.feed_item_essay, parent, false);
            view.setTag(new EssayHolder(view));
        }
        EssayHolder holder = (EssayHolder) view.getTag();
        Essay essay = item.essay;
        // An ad shows only author, label, text and picture; every other part is hidden and the
        // picture click is removed, because a reused row may still carry them from a normal essay.
        if (essay instanceof AdEssay) {
            AdEssay ad = (AdEssay) essay;
            holder.userName.setText(ad.adAuthorName);
            holder.content.setText(ad.adDisplayInfo);
            holder.content.setVisibility(StringUtils.isEmpty(ad.adDisplayInfo) ? View.GONE : View.VISIBLE);
            holder.category.setText(ad.adLabel);
            holder.category.setVisibility(StringUtils.isEmpty(ad.adLabel) ? View.GONE : View.VISIBLE);
            setImage(holder.avatar, ad.adAuthorAvatarUrl);
            setImage(holder.image, ad.adDisplayImage);
            holder.imageList.setVisibility(View.GONE);
            holder.counts.setVisibility(View.GONE);
            holder.hotComments.setVisibility(View.GONE);
            holder.videoPlay.setVisibility(View.GONE);
            holder.image.setOnClickListener(null);
            holder.image.setClickable(false);
            return view;
        }
        holder.userName.setText(essay.userName);
        setImage(holder.avatar, essay.avatarUrl);
        // The category is shown only when there is a name, even with showCategoryName set.
        boolean categoryShown = (showCategoryName || item.isCategoryNameVisible()) && !StringUtils.isEmpty(essay.categoryName);
        holder.category.setText(essay.categoryName);
        holder.category.setVisibility(categoryShown ? View.VISIBLE : View.GONE);
        holder.content.setText(essay.content);
        holder.content.setVisibility(StringUtils.isEmpty(essay.content) ? View.GONE : View.VISIBLE);
        if (maxContentLines > 0) {
            holder.content.setMaxLines(maxContentLines);
        }
        // The middle picture is preferred over the large one; multi-picture essays hide the single
        // picture because their pictures go into the picture list.
        ImageInfo image = essay.middleImage != null ? essay.middleImage : essay.largeImage;
        setImage(holder.image, image == null || essay.isMultiImage ? null : image.mUri);
        // Both helpers reset their part of a reused row: the picture list is rebuilt, and the play
        // button and picture click follow this essay.
        bindImageList(holder, essay);
        bindVideo(holder, essay);
        holder.counts.setVisibility(View.VISIBLE);
        // The texts are joined by two spaces: digg, bury and comment, with the saved count
        // appended last only when showFavor is set.
        StringBuilder counts = new StringBuilder();
        counts.append(context.getString(R.string.feed_digg_count, essay.diggCount)).append("  ")
                .append(context.getString(R.string.feed_bury_count, essay.buryCount)).append("  ")
                .append(context.getString(R.string.feed_comment_count, essay.commentCount));
        if (showFavor) {
            counts.append("  ").append(context.getString(R.string.feed_repin_count, essay.repinCount));
        }
        holder.counts.setText(counts);
        // A new listener on every bind makes the tap open the comments of the essay this row now
        // shows, not the one it showed before reuse.
        holder.counts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EssayCommentActivity.open(context, essay);
            }
        });
        List<Comment> comments = essay.comments;
        // With no hot comments the old comment views are removed, not merely hidden, so a reused
        // row cannot show another essay's comments when it becomes visible again.
        if (comments == null || comments.isEmpty()) {
            holder.hotComments.removeAllViews();
            holder.hotComments.setVisibility(View.GONE);
        } else {
            // The adapter itself receives hot-comment taps, through onCommentClick and
            // onCommentDigg.
            holder.hotComments.setHotCommentListener(this);
            holder.hotComments.bindComments(R.string.hot_comment_label, essay, comments, source);
            holder.hotComments.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private View bindPoll(EssayItem item, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.feed_item_poll, parent, false);
            PollHolder created = new PollHolder(view);
            // Source info is set once, when the row is created: the stats source, the fragment's
            // list key (0 without a fragment) and 9.
            created.users.setSourceInfo(source, fragment == null ? 0 : fragment.getListKey(), 9);
            view.setTag(created);
        }
        PollHolder holder = (PollHolder) view.getTag();
        FeedPoll poll = (FeedPoll) item.essay;
        holder.title.setText(poll.content);
        StringBuilder options = new StringBuilder();
        // Options without detail are skipped and the lines are joined by newlines; e.g. with three
        // options where the second lacks detail, the text has two lines.
        for (PollItem option : poll.pollItems) {
            if (option.detail == null) {
                continue;
            }
            if (options.length() > 0) {
                options.append('\n');
            }
            // Voted options use their own format string; both formats get the option text and its
            // vote count.
            options.append(context.getString(option.detail.voted ? R.string.poll_option_voted : R.string.poll_option,
                    option.text, option.detail.count));
        }
        holder.options.setText(options);
        // With no usable option, the whole options view is hidden.
        holder.options.setVisibility(options.length() == 0 ? View.GONE : View.VISIBLE);
        holder.users.setRecommendItems(poll);
        // The users view always receives the poll, but is hidden when the poll has no recommended
        // users.
        holder.users.setVisibility(poll.recommendUsers.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }

    private View bindText(final EssayItem item, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.feed_item_text, parent, false);
        }
        // Text rows keep no holder, so the view is looked up on every bind.
        TextView text = (TextView) view.findViewById(R.id.feed_item_text);
        // Each branch sets a new click listener (or null), so a reused text row never keeps the
        // action of its earlier item.
        if (item.cellType == 1001) {
            text.setText(R.string.feed_login_guide);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog2.onEvent(context, tabName, "login_guide");
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            });
        } else if (item.cellType == 0) {
            text.setText(R.string.feed_read_marker);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog2.onEvent(context, tabName, "click_last_read");
                    if (fragment != null) {
                        // Without a fragment, a tap on the marker is only logged.
                        fragment.refresh(true);
                    }
                }
            });
        } else {
            // Any other cell type is treated as a live room row: the text is always set, but the
            // row is tappable only when the item is a LiveRef with a room.
            text.setText(R.string.feed_live_room);
            final Room room = item instanceof LiveRef ? ((LiveRef) item).getRoom() : null;
            view.setOnClickListener(room == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveActivity.start(context, room);
                }
            });
        }
        return view;
    }

    /** A video essay shows its play button; it and the picture play the video in the screen's player. */
    private void bindVideo(EssayHolder holder, final Essay essay) {
        // A video row needs both the video flag and a non-empty URL; otherwise the play button
        // hides and both click listeners are cleared.
        boolean video = essay.isVideo && !StringUtils.isEmpty(essay.videoUrl);
        View.OnClickListener play = !video ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayer player = VideoPlayerProvider.get(context);
                // The player is looked up at tap time and may be null, in which case the tap does
                // nothing.
                if (player != null) {
                    player.play(essay, essay.videoUrl);
                }
            }
        };
        holder.videoPlay.setVisibility(video ? View.VISIBLE : View.GONE);
        holder.videoPlay.setOnClickListener(play);
        holder.image.setOnClickListener(play);
        // Setting a click listener makes a view clickable, so the clickable state is set back
        // explicitly, to false for non-video essays.
        holder.image.setClickable(video);
    }

    /** A multi-picture essay shows each of its pictures (the thumbnails, else the large ones) in a row. */
    private void bindImageList(EssayHolder holder, Essay essay) {
        // The picture views are rebuilt on every bind: old ones are removed, and one new view is
        // added per picture.
        holder.imageList.removeAllViews();
        // The thumbnail JSON is used when present; otherwise the large-picture list is used.
        String json = StringUtils.isEmpty(essay.getThumbImageListJson())
                ? essay.getLargeImageListJson() : essay.getThumbImageListJson();
        JSONArray images = null;
        try {
            // Malformed JSON is ignored and leaves images null, so the list stays empty and
            // hidden.
            images = essay.isMultiImage && !StringUtils.isEmpty(json) ? new JSONArray(json) : null;
        } catch (JSONException ignored) {
        }
        int height = context.getResources().getDimensionPixelSize(R.dimen.feed_multi_image_height);
        for (int i = 0; images != null && i < images.length(); i++) {
            ImageInfo info = ImageInfo.fromJson(images.optJSONObject(i), false);
            SimpleDraweeView view = new SimpleDraweeView(context);
            // Width 0 with weight 1 splits the row width equally; e.g. three pictures each get a
            // third.
            holder.imageList.addView(view, new LinearLayout.LayoutParams(0, height, 1f));
            // An entry that yields no ImageInfo still adds a view, which setImage then hides.
            setImage(view, info == null ? null : info.mUri);
        }
        // The count includes views that setImage hid, so any entry at all makes the list visible.
        holder.imageList.setVisibility(holder.imageList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Both branches set the visibility as well as the image, which reused rows rely on; an empty
     * URL clears the image and removes the view from the layout.
     */
    private static void setImage(SimpleDraweeView view, String url) {
        if (StringUtils.isEmpty(url)) {
            view.setImageURI((Uri) null);
            view.setVisibility(View.GONE);
        } else {
            view.setImageURI(Uri.parse(url));
            view.setVisibility(View.VISIBLE);
        }
    }

    /** A tap on a hot comment: its author's page. */
    @Override
    public void onCommentClick(Comment comment) {
        // The tap is logged under the list's label, with the comment's group id and comment id,
        // before the user page opens.
        AppLog2.onSimpleEvent(context, label, "click_hot_comment", comment.groupId, comment.id);
        OtherHomePageActivity.open(context, comment.userId, comment.userName, comment.avatarUrl, source);
    }

    /** The share of a hot comment (its share button or a long press): the share-as-image screen. */
    @Override
    public void onCommentDigg(Comment comment) {
        // Only the group id and comment id are passed; the comment object itself does not go to
        // the share screen.
        Intent intent = new Intent(context, ShareHotCommentActivity.class);
        intent.putExtra("group_id", comment.groupId);
        intent.putExtra("comment_id", comment.id);
        context.startActivity(intent);
    }

    /**
     * Caches the essay row's views, so a bind skips the view lookups.
     */
    static class EssayHolder implements ReleasableHolder {
        final SimpleDraweeView avatar;
        final TextView userName;
        final TextView category;
        final TextView content;
        final SimpleDraweeView image;
        final LinearLayout imageList;
        final TextView counts;
        final HotCommentLayout hotComments;
        final TextView videoPlay;

        EssayHolder(View view) {
            avatar = (SimpleDraweeView) view.findViewById(R.id.essay_avatar);
            userName = (TextView) view.findViewById(R.id.essay_user_name);
            category = (TextView) view.findViewById(R.id.essay_category);
            content = (TextView) view.findViewById(R.id.essay_content);
            image = (SimpleDraweeView) view.findViewById(R.id.essay_image);
            imageList = (LinearLayout) view.findViewById(R.id.essay_image_list);
            counts = (TextView) view.findViewById(R.id.essay_counts);
            hotComments = (HotCommentLayout) view.findViewById(R.id.essay_hot_comments);
            videoPlay = (TextView) view.findViewById(R.id.essay_video_play);
        }

        /** Drops the pictures; binding the row again loads them again. */
        @Override
        public void release() {
            avatar.setImageURI((Uri) null);
            image.setImageURI((Uri) null);
        }
    }

    /**
     * Caches the poll row's views; release passes the work on to the recommended-users layout.
     */
    static class PollHolder implements ReleasableHolder {
        final TextView title;
        final TextView options;
        final RecommendUsersLayout users;

        PollHolder(View view) {
            title = (TextView) view.findViewById(R.id.poll_title);
            options = (TextView) view.findViewById(R.id.poll_options);
            users = (RecommendUsersLayout) view.findViewById(R.id.poll_recommend_users);
        }

        @Override
        public void release() {
            users.releaseItems();
        }
    }
}
