/*
 * Abstract list screen that keeps a copy of a ListDataManager's items, gives that copy to an
 * adapter, and shows loading state through a pull-to-refresh spinner, a list footer, a short-lived
 * notify text and an empty view. onCreateView must run first to find the views; onActivityCreated
 * then builds the manager and adapter in initList, draws the current state and registers the
 * fragment as the manager's listener. Loads start from pull-to-refresh, resume, becoming visible,
 * login changes or scrolling to the bottom. Results come back through onDataLoaded, which recopies
 * the items, picks a hint and then notifies every registered ResultListener. Subclasses supply
 * layouts, manager, adapter and optional hooks.
 */
package com.ss.android.essay.base.message;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.app.CommonFragment;
import com.ss.android.common.component.RecyclerAdapter;
import com.ss.android.common.menu.ActionMenu;
import com.ss.android.common.menu.ActionMenuItem;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UiUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.app.ActionListener;
import com.ss.android.newmedia.app.FeedHelper;
import com.ss.android.newmedia.data.NetworkResult;
import com.ss.android.sdk.CommentPoster;
import com.ss.android.sdk.app.BaseViewHolder;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.theme.NightModeHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment<T extends ListItem, V extends BaseAdapter> extends
		CommonFragment implements ListDataManager.ListDataListener, ActionListener {

	/**
	 * Theme last applied; checkNightMode compares against it so applyTheme runs only when the mode
	 * actually flips.
	 */
	protected boolean nightMode;

	/**
	 * Set from refreshData's argument just before a refresh; while true, onDataLoaded skips the "N
	 * new items" hint, and it is cleared after every onDataLoaded.
	 */
	protected boolean userRefresh;

	/**
	 * When false, swipeRefresh is never looked up and stays null, so every spinner call below is
	 * skipped by its null check.
	 */
	protected final boolean pullToRefreshEnabled;

	/**
	 * Posted on notifyView to hide it; showNotifyText removes it before reposting, so only the
	 * latest hint's timer is pending.
	 */
	protected Runnable hideNotifyTask;

	protected V adapter;
	protected ListView listView;

	protected TextView addFriendButton;
	protected TextView loginButton;
	protected TextView notifyView;
	protected TextView footerText;
	protected TextView footerMoreText;
	protected ImageView emptyImage;
	protected View emptyView;
	protected View rootView;

	protected AppData appSettings;
	protected SessionManager accountManager;

	protected CommentPoster shareHelper;
	protected FeedHelper feedHelper;

	protected ActionMenu actionMenu;
	protected ActionMenuItem diggAction;
	protected ActionMenuItem deleteAction;
	protected ActionMenuItem buryAction;

	protected ListDataManager<T> dataManager;
	/**
	 * The exact list handed to the adapter; reloadData and refreshFromCache replace its contents
	 * in place so the adapter keeps the same reference.
	 */
	protected final List<T> items = new ArrayList<T>();
	/**
	 * Notified at the end of every onDataLoaded, even when the view is already gone; null entries
	 * are skipped.
	 */
	protected ListenerList<ResultListener> listeners = new ListenerList<ResultListener>();

	public interface ResultListener {

		public void onResult(boolean refresh, int error, int received, NetworkResult result);
	}

	protected BaseListFragment(boolean pullToRefreshEnabled) {
		nightMode = false;
		userRefresh = false;
		hideNotifyTask = new HideNotifyRunnable(this);
		this.pullToRefreshEnabled = pullToRefreshEnabled;
	}

	protected abstract ListDataManager<T> createDataManager(Context context);

	protected abstract V createAdapter(Context context, List<T> items);

	protected abstract void showTip(String tip);

	protected abstract void onStateChanged(boolean state);

	protected abstract void onInit();

	protected void onSetupExtra() {}

	protected boolean canLoadMore() {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initList();
		updateUi();

		dataManager.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(getLayoutId(), container, false);
		rootView = contentView;

		notifyView = (TextView)contentView.findViewById(R.id.notify_view);
		emptyView = contentView.findViewById(R.id.empty_view);
		emptyImage = (ImageView)contentView.findViewById(R.id.empty_view_image);
		addFriendButton = (TextView)contentView.findViewById(R.id.social_btn_update_addfriend);
		loginButton = (TextView)contentView.findViewById(R.id.social_btn_login);
		if (pullToRefreshEnabled)
			swipeRefresh = (SwipeRefreshLayout)contentView.findViewById(R.id.swipe_refresh);
		listView = (ListView)contentView.findViewById(R.id.listview);

		// Inflated with listView as parent only for layout params; it is attached separately by
		// addFooterView.
		View footerView = inflater.inflate(getFooterLayoutId(), listView, false);
		footerText = (TextView)footerView.findViewById(R.id.ss_text);
		footerMoreText = (TextView)footerView.findViewById(R.id.ss_more);
		footer = new FooterHolder(footerView.findViewById(R.id.ss_footer_content));
		// Not selectable, and added before initList calls setAdapter, which older ListView
		// versions require for footers.
		listView.addFooterView(footerView, null, false);
		footer.hide();

		return contentView;
	}

	protected abstract int getFooterLayoutId();

	protected abstract int getLayoutId();

	protected boolean isLoginRequired() {
		return true;
	}

	protected FooterHolder footer;
	protected SwipeRefreshLayout swipeRefresh;

	/**
	 * Routes the footer's load-more request straight to the manager, bypassing the wifi and
	 * hasMore checks in tryLoadMore.
	 */
	protected class FooterHolder extends BaseViewHolder {

		public FooterHolder(View view) {
			super(view);
		}

		@Override
		protected void loadMore() {
			BaseListFragment.this.loadMore();
		}
	}

	protected void initList() {
		final FragmentActivity activity = getActivity();
		accountManager = SessionManager.getInstance();
		appSettings = AppData.getInstance();

		// An existing manager is kept, so a recreated view reuses the loaded data.
		if (dataManager == null)
			dataManager = createDataManager(activity);

		items.clear();
		// Must stay false here: the adapter is still null and a refresh would call
		// notifyDataSetChanged on it.
		reloadData(false, -1);

		adapter = createAdapter(activity, items);
		if (adapter instanceof AbsListView.RecyclerListener)
			listView.setRecyclerListener((AbsListView.RecyclerListener)adapter);
		if (adapter instanceof RecyclerAdapter)
			registerAdapter((RecyclerAdapter)adapter);
		listView.setAdapter(adapter);

		if (swipeRefresh != null) {
			final int progressColor = AppData.getInstance().isNightMode() ? R.color.s4_night : R.color.s4;
			swipeRefresh.setColorSchemeColors(getResources().getColor(progressColor));
			// The same offset is used as the spinner's end position and as notifyView's top
			// margin, so hints appear below the spinner.
			int progressEnd = getResources().getDimensionPixelOffset(R.dimen.swipepefresh_progress_end);
			swipeRefresh.setProgressViewOffset(false, 0, progressEnd);
			if (notifyView != null) {
				// Assumes notifyView sits inside a RelativeLayout; any other parent would make
				// this cast throw.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)notifyView.getLayoutParams();
				if (lp != null) {
					lp.setMargins(0, progressEnd, 0, 0);
					notifyView.setLayoutParams(lp);
				}
			}
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					onPullRefresh();
				}
			});
		}

		if (addFriendButton != null) {
			addFriendButton.setOnClickListener(new AddFriendClickListener(this));
		}

		if (loginButton != null) {
			loginButton.setOnClickListener(new LoginClickListener(this));
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				checkLoadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		shareHelper = new CommentPoster(getActivity());
		initActionMenu();

		// With "use_cached_list" set, loadCachedList returns a position; only a non-negative one
		// triggers a reload and a scroll to it, which is now possible because the adapter exists.
		Bundle arguments = getArguments();
		int position = -1;
		if (arguments != null) {
			if (arguments.getBoolean("use_cached_list", false))
				position = dataManager.loadCachedList();
		}
		if (position >= 0)
			reloadData(true, position);
	}

	protected void initActionMenu() {
		actionMenu = new ActionMenu(getActivity());
		// Menu ids: 1 digg, 2 bury, 3 repost, 4 delete.
		diggAction = new ActionMenuItem(1, getString(R.string.ss_action_digg), null);
		buryAction = new ActionMenuItem(2, getString(R.string.ss_action_bury), null);
		deleteAction = new ActionMenuItem(4, getString(R.string.ss_action_delete), null);
		ActionMenuItem repostAction = new ActionMenuItem(3, getString(R.string.ss_action_repost),
				null);
		actionMenu.addItem(diggAction);
		actionMenu.addItem(buryAction);
		actionMenu.addItem(repostAction);
		actionMenu.setListener(new MenuItemClickListener(this));
	}

	protected void loadMore() {
		dataManager.loadMore();
	}

	/**
	 * Skipped while a load is running. On wifi more is fetched at once, on another network the
	 * footer offers a manual "more", and offline the footer stays hidden.
	 */
	protected void tryLoadMore() {
		if (dataManager.isLoading())
			return;

		footer.hide();
		if (dataManager.hasMore()) {
			final FragmentActivity activity = getActivity();
			if (activity == null)
				return;

			// load automatically on wifi, otherwise let the user ask for more
			if (NetworkUtils.isWifi(activity)) {
				dataManager.loadMore();
			} else if (NetworkUtils.isNetworkAvailable(activity)) {
				footer.showMore();
			}
		}
	}

	protected int getEmptyIconRes() {
		return R.drawable.social_error_tip_no_update;
	}

	protected int getNoNetworkIconRes() {
		return R.drawable.social_error_tip_no_network;
	}

	protected int getNoLoginIconRes() {
		return R.drawable.nologin_loading;
	}

	/**
	 * A refresh shows the spinner and hides the footer, a load-more shows the footer's loading
	 * state, and idle turns both off; the empty view and the subclass hook follow.
	 */
	protected void updateUi() {
		final boolean loading = dataManager.isLoading();
		if (loading) {
			if (dataManager.isRefreshing()) {
				if (swipeRefresh != null)
					swipeRefresh.setRefreshing(true);
				footer.hide();
			} else {
				footer.showLoading();
			}
		} else {
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			footer.hide();
		}
		updateEmptyView(loading);
		onLoadingChanged(loading);
	}

	/**
	 * Empty-list causes are checked in priority order: logged out, then offline, then simply no
	 * data.
	 */
	protected void updateEmptyView(boolean loading) {
		if (!isViewValid())
			return;

		if (loading) {
			emptyView.setVisibility(View.GONE);
		} else {
			if (items.isEmpty()) {
				final FragmentActivity activity = getActivity();
				int loginVisible = View.GONE;
				int addFriendVisible = View.GONE;
				// Example: login required and logged out while offline shows the login button and
				// the no-login icon, not the no-network icon.
				if (isLoginRequired() && accountManager.isLogin() == false) {
					loginVisible = View.VISIBLE;
					emptyImage.setImageResource(getNoLoginIconRes());
				} else if (activity != null && NetworkUtils.isNetworkAvailable(activity) == false) {
					emptyImage.setImageResource(getNoNetworkIconRes());
				} else {
					addFriendVisible = View.VISIBLE;
					emptyImage.setImageResource(getEmptyIconRes());
				}
				if (loginButton != null)
					loginButton.setVisibility(loginVisible);
				if (addFriendButton != null)
					addFriendButton.setVisibility(addFriendVisible);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (feedHelper != null)
			feedHelper.release();
		feedHelper = null;

		actionMenu = null;
		shareHelper = null;
		super.onDestroy();
	}

	@Override
	public void onDataLoaded(boolean refresh, int error, int received, NetworkResult result) {
		if (isViewValid()) {
			final boolean empty = items.isEmpty();
			if (refresh)
				reloadData(true, -1);

			if (error > 0) {
				showHint(getString(R.string.ss_error_unknown));
			} else if (received > 0) {
				// Runs for any positive count, including load-more results, not only refreshes.
				listView.setSelection(0);
				if ((result == null || !handleNetworkResult(result)) && !empty && !userRefresh)
					showHint(String.format(getString(R.string.ss_pattern_update), received));
			} else if ((received == 0) && !refresh) {
				if ((result == null || !handleNetworkResult(result)) && !empty)
					showNoMoreHint();
			} else if (result != null) {
				handleNetworkResult(result);
			}

			updateUi();
		}
		// Reset outside the view check so a detached fragment does not carry it into the next
		// load.
		userRefresh = false;

		for (ResultListener listener : listeners) {
			if (listener != null)
				listener.onResult(refresh, error, received, result);
		}
	}

	/**
	 * Returning true suppresses the update and no-more hints for that result.
	 */
	protected boolean handleNetworkResult(NetworkResult result) {
		return false;
	}

	@Override
	public void onDataChanged() {
		if (isViewValid())
			updateUi();
	}

	/**
	 * A selection of -1 skips scrolling; otherwise it must lie within 0..getCount inclusive.
	 */
	protected void reloadData(boolean refresh, int selection) {
		items.clear();
		items.addAll(dataManager.getItems());
		if (refresh) {
			adapter.notifyDataSetChanged();
			if (selection >= 0 && selection <= adapter.getCount())
				listView.setSelection(selection);
		}
	}

	protected void showHint(String msg) {
		showNotifyText(msg, 1500L);
	}

	protected void showNoMoreHint() {
		showHint(getString(R.string.ss_have_a_rest));
	}

	/**
	 * When shown again with a network, a full refresh runs only if shouldShowTip agrees, login
	 * rules pass and nothing is loading; checkRefresh is then called regardless of that tip check.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden && isResumed()) {
			final FragmentActivity activity = getActivity();
			if (activity == null)
				return;

			if (NetworkUtils.isNetworkAvailable(activity)) {
				if (shouldShowTip(activity)) {
					if (!isLoginRequired() || accountManager.isLogin()) {
						if (!dataManager.isLoading()) {
							dataManager.refresh();
						}
					}
				}
				if (!isLoginRequired() || accountManager.isLogin()) {
					dataManager.checkRefresh();
				}
			}
		}
	}

	protected boolean shouldShowTip(Context context) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			if (!isLoginRequired() || accountManager.isLogin()) {
				dataManager.checkRefresh();
			}
		}
		checkNightMode();
	}

	/**
	 * Needs an attached activity and the views from onCreateView; reached from onResume through
	 * checkNightMode.
	 */
	protected void applyTheme() {
		final FragmentActivity activity = getActivity();
		Resources resources = activity.getResources();
		if (nightMode) {
			emptyImage.setColorFilter(BaseAppData.getNightColorFilter());
			if (addFriendButton != null) {
				UiUtils.setBackgroundResource(addFriendButton, R.drawable.error_tip_btn_night);
				addFriendButton.setTextColor(resources.getColor(R.color.error_tip_btn_night));
			}
			if (loginButton != null) {
				UiUtils.setBackgroundResource(loginButton, R.drawable.error_tip_btn_night);
				loginButton.setTextColor(resources.getColor(R.color.error_tip_btn_night));
			}
		} else {
			emptyImage.setColorFilter(null);
			if (addFriendButton != null) {
				UiUtils.setBackgroundResource(addFriendButton, R.drawable.error_tip_btn);
				addFriendButton.setTextColor(resources.getColor(R.color.error_tip_btn));
			}
			if (loginButton != null) {
				UiUtils.setBackgroundResource(loginButton, R.drawable.error_tip_btn);
				loginButton.setTextColor(resources.getColor(R.color.error_tip_btn));
			}
		}
	}

	protected void checkNightMode() {
		boolean mode = NightModeHelper.isNightMode();
		if (nightMode != mode) {
			nightMode = mode;
			applyTheme();
		}
	}

	@Override
	public void onLoginStateChanged() {
		if (isViewValid())
			updateEmptyView(dataManager.isLoading());
		// Refreshing only while resumed and visible keeps hidden tabs from loading on a login
		// change.
		if (isResumed() && !isHidden() && (!isLoginRequired() || accountManager.isLogin())) {
			dataManager.checkRefresh();
		}
	}

	/**
	 * The FeedHelper is created lazily on the first call with an activity and released in
	 * onDestroy.
	 */
	@Override
	public void onPositionChanged(int i, int scrollState) {
		if (feedHelper == null) {
			final FragmentActivity activity = getActivity();
			if (activity == null)
				return;
			feedHelper = new FeedHelper(activity);
		}
		if (listView != null)
			feedHelper.update(listView, i, scrollState);
	}

	/**
	 * Fires when the last row, footer included, is visible. Example: total 20, first visible 15, 5
	 * visible gives 20 == 20, so tryLoadMore runs; a non-empty adapter is required so a
	 * footer-only list does not trigger it.
	 */
	protected void checkLoadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 1 && totalItemCount == firstVisibleItem + visibleItemCount && adapter.getCount() != 0) {
			tryLoadMore();
		}
	}

	protected void onPreRefresh() {
	}

	protected void onPullRefresh() {
		refreshData(false);
	}

	/**
	 * Each early exit turns the spinner off, because a pull gesture may already have started it.
	 * prepareLoad runs before the network and login checks, so it is called even when the refresh
	 * is then refused.
	 */
	protected void refreshData(boolean ui) {
		if (!isViewValid())
			return;

		if (dataManager.isLoading()) {
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			showHint(getString(R.string.ss_hint_loading));
			return;
		}
		final FragmentActivity activity = getActivity();
		prepareLoad();
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			showHint(getString(R.string.ss_error_no_connections));
			return;
		}

		if (isLoginRequired() && !accountManager.isLogin()) {
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			showHint(getString(R.string.ss_hint_not_login));
			return;
		}
		userRefresh = ui;
		dataManager.refresh();
	}

	protected abstract void prepareLoad();

	void hideNotifyView() {
		if (!isViewValid())
			return;

		if (notifyView == null)
			return;
		notifyView.setVisibility(View.GONE);
	}

	/**
	 * Null text is ignored; each shown hint first calls onPreRefresh and restarts the hide timer.
	 */
	protected void showNotifyText(String text, long hideDelayMs) {
		if (!isViewValid())
			return;

		if (notifyView == null)
			return;
		if (text != null) {
			onPreRefresh();
			notifyView.removeCallbacks(hideNotifyTask);
			notifyView.setText(text);
			notifyView.setVisibility(View.VISIBLE);
			notifyView.postDelayed(hideNotifyTask, hideDelayMs);
		}
	}

	protected void onLoadingChanged(boolean loading) {}

	/**
	 * Like reloadData without scrolling, and the adapter is notified only when asked.
	 */
	protected void refreshFromCache(boolean update) {
		items.clear();
		items.addAll(dataManager.getItems());
		if (update) adapter.notifyDataSetChanged();
	}
}
