/*
 * Shows and pages the comments of one item (an ActionSource), in one of three layouts. initContent
 * resolves the item from the session or the intent, seeds CommentData from the app-level cache,
 * and wires the adapter, footer and poster. Page requests run as CommentLoadTask and come back
 * through the MessageHandler to handleMsg and then onCommentsLoaded. Sequence counters let only
 * the newest request per list apply its result. Writing or reposting goes through CommentPoster,
 * after a LoginActivity round trip (request 12) when not logged in. Back press hands the loaded
 * CommentData back to appData.
 */
package com.ss.android.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.event.EventLogger;
import com.ss.android.common.menu.ActionMenu;
import com.ss.android.common.menu.ActionMenuItem;
import com.ss.android.common.stats.ClickStats;
import com.ss.android.common.util.LifecycleHelper;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.TaskIntentUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.app.ActionListener;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.ActivityResultUtils;
import com.ss.android.sdk.CommentPoster;
import com.ss.android.sdk.ItemKey;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.app.BaseViewHolder;
import com.ss.android.sdk.app.CommentAdapter;
import com.ss.android.sdk.app.CommentData;
import com.ss.android.sdk.app.CommentList;
import com.ss.android.sdk.app.CommentLoadTask;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.model.Comment;
import com.ss.android.sdk.model.CommentRequest;
import com.ss.android.theme.NightModeHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the callback target for the handler, the adapter, the footer and the poster, so the
 * load, post and section paging paths all meet in this class's fields.
 */
public class CommentActivity extends BaseActivity implements
        MessageHandler.LoadMoreListener, ActionListener, CommentAdapter.ItemClickListener,
        CommentAdapter.LoadMoreListener, CommentPoster.OnCommentLoadListener {

    /**
     * NORMAL shows a single list with a hot/recent toggle, DUAL_SECTION also hands the hot list to
     * the adapter, and TRIPLE_SECTION adds the friend list and pages the friend and hot sections
     * separately through onLoadMore.
     */
    public static enum CommentMode {
        NORMAL, DUAL_SECTION, TRIPLE_SECTION,
    }

    /**
     * Optional customisation obtained from appData; when it is null or createPoster returns null,
     * a plain CommentAdapter and CommentPoster are used instead.
     */
    public static interface CommentFactory {
        public void bindActivity(Activity activity);
        public void applyNightMode(boolean isNightMode, TextView moreView);
        public CommentAdapter createAdapter(Context context, CommentMode mode,
                CommentAdapter.ItemClickListener itemClickListener);
        public CommentPoster createPoster(Activity activity);
    }

    protected CommentFactory factory = null;
    protected CommentPoster poster; // 发送评论
    protected SessionManager appSession;
    protected TextView writeCommentView;
    protected TextView moreView;

    /**
     * The item whose comments are shown; if it cannot be resolved, initContent finishes the
     * activity before any view is wired.
     */
    protected ActionSource article;

    protected ListView listView;
    protected TextView sortView;
    protected ProgressBar progressBar;
    protected boolean initialized;
    /**
     * Footer row below the list; the base holder's load-more trigger is routed to the main-list
     * pager.
     */
    private class FooterViewHolder extends BaseViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }

        @Override
        protected void loadMore() {
            loadMoreComments();
        }

    }
    protected FooterViewHolder footer;
    protected View emptyView;
    protected View sofaView;

    protected CommentAdapter adapter;
    /**
     * Holds the friend, hot and recent lists, the total count and the two section loading flags;
     * initContent replaces it with one keyed by the item's group id.
     */
    protected CommentData commentData = new CommentData(0);
    /**
     * After initContent this is the same object as commentData.hotList or recentList, not a copy,
     * so offset and hasMore updates here change the shared data.
     */
    protected CommentList currentList = new CommentList();
    protected boolean hotOrder;
    /**
     * Guards the main-list pager; while it is set, a sort toggle is ignored and loadMoreComments
     * does nothing.
     */
    protected boolean loadingMore;
    protected boolean commentBanned = false;
    /**
     * True until the first onResume, which uses it to show the one-time hint and to decide on the
     * splash ad.
     */
    protected boolean resumePending = true;
    protected boolean fromNotification = false;

    protected CommentMode mode = CommentMode.TRIPLE_SECTION;
    protected boolean dataLoaded = false;
    protected int selectedIndex = -1;

    /**
     * Comment picked from the long-press menu; kept across the login round trip so
     * onActivityResult can still open a repost of it.
     */
    protected Comment pendingComment = null;
    protected ActionMenuItem diggItem;
    protected ActionMenuItem buryItem;
    protected ActionMenuItem repostItem;
    protected ActionMenu.PopupMenuListener popupListener;
    protected LifecycleHelper lifecycleHelper;

    protected boolean useSwipe = false;
    protected boolean useAnim = false;

    /**
     * requestSeq tracks the main list, topSeq the friend section and bottomSeq the hot section; a
     * response whose request id differs from the current counter is dropped as stale.
     */
    protected int requestSeq = 0;
    protected int topSeq = 0;
    protected int bottomSeq = 0;

    protected boolean pendingRefresh = false;

    /**
     * Set when ActivityResultUtils handled a result, and consumed by the next onResume to show the
     * duplicate-login alert instead of the splash ad.
     */
    private boolean loginHandled;

    private String extJson;

    private boolean logMoreEnabled = true;

    /**
     * Held weakly so the delayed dismiss task does not keep the dialog alive; the task is posted
     * for 8000 ms in onResume.
     */
    WeakReference<Dialog> hintDialog;
    final Runnable dismissHintTask = new HintDismissTask(this);
    protected final MessageHandler handler;
    {
        // Created in an instance initializer, so the handler exists before initContent starts any
        // load task.
        handler = new MessageHandler(this);
    }

    protected String getPageName() {
        return "comment";
    }

    protected CommentFactory createFactory() {
        return appData.createCommentFactory(this);
    }

    protected void updateWriteHint() {
        // A banned item disables the entry box as well as swapping its hint text.
        writeCommentView.setEnabled(!commentBanned);
        if (commentBanned) {
            writeCommentView.setText(R.string.ss_ban_comment_hint);
        } else {
            writeCommentView.setText(R.string.ss_write_comment_hint);
        }
    }

    protected void updateSortView() {
        // Outside NORMAL mode there is no sort toggle, so the control is hidden and a generic
        // title is used.
        if (mode != CommentMode.NORMAL) {
            sortView.setVisibility(View.GONE);
            titleView.setText(R.string.ss_title_comments);
            return;
        }
        // The label names the order the user would switch to, the opposite of the current one;
        // selected state marks recent order.
        if (hotOrder) {
            sortView.setText(R.string.ss_label_sort_by_time);
            titleView.setText(R.string.ss_title_comments_hot);
        } else {
            sortView.setText(R.string.ss_label_sort_by_hot);
            titleView.setText(R.string.ss_title_comments_recent);
        }
        sortView.setSelected(!hotOrder);
    }

    protected class SortClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            toggleSortOrder();
        }

    }

    protected class SofaClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            writeComment();
        }

    }

    protected void logEvent(String tag) {
        EventLogger.onEvent(this, getPageName(), tag);
    }

    protected void writeComment() {
        // Cleared first so that a login round trip started from here opens a fresh comment and not
        // a repost of an earlier menu choice.
        pendingComment = null;
        if (article == null) {
            return;
        }

        if (commentBanned) {
            return;
        }
        EventLogger.onEvent(this, "xiangping", "write_comment");

        if (appSession.isLogin()) {
            poster.showPostDialog(article, null, 0);
        } else {
            // Not logged in: onActivityResult with request 12 reopens the post dialog once login
            // succeeds.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("use_swipe", useSwipe);
            intent.putExtra("use_anim", useAnim);
            startActivityForResult(intent, 12);
        }
    }

    protected class WriteClickListener implements OnClickListener{
        @Override
        public void onClick(View view) {
            writeComment();
        }
    }

    /**
     * Switches the NORMAL-mode list between hot and recent order, reusing whatever each list
     * already holds and fetching only when needed.
     */
    void toggleSortOrder() {
        if (mode != CommentMode.NORMAL) {
            sortView.setVisibility(View.GONE);
            return;
        }
        if (loadingMore){
            return;
        }

        hotOrder = !hotOrder;
        // Points the shared reference at the other list, so the adapter below shows that list's
        // cached comments.
        currentList = hotOrder ? commentData.hotList : commentData.recentList;

        if (hotOrder) {
            logEvent("hot_order");
        } else {
            logEvent("time_order");
        }

        updateSortView();
        adapter.setCommentList(currentList.comments);
        adapter.notifyDataSetChanged();
        footer.hide();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        // An empty list with a known total of 0 shows the empty view; any other total means the
        // list was simply never fetched, so a page is requested.
        if (currentList.comments.isEmpty()) {
            if (commentData.totalCount == 0) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                loadMoreComments();
            }
            return;
        }

        if (currentList.hasMore) {
            // only a few comments cached: fetch the next page right away
            if (currentList.comments.size() < 5 && NetworkUtils.isNetworkAvailable(this)) {
                loadMoreComments();
                return;
            }
            footer.showMore();
        }
    }

    /**
     * Requests the next page of the main list, or the combined first load in TRIPLE_SECTION mode,
     * using the current list's offset and a page size of 20.
     */
    void loadMoreComments() {
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        progressBar.setVisibility(View.VISIBLE);
        sortView.setVisibility(View.GONE);
        if (logMoreEnabled) {
            EventLogger.onEvent(this, "xiangping", "more_comment");
        }
        footer.showLoading();
        int offset = currentList.offset;
        long concernId = 0;
        // Bumping the counter makes any earlier main-list response stale, since onCommentsLoaded
        // compares ids.
        requestSeq++;
        // The concern id goes only with the first page (offset 0); later pages send 0.
        if (offset == 0 && article != null) {
            concernId = article.getConcernId();
        }

        // list type: 1 hot, 2 recent, -1 dual section, -2 all sections at once
        int listType;
        if (mode == CommentMode.NORMAL) {
            listType = hotOrder ? 1 : 2;
        } else if (mode == CommentMode.DUAL_SECTION) {
            listType = -1;
        } else {
            // Before the first load TRIPLE mode asks for all sections at offset 0; afterwards it
            // pages only the recent list. Example: NORMAL mode in hot order with an offset of 20
            // sends list type 1, offset 20, count 20.
            if (dataLoaded) {
                listType = 2;
            } else {
                listType = -2;
                offset = 0;
            }
        }

        final boolean needShort = mode == CommentMode.TRIPLE_SECTION;

        CommentRequest request = new CommentRequest(requestSeq, article, listType, offset,
                20, concernId, needShort);
        new CommentLoadTask(this, handler, request).start();
    }

    /**
     * Opens a repost of the menu-selected comment, or, when not logged in, starts login while
     * leaving pendingComment set so onActivityResult can finish the repost.
     */
    protected void postPendingRepost() {
        if (pendingComment == null || article == null) {
            return;
        }

        logEvent("repost_menu");
        Comment comment = pendingComment;
        if (appSession.isLogin()) {
            String content = comment.getRepostContent(appSession);
            poster.showPostDialog(article, content, comment.id);
            pendingComment = null;
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("use_swipe", useSwipe);
            intent.putExtra("use_anim", useAnim);
            startActivityForResult(intent, 12);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ss_comment_activity;
    }

    @Override
    protected void initContent() {
        boolean allowNetworkImage = true;
        Intent intent = this.getIntent();
        if (intent != null) {
            allowNetworkImage = intent.getBooleanExtra("allow_network_image", true);
            useSwipe = intent.getBooleanExtra("use_swipe", false);
            useAnim = intent.getBooleanExtra("use_anim", false);
        }
        super.initContent();

        factory = createFactory();

        appSession = SessionManager.getInstance();
        article = appSession.getActionSource();

        long groupId = -1;
        ItemType itemType = ItemType.ARTICLE;
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("from_notification", false);
            groupId = intent.getLongExtra("intent_fake_groupid", -1);
            itemType = ItemType.fromValue(intent.getIntExtra("intent_fake_itemtype", 4));
            extJson = intent.getStringExtra("gd_ext_json");
            boolean dualMode = intent.getBooleanExtra("use_dual_mode", false);
            if (dualMode) {
                mode = CommentMode.DUAL_SECTION;
            }
        }
        // An explicit positive group id in the intent wins over the session's item whenever the id
        // or item type differ.
        if (groupId > 0 && (article == null || article.groupId != groupId || article.itemType != itemType) && itemType != null) {
            article = appData.getActionSource(new ItemKey(groupId), itemType);
        }

        if (article == null) {
            finish();
            return;
        }

        JSONObject extJsonObject = null;
        // A malformed extra JSON is ignored, and the enter events below are then logged with a
        // null extra.
        if (!StringUtils.isEmpty(extJson)) {
            try {
                extJsonObject = new JSONObject(extJson);
            } catch (Exception e) {
            }
        }

        EventLogger.onEventWithExtra(this, "enter_comment", null, article.groupId, 0,extJsonObject);
        EventLogger.onEventWithExtra(this, getPageName(), "enter", 0,0,extJsonObject);
        lifecycleHelper = new LifecycleHelper(this, this);

        resumePending = true;
        // Hot order is the starting view only in NORMAL mode; the sectioned modes always page the
        // recent list as the main list.
        hotOrder = false;
        if (mode == CommentMode.NORMAL) {
            hotOrder = true;
        }
        loadingMore = false;
        initialized = true;

        if (factory != null) {
            factory.bindActivity(this);
            poster = factory.createPoster(this);
        }
        if (poster == null) {
            poster = new CommentPoster(this);
        }
        // The poster reports posted comments back through onCommentPosted.
        poster.setCommentListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);

        // The sort toggle reuses the title bar's right-hand text view provided by the base class.
        sortView = rightText;
        updateSortView();
        sortView.setOnClickListener(new SortClickListener());
        sortView.setVisibility(mode == CommentMode.NORMAL ? View.VISIBLE : View.GONE);

        progressBar = titleProgress;
        writeCommentView = (TextView) findViewById(R.id.ss_write_comment);
        writeCommentView.setOnClickListener(new WriteClickListener());
        emptyView = findViewById(R.id.empty_sofa_view);
        sofaView = findViewById(R.id.ss_sofa);
        setSofaClickListener(sofaView);

        diggItem = new ActionMenuItem(1, getString(R.string.ss_action_digg),
                null);
        buryItem = new ActionMenuItem(2, getString(R.string.ss_action_bury),
                null);
        repostItem = new ActionMenuItem(3,
                getString(R.string.ss_action_repost), null);
        popupListener = new MenuItemListener(this);

        // From here on swipe is on whatever the use_swipe extra said; login intents built later
        // carry this value.
        useSwipe = true;

        commentData = new CommentData(article.groupId);
        dataLoaded = false;

        // Cached comments are copied into this activity's own list objects by replaceList, so
        // paging here does not resize the cached lists.
        CommentData cachedData = appData
                .getCommentData(article);
        if (cachedData != null) {
            if (Logger.debug()) {
                Logger.d("CommentActivity", "get cached comments: " + article.groupId);
            }

            commentBanned = cachedData.banComment;
            dataLoaded = true;
            commentData.totalCount = cachedData.totalCount;
            replaceList(commentData.friendList, cachedData.friendList);
            replaceList(commentData.hotList, cachedData.hotList);
            replaceList(commentData.recentList, cachedData.recentList);
        }

        if (article.banComment) {
            commentBanned = true;
        }

        // A negative total means no count has been set yet, so the item's own comment count is
        // used instead.
        if (commentData.totalCount < 0) {
            commentData.totalCount = article.commentCount;
        }

        currentList = hotOrder ? commentData.hotList : commentData.recentList;

        if (factory != null) {
            adapter = factory.createAdapter(this, mode, this);
        } else {
            adapter = new CommentAdapter(this, null, mode);
        }
        adapter.setLoadMoreListener(this);
        adapter.setActionCallback(article);

        listView = (ListView) findViewById(R.id.ss_list);
        
        // Inflated against the list for layout parameters but not attached; addFooterView attaches
        // it as a non-selectable row.
        View footerView = inflater.inflate(R.layout.ss_new_comment_footer, listView, false);
        footer = new FooterViewHolder(footerView.findViewById(R.id.ss_footer_content));
        moreView = (TextView) footerView
                .findViewById(R.id.ss_more);
        listView.addFooterView(footerView, null, false);

        // Subclass hook, run after the footer exists but before the adapter is given its lists.
        onSetupExtra();
        
        // The adapter receives the section lists by reference, so later changes in commentData
        // show up after notifyDataSetChanged.
        adapter.setCommentList(currentList.comments);
        if (mode != CommentMode.NORMAL) {
            adapter.setHotList(commentData.hotList.comments);
        }
        if (mode == CommentMode.TRIPLE_SECTION) {
            adapter.setFriendList(commentData.friendList.comments);
        }
        // Pushes the initial section state (hasMore and loading flags, no errors) to the adapter.
        updateCounts(0, 0);
        if (commentData.totalCount > 0) {
            adapter.setTotalCount(commentData.totalCount);
        }

        adapter.setShowLoading(allowNetworkImage);
        attachAdapter(adapter);
        adapter.bindListView(listView);

        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);

        listView.setOnScrollListener(new ListScrollListener(this));

        listView.setOnItemClickListener(new CommentItemClickListener(this));

        footer.hide();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        
        // TRIPLE mode without cached data starts the combined load; with cached data but all three
        // sections empty, the empty view is shown and nothing is fetched.
        if (mode == CommentMode.TRIPLE_SECTION) {
            if (!dataLoaded) {
                loadMoreComments();
            } else if (commentData.friendList.comments.isEmpty() && commentData.hotList.comments
                    .isEmpty() && commentData.recentList.comments.isEmpty() && emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (currentList.comments.isEmpty()) {
                if (commentData.totalCount == 0) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadMoreComments();
                }
            }
        }

        updateWriteHint();
    }

    @Override
    public void onSwitchNightMode() {
        // Flips the stored day/night setting, then lets refreshTheme restyle the screen.
        if (!isNightModeToggleEnabled()) {
            return;
        }

        boolean isNight = NightModeHelper.isNightMode();
        appData.setNightMode(!isNight);

        ClickStats.record(BaseAppData.sTypeVideo);

        refreshTheme();
    }

    @Override
    public void showToast(int errorCode, int descRes) {
        showToast(errorCode, getString(descRes));
    }

    /**
     * Builds and shows the digg/bury/repost popup for the comment at a list position, remembering
     * it as pendingComment for the menu handlers.
     */
    void showCommentMenu(View view, int position) {
        // An out-of-range position or a missing adapter shows nothing; a row that is not a Comment
        // also ends without a menu.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }

        appData.setCommentHintShowed(this, true);
        Comment comment = null;
        Object item = adapter.getComment(position);
        if (item instanceof Comment) {
            comment = (Comment) item;
        }

        String diggStr = null;
        String buryStr = null;
        if (comment != null) {
            logEvent("click_comment");
            pendingComment = comment;

            // The labels mark an existing vote; each format string takes the count, so a comment
            // with 7 diggs gets the digg label formatted with 7.
            if (comment.userDigg) {
                diggStr = getString(R.string.ss_action_digg_exist);
                buryStr = getString(R.string.ss_action_bury);
            } else if (comment.userBury) {
                diggStr = getString(R.string.ss_action_digg);
                buryStr = getString(R.string.ss_action_bury_exist);
            } else {
                diggStr = getString(R.string.ss_action_digg);
                buryStr = getString(R.string.ss_action_bury);
            }

            diggItem.setTitle(String.format(diggStr, comment.diggCount));
            buryItem.setTitle(String.format(buryStr, comment.buryCount));

            ActionMenu menu = new ActionMenu(this);
            menu.addItem(diggItem);
            menu.addItem(buryItem);
            // Reposting is not offered on an item whose comments are banned.
            if (!commentBanned) {
                menu.addItem(repostItem);
            }
            menu.setListener(popupListener);
            menu.show(view);
        }
    }

    /**
     * Replaces a list's contents with a copy of another's and keeps offset and hasMore consistent
     * with what it now holds.
     */
    void replaceList(CommentList list, CommentList src) {
        list.comments.clear();
        if (src != null) {
            list.comments.addAll(src.comments);

            list.hasMore = src.hasMore;
            list.offset = src.offset;
        }
        // The offset never trails the number of held comments. Example: 15 copied comments with
        // offset 0 give offset 15; a null source empties the list and, with it empty, clears
        // hasMore.
        if (list.offset < list.comments.size()) {
            list.offset = list.comments.size();
        }
        if (list.comments.isEmpty()) {
            list.hasMore = false;
        }
    }

    /**
     * Appends a section page after removing comments already held, then advances the offset by the
     * server-reported count.
     */
    void appendList(CommentList list, CommentList src, int offset) {
        List<Comment> newList = ListDiffUtils.getNewItems(list.comments, src.comments);
        // A page with nothing new clears hasMore so the section stops offering more. Example:
        // offset 20, count 20, 3 new of 20 returned adds 3 comments and moves the offset to 40.
        if (!newList.isEmpty()) {
            list.comments.addAll(newList);
            list.hasMore = src.hasMore;
        } else {
            list.hasMore = false;
        }
        list.offset += offset;
    }

    /**
     * Inserts a just-posted comment at the top of the lists so it shows without a reload.
     */
    @Override
    public void onCommentPosted(Comment comment) {
        if (hasBeenDestroyed() || article == null) {
            return;
        }

        if (comment == null) {
            return;
        }

        if (StringUtils.isEmpty(comment.text)) {
            return;
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        commentData.recentList.comments.add(0, comment);
        if (mode == CommentMode.NORMAL) {
            commentData.hotList.comments.add(0, comment);
        }
        // The total is only raised, never lowered. Example: a total of 0 with one comment now in
        // the current list becomes 1, and the item's comment count follows.
        if (commentData.totalCount < currentList.comments.size()) {
            commentData.totalCount = currentList.comments.size();
            article.commentCount = commentData.totalCount;
        }

        if (!hotOrder) {
            adapter.notifyDataSetChanged();
        } else {
            // In hot order an in-flight page is abandoned by bumping the sequence, so its result
            // is dropped and the toggle below is not blocked; the toggle then moves the view to
            // the recent list, where the new comment sits first.
            if (loadingMore) {
                requestSeq++;
                loadingMore = false;
            }
            toggleSortOrder();
        }

        if (mode != CommentMode.TRIPLE_SECTION) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onItemClick(Comment comment, View view, int position) {
    }

    /**
     * Pages one section in TRIPLE mode once the combined load has finished: top means the friend
     * section, otherwise the hot section, each with its own loading flag and sequence counter.
     */
    @Override
    public void onLoadMore(boolean top) {
        if (hasBeenDestroyed() || mode != CommentMode.TRIPLE_SECTION || !dataLoaded) {
            return;
        }
        if (top) {
            // A section with no comments or a request already in flight is not paged again.
            if (commentData.friendList.comments.isEmpty() || commentData.loadingFlags[0]) {
                return;
            }
        } else {
            if (commentData.hotList.comments.isEmpty() || commentData.loadingFlags[1]) {
                return;
            }
        }

        // 12: no network, shown on the section that asked for more
        int topError = 0;
        int bottomError = 0;
        // With no network, no request is sent; the error is only shown on the section that asked.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (top) {
                topError = 12;
            } else {
                bottomError = 12;
            }
        } else {
            int seq;
            int offset;
            int listType;
            // list type: 3 friends section, 1 hot section
            if (top) {
                topSeq++;
                commentData.loadingFlags[0] = true;
                seq = topSeq;
                offset = commentData.friendList.offset;
                listType = 3;
            } else {
                bottomSeq++;
                commentData.loadingFlags[1] = true;
                seq = bottomSeq;
                offset = commentData.hotList.offset;
                listType = 1;
            }
            final boolean needShort = mode == CommentMode.TRIPLE_SECTION;
            // Section pages use the section's own offset, a size of 20 and no concern id.
            CommentRequest request = new CommentRequest(seq, article, listType, offset,
                    20, 0, needShort);
            new CommentLoadTask(this, handler, request).start();
        }
        // Runs on both paths, so the adapter shows either the new loading flag or the no-network
        // error.
        updateCounts(topError, bottomError);
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies the outcome of a digg or bury menu action to the pending comment, then clears it.
     */
    protected void handleDiggResult(boolean digg) {
        if (pendingComment == null) {
            return;
        }

        if (digg) {
            logEvent("digg_menu");
        } else {
            logEvent("bury_menu");
        }

        Comment comment = pendingComment;
        pendingComment = null;
        if (digg) {
            adapter.refreshItem(comment, listView);
            return;
        }

        adapter.diggOrBury(comment, digg);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleMsg(Message msg) {
        // Results arriving after the views are gone are ignored.
        if (isViewValid()) {
            boolean success = true;
            switch (msg.what) {
            // 1003 is treated as a successful load and 1004 as a failed one; any other message is
            // ignored.
            case 1003:
                success = true;
                break;
            case 1004:
                success = false;
                break;
            default:
                return;
            }
            if (msg.obj instanceof CommentRequest) {
                onCommentsLoaded(success, (CommentRequest) msg.obj);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending hint dismissal so it cannot run after the activity is gone.
        handler.removeCallbacks(dismissHintTask);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleHelper != null) {
            lifecycleHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The splash ad is considered only on the first resume of an activity opened from a
        // notification.
        boolean needShowSplash = fromNotification && resumePending;

        if (resumePending) {
            resumePending = false;
            BaseAppData settings = BaseAppData.getInstance();
            // The hint is shown once, on the first resume where the app has not recorded it as
            // shown, and closes itself after 8000 ms unless the user dismisses it first.
            if (!settings.isCommentHintShowed()) {
                settings.setCommentHintShowed(this, true);
                Dialog dialog = new Dialog(this, R.style.slide_hint_dialog);
                dialog.setContentView(R.layout.comment_hint);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();

                hintDialog = new WeakReference<Dialog>(dialog);

                handler.postDelayed(dismissHintTask, 8000);
            }
        }

        if (lifecycleHelper != null) {
            lifecycleHelper.onResume();
        }

        // A handled login result shows the duplicate-login alert instead of the splash check; the
        // flag is then cleared so it fires once.
        if (loginHandled) {
            SessionManager.showLoginDupAlert(this, useAnim, useSwipe);
        } else {
            SplashAdActivity.showIfNeeded(this, SplashAdActivity.class, needShowSplash);
        }
        loginHandled = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12: login requested before writing or reposting a comment
        if (requestCode == 12) {
            if (article == null) {
                return;
            }

            // After a successful login the dialog reopens as a repost when a comment was pending,
            // or as a fresh comment otherwise; it is skipped when the poster is already showing.
            if (appSession.isLogin() && !poster.isShowing()) {
                String content = null;
                long repostId = 0;
                if (pendingComment != null) {
                    content = pendingComment.getRepostContent(appSession);
                    repostId = pendingComment.id;
                }
                poster.showPostDialog(article, content, repostId);
                pendingComment = null;
            }
        } else if (ActivityResultUtils.handleResult(requestCode, resultCode, data)) {
            loginHandled = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hands the loaded data back to the app cache before leaving, so reopening the item can start
     * from these pages through getCommentData.
     */
    @Override
    public void onBackPressed() {
        appData.notifyCommentData(article, commentData);
        if (isFinishing()) {
            return;
        }
        Intent intent = null;
        // When this activity is the task root, the launch intent is started after finish so the
        // user lands in the app.
        if (isTaskRoot()) {
            // opened on its own: return to the app's launch screen
            intent = TaskIntentUtils.getLaunchIntent(this, getPackageName());
        }
        finish();
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected boolean isSwipeAllowed() {
        return useSwipe;
    }

    @Override
    protected void onBackBtnClick() {
        logEvent("back_button");
        onBackPressed();
    }

    /**
     * topError and bottomError are error codes shown on the friends and hot sections, with 0
     * meaning none.
     */
    void updateCounts(int topError, int bottomError) {
        // The flags are read when this runs, so it must be called after a loading flag changes to
        // show the new state.
        boolean topLoading = commentData.loadingFlags[0];
        boolean bottomLoading = commentData.loadingFlags[1];
        adapter.setSectionState(commentData.friendList.hasMore, topLoading, topError, commentData.hotList.hasMore, bottomLoading,
                bottomError);
    }

    /**
     * Applies a finished page request: drops stale responses, clears the matching loading flag,
     * then either shows an error or merges the returned lists.
     */
    public void onCommentsLoaded(boolean success, CommentRequest request) {
        if (article == null || request == null) {
            return;
        }

        // list type: 3 friends section, 1 hot section, -2 all sections at once
        if (mode == CommentMode.TRIPLE_SECTION) {
            // In TRIPLE mode each list type is checked against its own counter; other modes have
            // only the main-list counter.
            if (request.listType == 3) {
                if (topSeq != request.requestId) {
                    return;
                }
                commentData.loadingFlags[0] = false;
            } else if (request.listType == 1) {
                if (bottomSeq != request.requestId) {
                    return;
                }
                commentData.loadingFlags[1] = false;
            } else {
                if (requestSeq != request.requestId) {
                    return;
                }
                loadingMore = false;
            }
        } else if (requestSeq != request.requestId) {
            return;
        } else {
            loadingMore = false;
        }
        progressBar.setVisibility(View.GONE);
        if (mode == CommentMode.NORMAL) {
            sortView.setVisibility(View.VISIBLE);
        }

        if (!success) {
            // A failed section page shows its error code on that section only; other failures go
            // to the footer.
            if (mode == CommentMode.TRIPLE_SECTION) {
                if (request.listType == 3
                        || request.listType == 1) {
                    final boolean isTopRefresh = (request.listType == 3);
                    int toSub = isTopRefresh ? request.errorCode : 0;
                    int bottomSub = isTopRefresh ? 0 : request.errorCode;

                    updateCounts(toSub, bottomSub);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }

            footer.hide();
            // 12 shows the network error, 14 the deleted state, 15 the banned state, and any other
            // code a generic error.
            switch (request.errorCode) {
            case 12:
                footer.showNetworkError();
                break;
            case 14:
                footer.showDeleted();
                break;
            case 15:
                footer.showBanned();
                break;
            default:
                footer.showError();
                break;
            }
            return;
        }

        final boolean isTopRefresh = (mode == CommentMode.TRIPLE_SECTION && request.listType == 3);
        final boolean isBottomRefresh = (mode == CommentMode.TRIPLE_SECTION && request.listType == 1);

        // A ban in a response only turns the flag on; nothing here turns it off.
        if (request.banComment) {
            commentBanned = request.banComment;
        }
        if (commentBanned && article != null) {
            article.banComment = true;
        }
        updateWriteHint();
        commentData.banComment = commentBanned;
        adapter.setInteractive(request.interactive);

        boolean skipAddItems = false;
        if (mode == CommentMode.TRIPLE_SECTION) {
            // The combined response replaces all three sections; the total is kept at least as
            // large as the recent list.
            if (request.listType == -2) {
                replaceList(commentData.friendList, request.friendList);
                replaceList(commentData.hotList, request.hotList);
                replaceList(commentData.recentList, request.recentList);
                if (request.totalCount >= 0) {
                    commentData.totalCount = request.totalCount;
                    if (commentData.totalCount < commentData.recentList.comments.size()) {
                        commentData.totalCount = commentData.recentList.comments.size();
                    }
                    if (article != null) {
                        article.commentCount = commentData.totalCount;
                    }
                }
                dataLoaded = true;

                // In TRIPLE mode currentList is the recent list, so the footer follows its
                // hasMore; the empty view needs all three sections empty.
                if (currentList.hasMore) {
                    footer.showMore();
                } else {
                    footer.hide();
                    if (commentData.friendList.comments.isEmpty()
                            && commentData.hotList.comments.isEmpty()
                            && commentData.recentList.comments.isEmpty()) {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                skipAddItems = true;
            } else if (isTopRefresh) {
                appendList(commentData.friendList, request.friendList, request.count);
                skipAddItems = true;
            } else if (isBottomRefresh) {
                appendList(commentData.hotList, request.hotList, request.count);
                skipAddItems = true;
            }
        }
        // Section and combined results end here, after refreshing section state, and never touch
        // the main-list offset or footer.
        if (skipAddItems) {
            updateCounts(0, 0);
            adapter.notifyDataSetChanged();
            return;
        }

        footer.hide();

        // The load time is recorded on the first successful main-list page only.
        if (commentData.loadTime <= 0) {
            commentData.loadTime = System.currentTimeMillis();
        }

        // Example: a request at offset 20 returning count 20 moves the next offset to 40.
        currentList.offset = request.offset + request.count;

        final int nOriginalSize = currentList.comments.size();

        // NORMAL mode in hot order (list type 1) appends the hot list; every other main-list
        // request appends the recent list.
        final CommentList appendedList = request.listType == 1 ? request.hotList : request.recentList;
        // An empty page ends paging and shrinks the total and the item's count to what is already
        // held.
        if (appendedList == null || appendedList.comments.isEmpty()) {
            article.commentCount = nOriginalSize;
            currentList.hasMore = false;
            commentData.totalCount = nOriginalSize;
            if (commentData.friendList.comments.isEmpty() && commentData.hotList.comments.isEmpty() && commentData.recentList.comments.isEmpty()) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } 
        } else {
            // In DUAL mode the first page also replaces the hot section when the response includes
            // one.
            if (mode == CommentMode.DUAL_SECTION && request.offset == 0 && request.hotList != null && !request.hotList.comments.isEmpty()) {
                replaceList(commentData.hotList, request.hotList);
            }
            List<Comment> newList = ListDiffUtils.getNewItems(currentList.comments, appendedList.comments);

            currentList.comments.addAll(newList);

            int newSize = currentList.comments.size();
            currentList.hasMore = appendedList.hasMore;

            // Example: 45 comments held and a server total of 57 shows 57 and keeps the response's
            // hasMore; a total of 30 shows 45 and stops paging.
            if (request.totalCount > newSize) {
                newSize = request.totalCount;
            } else {
                // make sure that no more
                currentList.hasMore = false;
            }

            adapter.setTotalCount(newSize);
            commentData.totalCount = newSize;

            article.commentCount = newSize;

            if (currentList.hasMore) {
                footer.showMore();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tapping the empty-state view opens the comment writer; a null view is skipped.
     */
    public void setSofaClickListener(View sofaView) {
        if (sofaView == null) {
            return;
        }
        sofaView.setOnClickListener(new SofaClickListener());
    }

    @Override
    protected int getThemeMode() {
        if (appData.isTabEnabled()) {
            return 0;
        }

        return 1;
    }

    @Override
    protected int getNightBackgroundRes() {
        return R.color.ss_comment_window_bg_night;
    }

    @Override
    protected int getDayBackgroundRes() {
        return R.color.ss_comment_window_bg;
    }

    @Override
    protected void onNightModeChanged() {
        super.onNightModeChanged();
        // Only acts when nightModeState is 0; the factory styles first, then the footer text
        // colour is set and the rows redrawn.
        if (nightModeState != 0) {
            return;
        }
        if (factory != null) {
            factory.applyNightMode(nightMode, moreView);
        }

        int footerNightModeTextResId = (nightMode ? R.color.list_footer_text_night
                : R.color.list_footer_text);

        if (moreView != null) {
            moreView.setTextColor(getResources().getColor(footerNightModeTextResId));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Subclass hook with no default behaviour; called from initContent after the footer is
     * attached and before the adapter gets its lists.
     */
    public void onSetupExtra() {
    }

}
