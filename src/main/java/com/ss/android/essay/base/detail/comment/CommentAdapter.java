/*
 * Supplies a ListView with comment rows in one of three layouts chosen by the comment mode. NORMAL
 * is a flat list of recent comments. DUAL_SECTION is a hot section and then a recent section, each
 * under a count title. TRIPLE_SECTION has friend, hot and recent sections, and the first two may
 * end in a load-more footer. An optional essay header takes row 0 and shifts every other row down
 * by one. getCount, getItemViewType and getCommentAt map each position to a row kind or a comment
 * using section ends cached by computeSectionBounds, which only notifyDataSetChanged refreshes.
 * Per-row holders own the click listeners that lead to profile, digg, share and load-more
 * handling.
 */
package com.ss.android.essay.base.detail.comment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.theme.NightModeHelper;
import com.ss.android.common.component.RecyclerAdapter;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.UiUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.event.CommentShareEvent;
import com.ss.android.essay.base.detail.CommentTextFormatter;
import com.ss.android.essay.base.detail.ui.DetailUiCallback;
import com.ss.android.essay.base.feed.data.AdEssay;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.widget.LinkMovementHelper;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.DownloadUtils;
import com.ss.android.newmedia.app.ActionListener;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.activity.BrowserActivity;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.activity.CommentActivity.CommentMode;
import com.ss.android.sdk.app.ActionManager;
import com.ss.android.sdk.app.DetailItemHolder;
import com.ss.android.sdk.app.DiggTask;
import com.ss.android.sdk.app.FeedActionHandler;
import com.ss.android.sdk.app.ListAdapterBase;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.app.UserInfoCache;
import com.ss.android.sdk.model.Comment;
import com.ss.android.sdk.view.ActionAnimView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are built in getView by view type; subclasses customise them through the onBind*,
 * apply*Theme and layout-id hooks, which here do nothing or return the default layouts.
 */
public class CommentAdapter extends ListAdapterBase implements RecyclerAdapter {
	/**
	 * Receives footer taps; the flag passed is true when the tapped footer closes the friend
	 * section and false when it closes the hot section.
	 */
	public interface LoadMoreListener {
		void onLoadMore(boolean recent);
	}
	
	/**
	 * Empty type; the adapter only stores the instance it is given.
	 */
	public interface HostCallback {
	}
	
	/**
	 * Views of a triple-layout section title; nightMode remembers the theme last seen, so
	 * applySectionTitleTheme runs only when it changes.
	 */
	public static class SectionTitleHolder {
        public boolean nightMode = false;
        public TextView titleView;
        public ImageView avatarView;
	}
	
	/**
	 * Views of one comment row, kept as the row view's tag. comment and position are rebound
	 * whenever getView reuses the row, and the four listeners read them at click time, so a
	 * recycled row acts on its current comment.
	 */
	protected class CommentHolder extends DetailItemHolder {
		public boolean nightMode = false;
		public View itemView;
		public View divider;
		
		public SimpleDraweeView avatarView;
		public TextView nameView;
		public View markView;
		public TextView timeView;
		
		public TextView diggCountView;
		public View diggLayout;
		public View userContainer;
		public ActionAnimView diggAnimView;
		
		public TextView contentView;
		public ImageView hotImage;
		public ImageView shareView;
		
		public Comment comment;
		
		public int position;
		
		public final View.OnClickListener avatarClickListener = new AvatarClickListener(this);
		public final View.OnClickListener nameClickListener = new NameClickListener(this);
		public final View.OnClickListener diggClickListener = new DiggClickListener(this);
		public final View.OnClickListener shareClickListener = new ShareClickListener(this);
	}
	
    /**
     * Views of a load-more footer; sectionPosition is the header-adjusted position it was last
     * bound to, -1 until then, and its click listener checks that value against the section ends.
     */
    protected class FooterHolder {
        public boolean nightMode = false;
        public View itemView;
        public TextView textView;
        public int sectionPosition = -1;
        public View divider;
        public View.OnClickListener clickListener = new FooterClickListener(this);
    }
    
    /**
     * Views of a dual-layout count title.
     */
    protected static class SectionCountHolder {
        public boolean nightMode = false;
        public TextView titleView;
        public View itemView;
    }

	/**
	 * Fixed at construction; selects which of the three row layouts every position mapping uses.
	 */
	final CommentActivity.CommentMode commentMode;

	
	protected Context context;
	protected BaseAppData appSettings;
	LayoutInflater inflater;
	protected final HostCallback host;
	
	/**
	 * Whether the friend and hot sections get a trailing footer row; each true flag adds one row
	 * to its section in computeSectionBounds and getCount.
	 */
	boolean friendHasMore = false;
	boolean hotHasMore = false;
	
	/**
	 * While true, the matching footer shows the loading text instead of the load-more text.
	 */
	boolean friendLoading = false;
	boolean hotLoading = false;
	
	/**
	 * A positive code selects an error text on the next bind of the matching footer, and that bind
	 * then resets the code to 0.
	 */
	int friendLoadError = 0;
	int hotLoadError = 0;
	protected List<Comment> recentComments = new ArrayList<Comment>();
	protected List<Comment> friendComments = new ArrayList<Comment>();	
	protected List<Comment> hotComments = new ArrayList<Comment>();
	
	/**
	 * Exclusive end positions of the friend and hot sections, counted after removing the essay
	 * header row. Example: 3 friend comments with more rows, then 2 hot comments without. Friend
	 * rows 0..4 (title, comments, footer) give 5, hot rows 5..7 give 8, and row 8 is the recent
	 * title.
	 */
	int friendSectionEnd = 0;
	int hotSectionEnd = 0;
	
	/**
	 * Cache flag for the two ends. Only notifyDataSetChanged clears it, so list setters and
	 * has-more changes do not affect positions until that call.
	 */
	boolean sectionsComputed = false;
	UserInfoCache userInfoCache;
    private AdEssay essayHeader;
    private boolean barVisible = true;
    
    /**
     * Total used only by the dual-layout recent count title.
     */
    int totalCount;
    
    /**
     * Holder of the current essay header view; it is destroyed when replaced and in onDestroy.
     */
    private CommentBarHolder headerHolder;

    DetailUiCallback detailCallback;

	final int nicknameColor;
	final ColorStateList diggTextColors;
	final int diggColor;
	final int timeColor;
	final int contentColor;
	
	final int nicknameColorNight;
	final ColorStateList diggTextColorsNight;
	final int diggColorNight;
	final int timeColorNight;
	final int contentColorNight;
	
	final String sectionFormat;
	protected final String diggFormat;
	final String sectionTopFormat;
	
	protected final ColorFilter colorFilter;
	
    /**
     * Resource switch that lets the dual layout keep the divider under the last hot comment.
     */
    final boolean showLastHotDivider;
    
    final boolean allowReply;

    ActionSource actionSource;
    ActionListener actionListener;
    
    /**
     * Key under which getDataProvider obtains the shared action handler and onDestroy releases it.
     */
    protected String dataKey;
    /**
     * Passed as the use_anim extra on every profile or browser intent started from a comment.
     */
    protected boolean useAnim = false;
    protected LoadMoreListener loadMoreListener;
    
	@SuppressWarnings("deprecation")
	public CommentAdapter(final Context context, final CommentMode commentMode, final boolean allowReply, final HostCallback host, DetailUiCallback callback) {
		super();
		
		this.commentMode = commentMode;
		this.allowReply = allowReply;
		
	    this.context = context;
	    // Toasts go through the host when it implements ActionListener, and through ToastUtils
	    // otherwise; see showMessage.
	    if (context instanceof ActionListener)
	    	actionListener = (ActionListener) context;
	    else
	    	actionListener = null;
	    
	    appSettings = BaseAppData.getInstance();
	    inflater = LayoutInflater.from(context);
	    
	    colorFilter = BaseAppData.getNightColorFilter();
	    
	    this.host = host;
	    userInfoCache = new UserInfoCache(context);

		// Day and night colours and the format strings are resolved once here; theme changes only
		// switch between the two cached sets.
		final Resources res = context.getResources();
		//day mode
		nicknameColor = res.getColor(R.color.ss_comment_nickname);
		timeColor = res.getColor(R.color.ss_comment_time);
		diggTextColors = res.getColorStateList(R.color.ss_comment_digg_text);
		diggColor = res.getColor(R.color.s4);
		contentColor = res.getColor(R.color.ss_comment_content);
		
		nicknameColorNight = res.getColor(R.color.ss_comment_nickname_night);
		timeColorNight = res.getColor(R.color.ss_comment_time_night);
		diggTextColorsNight = res.getColorStateList(R.color.ss_comment_digg_text_night);
		diggColorNight = res.getColor(R.color.s4_night);
		contentColorNight = res.getColor(R.color.ss_comment_content_night);
		
		diggFormat = res.getString(R.string.ss_comment_digg_fmt);
		sectionFormat = res.getString(R.string.ss_comment_section_fmt);
		sectionTopFormat = res.getString(R.string.ss_comment_section_top_fmt);
		
		showLastHotDivider = res.getBoolean(R.bool.comment_adapter2_show_last_hot_cell_divider);
		
		this.detailCallback = callback;
	}

    /**
     * icon is used only on the ActionListener path; the fallback toast shows just the text.
     */
    private void showMessage(final int icon, final int what) {
        if (actionListener != null)
            actionListener.showToast(icon, what);
        else
        	ToastUtils.showToast(context, what);
	}

	/**
	 * Subclass hook, called after the count title text has been set.
	 */
	protected void onBindSectionCount(int position, View view, final SectionCountHolder holder) {
		
	}
	
    /**
     * Builds a dual-layout title row. The first title heads the hot section when there is one; any
     * other title heads the recent section.
     */
    protected View getSectionCountView(int position, View view, ViewGroup parent) {
    	if (essayHeader != null)
    		position --;
    	
    	final SectionCountHolder holder;
    	if (view == null) {
    		view = inflater.inflate(getSectionLayoutId(), parent, false);
    		holder = new SectionCountHolder();
    		holder.itemView = view;
    		holder.titleView = (TextView) view.findViewById(R.id.section_text);
    		view.setTag(holder);
    	} else
    		holder = (SectionCountHolder) view.getTag();
    	
    	final String sectionFormat;
    	final int sectionCount;
    	if (!hotComments.isEmpty() && position == 0) {
    		sectionFormat = sectionTopFormat;
    		sectionCount = hotComments.size();
    	} else {
    		sectionFormat = this.sectionFormat;
    		// The recent count is the larger of (total minus hot) and the loaded recent list.
    		// Example: totalCount 50 with 3 hot and 20 recent shows 47; with totalCount 10 it
    		// falls back to 20, so the label never shows fewer than the rows listed.
    		sectionCount = totalCount - hotComments.size() >= recentComments.size() ? totalCount - hotComments.size() : recentComments.size();
    	}
        holder.titleView.setText(String.format(sectionFormat, sectionCount));
        
        // Only the theme flag is updated here; any recolouring is left to onBindSectionCount.
        final boolean nightMode = NightModeHelper.isNightMode();
        if (holder.nightMode != nightMode)
        	holder.nightMode = nightMode;

        onBindSectionCount(position, view, holder);
        
        return view;
    }
    
    /**
     * Reuses the passed view only when its tag is a CommentBarHolder that is not destroyed.
     * Otherwise it builds a new bar and destroys the previous holder first, so only one holder
     * stays live.
     */
    protected View getEssayHeaderView(View view) {
    	if (view != null) {
    		final Object tag = view.getTag();
    		if (tag instanceof CommentBarHolder) {
    			headerHolder = (CommentBarHolder) tag;
    			if (headerHolder.isDestroyed())
    				view = null;
    		} else
    			view = null;
    	}
    	
    	if (view == null) {
    		view = CommentBarHolder.createView(context, null);
    		if (headerHolder != null && !headerHolder.isDestroyed())
    			// destroy old one
    			headerHolder.destroy();
    		headerHolder = new CommentBarHolder(context, view, this);
    		// setEssay and setBarVisible run only when a new bar is created, so a later
    		// setBarVisible call takes effect only after the header view is rebuilt.
    		headerHolder.setEssay(essayHeader);
    		headerHolder.setBarVisible(barVisible);
    		view.setTag(headerHolder);
    	}
    	
    	// Binding runs on every call, for reused and new bars alike.
    	headerHolder.bindEssay(essayHeader);
    	
    	return view;
    }
    
	@Override
	public void onResume() {
		// resumed belongs to the base adapter; recording starts only when there are recent
		// comments.
		resumed = true;
		if (!recentComments.isEmpty())
			startRecording();
	}
	
	@Override
	public void onPause() {
        stopRecording();
        resumed = false;
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		// Releases the handler under the same dataKey it was obtained with in getDataProvider;
		// nothing is released when the key is empty.
		if (actionHandler != null && !StringUtils.isEmpty(dataKey))
			ActionManager.getInstance().release(actionHandler, dataKey);
	    essayHeader = null;
	    if (headerHolder != null) {
	    	headerHolder.destroy();
	    	headerHolder = null;
	    }
	}
	
	/**
	 * Checks the three lists only; the essay header row is ignored.
	 */
	public boolean hasNoComments() {
		return recentComments.size() == 0 && friendComments.size() == 0 && hotComments.size() == 0;
	}
	
	/**
	 * Null becomes an empty list, so the lists are never null. The given list is kept by
	 * reference, and the section ends stay stale until notifyDataSetChanged.
	 */
	public void setRecentComments(List<Comment> comments) {
		if (comments == null)
			this.recentComments = new ArrayList<Comment>();
		else
			this.recentComments = comments;
	}
	
	/**
	 * Same null handling and staleness rule as setRecentComments.
	 */
	public void setHotComments(List<Comment> comments) {
		if (comments == null)
			this.hotComments = new ArrayList<Comment>();
		else
			this.hotComments = comments;
	}
	
	/**
	 * A non-null essay makes row 0 the header and shifts every other position by one.
	 */
	public void setEssayHeader(AdEssay adEssay) {
	    this.essayHeader = adEssay;
	}
	
	public void setBarVisible(boolean visible) {
	    this.barVisible = visible;
	}
	
	public void setTotalCount(int count) {
	    this.totalCount = count;
	}

	@Override
	public FeedActionHandler getDataProvider() {
		if (actionHandler == null)
			actionHandler = ActionManager.getInstance().obtain(2, dataKey);
		return actionHandler;
	}
	
	/**
	 * Layout hooks subclasses may override; each inflation site reads its id through these
	 * methods.
	 */
	public int getTripleSectionLayoutId() {
		return R.layout.ss_comment_triple_section;
	}

	public int getSectionLayoutId() {
		return R.layout.ss_comment_section;
	}
	
	public int getCommentLayoutId() {
		return R.layout.ss_new_comment_row;
	}
	
	public int getFooterLayoutId() {
		return R.layout.ss_comment_section_footer;
	}
	
    /**
     * Builds a triple-layout section title, re-inflating unless the recycled tag is a
     * SectionTitleHolder. The row at friendSectionEnd heads hot when there are hot comments. Row 0
     * heads friend when friends exist. Any other title row heads recent. With no friends,
     * friendSectionEnd is 0, so row 0 becomes the hot title.
     */
    protected View getSectionTitleView(int position, View view, ViewGroup parent) {
    	if (essayHeader != null)
    		position --;
    	
    	final SectionTitleHolder holder;
    	if (view == null || !(view.getTag() instanceof SectionTitleHolder)) {
    		view = inflater.inflate(getTripleSectionLayoutId(), parent, false);
    		holder = new SectionTitleHolder();
    		holder.titleView = (TextView) view.findViewById(R.id.section_text);
            holder.avatarView = (ImageView) view.findViewById(R.id.ss_avatar);
    		view.setTag(holder);
    	} else
    		holder = (SectionTitleHolder) view.getTag();
    	
    	
    	final int titleResId;
    	
    	if (position == friendSectionEnd && !hotComments.isEmpty())
    		titleResId = R.string.ss_comment_section_hot;
    	else if (position == 0 && !friendComments.isEmpty())
    		titleResId = R.string.ss_comment_section_friend;
    	else
    		titleResId = R.string.ss_comment_section_recent;
        holder.titleView.setText(titleResId);
        
        final boolean nightMode = NightModeHelper.isNightMode();
        // The theme hook runs only when the night flag differs from the one the holder last saw.
        if (holder.nightMode != nightMode) {
        	holder.nightMode = nightMode;
        	applySectionTitleTheme(holder);
        }

        onBindSectionTitle(position, view, holder);
        
        return view;
    }
    
    protected void onBindSectionTitle(int position, View view, SectionTitleHolder holder) {
    	
    }
    
    protected void applySectionTitleTheme(SectionTitleHolder holder) {
    }

	/**
	 * Builds a load-more footer, which belongs only at friendSectionEnd-1 or hotSectionEnd-1.
	 * Loading takes precedence over an error, and an error shows on one bind only because this
	 * bind clears it.
	 */
	protected View getSectionFooterView(int position, View view, ViewGroup parent) {
    	if (essayHeader != null)
    		position --;
    	
    	final FooterHolder holder;
    	if (view == null || !(view.getTag() instanceof FooterHolder)) {
    		view = inflater.inflate(getFooterLayoutId(), parent, false);
    		holder = new FooterHolder();
    		holder.itemView = view;
    		holder.textView = (TextView) view.findViewById(R.id.text);
    		holder.textView.setOnClickListener(holder.clickListener);
    		holder.divider = view.findViewById(R.id.divider);
    		view.setTag(holder);
    	} else
    		holder = (FooterHolder) view.getTag();
    	
    	
        if (position == friendSectionEnd - 1) {
        	// In debug builds, a footer for a section without more rows fails fast; release builds
        	// just show the text.
        	if (Logger.debug() && !friendHasMore)
        		throw new IllegalStateException("getSectionFooter while friend section has_more is false " + position);
        	
        	int textResId = R.string.ss_comment_section_more_friend;
        	if (friendLoading)
        		textResId = R.string.ss_comment_section_loading;
        	else {
        		// 12: network error
        		if (friendLoadError == 12)
        			textResId = R.string.ss_comment_section_error_no_network;
        		else if (friendLoadError > 0)
        			textResId = R.string.ss_comment_section_error_unknown;
        		// Clearing here means the next rebind after an error shows the plain load-more
        		// text again.
        		friendLoadError = 0;
        	}
            holder.textView.setText(textResId);
        	holder.sectionPosition = position;
        } else if (position == hotSectionEnd - 1) {
        	if (Logger.debug() && !hotHasMore)
        		throw new IllegalStateException("getSectionFooter while hot section has_more is false " + position);
        	
        	int textResId = R.string.ss_comment_section_more_hot;
        	if (hotLoading)
        		textResId = R.string.ss_comment_section_loading;
        	else {
        		if (hotLoadError == 12)
        			textResId = R.string.ss_comment_section_error_no_network;
        		else if (hotLoadError > 0)
        			textResId = R.string.ss_comment_section_error_unknown;
        		hotLoadError = 0;
        	}
            holder.textView.setText(textResId);
        	holder.sectionPosition = position;
        } else if (Logger.debug())
        	throw new IllegalStateException("getSectionFooter while position is invalid: " + position);
        
        final boolean nightMode = NightModeHelper.isNightMode();
        if (holder.nightMode != nightMode) {
        	holder.nightMode = nightMode;
        	applyFooterTheme(holder);
        }

        return view;
    }
    
    protected void applyFooterTheme(FooterHolder holder) {
    }
    
    /**
     * Maps a list position to its comment, or to null for the header, titles, footers and
     * out-of-range positions. Triple example with ends 5 and 8: row 2 is friendComments[1]. Row 4,
     * the footer, gives index 3 and misses a 3-item list. Row 6 is hotComments[0], and row 9 is
     * recentComments[0].
     */
    public Comment getCommentAt(int position) {
    	if (position < 0)
    		return null;
    	
        if (essayHeader != null) {
        	if (position == 0)
        		return null;
        	else
        		position --;
        }
    	
    	if (commentMode == CommentMode.TRIPLE_SECTION) {
    		// The bounds must be current before any comparison below.
    		computeSectionBounds();
    		if (position == hotSectionEnd)
    			return null;
    		else if (position <= hotSectionEnd) {
    			if (position < friendSectionEnd) {
    				position --;
    				if (position >= 0 && position < friendComments.size())
    					return friendComments.get(position);
    				else
    					return null;
    			} else {
    				position -= (friendSectionEnd + 1);
    				if (position >= 0 && position < hotComments.size())
    					return hotComments.get(position);
    				else
    					return null;
    			}
    			
    		} else
    			position -= (hotSectionEnd + 1);
    	} else if (commentMode == CommentMode.DUAL_SECTION) {
    		// Dual layout with n hot comments: row 0 is the hot title, rows 1..n are hot comments
    		// and row n+1 is the recent title. With none, hotEnd is 0 and row 0 is the recent
    		// title. Example: 2 hot comments give hotEnd 3, so row 4 is recentComments[0].
    		final int hotEnd = hotComments.isEmpty() ? 0 : hotComments.size() + 1;
    		if (position == 0 || position == hotEnd)
    			return null;
    		else if (position < hotEnd) {
    			position --;
    			if (position < hotComments.size())
    				return hotComments.get(position);
    			else
    				return null;
    		} else if (position >= hotEnd) {
    			position -= (hotEnd + 1);
    		}
    	}
    	
    	// NORMAL mode reaches here with the position changed only by the header shift.
    	if (position < recentComments.size())
    		return recentComments.get(position);
    	else
    		return null;
    }
    
    @Override
    public int getViewTypeCount() {
	      // Must cover all four types returned by getItemViewType, so that recycled views only
	      // come back to rows of their own type.
	      return 4;
    }
    
    // view types: 0 comment, 1 section title, 2 section footer, 3 essay header
    @Override
    public int getItemViewType(int position) {
        if (essayHeader != null) {
            if (position == 0)
                return 3;
            else
                position --;
                
        }
	    // Triple: row 0 and the rows at friendSectionEnd and hotSectionEnd are titles, the last
	    // row of a section with more rows is a footer, and the rest are comments. Example with 3
	    // friend and 1 hot comment, both with more rows: 0 title, 4 footer, 5 title, 7 footer, 8
	    // title.
	    if (commentMode == CommentMode.TRIPLE_SECTION) {
	    	computeSectionBounds();
	    	
	    	if (position <= 0)
	    		return 1;
	    	else if (position >= hotSectionEnd)
	    		return position == hotSectionEnd ? 1 : 0;
	    	else if (position < friendSectionEnd) {
	    		if (position == friendSectionEnd - 1 && friendHasMore)
	    			return 2;
	    		else
	    			return 0;
	    	} else if (position != friendSectionEnd) {
	    		if (position == hotSectionEnd - 1 && hotHasMore)
	    			return 2;
	    		else
	    			return 0;
	    	} else
	    		return 1;
	    } else if (commentMode == CommentMode.DUAL_SECTION) {
	    	// Dual: only row 0 and row hotEnd are titles. With no hot comments, hotEnd is 0, the
	    	// first branch is skipped, and row 0 still becomes a title.
	    	final int hotEnd = hotComments.isEmpty() ? 0 : hotComments.size() + 1;
	    	if (hotEnd > 0 && position >= hotEnd)
	    		return position == hotEnd ? 1 : 0;
	    	else if (position == 0) // first cell
	    		return 1;
	    	else
	    		return 0;
	    } else
	    	return 0;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	// In sectioned modes only comment rows are clickable; in NORMAL mode every row, the essay
    	// header included, reports enabled.
    	if (commentMode == CommentMode.NORMAL)
    		return true;
    	else {
    		computeSectionBounds();
    		if (getItemViewType(position) == 0)
    			return true;
    		else
    			return false;
    	}
    }
    
    @Override
    public boolean areAllItemsEnabled() {
    	if (commentMode == CommentMode.NORMAL)
    		return true;
    	else
	        return false;
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are inserted above.
        return position;
    }
    
    /**
     * Dispatches by view type to the header, title, footer or comment builders. ListView hands
     * back recycled views by view type, so a view reaching the comment code below carries a
     * CommentHolder.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	CommentHolder holder;
    	// Makes sure the bounds exist before getItemViewType and getCommentAt run for this row.
    	computeSectionBounds();
    	
        if (getItemViewType(position) == 3)
            return getEssayHeaderView(view);
    	
    	if (commentMode == CommentMode.TRIPLE_SECTION) {
    		final int itemViewType = getItemViewType(position);
    		if (itemViewType == 1)
    			return getSectionTitleView(position, view, parent);
    		else if (itemViewType == 2)
    			return getSectionFooterView(position, view, parent);
    	} else if (commentMode == CommentMode.DUAL_SECTION) {
    		if (getItemViewType(position) == 1)
    			return getSectionCountView(position, view, parent);
    	}
    	
    	if (view == null) {
    		view = inflater.inflate(getCommentLayoutId(), parent, false);
    		holder = new CommentHolder();
    		holder.itemView = view;
    		holder.divider = view.findViewById(R.id.divider);
	        holder.avatarView = (SimpleDraweeView) view.findViewById(R.id.ss_avatar);
	        
    	    holder.nameView = (TextView) view.findViewById(R.id.ss_user);
    	    holder.markView = view.findViewById(R.id.mark_v);
    	    holder.timeView = (TextView) view.findViewById(R.id.comment_time);
    	    
    	    holder.userContainer = view.findViewById(R.id.user_container);
    	    
		    holder.diggLayout = view.findViewById(R.id.digg_layout);
		    holder.diggCountView = (TextView) view.findViewById(R.id.digg_count);
		    
	        holder.contentView = (TextView) view.findViewById(R.id.ss_content);
	        
	        holder.hotImage = (ImageView) view.findViewById(R.id.hot_comment_image);
	        holder.shareView = (ImageView) view.findViewById(R.id.share_comment);
	        
	        holder.diggAnimView = (ActionAnimView) view.findViewById(R.id.digg_anim);
	        
	        if (holder.diggLayout != null) {
	        	holder.diggLayout.setOnClickListener(holder.diggClickListener);
	        }

	        holder.avatarView.setOnClickListener(holder.avatarClickListener);
	        holder.nameView.setOnClickListener(holder.nameClickListener);
	        holder.userContainer.setOnClickListener(holder.nameClickListener);
	        holder.shareView.setOnClickListener(holder.shareClickListener);
    		view.setTag(holder);
    	} else
    		holder = (CommentHolder) view.getTag();
    	
    	
    	final Comment comment = getCommentAt(position);
    	holder.comment = comment;
    	
    	holder.position = position;
    	// A position without a comment logs a warning and returns the row without binding it.
    	if (comment == null) {
    		Logger.w("CommentAdapter", "exception item is null");
    		return view;
    	}
    	
    	if (comment != null)
    		holder.nameView.setText(comment.userName);

    	if (comment.userVerified)
    		holder.markView.setVisibility(View.VISIBLE);
    	else
    		holder.markView.setVisibility(View.INVISIBLE);

    	if (holder.timeView != null)
    		holder.timeView.setText(userInfoCache.formatTime(comment.createTime * 1000L));
    	
		holder.diggCountView.setText(String.format(diggFormat, comment.diggCount));
        if (appSettings.isDiggIconLeft()) {
            holder.diggCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ss_comment_digg, 0, 0, 0);
        } else {
            holder.diggCountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ss_comment_digg, 0);
        }
        // Disabled once this user has digged the comment; refreshDigg updates the same state after
        // a successful digg.
        holder.diggCountView.setEnabled(!comment.userDigg);

    	// Only comments whose type is 5 show the hot image.
    	holder.hotImage.setVisibility(comment.commentType == 5 ? View.VISIBLE : View.GONE);
    	// The content spans get a ContentClickListener bound to this holder, and the link movement
    	// method set next lets those spans receive taps.
    	holder.contentView.setText(CommentTextFormatter.formatContent(context, comment, new ContentClickListener(this, holder), 
    	        AppData.getInstance().isNightMode() ? contentColorNight : contentColor));
    	holder.contentView.setMovementMethod(LinkMovementHelper.getInstance());
        
    	// Theme colours are reapplied on every bind, but only while the tab setting is on;
    	// otherwise applyCommentTheme is not called from here.
    	if (appSettings.isTabEnabled()) {
    		final boolean nightMode = NightModeHelper.isNightMode();
        	holder.nightMode = nightMode;
        	applyCommentTheme(holder);
    	}
        
    	// In the dual layout the divider is hidden on the last row, and on the last hot row unless
    	// showLastHotDivider is set. Example: 2 hot comments give topSectionEnd 3, so row 2 is the
    	// last hot row (row 3 below an essay header).
    	if (commentMode == CommentMode.DUAL_SECTION) {
    		final int topSectionEnd = (hotComments.isEmpty() ? 0 : hotComments.size() + 1) + (essayHeader != null ? 1 : 0);
    		final boolean isLastCell = position + 1 == getCount();
	        boolean isLastCellInSection = isLastCell;
	        if (!isLastCellInSection)
	        	isLastCellInSection = position + 1 == topSectionEnd;
	        boolean showDivider = !isLastCell;
	        if (showDivider)
	        	showDivider = !isLastCellInSection || showLastHotDivider;
	        if (holder.divider != null)
	        	holder.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    	}
    	
        if (!StringUtils.isEmpty(comment.avatarUrl))
            holder.avatarView.setImageURI(Uri.parse(comment.avatarUrl));
        
        // Keyed with the comment id before the recording check, which receives this holder.
        holder.setKey(20, String.valueOf(comment.id));
        if (shouldRecordItem(position, holder))
        	recordItem(holder);
		onBindComment(position, view, holder);
		
        return view;
    }


	protected void onBindComment(int position, View view, CommentHolder holder) {
		
	}
	
	/**
	 * Applies the holder's night flag to the name, time, digg text, digg animation colour, digg
	 * icon and avatar filter. The icon becomes the background when shouldTintDigg is true.
	 * Otherwise it is a compound drawable on the side chosen by isDiggIconLeft. A row without a
	 * digg layout gets no icon change.
	 */
	protected void applyCommentTheme(CommentHolder holder) {
		final boolean nightMode = holder.nightMode;
	    holder.nameView.setTextColor(nightMode ? nicknameColorNight : nicknameColor);
        if (holder.timeView != null)
            holder.timeView.setTextColor(nightMode ? timeColorNight : timeColor);
	    holder.diggCountView.setTextColor(nightMode ? diggTextColorsNight : diggTextColors);

        
        int diggIcon;
        if(nightMode) {
            diggIcon = R.drawable.ss_comment_digg_night;
        } else {
            diggIcon = R.drawable.ss_comment_digg;
        }
        
        if(holder.diggAnimView != null){
            holder.diggAnimView.setTextColor(nightMode ? diggColorNight : diggColor);
        }
        
        if (shouldTintDigg() && holder.diggLayout != null) {
        	UiUtils.setBackgroundResource(holder.diggCountView, diggIcon);
        } else if (holder.diggLayout != null){
            if (appSettings.isDiggIconLeft()) {
                holder.diggCountView.setCompoundDrawablesWithIntrinsicBounds(diggIcon, 0, 0, 0);
            } else {
                holder.diggCountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, diggIcon, 0);
            }
        }
        
        // The filter is cleared in day mode so recycled avatars don't keep the night tint.
        holder.avatarView.setColorFilter(nightMode ? colorFilter : null);
	}

	/**
	 * Opens the tapped user's profile, only when app links are enabled. A user with a positive id
	 * goes to the profile intent from app settings. Otherwise a non-empty profile URL is
	 * lower-cased as a whole and opened in BrowserActivity when DownloadUtils.isHttpUrl accepts
	 * it.
	 */
	protected void onUserClick(CommentHolder holder, boolean fromAvatar) {
		if (holder == null || holder.comment == null || !appSettings.isAppLinkEnabled())
			return;
		
		// Logged before the id check, so taps that open nothing are counted too.
		AppLog2.onEvent(context, "comment", fromAvatar ? "click_avatar" : "click_name");
		final Comment comment = holder.comment;
		if (comment.userId > 0) {
			Intent intent = appSettings.getProfileIntent(context, comment.userId, comment.userName, comment.avatarUrl, "");
			if (intent != null) {
				intent.putExtra("use_anim", useAnim);
				context.startActivity(intent);
			}
		} else if (!StringUtils.isEmpty(comment.userProfileUrl)) {
			final String url = comment.userProfileUrl.toLowerCase();
			if (DownloadUtils.isHttpUrl(url)) {
				try {
					Intent intent = new Intent(context, BrowserActivity.class);
					intent.putExtra("use_anim", useAnim);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				} catch (Exception e) {
					// ignore failures to open the browser
				}
			}
		}
	}

	/**
	 * Subclass hook; false keeps the digg icon as a compound drawable.
	 */
	protected boolean shouldTintDigg() {
    	return false;
    }
    
	public void setDetailCallback(DetailUiCallback callback) {
		this.detailCallback = callback;
	}
    
	/**
	 * Recomputes both ends only in triple mode, and only once per notifyDataSetChanged. A
	 * non-empty section adds its comments plus a title, plus a footer when it has more rows; an
	 * empty section adds nothing even if its has-more flag is set.
	 */
	protected void computeSectionBounds() {
		if (sectionsComputed || commentMode != CommentMode.TRIPLE_SECTION)
			return;
		
    	friendSectionEnd = 0;
    	if (!friendComments.isEmpty()) {
    		friendSectionEnd += friendComments.size() + 1;
    		if (friendHasMore)
    			friendSectionEnd ++;
    	}
    	    
    	hotSectionEnd = friendSectionEnd;
    	if (!hotComments.isEmpty()) {
    		hotSectionEnd += hotComments.size() + 1;
    		if (hotHasMore)
    			hotSectionEnd ++;
    	}
    	
    	sectionsComputed = true;
	}
	
	/**
	 * Triple sums the friend, hot and recent sections plus the header, computed directly rather
	 * than from the cached ends. Dual sums the hot and recent sections, each with one title, plus
	 * the header. Normal is the recent count plus the header. Dual example: 2 hot, 5 recent and a
	 * header give 3 + 6 + 1 = 10.
	 */
	@Override
	public int getCount() {
	    int count;
		if (commentMode == CommentMode.TRIPLE_SECTION) {
	    	count = 0;
	    	if (!friendComments.isEmpty()) {
	    		count += friendComments.size() + 1;
	    		if (friendHasMore)
	    			count ++;
	    	}
	    	if (!hotComments.isEmpty()) {
	    		count += hotComments.size() + 1;
	    		if (hotHasMore)
	    			count ++;
	    	}
	    	if (!recentComments.isEmpty())
	    		count += recentComments.size() + 1;
	    	
	    	if (essayHeader != null)
	    	    count ++;
	    } else if (commentMode == CommentMode.DUAL_SECTION) {
	    	count = 0;
	    	if (!hotComments.isEmpty())
	    		count += hotComments.size() + 1;
	    	if (!recentComments.isEmpty())
	    		count += recentComments.size() + 1;
	    	
	    	if (essayHeader != null)
                return count + 1;
	    	else
	    		return count;
	    } else {
	        count = recentComments.size();
	        if(essayHeader != null){
	            return count + 1;
	        }
	    }
	    
	    return count;
	}
	
	@Override
	public Object getItem(int position) {
		return getCommentAt(position);
	}
	
	/**
	 * Clears the cache and recomputes before the base class notifies, so rows bound during the
	 * refresh see the new ends.
	 */
	@Override
	public void notifyDataSetChanged() {
		sectionsComputed = false;
		computeSectionBounds();
		super.notifyDataSetChanged();
	}
    
    public CommentBarHolder getHeaderHolder() {
        return headerHolder;
    }
    
    public void setActionSource(final ActionSource actionSource) {
        this.actionSource = actionSource;
    }
    
    /**
     * Refuses the logged-in user's own comment and any comment already digged or buried; each
     * refusal shows a hint and returns false. Otherwise it updates the flag and count locally and
     * returns true, even when no request is sent.
     */
    public boolean diggOrBury(final Comment comment, final boolean digg) {
		SessionManager sessionManager = SessionManager.getInstance();
		if (sessionManager.isLogin() && sessionManager.getUserId() == comment.userId) {
			showMessage(0, R.string.ss_hint_digg_self_comment);
			return false;
		}
        if (comment.userDigg) {
            showMessage(0, R.string.ss_hint_digg);
            AppLog2.onEvent(this.context, "comment", "already_digg");
            return false;
        }
        
        if (comment.userBury) {
            showMessage(0, R.string.ss_hint_bury);
            AppLog2.onEvent(this.context, "comment", "already_bury");
            return false;
        }
        
        final String action;
        if (digg) {
            action = "digg";
            comment.userDigg = true;
            comment.diggCount ++;
            AppLog2.onEvent(this.context, "comment", "digg_button");
        } else {
            action = "bury";
            comment.userBury = true;
            comment.buryCount ++;
            showMessage(R.drawable.ic_toast_bury, R.string.ss_comment_bury_ok);
            AppLog2.onEvent(this.context, "comment", "bury_button");
        }
        
        // Without a network the local change stays but nothing is sent.
        if (NetworkUtils.isNetworkAvailable(context))
        	new DiggTask(context, null, action, comment, actionSource).start();
        return true;
    }
    
    /**
     * Digg tap handler. It marks in app settings that a comment was digged before any check, so
     * the mark is set even when the digg is refused. If the holder now shows another comment, the
     * whole list refreshes instead. Otherwise the count and enabled state update in place, and the
     * animation plays only while the online setting is on.
     */
    protected void refreshDigg(final Comment comment, final CommentHolder holder) {
        if (comment == null || holder == null)
        	return;
        
        appSettings.setCommentDigged(context, true);
        if (holder == null || holder.comment != comment) {
            notifyDataSetChanged();
            return;
        }
        
        if (diggOrBury(comment, true)) {
        	holder.diggCountView.setEnabled(!comment.userDigg);
        	holder.diggCountView.setText(String.format(diggFormat, comment.diggCount));
            if (appSettings.isOnlineEnabled() && holder.diggAnimView != null) {
                playDiggAnimation(holder);
            }
        }
        
    }
    
    protected void playDiggAnimation(CommentHolder holder) {
        if (holder != null && holder.diggAnimView != null) {
            holder.diggAnimView.playAnimation();
        }
    }
    
    /**
     * Shares only when the action source is an Essay; the share itself is left to subscribers of
     * CommentShareEvent on the default EventBus.
     */
    protected void shareComment(CommentHolder holder) {
        if (holder.comment == null || !(actionSource instanceof Essay))
            return;
        
        Essay essay = (Essay)actionSource;
        AppLog2.onEvent(context, "share_comment", "click_share_detail_comment", essay.groupId, holder.comment.id);
        
        CommentShareEvent event = new CommentShareEvent(new EssayItem("", essay, null), holder.comment);
        EventBus.getDefault().post(event);
    }
    
    /**
     * Called from a footer tap with the footer's stored position. It fires the listener only when
     * that position still ends a section with more rows, judged against the current cached ends.
     */
    void checkLoadMore(View view, int position) {
        if ((position == friendSectionEnd - 1 && friendHasMore) ||
        		(position == hotSectionEnd - 1 && hotHasMore)) {
            if (loadMoreListener != null)
            	loadMoreListener.onLoadMore(position == friendSectionEnd - 1);
        }
    }
    /**
     * Each listener keeps its holder rather than a comment, so a click acts on whatever the holder
     * is bound to at click time.
     */
    class AvatarClickListener implements View.OnClickListener {
        private final CommentHolder holder;

        AvatarClickListener(CommentHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            onUserClick(holder, true);
        }
    }

    /**
     * Name and user-container taps share this listener and report fromAvatar as false.
     */
    class NameClickListener implements View.OnClickListener {
        private final CommentHolder holder;

        NameClickListener(CommentHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            onUserClick(holder, false);
        }
    }

    /**
     * Passes the holder's current comment to refreshDigg, which checks that the holder still shows
     * it.
     */
    class DiggClickListener implements View.OnClickListener {
        private final CommentHolder holder;

        DiggClickListener(CommentHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            refreshDigg(holder.comment, holder);
        }
    }

    class ShareClickListener implements View.OnClickListener {
        private final CommentHolder holder;

        ShareClickListener(CommentHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            shareComment(holder);
        }
    }

    /**
     * Uses the footer's last bound position; a footer never bound passes -1.
     */
    class FooterClickListener implements View.OnClickListener {
        private final FooterHolder holder;

        FooterClickListener(FooterHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            checkLoadMore(v, holder.sectionPosition);
        }
    }
}
