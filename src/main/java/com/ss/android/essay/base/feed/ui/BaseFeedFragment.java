/*
 * Drives the life of a feed list. onCreate reads the arguments, lets the subclass set its type and
 * restore its cached state, then registers for events. onCreateView builds the list with its
 * footer and listeners, and onActivityCreated hands the restored items to the adapter. Paging is
 * split between two places: the scroll listener calls loadMore when the footer shows, and
 * onQueryResult passes results to the subclass and records whether a next page failed. Subclasses
 * own the loading itself and must keep isLoading, isRefreshRequest and requestId current, because
 * the footer and result handling read them.
 */
package com.ss.android.essay.base.feed.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.activity.model.ActivityInfo;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.detail.ui.DetailActivity;
import com.ss.android.essay.base.event.FeedEvent;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedPoll;
import com.ss.android.essay.base.feed.data.ListPosition;
import com.ss.android.essay.base.feed.feedloader.FeedQuery;
import com.ss.android.newmedia.handler.QueryCallback;
import com.ss.android.newmedia.handler.WeakQueryHandler;
import com.ss.android.sdk.app.BaseViewHolder;
import com.ss.android.sdk.app.SessionManager;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Base of the feed lists: a list of essays (feedItems, with its paging state in listPosition) of one
 * type, category and level, loaded by FeedQueryThread (results come back to onFeedLoaded through
 * uiHandler), with a footer that loads the next page when the list is scrolled to its end, a tip bar,
 * and a header for the activity the list belongs to. Arguments: "category_id" and "level" (ints).
 * Feed events (RefreshFeedEvent, ItemDeleteEvent) come from the event bus.
 */
public abstract class BaseFeedFragment extends Fragment implements QueryCallback<FeedQuery> {
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_LEVEL = "level";
    private static final long TIP_DURATION_MS = 2000;

    protected List<EssayItem> feedItems = new ArrayList<>();
    protected ListPosition listPosition = new ListPosition();
    protected AppData appData;
    protected FeedAdapter adapter;
    protected ListView listView;
    protected Context context;
    protected int categoryId;
    protected int level;
    protected int feedType;
    /**
     * Compared in onQueryResult with the query's requestId, to tell whether a result answers the
     * current request.
     */
    protected int requestId;
    /**
     * This flag and isRefreshRequest are only read here. Setting them is left to the subclass's
     * loading code.
     */
    protected boolean isLoading;
    protected boolean isRefreshRequest;
    protected WeakQueryHandler<FeedQuery> uiHandler;
    protected SessionManager sessionManager;
    /** The index of the item at the top when the list was left, -1 for none. */
    protected int savedPosition = -1;
    /** The bar above the list showing the activity the list belongs to. */
    protected View headerView;
    protected ActivityInfo feedExtra;
    /** The poll a poll list is about; the category lists have none. */
    protected FeedPoll feedPoll;
    private TextView tipView;
    private BaseViewHolder footer;
    private boolean userVisible;
    /** The last next-page load failed: the footer offers a retry instead of loading on scroll. */
    private boolean loadMoreFailed;
    /**
     * A single shared Runnable, so showTip can cancel the pending hide before posting a new one.
     */
    private final Runnable hideTip = new Runnable() {
        @Override
        public void run() {
            if (tipView != null) {
                tipView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        appData = AppData.getInstance();
        sessionManager = SessionManager.getInstance();
        uiHandler = new WeakQueryHandler<>(this);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys read as 0, which getListKey treats as having no category.
            categoryId = args.getInt(ARG_CATEGORY_ID);
            level = args.getInt(ARG_LEVEL);
        }
        // Runs first because feedType is what getListKey returns for a list without category and
        // level.
        initCategory();
        // Runs before any view is built, while listView and adapter are still null.
        loadCachedData();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        listView = createListView(root, inflater);
        headerView = root.findViewById(R.id.feed_extra_header);
        tipView = (TextView) root.findViewById(R.id.feed_tip);
        View footerView = inflater.inflate(R.layout.feed_list_footer, listView, false);
        // Added as not selectable and with null data, so a tap on it finds no EssayItem in the
        // click listener.
        listView.addFooterView(footerView, null, false);
        footer = new BaseViewHolder(footerView) {
            @Override
            protected void loadMore() {
                // Cleared first, so updateFooter leaves the error state and the scroll listener
                // may load again.
                loadMoreFailed = false;
                BaseFeedFragment.this.loadMore();
                updateFooter();
            }
        };
        // Stays hidden until onDataChanged decides from the items.
        footer.hide();
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Skips rows whose data is not an EssayItem, such as the footer.
                if (item instanceof EssayItem) {
                    openDetail((EssayItem) item);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the footer came on screen: the next page
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && !isLoading && !feedItems.isEmpty() && listPosition.hasMore && !loadMoreFailed) {
                    // Example: 20 items plus the footer make 21 rows. With row 15 first and 6 rows
                    // visible, 15 + 6 = 21 reaches the total. The next page then loads, unless a
                    // load is running, the list is empty, no more items are known, or the last
                    // page failed. updateFooter follows, so the footer can show the new loading
                    // state.
                    loadMore();
                    updateFooter();
                }
            }
        });
        setupRefreshListener();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists only from onCreateView on, so the items restored in onCreate are
        // handed over here.
        onDataChanged();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onQueryResult(boolean success, FeedQuery query) {
        // Read before onFeedLoaded runs, so the flags as they stood when the result arrived
        // decide. A refresh, or a result of an outdated request, never touches loadMoreFailed.
        boolean nextPage = !isRefreshRequest && query != null && query.requestId == requestId;
        onFeedLoaded(success, query);
        if (nextPage) {
            loadMoreFailed = !success;
            updateFooter();
        }
    }

    /** The list's key in the database and the saved positions: the category and level, else the type. */
    public int getListKey() {
        // Follows the same rule as FeedQuery.getCategoryKey, with feedType in place of the query's
        // type.
        if (categoryId > 0 && level > 0) {
            return AppData.combineId(categoryId, level);
        }
        return feedType;
    }

    /** Shows a short message in the tip bar over the list. */
    public void showTip(String tip) {
        if (tipView == null || StringUtils.isEmpty(tip)) {
            return;
        }
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
        // Cancelling first gives every new tip the full 2000 ms. Without it, the timer of an
        // earlier tip could hide the new one early.
        tipView.removeCallbacks(hideTip);
        tipView.postDelayed(hideTip, TIP_DURATION_MS);
    }

    public boolean isViewActive() {
        FragmentActivity activity = getActivity();
        // All four must hold: the fragment is added, its view is built, and its activity exists
        // and is not finishing.
        return isAdded() && getView() != null && activity != null && !activity.isFinishing();
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    /** Shows the list as it was left, or loads it when it is empty. */
    protected void loadInitialData() {
        onDataChanged();
        // An empty list loads its first page through loadMore; a list that already has items only
        // scrolls back.
        if (feedItems.isEmpty()) {
            loadMore();
        } else {
            restoreSavedPosition();
        }
    }

    /** Scrolls back to the item that was at the top when the list was left. */
    protected void restoreSavedPosition() {
        // A saved index of -1, or one out of range, does nothing; for example, savedPosition 30 on
        // a list of 20 items.
        if (listView == null || adapter == null || savedPosition < 0 || savedPosition >= feedItems.size()) {
            return;
        }
        // The item is looked up in the adapter's own copy, then shifted past the headers. With one
        // header, adapter index 5 becomes list row 6.
        int position = adapter.getItemPosition(feedItems.get(savedPosition));
        if (position >= 0) {
            listView.setSelection(position + listView.getHeaderViewsCount());
        }
    }

    /** Shows the activity the list belongs to in the header bar. */
    protected void showExtraInfo() {
        if (headerView == null) {
            return;
        }
        // A missing activity, or one with an empty title, hides the bar instead of showing it
        // blank.
        if (feedExtra == null || StringUtils.isEmpty(feedExtra.title)) {
            headerView.setVisibility(View.GONE);
            return;
        }
        ((TextView) headerView.findViewById(R.id.feed_extra_title)).setText(feedExtra.title);
        headerView.setVisibility(View.VISIBLE);
    }

    protected boolean shouldShowBanner() {
        return false;
    }

    /** Opens the essay of a tapped row (an essay, or a comment with its essay) in the detail screen. */
    protected void openDetail(EssayItem item) {
        // Rows without an essay, and cell types other than 1 and 2, ignore the tap.
        if (item.essay == null || (item.cellType != 1 && item.cellType != 2)) {
            return;
        }
        sessionManager.setActionSource(item.essay);
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra(DetailActivity.EXTRA_GROUP_ID, item.essay.groupId);
        // Lets a subclass add playback extras before the activity starts.
        putPlayPosition(intent, item);
        startActivity(intent);
    }

    /** Adds to the intent opening an item what the list knows of its playback; the base list plays nothing. */
    protected void putPlayPosition(Intent intent, EssayItem item) {
    }

    public void setUserVisibleHintCompat(boolean isVisibleToUser) {
        // Only stored. isUserVisible reports it, and nothing else in this class reacts to it.
        userVisible = isVisibleToUser;
    }

    public abstract void onFeedLoaded(boolean success, FeedQuery query);

    protected ListView createListView(View root, LayoutInflater inflater) {
        return (ListView) root.findViewById(R.id.listview);
    }

    protected abstract void reportRefreshEvent(String event);

    /** Sets feedType. */
    protected abstract void initCategory();

    protected abstract void loadMore();

    /** Takes the list as it was left (listPosition, feedItems, savedPosition). */
    protected abstract void loadCachedData();

    /** Whether the page shows a title bar above the list (the adapter keeps rows under it out of view). */
    protected abstract boolean isTitleBarVisible();

    protected abstract FeedAdapter createAdapter();

    protected abstract int getLayoutId();

    /** Sets up refreshing by a pull, for the lists that have one; the base list has none. */
    protected void setupRefreshListener() {
    }

    /** A feed event reached this list. */
    public void onEvent(FeedEvent event) {
        if (!event.isHandled()) {
            // An event is acted on once. A list that receives an event already handled leaves it
            // alone, so a second registered list does not repeat the action.
            event.handle(getActivity());
        }
    }

    /** feedItems changed: the adapter takes them, the footer shows whether more can be loaded. */
    protected void onDataChanged() {
        // Before onCreateView there is no adapter, so calls made then change nothing on screen.
        if (adapter == null) {
            return;
        }
        adapter.setItems(feedItems);
        updateFooter();
    }

    /** The footer shows the next page loading, a retry after a failure, a "more" button, or nothing. */
    private void updateFooter() {
        if (footer == null) {
            return;
        }
        // The order matters. An empty list never shows a footer. A running next-page load outranks
        // a past failure. A refresh load does not put the footer into its loading state.
        if (feedItems.isEmpty()) {
            footer.hide();
        } else if (isLoading && !isRefreshRequest) {
            footer.showLoading();
        } else if (loadMoreFailed) {
            footer.showError();
        } else if (listPosition.hasMore) {
            footer.showMore();
        } else {
            footer.hide();
        }
    }

    /** The stats category of the list: its type unless a subclass knows its category. */
    protected int getStatsCategory() {
        return feedType;
    }
}
