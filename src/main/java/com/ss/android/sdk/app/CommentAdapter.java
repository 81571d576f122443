/*
 * Feeds a ListView with comment rows in one of three layouts chosen by the mode: a flat list, a
 * hot section plus a recent section with titles, or friend, hot and recent sections with avatar
 * headers and load-more footers. getCount, getItemViewType and getComment turn a list position
 * into a section part, using the section ends that updateSectionPositions caches until
 * notifyDataSetChanged clears them. getView sends each position to the header, footer, title or
 * row builder, and view holders keep the child views plus click listeners that lead to profile
 * opening, digging, item clicks and load-more requests. The list and section-state setters leave
 * the cached ends alone, so callers should follow them with notifyDataSetChanged. The lifecycle
 * callbacks pause, resume and stop the image loader only when this adapter built it.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.theme.NightModeHelper;
import com.ss.android.common.component.RecyclerAdapter;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.UiUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.ImageCache;
import com.ss.android.newmedia.ImageLoader;
import com.ss.android.newmedia.DownloadUtils;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.app.ActionListener;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.activity.BrowserActivity;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.activity.CommentActivity.CommentMode;
import com.ss.android.sdk.model.Comment;
import com.ss.android.sdk.view.ActionAnimView;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表的adapter
 */
public class CommentAdapter extends ListAdapterBase<ListView> implements RecyclerAdapter {

    /**
     * Night filter from BaseAppData; bindCommentColors applies it to avatars in night mode and
     * clears it in day mode.
     */
    protected final ColorFilter colorFilter;

    // 只在构造时赋值
    protected final ItemClickListener itemClickListener;

    //************ section adapter ***********
    final CommentActivity.CommentMode mode;

    /**
     * Either the caller's loader or one built in the constructor; ownsImageLoader records which,
     * and the lifecycle callbacks act on it only in the second case.
     */
    final ImageLoader imageLoader;

    /**
     * Cache handed to the ImageLoader that the constructor builds when none is passed in.
     */
    final ImageCache textCache;

    /**
     * Task handle shared with a self-built ImageLoader; onDestroy cancels it whichever loader is
     * in use.
     */
    final TaskInfo imageHelper;

    /**
     * Day-mode text colors, read once from resources; bindCommentColors picks these or the night
     * set through holder.night.
     */
    final int nicknameColor;
    final int timeColor;
    final ColorStateList diggColors;
    final int diggAnimColor;
    final int contentColor;

    /**
     * Night-mode counterparts of the day colors above, chosen when the holder is bound in night
     * mode.
     */
    final int nicknameNightColor;
    final int timeNightColor;
    final ColorStateList diggNightColors;
    final int diggAnimNightColor;
    final int contentNightColor;

    /**
     * Title format for the recent section in DUAL_SECTION mode; String.format fills it with a
     * comment count.
     */
    final String sectionFormat;
    /**
     * Format for the digg count on each row, filled with Comment.diggCount in getView and
     * updateDiggCount.
     */
    protected final String diggFormat;

    /**
     * Title format used instead of sectionFormat for the hot section, which sits at position 0
     * when hot comments exist.
     */
    final String sectionTopFormat;

    final int sectionColor;

    final int sectionNightColor;

    /**
     * Resource flag deciding whether the last hot row in DUAL_SECTION mode shows its divider,
     * since the recent title follows it.
     */
    final boolean showLastHotDivider;

    /**
     * Passed to the ImageLoader this adapter builds, as its round-avatar option.
     */
    final boolean roundAvatar;

    /**
     * True only when the constructor built the loader; a caller's loader is left for its owner to
     * pause, resume and stop.
     */
    final boolean ownsImageLoader;

    // 用于Load More及出错状态显示
    boolean friendLoading = false;
    /**
     * Footer state for TRIPLE_SECTION mode, set together through setSectionState; hasMore also
     * decides whether a footer row exists at all.
     */
    boolean hotLoading = false;
    boolean friendHasMore = false;
    boolean hotHasMore = false;
    /**
     * A positive code picks an error text on the next footer bind and is then reset to 0, so the
     * error shows on one bind only.
     */
    int friendErrorCode = 0;
    int hotErrorCode = 0;

    // ********** section adapter #END *********

    protected List<Comment> commentList = new ArrayList<Comment>();
    /**
     * Friend and hot comments for the sectioned modes; commentList holds the recent section, or
     * every row in NORMAL mode.
     */
    protected List<Comment> friendList = new ArrayList<Comment>();
    protected List<Comment> hotList = new ArrayList<Comment>();

    // NOTE: for triple section
    int friendSectionEnd = 0; // end is not included
    /**
     * Exclusive end of the hot section, counted from 0 so that it includes the friend section; the
     * recent header sits exactly at this position.
     */
    int hotSectionEnd = 0;
    /**
     * Cleared only by notifyDataSetChanged; while true, updateSectionPositions keeps the cached
     * ends as they are.
     */
    boolean positionsValid = false;

    UserInfoCache timeFormatter; // 只用于时间字符串的生成
    /**
     * Set only when the context itself implements ActionListener; handleAction shows toasts
     * through it and otherwise falls back to ToastUtils.
     */
    ActionListener actionListener;

    protected Context context;
    LayoutInflater inflater;
    protected BaseAppData settings;
    /**
     * Server-side total used by the recent-section title; getSectionTitleView never shows less
     * than the number of loaded comments.
     */
    int totalCount;
    protected boolean interactive;

    /**
     * Sent as the "use_anim" extra with every profile or browser intent opened from a row.
     */
    protected boolean useAnimation = false;

    /**
     * Key under which getDataProvider obtains the action handler and onDestroy releases it;
     * onDestroy skips the release when it is empty.
     */
    protected String diggSource;

    /**
     * Receives the requests from the load-more footer taps, passed on through notifyLoadMore.
     */
    protected LoadMoreListener loadMoreListener;

    /**
     * Passed to each DiggTask started by diggOrBury.
     */
    ActionSource actionSource;

    /**
     * isFriend is true when the tapped footer ends the friend section and false when it ends the
     * hot section.
     */
    public interface LoadMoreListener {
        void onLoadMore(boolean isFriend);
    }

    /**
     * Uses round avatars and no item click listener.
     */
    public CommentAdapter(Context context, ImageLoader imageLoader, CommentActivity.CommentMode mode) {
        this(context, imageLoader, mode, true);
    }

    /**
     * Same as the full constructor with no item click listener, so taps on the content or pop icon
     * do nothing.
     */
    public CommentAdapter(Context context, ImageLoader imageLoader, CommentActivity.CommentMode mode,
            boolean roundAvatar) {
        this(context, imageLoader, mode, roundAvatar, null);
    }

    /**
     * Reads every color, string, format and flag from resources once here, so getView only
     * switches between cached values. A null imageLoader makes the adapter build and own one sized
     * by the avatar dimensions.
     */
    public CommentAdapter(Context context, ImageLoader imageLoader, CommentMode mode,
            boolean roundAvatar, ItemClickListener itemClickListener) {
        this.mode = mode;
        this.roundAvatar = roundAvatar;
        this.context = context;

        if (this.context instanceof ActionListener) {
            this.actionListener = (ActionListener) this.context;
        } else {
            actionListener = null;
        }

        settings = BaseAppData.getInstance();

        inflater = LayoutInflater.from(context);

        colorFilter = BaseAppData.getNightColorFilter();

        this.itemClickListener = itemClickListener;

        timeFormatter = new UserInfoCache(context);
        textCache = new ImageCache(context);
        Resources res = context.getResources();
        // Avatar width is needed only when this adapter builds its own loader.
        final int avatarWidth = res.getDimensionPixelSize(R.dimen.ss_new_avatar_size);

        imageHelper = new TaskInfo();
        if (imageLoader != null) {
            this.imageLoader = imageLoader;
            ownsImageLoader = false;
        } else {
            ownsImageLoader = true;
            // roundAvatar is assigned above before this overridable getter runs, so a subclass
            // override can read it.
            final int defaultAvatarId = getAvatarDrawableId();
            final int avatarRadius = res.getDimensionPixelSize(R.dimen.ss_new_avatar_radius);
            this.imageLoader = new ImageLoader(defaultAvatarId, imageHelper,
                    textCache, avatarWidth, false, avatarRadius, this.roundAvatar);
        }

        nicknameColor = res.getColor(R.color.ss_comment_nickname);
        timeColor = res.getColor(R.color.ss_comment_time);
        diggColors = res.getColorStateList(R.color.ss_comment_digg_text);
        diggAnimColor = res.getColor(R.color.anim_increase_text);
        contentColor = res.getColor(R.color.ss_comment_content);

        nicknameNightColor = res.getColor(R.color.ss_comment_nickname_night);
        timeNightColor = res.getColor(R.color.ss_comment_time_night);
        diggNightColors = res.getColorStateList(R.color.ss_comment_digg_text_night);
        diggAnimNightColor = res.getColor(R.color.anim_increase_text_night);
        contentNightColor = res.getColor(R.color.ss_comment_content_night);

        diggFormat = res.getString(R.string.ss_comment_digg_fmt);
        sectionFormat = res.getString(R.string.ss_comment_section_fmt);
        sectionTopFormat = res.getString(R.string.ss_comment_section_top_fmt);

        sectionColor = res.getColor(R.color.ss_comment_section);
        sectionNightColor = res.getColor(R.color.ss_comment_section_night);

        showLastHotDivider = res.getBoolean(R.bool.comment_adapter2_show_last_hot_cell_divider);
    }

    /**
     * Toast through the hosting ActionListener when there is one, so that host decides how hints
     * appear; otherwise a plain toast.
     */
    private void handleAction(int drawableId, int stringId) {
        if (actionListener != null) {
            actionListener.showToast(drawableId, stringId);
        } else {
            ToastUtils.showToast(context, drawableId, stringId);
        }
    }

    /**
     * Layout getters that subclasses may override; the row layout must contain the ids looked up
     * in getView, and avatar, user, user_container and content must exist because they are used
     * without null checks.
     */
    public int getCommentLayoutId() {
        return R.layout.ss_new_comment_row;
    }

    public int getSectionLayoutId() {
        return R.layout.ss_comment_section;
    }

    public int getFooterLayoutId() {
        return R.layout.ss_comment_section_footer;
    }

    public int getTripleSectionLayoutId() {
        return R.layout.ss_comment_triple_section;
    }

    public int getAvatarDrawableId(){
        if (roundAvatar) {
            return R.drawable.ss_avatar_rounded;
        } else {
            return R.drawable.ss_avatar_rounded;
        }
    }

    /**
     * Called from a row's content or pop-icon listener with the bound comment, the tapped view and
     * the row's list position.
     */
    public static interface ItemClickListener {
        public void onItemClick(Comment item, View view, int position);
    }


    // ************** 顶部及底部的section区域 ************** //

    protected View getSectionTitleView(int position, View convertView, ViewGroup parent) {
        SectionTitleHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(getSectionLayoutId(), parent, false);
            holder = new SectionTitleHolder();
            holder.view = convertView;
            holder.text = (TextView) convertView.findViewById(R.id.section_text);
            convertView.setTag(holder);
        } else {
            holder = (SectionTitleHolder) convertView.getTag();
        }

        // Default title counts recent comments: with totalCount 50 and 5 hot comments it shows 45,
        // but if 60 comments are already loaded it shows 60. Position 0 with hot comments switches
        // to the top format and the hot count.
        String text = sectionFormat;
        int count = totalCount - hotList.size();
        if (count < commentList.size()) {
            count = commentList.size();
        }

        if (!hotList.isEmpty() && position == 0) {
            text = sectionTopFormat;
            count = hotList.size();
        }

        holder.text.setText(String.format(text, count));

        // Text color is set only when night mode differs from what the holder last saw; a new
        // holder starts at false, so in day mode the layout's own color stays.
        boolean night = NightModeHelper.isNightMode();
        if (holder.night != night) {
            holder.night = night;
            holder.text.setTextColor(night ? sectionNightColor : sectionColor);
        }

        // The first title gets the top bar background and later titles the middle bar.
        int topbarDrawable = night ? R.drawable.up_topbar_comment_night : R.drawable.up_topbar_comment;
        int textDrawable = night ? R.drawable.bg_comment_section_text1 : R.drawable.bg_comment_section_text1;
        if (position != 0) { // 非第一个section
            topbarDrawable = night ? R.drawable.middle_topbar_comment_night : R.drawable.middle_topbar_comment;
            textDrawable = night ? R.drawable.bg_comment_section_text2 : R.drawable.bg_comment_section_text2;
        }
        if (hotList.size() == 0) { // 如果最热列表没有显示，则所有节点以非第一个节点显示
            textDrawable = night ? R.drawable.bg_comment_section_text2 : R.drawable.bg_comment_section_text2;
        }
        UiUtils.setBackgroundResource(holder.view, topbarDrawable);
        UiUtils.setBackgroundResource(holder.text, textDrawable);

        // Hook for subclasses, called after the default text and backgrounds are bound.
        onBindSectionTitle(position, convertView, holder);
        return convertView;
    }

    protected void onBindSectionTitle(int position, View view, SectionTitleHolder holder) {
    }

    /**
     * Accepts a recycled view only if its tag is a footer holder; any other view is dropped and a
     * new footer is inflated.
     */
    protected View getSectionFooterView(int position, View convertView, ViewGroup parent) {
        SectionFooterHolder holder = null;
        if (convertView != null) {
            Object tag = convertView.getTag();
            if (tag instanceof SectionFooterHolder) {
                holder = (SectionFooterHolder) tag;
            } else {
                convertView = null;
            }
        }

        if (convertView == null) {
            convertView = inflater.inflate(getFooterLayoutId(), parent, false);
            holder = new SectionFooterHolder();
            holder.view = convertView;
            holder.text = (TextView) convertView.findViewById(R.id.text);
            // The listener is attached once per holder and reads holder.position at tap time, so
            // rebinding only has to update position.
            holder.text.setOnClickListener(holder.clickListener);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        }

        if (position == friendSectionEnd - 1) { // 最后一个friend
            // In debug builds a footer for a section with nothing more to load is treated as a
            // layout error and throws.
            if (Logger.debug() && !friendHasMore) {
                throw new IllegalStateException("getSectionFooter while friend section has_more is false " + position);
            }
            int textId = R.string.ss_comment_section_more_friend;
            // Loading text wins; otherwise error code 12 selects the no-network text, any other
            // positive code the unknown-error text, and 0 the load-more text.
            if (friendLoading) {
                textId = R.string.ss_comment_section_loading;
            } else {
                if (friendErrorCode == 12) {
                    textId = R.string.ss_comment_section_error_no_network;
                } else if (friendErrorCode > 0) {
                    textId = R.string.ss_comment_section_error_unknown;
                }
                friendErrorCode = 0;
            }
            holder.text.setText(textId);
            holder.position = position;
        } else if (position == hotSectionEnd - 1) { // 最后一个hot
            if (Logger.debug() && !hotHasMore) {
                throw new IllegalStateException("getSectionFooter while hot section has_more is false " + position);
            }
            int textId = R.string.ss_comment_section_more_hot;
            if (hotLoading) {
                textId = R.string.ss_comment_section_loading;
            } else {
                if (hotErrorCode == 12) {
                    textId = R.string.ss_comment_section_error_no_network;
                } else if (hotErrorCode > 0) {
                    textId = R.string.ss_comment_section_error_unknown;
                }
                hotErrorCode = 0;
            }
            holder.text.setText(textId);
            holder.position = position;
        } else if (Logger.debug()) {
            throw new IllegalStateException("getSectionFooter while position is invalid: " + position);
        }

        // onBindFooter runs only when night mode changes for this holder, so a new footer in day
        // mode never calls it.
        boolean night = NightModeHelper.isNightMode();
        if (holder.night != night) {
            holder.night = night;
            onBindFooter(holder);
        }
        return convertView;
    }

    protected void onBindFooter(SectionFooterHolder holder) {
    }

    /**
     * Holder for the avatar-style section headers of TRIPLE_SECTION mode; night records the mode
     * its colors were last bound for.
     */
    public static class AvatarSectionHolder {
        public boolean night = false;
        public ImageView avatar;
        public TextView text;
    }

    /**
     * Hooks for subclasses: the first runs on every header bind, the second only when night mode
     * changes for that holder.
     */
    protected void onBindAvatarSection(int position, View view, AvatarSectionHolder holder) {
    }

    protected void bindAvatarSectionColors(AvatarSectionHolder holder) {
    }

    /**
     * Builds the friend, hot or recent header; like the footer, it inflates a new view when the
     * recycled one carries another holder type.
     */
    protected View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
        AvatarSectionHolder holder = null;
        if (convertView != null) {
            Object tag = convertView.getTag();
            if (tag instanceof AvatarSectionHolder) {
                holder = (AvatarSectionHolder) tag;
            } else {
                convertView = null;
            }
        }
        if (convertView == null) {
            convertView = inflater.inflate(getTripleSectionLayoutId(), parent, false);
            holder = new AvatarSectionHolder();
            holder.text = (TextView) convertView.findViewById(R.id.section_text);
            holder.avatar = (ImageView) convertView.findViewById(R.id.ss_avatar);
            convertView.setTag(holder);
        }

        // 设置文字
        int textId = R.string.ss_comment_section_recent;
        // With 3 friends and more to load, position 5 is the hot header and position 0 the friend
        // header. With no friends friendSectionEnd is 0, so position 0 takes the hot text first;
        // any other header shows recent.
        if (position == friendSectionEnd && !hotList.isEmpty()) {
            textId = R.string.ss_comment_section_hot;
        } else if (position == 0 && !friendList.isEmpty()) {
            textId = R.string.ss_comment_section_friend;
        }
        holder.text.setText(textId);

        // 设置颜色
        boolean night = NightModeHelper.isNightMode();
        if (holder.night != night) {
            holder.night = night;
            bindAvatarSectionColors(holder);
        }
        onBindAvatarSection(position, convertView, holder);
        return convertView;
    }

    /**
     * Inner class so its listener can reach the adapter's notifyLoadMore; position stays -1 until
     * a footer bind sets it.
     */
    protected class SectionFooterHolder {
        public boolean night = false;
        public View view;
        public TextView text;
        public int position = -1;
        public View divider;
        public OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyLoadMore(v, position);
            }
        };
    }

    protected static class SectionTitleHolder {
        public boolean night = false; // 是否正处于夜间模式
        public View view;
        public TextView text;
    }

    /**
     * Checks position and hasMore again at tap time, so a footer whose section no longer has more
     * sends nothing; isFriend is true when the position is the friend section's footer.
     */
    void notifyLoadMore(View view, int position) {
        if ((position == friendSectionEnd - 1 && friendHasMore) ||
                (position == hotSectionEnd - 1 && hotHasMore)) {
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore(position == friendSectionEnd - 1);
            }
        }
    }

    /**
     * Read only by the recent-section title in DUAL_SECTION mode.
     */
    public void setTotalCount(int num) {
        totalCount = num;
    }

    public void setActionCallback(ActionSource callback) {
        actionSource = callback;
    }

    /**
     * A null list becomes an empty one; otherwise the caller's list itself is kept, so later
     * changes to it show up on the next notifyDataSetChanged.
     */
    public void setCommentList(List<Comment> list) {
        if (list == null) {
            commentList = new ArrayList<Comment>();
        } else {
            commentList = list;
        }
    }

    public void setFriendList(List<Comment> list) {
        if (list == null) {
            friendList = new ArrayList<Comment>();
        } else {
            friendList = list;
        }
    }

    public void setHotList(List<Comment> list) {
        if (list == null) {
            hotList = new ArrayList<Comment>();
        } else {
            hotList = list;
        }
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Forwarded to the image loader, owned or not.
     */
    public void setShowLoading(boolean show) {
        if (imageLoader != null) {
            imageLoader.setShowLoading(show);
        }
    }

    /**
     * Error codes are stored as 0 while a section is loading, so the footer shows the loading text
     * rather than an old error.
     */
    public void setSectionState(boolean friendHasMore, boolean friendLoading, int friendError,
            boolean hotHasMore, boolean hotLoading, int hotError) {
        this.friendHasMore = friendHasMore;
        this.friendLoading = friendLoading;
        this.hotHasMore = hotHasMore;
        this.hotLoading = hotLoading;
        this.friendErrorCode = friendLoading ? 0 : friendError;
        this.hotErrorCode = hotLoading ? 0 : hotError;
    }

    @Override
    public int getCount() {
        // Example: 3 friends with more to load count 5 (header, rows, footer), 2 hot without more
        // count 3, and 4 recent count 5, giving 13. The recent section never has a footer, and
        // empty sections add nothing.
        if (mode == CommentMode.TRIPLE_SECTION) {
            int num = 0;
            if (!friendList.isEmpty()) {
                num += 1 + friendList.size(); // header
                if (friendHasMore) {
                    num++;
                }
            }
            if (!hotList.isEmpty()) {
                num += 1 + hotList.size(); // header
                if (hotHasMore) {
                    num++;
                }
            }
            if (!commentList.isEmpty()) {
                num += 1 + commentList.size(); // header
            }
            return num;
        } else if (mode == CommentMode.DUAL_SECTION) {
            int num = 0;
            if (!hotList.isEmpty()) {
                num += 1 + hotList.size(); // header
            }
            if (!commentList.isEmpty()) {
                num += 1 + commentList.size(); // header
            }
            return num;
        }
        return commentList.size();
    }

    /**
     * Returns null for headers, footers and out-of-range positions. With friendSectionEnd 5 and
     * hotSectionEnd 8: 0 gives null, 2 gives friend 1, 4 (footer) gives null, 6 gives hot 0, 8
     * gives null, and 9 gives recent 0.
     */
    public Comment getComment(int position) {
        // 需要position>=0
        if (position >= 0) {
            if (mode == CommentMode.TRIPLE_SECTION) {
                updateSectionPositions();
                if (position == hotSectionEnd) {
                    return null;
                } else if (position <= hotSectionEnd) {
                    if (position < friendSectionEnd) {
                        position--;
                        if (position >= 0 && position < friendList.size()) {
                            return friendList.get(position);
                        } else {// 就应该是footer了
                            return null;
                        }
                    } else {
                        // Skipping the friend section and the hot header: position 5 becomes -1
                        // (the header itself, so null) and position 6 becomes hot index 0.
                        position = position - (friendSectionEnd + 1);
                        if (position >= 0 && position < hotList.size()) {
                            return hotList.get(position);
                        } else {
                            return null;
                        }
                    }
                }

                // Skips the recent header, so the remaining index falls through to commentList.
                position = position - (hotSectionEnd + 1);

            } else if (mode == CommentMode.DUAL_SECTION) {
                // Local end of the hot section, not the cached field: with 2 hot comments it is 3,
                // so 1 and 2 are hot rows, 3 is the recent title and 4 is recent index 0. With no
                // hot comments it is 0 and position 1 maps to index 0.
                int hotSectionEnd = 0;
                if (!hotList.isEmpty()) {
                    hotSectionEnd += 1 + hotList.size(); // header
                }
                if (position == 0 || position == hotSectionEnd) {
                    return null;
                }
                if (position < hotSectionEnd) {
                    position--;
                    if (position < hotList.size()) {
                        return hotList.get(position);
                    } else {
                        return null;
                    }
                } else if (position >= hotSectionEnd) {
                    position = position - (hotSectionEnd + 1);
                }
            }
            if (position < commentList.size()) {
                return commentList.get(position);
            }
        }

        return null;
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    /**
     * Ids are plain positions, so they change whenever rows are added above.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 is a comment row, 1 a header or title and 2 a load-more footer; only TRIPLE_SECTION
     * produces type 2.
     */
    @Override
    public int getViewTypeCount() {
        if (mode == CommentMode.TRIPLE_SECTION) {
            return 3;
        } else if (mode == CommentMode.DUAL_SECTION) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Computes the exclusive ends of the friend and hot sections for triple-section mode and
     * caches them. positionsValid true means the cached values are current, so later calls return
     * at once until notifyDataSetChanged clears it. Example: 3 friends with more to load give
     * friendSectionEnd 5 (header 0, rows 1-3, footer 4); 2 hot without more then give
     * hotSectionEnd 8, so the recent header sits at 8 and comment rows start at 9.
     */
    protected void updateSectionPositions() {
        if (positionsValid || mode != CommentMode.TRIPLE_SECTION) {
            return;
        }
        friendSectionEnd = friendList.isEmpty() ? 0 : (1 + friendList.size());
        if (friendSectionEnd > 0 && friendHasMore) {
            friendSectionEnd++;
        }
        hotSectionEnd = friendSectionEnd;
        if (!hotList.isEmpty()) {
            hotSectionEnd += 1 + hotList.size();
        }
        if (hotSectionEnd > friendSectionEnd && hotHasMore) {
            hotSectionEnd++;
        }
        positionsValid = true;
    }

    @Override
    public int getItemViewType(int position) {
        if (mode == CommentMode.TRIPLE_SECTION) {
            updateSectionPositions();
            if (position > 0) {
                if (position >= hotSectionEnd) {
                    if (position != hotSectionEnd) {
                        return 0;
                    }
                } else if (position < friendSectionEnd) {
                    if (position == friendSectionEnd - 1 && friendHasMore) {
                        return 2;
                    }
                    return 0;
                } else {
                    if (position != friendSectionEnd) {
                        if (position == hotSectionEnd - 1 && hotHasMore) {
                            return 2;
                        }
                        return 0;
                    }
                }
            }
        } else if (mode == CommentMode.DUAL_SECTION) {
            // Recent title position; with 2 hot comments it is 3, so positions 0 and 3 are titles
            // and all others rows.
            int commentHeaderPosition = 0;
            if (!hotList.isEmpty()) {
                commentHeaderPosition += hotList.size() + 1;
            }
            // With no hot comments the comment header is at 0, the first row.
            if (commentHeaderPosition > 0 && position >= commentHeaderPosition) {
                if (position != commentHeaderPosition) {
                    return 0;
                }
            } else if (position != 0) {
                return 0;
            }
        } else {
            return 0;
        }
        return 1;
    }

    /**
     * Returning false in the sectioned modes makes ListView ask isEnabled for each position, so
     * headers and footers do not take list clicks; the footer text handles its own tap.
     */
    @Override
    public boolean areAllItemsEnabled() {
        if (mode == CommentActivity.CommentMode.NORMAL) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (mode == CommentActivity.CommentMode.NORMAL) {
            return true;
        }
        updateSectionPositions();
        int type = getItemViewType(position);
        if (type == 0) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the cached section ends first, then sends headers, titles and footers to their own
     * builders; everything else, including every NORMAL position, becomes a comment row.
     */
    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        updateSectionPositions();

        if (mode == CommentActivity.CommentMode.TRIPLE_SECTION) {
            int type = getItemViewType(position);
            if (type == 1) {
                return getSectionHeaderView(position, itemView, parent);
            } else if (type == 2) {
                return getSectionFooterView(position, itemView, parent);
            }
        } else if (mode == CommentMode.DUAL_SECTION) {
            int type = getItemViewType(position);
            if (type == 1) {
                return getSectionTitleView(position, itemView, parent);
            }
        }

        // A recycled row is assumed to carry a CommentHolder, which holds because ListView reuses
        // views only within the same view type.
        CommentHolder holder = null;
        if (itemView == null) {
            itemView = inflater.inflate(getCommentLayoutId(), parent, false);

            holder = new CommentHolder();
            holder.view = itemView;
            holder.divider = itemView.findViewById(R.id.divider);
            holder.avatar = (ImageView) itemView.findViewById(R.id.ss_avatar);
            holder.userName = (TextView) itemView.findViewById(R.id.ss_user);
            holder.verifiedMark = itemView.findViewById(R.id.mark_v);
            holder.timeText = (TextView) itemView.findViewById(R.id.comment_time);
            holder.userContainer = itemView.findViewById(R.id.user_container);
            holder.diggLayout = itemView.findViewById(R.id.digg_layout);
            holder.diggCountText = (TextView) itemView.findViewById(R.id.digg_count);
            holder.contentText = (TextView) itemView.findViewById(R.id.ss_content);
            holder.diggAnimView = (ActionAnimView) itemView.findViewById(R.id.digg_anim);
            holder.popIcon = (ImageView) itemView.findViewById(R.id.popicon);

            // Digg layout and pop icon are optional in the layout; the content click is registered
            // only when the resource flag asks for it.
            if (holder.diggLayout != null) {
                holder.diggLayout.setOnClickListener(holder.diggClickListener);
            }
            if (holder.popIcon != null) {
                holder.popIcon.setOnClickListener(holder.contentClickListener);
            }
            holder.avatar.setOnClickListener(holder.avatarClickListener);
            holder.userName.setOnClickListener(holder.nameClickListener);
            holder.userContainer.setOnClickListener(holder.nameClickListener);
            if (context.getResources().getBoolean(R.bool.comment_adapter2_register_content_click_event)) {
                holder.contentText.setOnClickListener(holder.contentClickListener);
            }

            itemView.setTag(holder);
        } else {
            holder = (CommentHolder) itemView.getTag();
        }

        // The comment is stored even when null, so the holder's listeners ignore taps on a row
        // that has nothing bound.
        Comment item = getComment(position);
        holder.comment = item;
        holder.position = position;
        if(item==null){
            Logger.w("CommentAdapter", "exception item is null");
            return itemView;
        }

        if (item != null) {
            holder.userName.setText(item.userName);
        }

        // Setup verified mark visibility
        if (item.userVerified) {
            holder.verifiedMark.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedMark.setVisibility(View.INVISIBLE);
        }

        if (holder.timeText != null) {
            // createTime is scaled by 1000 before formatting, and the long literal keeps the
            // product in long arithmetic.
            holder.timeText.setText(timeFormatter.formatTime(item.createTime * 1000L));
        }

        holder.diggCountText.setText(String.format(diggFormat, item.diggCount));

        // Digg icon side follows the settings; bindCommentColors may swap in the night icon or a
        // background afterwards.
        if (settings.isDiggIconLeft()) {
            holder.diggCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ss_comment_digg, 0, 0, 0);
        } else {
            holder.diggCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ss_comment_digg, 0);
        }

        // Disabling the count after the user has digged lets the digg ColorStateList show its
        // disabled color.
        holder.diggCountText.setEnabled(!item.userDigg);
        holder.contentText.setText(item.text);

        // Colors are rebound only when isTabEnabled; otherwise holder.night keeps its last value
        // and also steers the backgrounds below.
        if (settings.isTabEnabled()) {
            holder.night = NightModeHelper.isNightMode();
            bindCommentColors(holder);
        }

        if (mode == CommentMode.DUAL_SECTION) {
            // Example: 2 hot and 4 recent comments give count 8 and lastHotPosition 3. Position 2,
            // the last hot row, uses showLastHotDivider; position 7 is last, gets the bottom
            // background and hides its divider.
            int lastHotPosition = 0;
            if (!hotList.isEmpty()) {
                lastHotPosition += hotList.size() + 1;
            }
            final int lastPositionInList = getCount();
            int bgResId = 0;
            final boolean isLast = (position + 1 == lastPositionInList);
            boolean showDivider = !isLast;
            if (!isLast && position + 1 == lastHotPosition) {
                showDivider = showLastHotDivider; // 最热最后一个特殊处理
            }
            if (isLast) {
                bgResId = holder.night ? R.drawable.down_commentlistbg_comment_night : R.drawable.down_commentlistbg_comment;
            } else {
                bgResId = holder.night ? R.drawable.middle_commentlistbg_comment_night : R.drawable.middle_commentlistbg_comment;
            }
            UiUtils.setBackgroundResource(holder.view, bgResId);
            if (holder.divider != null) {
                holder.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            }
        }

        // The loader is non-null after construction, so every bound row asks it for its avatar.
        String url = item.avatarUrl;
        if (imageLoader != null) {
            imageLoader.displayImage(holder.avatar, url);
        }
        // The holder is keyed with the comment id before shouldRecordItem decides whether this row
        // is recorded.
        holder.setKey(20, String.valueOf(item.id));
        if (shouldRecordItem(position, holder)) {
            recordItem(holder);
        }
        // Hook for subclasses after all default binding, skipped for rows whose comment is null.
        onBindComment(position, itemView, holder);
        return itemView;
    }

    /**
     * 用于子类绑定数据到holder上
     */
    protected void onBindComment(int position, View convertView, CommentHolder holder) { }

    /**
     * Picks day or night variants from holder.night, which the caller must set before calling.
     */
    protected void bindCommentColors(CommentHolder holder) {
        final int nicknameColor = holder.night ? nicknameNightColor : this.nicknameColor;
        holder.userName.setTextColor(nicknameColor);
        if (holder.timeText != null) {
            final int timeColor = holder.night ? timeNightColor : this.timeColor;
            holder.timeText.setTextColor(timeColor);
        }
        final ColorStateList diggColors = holder.night ? diggNightColors : this.diggColors;
        holder.diggCountText.setTextColor(diggColors);

        final int diggIconDefaultId = holder.night ? R.drawable.ss_comment_digg_night : R.drawable.ss_comment_digg;

        if (holder.diggAnimView != null) {
            final int animColor = holder.night ? diggAnimNightColor : diggAnimColor;
            holder.diggAnimView.setTextColor(animColor);
        }
        final int contentColor = holder.night ? contentNightColor : this.contentColor;
        holder.contentText.setTextColor(contentColor);

        // This class reports no digg support, so here the icon is set as a compound drawable on
        // the side the settings choose; a subclass that returns true puts it in the text
        // background instead.
        if (isDiggSupported() && holder.diggLayout != null) {
            UiUtils.setBackgroundResource(holder.diggCountText, diggIconDefaultId);
        } else if (holder.diggLayout != null) {
            if (settings.isDiggIconLeft()) {
                holder.diggCountText.setCompoundDrawablesWithIntrinsicBounds(diggIconDefaultId, 0, 0, 0);
            } else {
                holder.diggCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, diggIconDefaultId, 0);
            }
        }

		if(holder.divider != null) {
			int dividerRes = holder.night ? R.drawable.doubleline_comment_night : R.drawable.doubleline_comment;
			holder.divider.setBackgroundResource(dividerRes);
		}

        // A null filter in day mode removes one left from an earlier night-mode bind of the same
        // recycled view.
        holder.avatar.setColorFilter(holder.night ? colorFilter : null);
    }

    /**
     * Inner class so its listeners can call the adapter's methods and read itemClickListener;
     * comment and position are replaced on every bind while the listeners stay attached.
     */
    protected class CommentHolder extends DetailItemHolder {
        public boolean night = false;

        public View view;
        public View divider;
        public ImageView avatar;
        public TextView userName;
        public View verifiedMark;
        public TextView timeText;
        public TextView diggCountText;
        public View diggLayout;
        public View userContainer;
        public ActionAnimView diggAnimView;
        public TextView contentText;
        public ImageView popIcon;

        public Comment comment;

        public int position;

		public final OnClickListener avatarClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserProfile(CommentHolder.this, true);
			}
		};

		public final OnClickListener nameClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserProfile(CommentHolder.this, false);
			}
		};

		public final OnClickListener diggClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDiggCount(comment, CommentHolder.this);
			}
		};

		public final OnClickListener contentClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (comment == null) {
					return;
				}
				if (itemClickListener != null) {
					itemClickListener.onItemClick(comment, v, position);
				}
			}
		};
    }

    /**
     * Only a loader built by this adapter is paused; a caller's loader is left to its owner.
     */
    @Override
    public void onStop() {
        if (ownsImageLoader) {
            imageLoader.pause();
        }
    }

    /**
     * Recording starts only when recent comments exist; friend and hot lists are not checked.
     */
    @Override
    public void onResume() {
        if (ownsImageLoader) {
            imageLoader.resume();
        }
        resumed = true;
        if (!commentList.isEmpty()) {
            startRecording();
        }
    }

    /**
     * Stops recording before resumed is cleared.
     */
    @Override
    public void onPause() {
        stopRecording();
        resumed = false;
    }

    /**
     * Cancels the image task handle, stops an owned loader and releases the action handler that
     * getDataProvider obtained under diggSource.
     */
    @Override
    public void onDestroy() {
        if (imageHelper != null) {
            imageHelper.cancel();
        }
        if (ownsImageLoader) {
            imageLoader.stop();
        }
        if (actionHandler != null && !StringUtils.isEmpty(diggSource)) {
            ActionManager.getInstance().release(actionHandler, diggSource);
        }
    }

    public void setInteractive(boolean interact) {
        interactive = interact;
    }

    protected boolean isDiggSupported() {
        return false;
    }

    /**
     * Obtains the handler lazily on first use and caches it, so onDestroy has to release it.
     */
    @Override
    public FeedActionHandler getDataProvider() {
        if (actionHandler == null) {
            actionHandler = ActionManager.getInstance().obtain(2, diggSource);
        }
        return actionHandler;
    }

    /**
     * Recomputing the ends before super.notifyDataSetChanged means ListView's follow-up calls to
     * getCount and getView already see the new section layout.
     */
    @Override
    public void notifyDataSetChanged() {
        // 重新计算各section的位置
        positionsValid = false;
        updateSectionPositions();
        super.notifyDataSetChanged();
    }

    /**
     * Plays the digg animation only when the row layout has an animation view.
     */
    protected void playDiggAnimation(CommentHolder holder) {
        if (holder != null && holder.diggAnimView != null) {
            holder.diggAnimView.playAnimation();
        }
    }

    /**
     * Marks the user as having digged in settings before the digg is tried, even if diggOrBury
     * then refuses. When the holder now shows another comment, a full refresh replaces the direct
     * update of its views.
     */
    protected void updateDiggCount(Comment comment, CommentHolder holder) {
        // refresh cell
        if (comment == null || holder == null) {
            return;
        }
        settings.setCommentDigged(context, true);
        if (holder != null && holder.comment == comment) {

            if (diggOrBury(comment, true)) {
                holder.diggCountText.setEnabled(!comment.userDigg);
                holder.diggCountText.setText(String.format(diggFormat, comment.diggCount));

                // The animation plays only when online features are enabled and the row has an
                // animation view.
                if (settings.isOnlineEnabled() && holder.diggAnimView != null) {
                    playDiggAnimation(holder);
                }
            }

        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Scans only the visible children for the holder bound to this comment, then runs the same
     * digg path as a tap. If no child matches, holder is the last CommentHolder seen, so
     * updateDiggCount falls back to notifyDataSetChanged; with no comment rows nothing happens.
     */
    public void refreshItem(Comment comment, ListView listView) {
        if (listView == null) {
            return;
        }
        CommentHolder holder = null;
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = listView.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof CommentHolder) {
                holder = (CommentHolder) tag;
                if (holder.comment == comment) {
                    break;
                }
            }
        }
        if (holder != null) {
            updateDiggCount(comment, holder);
        }
    }

    /**
     * reversed true diggs, false buries. Each comment takes at most one of the two: once userDigg
     * or userBury is set, further calls only show a hint and return false. Fields and counts
     * change locally before any network call; without a network no task starts, but the method
     * still returns true.
     */
    public boolean diggOrBury(Comment comment, boolean reversed) {
        // A logged-in user cannot digg or bury their own comment; only a hint is shown.
        SessionManager session = SessionManager.getInstance();
        if (session.isLogin() && session.getUserId() == comment.userId) {
            handleAction(R.drawable.close_popup_textpage, R.string.ss_hint_digg_self_comment);
            return false;
        }

        if (comment.userDigg) {
            handleAction(R.drawable.close_popup_textpage, R.string.ss_hint_digg);
            AppLog2.onEvent(context, "comment", "already_digg");
            return false;
        } else if (comment.userBury) {
            handleAction(R.drawable.close_popup_textpage, R.string.ss_hint_bury);
            AppLog2.onEvent(context, "comment", "already_bury");
            return false;
        }

        String actionTag;
        // For digg only a log event follows; for bury a confirmation toast is shown at once.
        if (reversed) {
            actionTag = "digg";
            comment.userDigg = true;
            comment.diggCount++;
            AppLog2.onEvent(context, "comment", "digg_button");
        } else {
            actionTag = "bury";
            comment.userBury = true;
            comment.buryCount++;
            handleAction(R.drawable.doneicon_popup_textpage, R.string.ss_comment_bury_ok);
            AppLog2.onEvent(context, "comment", "bury_button");
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            // The task gets the tag, the comment and actionSource; the local count has already
            // changed whatever the task's outcome.
            new DiggTask(context, null, actionTag, comment, actionSource).startTask();

        }

        return true;
    }

    /**
     * Does nothing when app links are disabled in settings. A positive userId opens the profile
     * intent; otherwise an http link in userProfileUrl opens in the in-app browser.
     */
    protected void openUserProfile(CommentHolder holder, boolean fromAvatar) {
        if (holder == null || holder.comment == null || !settings.isAppLinkEnabled()) {
            return;
        }

        if (fromAvatar) {
            AppLog2.onEvent(context, "comment", "click_avatar");
        } else {
            AppLog2.onEvent(context, "comment", "click_name");
        }

        // The profile intent may be null, in which case nothing opens.
        final Comment c = holder.comment;
        if (c.userId > 0) {
            final Intent intent = settings
                    .getProfileIntent(context, c.userId, c.userName, c.avatarUrl, "");
            if (intent != null) {
                intent.putExtra("use_anim", useAnimation);
                context.startActivity(intent);
            }
        } else if (!StringUtils.isEmpty(c.userProfileUrl)) {
            // The lowercased URL is both checked and opened, so the browser receives the
            // lowercased form.
            final String lowerCaseUrl = c.userProfileUrl.toLowerCase();
            if (DownloadUtils.isHttpUrl(lowerCaseUrl)) {
                try {
                    Intent intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("use_anim", useAnimation);
                    intent.setData(Uri.parse(lowerCaseUrl));
                    context.startActivity(intent);
                } catch (Exception e) {
                    // 无法打开链接时忽略
                }
            }
        }
    }
}
