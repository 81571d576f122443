/*
 * Runs the app's main tabbed screen: it builds the home, discovery, audit and message tabs, routes
 * bottom-tab clicks, and keeps the home tab's refresh indicator, the message badge and the
 * discovery dot in step with data arriving from background work. onCreate wires up shared
 * managers, loaders and listeners in a fixed order. onResume registers on the EventBus and starts
 * message and follow/fans syncing, and onPause unregisters and posts a delayed stop message.
 * Worker results come back through uiHandler and are dispatched by message code in handleMsg.
 * Refresh progress arrives through RefreshStateEvent and the category callbacks, which share the
 * refreshing flag and the pendingChannelIds set.
 */
package com.ss.android.essay.base.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.app.ActivityHooks;
import com.ss.android.common.app.BaseTabActivity;
import com.ss.android.common.dialog.AlertDialogBuilder;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.StringUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.activity.RefreshButtonHelper;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.app.BackPressHandler;
import com.ss.android.essay.base.app.EssayAppData;
import com.ss.android.essay.base.app.EssayStats;
import com.ss.android.essay.base.app.ExpireSyncTask;
import com.ss.android.essay.base.app.SimpleAdActivity;
import com.ss.android.essay.base.app.TabFragment;
import com.ss.android.essay.base.audit.ui.AuditFragment;
import com.ss.android.essay.base.channel.ChannelRepository;
import com.ss.android.essay.base.channel.ChannelSyncManager;
import com.ss.android.essay.base.discovery.DiscoveryFragment;
import com.ss.android.essay.base.event.ActivityCallbackEvent;
import com.ss.android.essay.base.event.RefreshButtonEvent;
import com.ss.android.essay.base.event.RefreshStateEvent;
import com.ss.android.essay.base.feed.ui.EssayListCallback;
import com.ss.android.essay.base.feed.ui.RefreshCallback;
import com.ss.android.essay.base.followfans.data.FollowFansActions;
import com.ss.android.essay.base.followfans.data.FollowFansInfo;
import com.ss.android.essay.base.followfans.data.FollowFansManager;
import com.ss.android.essay.base.main.points.PointsResult;
import com.ss.android.essay.base.main.points.PointsTask;
import com.ss.android.essay.base.message.MessageFragment;
import com.ss.android.essay.base.message.MessageListLoader;
import com.ss.android.essay.base.message.callback.MessageCallback;
import com.ss.android.essay.base.pm.listener.PmListener;
import com.ss.android.essay.base.pm.manager.MessageManager;
import com.ss.android.essay.base.video.PlayVideoController;
import com.ss.android.essay.base.video.VideoController;
import com.ss.android.essay.base.video.VideoControllerProvider;
import com.ss.android.essay.lib.ffmpeg.FFmpegManager;
import com.ss.android.essay.lib.media.chooser.MediaSelectionManager;
import com.ss.android.newmedia.app.ActivityListener;
import com.ss.android.newmedia.app.FeedHelper;
import com.ss.android.newmedia.data.BannerItem;
import com.ss.android.newmedia.handler.BannerRequestThread;
import com.ss.android.newmedia.handler.CallbackHandler;
import com.ss.android.newmedia.handler.HandlerCallback;
import com.ss.android.newmedia.BaseAppData.SettingsChangeListener;
import com.ss.android.sdk.activity.SplashAdActivity;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.theme.NightModeHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens to many sources at once; several callbacks first check isViewValid so results that
 * arrive after the views are gone are dropped.
 */
public class EssayTabActivity extends BaseTabActivity implements MessageHandler.LoadMoreListener,
		AppData.AppDataListener, RefreshCallback, EssayListCallback, FollowFansInfo.FollowFansListener,
		MainTabListener, PmListener, VideoControllerProvider, HandlerCallback, SettingsChangeListener,
		LoginStateListener {

	/**
	 * Static, so it lives as long as the process: only the first onCreate in a process logs the
	 * launch_from event, even if the activity is recreated.
	 */
	private static boolean firstLaunch = true;

	private FeedHelper adManager;
	private MessageHandler uiHandler;
	private FollowFansManager followFansManager;
	private VideoController videoController;
	EssayAppData appSettings;
	SessionManager userManager;

	BackPressHandler backPressHandler;

	/**
	 * True while the home tab indicator shows the refreshing state; setRefreshing only changes
	 * views on a false-to-true or true-to-false transition, so this flag must match what is on
	 * screen.
	 */
	private boolean refreshing;

	/**
	 * Loaded as a separate instance from refreshIndicatorAnimation: one runs on the refresh
	 * button, the other on the home tab's indicator.
	 */
	private Animation refreshAnimation;
	private View refreshView;
	private Animation refreshIndicatorAnimation;

	private FollowFansInfo followFansInfo;

	private boolean nightMode;
	private FollowFansActions followFansActions;

	/**
	 * Looked up lazily in updateMessageBadge, since the message tab indicator may not exist when
	 * the badge is first needed.
	 */
	private TextView messageBadge; // badge on the message tab

	IWXAPI weChatApi = null;

	private MessageCallback messageCallback;

	/**
	 * Category ids whose refresh started through a RefreshStateEvent while that category was
	 * selected; only onCategoryLoaded removes entries. Created at the end of onCreate.
	 */
	private Set<Integer> pendingChannelIds;

	/**
	 * The handler is built in the constructor, so it exists before onCreate starts any task that
	 * posts to it.
	 */
	public EssayTabActivity() {
		uiHandler = new MessageHandler(this);
	}

	@Override
	public void onRefreshStateChanged(boolean showLoadingText) {
		// The spin only starts when loading text is wanted and the button is not hidden; in every
		// other case, including a hidden button, the else branch re-enables the button and clears
		// the refreshing state.
		if (showLoadingText && !RefreshButtonHelper.isHidden(refreshView)) {
			refreshView.setEnabled(false);
			refreshView.clearAnimation();
			refreshView.startAnimation(refreshAnimation);

			View homeTab = getTabIndicator("home");
			if (homeTab != null) {
				View indicator = homeTab.findViewById(R.id.refresh_indicator);
				// Only an indicator that setRefreshing has already made visible gets the spin
				// animation.
				if (indicator.getVisibility() == View.VISIBLE) {
					indicator.clearAnimation();
					indicator.startAnimation(refreshIndicatorAnimation);
				}
			}
		} else {
			refreshView.setEnabled(true);
			refreshView.clearAnimation();
			setRefreshing(false);
		}
	}

	@Override
	public void onAccountRefresh(boolean success, int errorRes) {
		if (isViewValid()) {
			// On logout the follow/fans data and media selection are cleared and nothing else
			// runs, so no points request goes out for a signed-out user.
			if (!userManager.isLogin()) {
				followFansManager.clear();
				MediaSelectionManager.getInstance().reset();
				MediaSelectionManager.getInstance().cancel();
				return;
			}
			// the points request is sent only once
			if (!appSettings.pointsChecked) {
				// The flag is set before the task starts, so a second account refresh cannot send
				// the request again; its PointsResult reply is handled under code 10001 in
				// handleMsg.
				appSettings.pointsChecked = true;
				PointsResult request = new PointsResult(userManager.getUserId(), 1L);
				new PointsTask(this, uiHandler, request).start();
			}
			if (success) {
				appSettings.refreshUserSettings();
				MediaSelectionManager.getInstance().load(new int[] { MediaSelectionManager.TYPE_IMAGE, MediaSelectionManager.TYPE_VIDEO });
			}
		}
	}

	@Override
	public void onCategoryRefreshStart(int categoryId) {
		// Only categories recorded by a RefreshStateEvent move the indicator, so refreshes of
		// channels that were not selected when the refresh began are ignored.
		if (pendingChannelIds.contains(categoryId) && !refreshing) {
			setRefreshing(true);
		}
	}

	@Override
	public void onCategoryLoaded(int categoryId, boolean fromPreload) {
		// Once loaded, the id leaves the set, so later start or end callbacks for that category no
		// longer touch the indicator.
		pendingChannelIds.remove(categoryId);
	}

	@Override
	public void onCategoryRefreshEnd(int categoryId) {
		if (pendingChannelIds.contains(categoryId) && refreshing) {
			setRefreshing(false);
		}
	}

	@Override
	public void onFollowFansChanged(FollowFansInfo value) {
		if (!isViewValid())
			return;
		// Passes null, so the badge is redrawn from the followFansInfo field rather than from
		// value.
		updateMessageBadge(null);
	}

	@SuppressLint("InflateParams")
	@Override
	public void handleMsg(Message msg) {
		if (!isViewValid()) {
			// Once the views are gone, any incoming message also stops the follow/fans sync, so a
			// late result cannot keep syncing alive.
			followFansActions.stopSync();
			return;
		}

		switch (msg.what) {
		case 1053:
			if (msg.obj instanceof Point && userManager.isLogin()) {
				Point point = (Point) msg.obj;
				// The Point packs two numbers; y must equal the current sync id, so results from
				// an older sync run are dropped.
				if (point.y == followFansActions.getSyncId()) {
					followFansActions.handleSyncResult(point.x, msg.arg1, msg.arg2, followFansInfo);
				}
			}
			break;
		case 1065:
			if (userManager.isLogin()) {
				followFansActions.handleLocalResult(followFansInfo, msg.arg1);
			}
			break;
		case 10001:
			// A points result is used only for a logged-in user and only when it belongs to that
			// user id.
			if (!userManager.isLogin() || !(msg.obj instanceof PointsResult)) {
				break;
			}
			PointsResult result = (PointsResult) msg.obj;
			if (result.userId != userManager.getUserId()) {
				break;
			}
			int currentScore = userManager.getScore();
			// A dialog appears only when points went up: with a stored score of 10 and a result of
			// 15, the score becomes 15 and the dialog shows "+5"; a result of 10 or less changes
			// nothing.
			if (result.points - currentScore > 0) {
				Logger.e("score", "user point set to " + result.points);
				userManager.setScore(result.points);
				AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(this);
				View view = LayoutInflater.from(this).inflate(R.layout.integral_dlg, null);
				((TextView) view.findViewById(R.id.integral_number))
						.setText("+" + String.valueOf(result.points - currentScore));
				builder.setView(view);
				AlertDialogBuilder dialog = builder.create();
				dialog.show();
				// Held weakly so the pending 10003 message does not keep the dialog alive; that
				// message dismisses it 1.5 seconds later if it still exists.
				integralDialog = new WeakReference<AlertDialogBuilder>(dialog);
				uiHandler.sendEmptyMessageDelayed(10003, 1500L);
				break;
			}
			break;
		case 10003:
			if (integralDialog == null || integralDialog.get() == null) {
				break;
			}
			integralDialog.get().dismiss();
			break;
		case 10004: {
			String json;
			long ttl;
			if (msg.obj instanceof ExpireSyncTask.ExpireResult) {
				ExpireSyncTask.ExpireResult expireResult = (ExpireSyncTask.ExpireResult) msg.obj;
				json = expireResult.json;
				ttl = expireResult.ttl;
			} else {
				json = "";
				ttl = 0;
			}
			appSettings.setLinkAdJson(json);
			appSettings.setLinkAdRefreshTime(ttl + System.currentTimeMillis());
			break;
		}
		case 10005: {
			// retry in one hour
			appSettings.setLinkAdRefreshTime(System.currentTimeMillis() + 3600 * 1000L);
			break;
		}
		case 10008:
			// Posted by onPause with a one-minute delay and removed again in onResume.
			followFansActions.stopSync();
			break;
		default:
			break;
		}
	}

	final void updateFollowCount(int newCount) {
		// Negative counts are clamped to 0 before the unread totals of both message loaders are
		// copied in; both loaders are created in onCreate, so this needs onCreate to have run.
		if (newCount < 0) {
			newCount = 0;
		}
		followFansInfo.messageCount = newCount;
		followFansInfo.setPrimaryUnread(messageListPrimary.getUnreadCount());
		followFansInfo.setSecondaryUnread(messageListSecondary.getUnreadCount());
		updateMessageBadge(null);
	}

	/**
	 * Icons are picked from nightMode when the tabs are built. The third tab is always tagged
	 * "audit", but it only gets the audit title and icon in an audit area; otherwise it shows the
	 * fresh variants.
	 */
	private void setupTabs() {
		List<TabSpec> tabs = new ArrayList<TabSpec>();
		tabs.add(new TabSpec("home", R.string.tab_home, nightMode ? R.drawable.ic_tab_home_night : R.drawable.ic_tab_home,
				ListItem.class, null));

		tabs.add(new TabSpec("discovery", R.string.tab_discovery, nightMode ? R.drawable.ic_tab_discovery_night
				: R.drawable.ic_tab_discovery, DiscoveryFragment.class, null));

		int iconId = nightMode ? R.drawable.ic_tab_fresh_night : R.drawable.ic_tab_fresh;
		int titleId = R.string.tab_fresh;
		if (AppData.getInstance().isAuditArea()) {
			iconId = nightMode ? R.drawable.ic_tab_audit_night : R.drawable.ic_tab_audit;
			titleId = R.string.tab_audit;
		}
		tabs.add(new TabSpec("audit", titleId, iconId, AuditFragment.class, null));

		tabs.add(new TabSpec("message", R.string.tab_message, nightMode ? R.drawable.ic_tab_msg_night : R.drawable.ic_tab_msg,
				 MessageFragment.class, null));

		setTabs(null, tabs);

		TabClickListener clk = new TabClickListener(this);
		// These names must match the TabSpec names; each indicator stores its name as a tag, which
		// onTabClicked reads back.
		for (String s : new String[] { "home", "discovery", "audit", "message" }) {
			View tab = getTabIndicator(s);
			if (tab != null) {
				tab.setTag(s);
				tab.setOnClickListener(clk);
			}
		}
	}

	/**
	 * Static entry point that gives code holding the activity a way to reach the private
	 * onTabClicked.
	 */
	static void dispatchTabClick(EssayTabActivity activity, View view) {
		activity.onTabClicked(view);
	}

	/**
	 * Shown on the home and audit tabs and hidden on discovery and message, as set in
	 * onTabClicked.
	 */
	FrameLayout topVideoHolder;

	private void onTabClicked(View v) {
		String name = (String) v.getTag();
		// 首页、发现、审核、消息的点击事件
		if ("home".equals(name)) {
			AppLog2.onEvent(this, "click_homepage", "bottom");
			topVideoHolder.setVisibility(View.VISIBLE);
		} else if ("discovery".equals(name)) {
			AppLog2.onEvent(this, "click_find", "bottom");
			// 发现模块点击后，红点消失
			appSettings.setShowDiscoveryRedPoint(false);
			updateDiscoveryDot();
			topVideoHolder.setVisibility(View.GONE);
		} else if ("audit".equals(name)) {
			AppLog2.onEvent(this, "click_review", "bottom");
			AppLog2.onEvent(this, "review_essay", "enter");
			topVideoHolder.setVisibility(View.VISIBLE);
		} else if ("message".equals(name)) {
			AppLog2.onEvent(this, "click_news", "bottom");
			MessageManager.getInstance().refresh();
			topVideoHolder.setVisibility(View.GONE);
		}

		String currentTag = tabHost.getCurrentTabTag();
		// A click on another tab switches to it; a second click on home while home is showing
		// refreshes its list with the "refresh_tab" source instead.
		if (!currentTag.equals(name)) {
			tabHost.setCurrentTabByTag(name);
		} else if ("home".equals(currentTag)) {
			Fragment fragment = getCurrentTabFragment();
			if (refreshing) {
				AppLog2.onEvent(this, "refresh_bottom", "click_refresh_bottom");
			}

			if (fragment != null && fragment instanceof ListItem) {
				((ListItem) fragment).refresh("refresh_tab");
			}
		}
	}

	/**
	 * Picks one of four badge forms: 0 hidden, 1 dot only when showDot is set, 3 the exact total
	 * for 1 to 99, and 2 the "more" text above 99. For example, 60 follows, 30 likes and 20
	 * messages give 110, so the text is notify_more. The total takes follow and like counts from
	 * info but the message count from the followFansInfo field.
	 */
	private void updateBadge(FollowFansInfo info, TextView textView) {
		int badgeType = info.showDot ? 1 : 0;
		int totalCount = info.followCount + info.likeCount + followFansInfo.messageCount;
		if (totalCount > 0 && totalCount <= 99) {
			badgeType = 3;
		} else if (totalCount > 99) {
			badgeType = 2;
		}

		if (badgeType == 0) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
			if (badgeType == 2) {
				textView.setText(R.string.notify_more);
			} else if (badgeType == 3) {
				textView.setText(String.valueOf(totalCount));
			} else {
				textView.setText("");
			}
		}
	}

	private void setRefreshing(boolean value) {
		// Does nothing until the home tab is ready; refreshing is then left unchanged, so the next
		// call still sees the old state.
		if (!isHomeTabReady())
			return;
		View homeTab = getTabIndicator("home");
		if (homeTab == null) {
			return;
		}
		ImageView indicatorIcon = (ImageView) homeTab.findViewById(R.id.indicator_icon);
		ImageView indicatorRefreshIcon = (ImageView) homeTab.findViewById(R.id.refresh_indicator);
		TextView indicatorTitle = (TextView) homeTab.findViewById(R.id.indicator_title);
		if (value && !refreshing) {
			indicatorIcon.setImageLevel(1);
			indicatorRefreshIcon.setVisibility(View.VISIBLE);
			AppLog2.onEvent(this, "refresh_bottom", "show_refresh_bottom");
			indicatorTitle.setText(R.string.tab_home_refresh);
		}

		if (!value && refreshing) {
			indicatorIcon.setImageLevel(0);
			indicatorRefreshIcon.clearAnimation();
			indicatorRefreshIcon.setVisibility(View.INVISIBLE);
			indicatorTitle.setText(R.string.tab_home);

		}

		// Assigned on every call that gets this far, including repeated calls with the same value,
		// which change no views.
		refreshing = value;
	}

	private void updateDiscoveryDot() {
		View discoveryIcon = getTabIndicator("discovery");
		View dot = discoveryIcon.findViewById(R.id.indicator_new);
		if (appSettings.isShowDiscoveryRedPoint()) {
			dot.setVisibility(View.VISIBLE);
			// The dot is resized to the message_tab_dot dimension each time it is shown.
			int pixels = getResources().getDimensionPixelSize(R.dimen.message_tab_dot);
			dot.getLayoutParams().width = pixels;
			dot.getLayoutParams().height = pixels;
		} else {
			dot.setVisibility(View.GONE);
		}

	}

	@Override
	protected View createTabIndicator(String tabName, int titleId, int iconId) {
		String title = getString(titleId);
		// Inflated without attaching, so the base class decides where the indicator goes.
		View view = inflater.inflate(R.layout.tab_indicator, tabContainer, false);
		TextView titleView = (TextView) view.findViewById(R.id.indicator_title);
		titleView.setText(title);
		ImageView iconView = (ImageView) view.findViewById(R.id.indicator_icon);
		iconView.setImageResource(iconId);
		return view;
	}

	@Override
	protected void onTabChanged(String tabName, Fragment current, Fragment previous) {
		// The badge is refreshed before super switches fragments; after that, the new tab is told
		// it was selected and the old one that it was unselected.
		if (StringUtils.equal(tabName, "message")) {
			updateMessageBadge(null);
		}
		super.onTabChanged(tabName, current, previous);
		if (current instanceof TabFragment) {
			TabFragment tabFragment = (TabFragment) current;
			tabFragment.onSelected(tabFragment);
		}
		if (previous instanceof TabFragment) {
			TabFragment tabFragment = (TabFragment) previous;
			tabFragment.onUnselected(tabFragment);
		}
	}

	/**
	 * Puts the badge back into its plain dot form: no text and a square of the message_tab_dot
	 * size.
	 */
	private void resetMessageBadge() {
		messageBadge.setText("");
		Resources res = getResources();

		ViewGroup.LayoutParams lp = messageBadge.getLayoutParams();

		if (lp != null) {
			lp.width = res.getDimensionPixelOffset(R.dimen.message_tab_dot);
			lp.height = lp.width;
		}
		messageBadge.setLayoutParams(lp);
	}

	/**
	 * The last* counters only advance while the message tab is showing, so a change keeps the
	 * badge visible on other tabs until the user opens the message tab. Follow and message changes
	 * show a plain dot. A like change shows the difference as a number, and because it is checked
	 * last its text wins. For example, with lastLikeCount 4 and 7 likes, the badge reads "3" on
	 * the home tab; opening the message tab moves lastLikeCount to 7 and hides the badge.
	 */
	public void updateMessageBadge(FollowFansInfo info) {
		if (!isHomeTabReady()) {
			return;
		}
		if (!isViewValid()) {
			return;
		}

		if (messageBadge == null) {
			View messageIcon = getTabIndicator("message");
			if (messageIcon != null) {
				messageBadge = (TextView) messageIcon.findViewById(R.id.indicator_new);
			}
		}
		if (messageBadge == null)
			return;
		// A null argument means the shared followFansInfo is used; before onCreate assigns it, the
		// method returns here.
		FollowFansInfo actualInfo = (info != null) ? info : followFansInfo;
		if (actualInfo == null) {
			return;
		}

		int follow = actualInfo.followCount;
		int like = actualInfo.likeCount;
		int letter = actualInfo.messageCount;
		boolean needShow = false;

		boolean msgTab = false;
		if (tabHost != null) {
			Fragment fragment = tabHost.getCurrentFragment();
			if (fragment instanceof MessageFragment) {
				msgTab = true;
			}
		}
		if (lastFollowCount != actualInfo.followCount) {
			resetMessageBadge();
			if (msgTab) {
				lastFollowCount = actualInfo.followCount;
			}

			needShow = true;
		}

		if (lastMessageCount != actualInfo.messageCount) {

			resetMessageBadge();
			if (msgTab) {
				lastMessageCount = actualInfo.messageCount;
			}
			needShow = true;

		}
		if (lastLikeCount != actualInfo.likeCount) {
			messageBadge.setText(String.valueOf(Math.abs(actualInfo.likeCount - lastLikeCount)));
			ViewGroup.LayoutParams lp = messageBadge.getLayoutParams();
			if (lp != null) {
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			messageBadge.setLayoutParams(lp);
			if (msgTab) {
				lastLikeCount = actualInfo.likeCount;
			}
			needShow = true;
		}
		// The badge is shown only away from the message tab and only when some count differs from
		// the last one seen there.
		if (msgTab || messageBadge == null || !needShow) {
			messageBadge.setVisibility(View.GONE);
		} else {
			messageBadge.setVisibility(View.VISIBLE);
		}

		// The current fragment may carry its own badge view, which is hidden when there is nothing
		// unread and otherwise filled by updateBadge.
		Fragment f = getCurrentTabFragment();
		if (!(f instanceof RefreshableFragment)) {
			return;
		}

		RefreshableFragment fl = (RefreshableFragment) f;
		TextView textView = fl.getBadgeView();
		if (textView == null) {
			return;
		}

		if (!actualInfo.hasUnread()) {
			textView.setVisibility(View.GONE);
			return;
		}
		updateBadge(actualInfo, textView);
	}

	/**
	 * Set in handleMsg when the points dialog is shown and read by the delayed 10003 message.
	 */
	private WeakReference<AlertDialogBuilder> integralDialog;

	@Override
	public void onBannerLoaded(boolean success, String refreshTip, List<BannerItem> banner) {
		if (success && banner != null && banner.size() > 0) {
			if (!AppData.getInstance().getRecommend().equalsIgnoreCase(refreshTip)) {
				appSettings.setRecommendNewTip(true);
			}
			appSettings.setRecommend(refreshTip);
		}
	}

	@Override
	public View getRefreshView() {
		return refreshView;

	}

	/**
	 * Counts last seen while the message tab was showing; they start at 0, so any non-zero count
	 * on first launch shows the badge.
	 */
	private int lastFollowCount;
	private int lastLikeCount;
	private int lastMessageCount;

	/**
	 * Must run after setContentView, because the holder is looked up in the inflated layout.
	 */
	private void initVideoHolder() {
		topVideoHolder = (FrameLayout) findViewById(R.id.top_video_holder);
		videoController = new PlayVideoController(this, topVideoHolder, R.layout.video_play_controller_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// nightMode and appSettings are read before super.onCreate; the window feature is
		// requested before setContentView, and the tabs and video holder are set up only after the
		// layout exists.
		if (firstLaunch) {
			AppLog2.onEvent(this, "launch_from", "enter_launch");
			firstLaunch = false;
		}
		appSettings = EssayAppData.inst();
		// Category ids 10, 11 and 12 are collected here, but nothing in this method reads the
		// list.
		ArrayList<Integer> initialChannel = new ArrayList<Integer>(4);
		initialChannel.add(10);
		initialChannel.add(11);
		initialChannel.add(12);
		nightMode = appSettings.isNightMode();
		ActivityHooks.IntegralHandler integralHandler = ActivityHooks.getIntegralHandler();
		if (integralHandler != null) {
			integralHandler.handle(this);
		}
		followFansManager = FollowFansManager.getInstance();
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		setContentView(R.layout.main_activity);
		initTabs(null, nightMode);
		initVideoHolder();

		refreshView = findViewById(R.id.refresh);
		userManager = SessionManager.getInstance();
		userManager.addLoginStateListener(this);
		appSettings.addAppDataListener(this);
		appSettings.getNotifyLoader(this, 4);
		appSettings.getNotifyLoader(this, 5);
		appSettings.getNotifyLoader(this, 6);
		followFansActions = new FollowFansActions(this, uiHandler, userManager, followFansManager, "EssayTabActivity");

		MessageManager.getInstance().start();

		adManager = new FeedHelper(this);
		appSettings.addSettingsChangeListener(this);
		String bannerVersion = appSettings.getBannerSettings().getVersion();
		String deviceParams = BannerRequestThread.getDeviceParams(this);
		new BannerRequestThread(new CallbackHandler(this), bannerVersion, deviceParams).startRequest();

		backPressHandler = new BackPressHandler(this);
		backPressHandler.init();
		// WeChat is only registered when an app id is configured.
		String weixinAppId = appSettings.getWxAppId();
		if (!StringUtils.isEmpty(weixinAppId)) {
			weChatApi = WXAPIFactory.createWXAPI(this, weixinAppId, true);
			weChatApi.registerApp(weixinAppId);
		}
		// Both message loaders share one callback, and updateFollowCount reads the unread counts
		// of both.
		messageListPrimary = appSettings.getMessageLoader(this, false, 10);
		messageListSecondary = appSettings.getMessageLoader(this, false, 11);

		messageCallback = new MessageCallbackImpl(this);
		messageListPrimary.setCallback(messageCallback);
		messageListSecondary.setCallback(messageCallback);

		if (System.currentTimeMillis() > appSettings.getLinkAdRefreshTime()) {
			// time to update linkAdTime
			new ExpireSyncTask(uiHandler).start();
		}
		activityListener = new ActivityListener(this);
		addActivityListener(activityListener);
		setupTabs();

		// Registered on the shared info object; onDestroy removes this listener again.
		followFansInfo = followFansManager.getInfo();
		followFansInfo.listeners.add(this);
		updateMessageBadge(null);
		updateDiscoveryDot();

		MediaSelectionManager.getInstance().prepare();

		refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.refresh);
		refreshIndicatorAnimation = AnimationUtils.loadAnimation(this, R.anim.refresh);
		// Created last, so category callbacks that arrive before onCreate finishes would find no
		// set.
		pendingChannelIds = new HashSet<Integer>();
	}

	ActivityListener activityListener;

	/**
	 * Releases what onCreate set up and resets media selection the same way a logout does.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backPressHandler != null)
			backPressHandler.destroy();
		if (adManager != null) {
			adManager.release();
			adManager = null;
		}
		followFansInfo.listeners.remove(this);
		followFansActions.stopSync();
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			popupWindow = null;
		}

		MediaSelectionManager.getInstance().reset();
		MediaSelectionManager.getInstance().cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		long homeDuration = EssayStats.getHomeDuration();
		if (homeDuration > 0) {
			EssayStats.onEvent("essay_launch", "home_duration", homeDuration);
		}
		MessageManager.getInstance().refresh();
		// The check means a resume without a pause in between still leaves only one registration.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		appSettings.startSyncTask(this);
		appSettings.checkSettingsUpdate(this);
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The tab name is removed after use, so later resumes of the same intent do not switch
			// tabs again.
			fromNotification = intent.getBooleanExtra("from_notification", false);
			String tabName = intent.getStringExtra("tab_name");
			if (!StringUtils.isEmpty(tabName)) {
				tabHost.setCurrentTabByTag(tabName);
				intent.removeExtra("tab_name");
			}
		}
		SplashAdActivity.showIfNeeded(this, SimpleAdActivity.class, fromNotification);
		if (messageListPrimary != null) {
			messageListPrimary.refresh();
		}
		if (messageListSecondary != null) {
			messageListSecondary.refresh();
		}

		ChannelRepository repository = ChannelRepository.getInstance(this);
		repository.load();
		repository.sync();

		MessageManager.getInstance().addListener(this);
		// Cancels the stop queued by onPause, so syncing continues when the user returns within a
		// minute.
		uiHandler.removeMessages(10008);
		if (userManager.isLogin()) {
			followFansActions.startSync();
		}

		ChannelSyncManager.getInstance(this).check();
		FFmpegManager.getInstance(this).tryCheckFFmepgVersion();
		updateDiscoveryDot();

	}

	/**
	 * Holds a tab name from onNewIntent until the tabs are ready; onResumeFragments applies it and
	 * clears it.
	 */
	private String tabNameExtra;

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (!StringUtils.isEmpty(tabNameExtra)) {
			tabHost.setCurrentTabByTag(tabNameExtra);
			tabNameExtra = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		MessageManager.getInstance().pause();
		MessageManager.getInstance().removeListener(this);
		// stop syncing if the activity stays paused for a minute
		uiHandler.sendEmptyMessageDelayed(10008, 60000);
	}

	@Override
	public VideoController getVideoController() {
		return videoController;
	}

	@Override
	public void onBackPressed() {

		// The video controller gets first claim on back, then backPressHandler; the default
		// behaviour only runs if no handler was created.
		if (videoController.handleBackPressed()) {
			return;
		}
		if (backPressHandler != null) {
			backPressHandler.handleBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	private PopupWindow popupWindow;

	@Override
	public void close() {
		finish();
	}

	@Override
	public void onSettingsChanged() {
		if (!isActive()) {
			return;
		}
	}

	@Override
	public void onAppDataChanged() {
		// Recreating reruns onCreate, so nightMode, the tab icons and the listeners are rebuilt
		// from the new data.
		recreate();
	}

	/**
	 * Runs the event's action against this activity; events only arrive while it is registered,
	 * between onResume and onPause.
	 */
	public void onEvent(ActivityCallbackEvent event) {

		event.run(this);
	}

	@Override
	public int getTabHostId() {
		return android.R.id.tabhost;
	}

	@Override
	public int getTitleBarColor() {
		if (appSettings.isNightMode()) {
			return getResources().getColor(R.color.title_bar_bg_night);
		} else {
			return getResources().getColor(R.color.title_bar_bg_day);
		}
	}

	private MessageListLoader messageListPrimary;
	private MessageListLoader messageListSecondary;

	public void onEvent(RefreshStateEvent event) {

		// A start is accepted only for the selected category, while a stop is always accepted.
		// With index 2 selected, a start for category 5 is ignored but a stop for 5 still clears
		// the indicator.
		if ((event.refreshing && appSettings.getSelectedIndex() == event.categoryId) || !event.refreshing) {
			setRefreshing(event.refreshing);
			if (event.refreshing) {
				pendingChannelIds.add(event.categoryId);
			}
		}
	}

	public void onEvent(RefreshButtonEvent event) {
		// The button is hidden if either the event or RefreshButtonHelper reports it hidden.
		refreshView.setVisibility(event.isHidden() || RefreshButtonHelper.isHidden(refreshView) ? View.GONE : View.VISIBLE);
	}

	public void onEvent(ChannelRepository.ChannelUpdateEvent event) {
		if (isViewValid()) {
			updateDiscoveryDot();
		}
	}

	@Override
	protected boolean enableSlideBack() {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The tab name comes from the new intent; it is applied at once if the tabs are ready,
		// otherwise onResumeFragments applies it.
		if (intent != null && tabHost != null) {
			tabNameExtra = intent.getStringExtra("tab_name");
			if (isHomeTabReady() && !StringUtils.isEmpty(tabNameExtra)) {
				tabHost.setCurrentTabByTag(tabNameExtra);
				tabNameExtra = null;
			}
		}
	}

}
