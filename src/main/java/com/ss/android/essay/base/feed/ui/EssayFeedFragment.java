/*
 * Shows a scrolling feed list with pull-to-refresh, paging, a time-based banner marker, tips, and
 * saved scroll state. loadMore and autoRefresh build a FeedQuery, increment requestId and start a
 * FeedQueryThread with uiHandler. onFeedLoaded applies a result only when its requestId matches
 * the latest one, then merges it into feedItems and updates the listPosition flags. lastLoadTime,
 * maxLoadedTime and listPosition decide where the banner marker goes, which times the next query
 * uses, and what onPause persists for loadCachedData and onResume. Login changes, badge counts and
 * poll refreshes arrive through listener and handler callbacks and update the same feedItems list.
 */
package com.ss.android.essay.base.feed.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.event.FeedEvent;
import com.ss.android.essay.base.event.ItemDeleteEvent;
import com.ss.android.essay.base.event.RefreshFeedEvent;
import com.ss.android.essay.base.feed.adapter.multipart.bar.BarFeedAdapter;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedPoll;
import com.ss.android.essay.base.feed.data.PollItem;
import com.ss.android.essay.base.feed.feedloader.FeedBadgeThread;
import com.ss.android.essay.base.feed.feedloader.FeedQuery;
import com.ss.android.essay.base.feed.feedloader.FeedQueryThread;
import com.ss.android.essay.base.feed.feedloader.PollRefreshThread;
import com.ss.android.essay.base.main.MainPageCallback;
import com.ss.android.essay.base.video.VideoPlayer;
import com.ss.android.essay.base.video.VideoPlayerProvider;
import com.ss.android.essay.base.widget.LoadingView;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.ugc.live.core.ui.feed.widget.BannerSwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EssayFeedFragment extends BaseFeedFragment implements MessageHandler.LoadMoreListener, MainPageCallback, LoginStateListener {

    /**
     * Static, so every instance shares it. onFeedLoaded increments it once for each non-initial
     * refresh that returns items.
     */
    public static int loadCount = 0;
    /**
     * Static and shared by all instances. It is cleared after the cell type 1001 item is inserted
     * once, on login, or when a non-initial refresh query has category key -10002.
     * onAccountRefresh sets it back to true when the session is logged out.
     */
    public static boolean insertGuideEnabled = true;
    /**
     * Starts true so the first checkResumeRefresh runs loadInitialData. checkDataConsistency sets
     * it back to true, and checkResumeRefresh clears it after reloading.
     */
    protected boolean needsReload = true;
    /**
     * When true, refreshPollStates and the poll refresh thread in onAccountRefresh are skipped.
     */
    protected boolean stopped = false;
    /**
     * Set in onSetAsPrimaryPage only when the activity implements RefreshCallback. Held weakly, so
     * the fragment does not keep that activity reachable.
     */
    protected WeakReference<RefreshCallback> primaryPageRef;
    protected WeakReference<EssayListCallback> primaryActivityRef;
    protected SwipeRefreshLayout refreshLayout;
    protected View errorLayout;
    protected TextView errorTip;
    protected View errorButton;
    protected ImageView emptyImage;
    protected View refreshTipLayout;
    protected View refreshTipClose;
    protected LoadingView loadingView;
    /**
     * Online-time boundary used to place the banner marker. insertBanner negates it after placing
     * the marker: 1000 becomes -1000, and no positive online time is <= -1000, so the marker is
     * not placed by time again. saveLastTime stores the absolute value.
     */
    protected long lastLoadTime;
    /**
     * Greatest first-item online time seen so far. updateTimestamps only ever raises it.
     */
    protected long maxLoadedTime;
    BannerSwipeRefreshLayout.RefreshListener bannerRefreshListener = new BannerRefreshListener(this);
    /**
     * removeBanner drops the marker only while its index is below this value, which here means
     * index 0.
     */
    private int headerCount = 1;
    MessageHandler handler = new MessageHandler(this);
    /**
     * Weak reference to the marker item, which has cell type 0. insertBanner creates a new marker
     * whenever the reference is missing or has been cleared.
     */
    private WeakReference<EssayItem> pendingBannerRef;
    PopupWindow commentGuidePopup;
    /**
     * Posted by scheduleTipRefresh and checkResumeRefresh on handler. onStop removes it together
     * with all other handler callbacks.
     */
    Runnable refreshRunnable = new TipRefreshRunnable(this);

    /**
     * savedPosition below 0 means there is nothing to restore. If the first visible item is not in
     * feedItems, indexOf gives -1, which differs from any saved index, so a restore is requested.
     */
    private boolean isPositionChanged() {
        boolean needsRestore = false;

        if(savedPosition >= 0 && adapter != null) {
            EssayItem e = adapter.getFirstVisibleItem(listView);
            int currentPos = feedItems == null ? 0 : feedItems.indexOf(e);
            if(currentPos != savedPosition) needsRestore = true;
        }

        return needsRestore;
    }
    
    private void scheduleCommentGuide() {
        // The guide is posted 600 ms later, and only when neither of the two appData guide flags
        // is already set.
        if(!appData.isShareHotCommentGuideShow() && !appData.isFirstDislikeShow()) {
            uiHandler.postDelayed(new GuideRunnable(this), 600);
        }
    }

    /**
     * 显示评论引导 popup
     */
    boolean showCommentGuide() {
        // Picks the first item whose essay has at least one comment and anchors the popup on the
        // item after it. If no item has comments, commentPos stays equal to the size and nothing
        // is shown. Returns true only when the popup is actually shown.
        if(feedItems != null && !feedItems.isEmpty()) {
            // 找到评论位置
            int commentPos = feedItems.size();
            for(int i = 0; i < feedItems.size(); i++) {
                EssayItem ei = feedItems.get(i);
                Essay e = ei.essay;
                boolean hasComments = e.comments != null && e.comments.size() > 0;
                if(hasComments) {
                    commentPos = i;
                    break;
                }
            }

            if(commentPos + 1 < feedItems.size()) {
                // The adapter position is shifted by the header count minus 2 and must fall in the
                // visible range so that getChildAt gets a valid index. Example: first visible 5,
                // position 7 gives child index 2.
                int position = adapter.getItemPosition(feedItems.get(commentPos + 1)) + listView.getHeaderViewsCount() - 2;
                int first = listView.getFirstVisiblePosition();
                int last = listView.getLastVisiblePosition();
                if(position >= first && position <= last) {
                    View targetView = listView.getChildAt(position - first);
                    if(targetView != null) {
                        Resources res = context.getResources();
                        
                        // 引导 popup
                        View v = LayoutInflater.from(context).inflate(R.layout.popup_share_comment_guide, null);
                        commentGuidePopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        commentGuidePopup.setOutsideTouchable(true);
                        commentGuidePopup.setFocusable(true);
                        commentGuidePopup.setBackgroundDrawable(new BitmapDrawable(res, ""));
                        v.setOnClickListener(new GuidePopupClickListener(this));

                        // 计算位置
                        int[] location = new int[2];
                        targetView.getLocationInWindow(location);
                        int y = location[1];
                        int leftPadding = (int) ToastUtils.dip2Px(context, 32.0F);
                        int topPadding = (int) ToastUtils.dip2Px(context, 60.0F);

                        if(isViewActive()) {
                            // Vertical offset is the target's window y plus 32dp minus 60dp, so
                            // the popup sits 28dp above the target's top edge.
                            commentGuidePopup.showAtLocation(targetView, Gravity.TOP | Gravity.CENTER, 0, y + leftPadding - topPadding);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Returns the online time of the first non-null item whose cell type is not 5, even if that
     * time is 0. Returns 0 when the list is null or has no such item.
     */
    private long getFirstItemTime() {
        long base = 0;
        if(feedItems != null) {
            for(EssayItem ei : feedItems) {
                if(ei != null && 5 != ei.cellType) {
                    base = ei.getOnlineTime();
                    break;
                }
            }
        }
        return base;
    }

    /**
     * checkResumeRefresh reads lastTipTime to work out how long to wait before the next tip
     * refresh.
     */
    private void markRefreshed() {
        showTip(listPosition.refreshTip);
        listPosition.lastTipTime = System.currentTimeMillis();
    }

    /**
     * Only a marker sitting at the head of feedItems is removed. A marker further down stays where
     * insertBanner placed it.
     */
    private void removeBanner() {
        if(pendingBannerRef != null && pendingBannerRef.get() != null) {
            if(feedItems != null) {
                int position = feedItems.indexOf(pendingBannerRef.get());
                if(position != -1 && position < headerCount) {
                    feedItems.remove(position);
                }
            }
        }
    }

    @Override
    protected boolean shouldShowBanner() {
        return false;
    }

    private void refreshItemVisibility() {
        if(!isUserVisible() || adapter == null) return;
        adapter.refreshVisibleItems(listView);
    }

    /**
     * Asks for a badge count newer than listPosition.topTime. handleMsg reads the returned
     * BadgeInfo under message what 10, and displayType 1 shows the tip at once.
     */
    void requestFeedData(int displayType) {
        FeedBadgeThread.BadgeInfo badgeInfo = new FeedBadgeThread.BadgeInfo(listPosition.topTime, categoryId, level);
        badgeInfo.displayType = displayType;
        FeedBadgeThread badgeThread = new FeedBadgeThread(context.getApplicationContext(), handler, badgeInfo);
        badgeThread.start();
    }

    /**
     * 更新 lastLoadTime 与 maxLoadedTime
     */
    private void updateTimestamps(List<EssayItem> items, boolean updateLastLoadTime) {
        // newTime is the first non-zero online time, skipping null items and cell type 5. When
        // asked, lastLoadTime takes the previous maximum before that maximum is raised. Example:
        // maxLoadedTime 100, first time 150, flag true gives lastLoadTime 100 and maxLoadedTime
        // 150.
        long newTime = 0;
        for(EssayItem ei : items) {
            if(ei == null || ei.cellType == 5) continue;
            long time = ei.getOnlineTime();
            if(time != 0) {
                newTime = time;
                break;
            }
        }

        if(updateLastLoadTime && maxLoadedTime != 0) {
            lastLoadTime = maxLoadedTime;
        }

        if(newTime > maxLoadedTime) {
            maxLoadedTime = newTime;
        }
    }

    private void prepareRefresh(boolean immediate) {
        // Taking topTime from the new head of the list makes the next badge request count only
        // items newer than what is already shown.
        listPosition.topTime = getFirstItemTime();
        listPosition.newCount = 0;
        listPosition.refreshTip = "";
        scheduleTipRefresh(immediate);
    }

    private void scheduleTipRefresh(boolean immediate) {
        // Removing the callback first keeps at most one refreshRunnable pending on handler.
        handler.removeCallbacks(refreshRunnable);
        if(immediate) {
            handler.post(refreshRunnable);
            return;
        }
        handler.postDelayed(refreshRunnable, appData.getFeedTipRefreshInterval());
    }

    private void refreshPollStates() {
        // Runs only while not stopped and logged in. For each cell type 9 item whose essay is a
        // FeedPoll, it calls refresh on every poll detail that has a state.
        if(!stopped && SessionManager.getInstance().isLogin()) {
            for(EssayItem entry : feedItems) {
                if(entry != null) {
                    if(9 == entry.cellType && entry.essay instanceof FeedPoll) {
                        FeedPoll poll = (FeedPoll) entry.essay;

                        List<PollItem> items = poll.pollItems;
                        if(items != null && !items.isEmpty()) {
                            for(PollItem pit : items) {
                                if(pit == null) continue;
                                PollItem.Detail item = pit.detail;
                                if(item != null && item.state != null) {
                                    item.state.refresh();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected List<EssayItem> filterRepetition(List<EssayItem> src) {
        // When feedType is 50 and getNewItems returned fewer items than the non-empty source, the
        // difference is logged. Example: src 20, dst 17 logs a repetition count of 3 for the
        // category id.
        List<EssayItem> dst = ListDiffUtils.getNewItems(feedItems, src);
        if(50 == feedType && src != null && dst != null) {
            if(src.size() != 0 && src.size() > dst.size()) {
                int repeatCount = src.size() - dst.size();
                AppLog2.onSimpleEvent(getActivity(), "repetition", String.valueOf(categoryId), repeatCount, 0);
            }
        }

        return dst;
    }

    /**
     * Hook with an empty body here. onFeedLoaded calls it with fq.minTime on every successful
     * refresh result.
     */
    protected void onLastTimeLoaded(long lastPosTime) {
    }

    @Override
    public void pullRefresh() {
        refresh(true);
    }

    @Override
    protected void putPlayPosition(Intent intent, EssayItem item) {
        super.putPlayPosition(intent, item);
        
        final VideoPlayer player = VideoPlayerProvider.get(context);
        if(player != null) {
            Object obj = player.getPlayingItem();
            if(obj instanceof Essay) {
                Essay e = (Essay) obj;
                if(e == item.essay && player.isPlaying()) {
                    intent.putExtra("start_play_pos", player.getPlayPosition());
                }
            }
        }
    }

    /**
     * When appData reports a refresh is needed, all saved positions are cleared instead of saved.
     * Otherwise the first visible index and the feedItems list itself are stored under the list
     * key. Key -10002 skips saveLastTime.
     */
    protected void saveListState() {
        if(appData.isNeedRefresh()) {
            appData.clearListPositions();
        } else {
            if(listPosition != null && adapter != null) {
                int key = getListKey();
                EssayItem item = adapter.getFirstVisibleItem(listView);
                int index = feedItems == null ? 0 : feedItems.indexOf(item);
                listPosition.position = index;
                listPosition.items = feedItems;
                appData.saveListPosition(key, listPosition);
            }
        }
        
        saveReadPosition();
        if(-10002 != getListKey()) {
            saveLastTime();
        }
    }

    protected boolean supportsRestorePosition() {
        return true;
    }

    protected void applyCategoryParams(FeedQuery fq) {
        // Called by both loadMore and autoRefresh after the query is built. It sets nearby for
        // feedType 50 or 64.
        if(50 == feedType || 64 == feedType) {
            fq.nearby = true;
        }
    }

    /**
     * Only ever sets needsReload, never clears it. A reload is needed when the feed is empty or
     * the adapter's data count differs from feedItems.
     */
    protected void checkDataConsistency() {
        if(feedItems == null || feedItems.size() <= 0) {
            needsReload = true;
        } else {
            if(feedItems != null) {
                if(feedItems.size() != adapter.getDataCount()) {
                    needsReload = true;
                }
            }
        }
    }

    protected String getTabName() {
        return "bar";
    }

    @Override
    public void setUserVisibleHintCompat(boolean isVisibleToUser) {
        // Besides the base behaviour, it tells the adapter that the list was shown or hidden.
        Logger.d("EssayBaseFragment", "setUserVisibleHintCompat called and visible is " + isVisibleToUser);
        super.setUserVisibleHintCompat(isVisibleToUser);

        if(adapter != null && listView != null) {
            if(!isVisibleToUser) {
                adapter.onListHidden(listView);
                return;
            }
            adapter.onListShown(listView);
        }
    }

    protected void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * The swipe spinner runs from the list's top padding down to that padding plus the
     * progress-end dimension. The header's top margin is set to the same end value. Example:
     * padding 0 and a 64px dimension give offsets 0 to 64 and a 64px margin.
     */
    protected void updateRefreshOffset() {
        int offset = getListPaddingTop();
        int progressEnd = offset + getResources().getDimensionPixelOffset(R.dimen.swipepefresh_progress_end);

        if(refreshLayout != null) {
            refreshLayout.setProgressViewOffset(false, offset, progressEnd);
        }

        if(headerView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
            if(params != null) {
                params.setMargins(0, progressEnd, 0, 0);
                headerView.setLayoutParams(params);
            }
        }
    }

    /**
     * On login it removes the cell type 1001 item (the last one found, if there are several) and
     * disables its insertion. It then collects every poll detail so that PollRefreshThread can
     * reload them through PollUpdateCallback. On logout it only re-enables insertion. With no
     * active view, nothing changes.
     */
    @Override
    public void onAccountRefresh(boolean success, int errorRes) {
        if(!isViewActive()) return;
        if(sessionManager.isLogin()) {
            // 清除引导项
            EssayItem guideItem = null;
            List<PollItem.Detail> pollItems = new ArrayList<PollItem.Detail>();
            for(EssayItem ei : feedItems) {
                if(ei == null) continue;

                if(ei.cellType == 1001) {
                    guideItem = ei;
                }

                if(9 == ei.cellType && ei.essay instanceof FeedPoll) {
                    List<PollItem> items = ((FeedPoll) ei.essay).pollItems;
                    if(items != null && !items.isEmpty()) {
                        for(PollItem pit : items) {
                            if(pit == null) continue;
                            PollItem.Detail item = pit.detail;
                            if(item != null) {
                                pollItems.add(item);
                            }
                        }
                    }
                }
            }

            if(guideItem != null) {
                feedItems.remove(guideItem);
            }

            insertGuideEnabled = false;

            if(!pollItems.isEmpty() && !stopped) {
                MessageHandler pollHandler = new MessageHandler(new PollUpdateCallback(this));
                PollRefreshThread pollThread = new PollRefreshThread(context, pollItems, pollHandler);
                pollThread.start();
            }

            onDataChanged();
        } else {
            insertGuideEnabled = true;
        }
    }

    protected void checkResumeRefresh() {
        // Consistency is checked first so that needsReload is up to date. A hidden fragment keeps
        // needsReload true until it is resumed while visible.
        checkDataConsistency();

        if(needsReload && !isHidden()) {
            loadInitialData();
            needsReload = false;
        } else {
            if(isPositionChanged()) {
                restoreSavedPosition();
            }
        }

        // For feedType 50 the tip refresh waits only for what is left of the interval. Example: a
        // 600000 ms interval with the last tip 200000 ms ago gives a 400000 ms delay.
        if(!feedItems.isEmpty() && feedType == 50) {
            long interval = appData.getFeedTipRefreshInterval();
            long now = System.currentTimeMillis();
            long last = listPosition.lastTipTime;
            handler.postDelayed(refreshRunnable, interval - (now - last));
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // A badge is stored only when its count is positive and its tips text is non-empty.
        // Otherwise displayType 1 shows the tip now, and other types leave it for markRefreshed to
        // show later.
        if(10 == msg.what && msg.obj instanceof FeedBadgeThread.BadgeInfo) {
            FeedBadgeThread.BadgeInfo badgeInfo = (FeedBadgeThread.BadgeInfo) msg.obj;
            if(badgeInfo.count > 0 && !StringUtils.isEmpty(badgeInfo.tips)) {
                listPosition.newCount = badgeInfo.count;
                listPosition.refreshTip = badgeInfo.tips;
                if(1 == badgeInfo.displayType) {
                    markRefreshed();
                }
            }
        }
    }

    @Override
    public void onFeedLoaded(boolean success, FeedQuery fq) {
        // A result whose requestId is older than the latest query is dropped, so only the newest
        // loadMore or autoRefresh result is applied.
        if(!isViewActive()) return;
        if(fq == null) return;
        if(fq.requestId != requestId) return;

        isLoading = false;

        if(!success) {
            // Error code 19 stays silent while items are already on screen. Every other failure,
            // and 19 with an empty list, shows the mapped error string.
            if (fq.errorCode != 19 || feedItems.size() <= 0) {
                int id = ListDiffUtils.getErrorStringId(fq.errorCode);
                String s = getString(id);
                showTip(s);
            }

            if(isRefreshRequest) {
                stopRefreshing();
            }

            isRefreshRequest = false;
            updateEmptyState(false);
            return;
        }

        if(isRefreshRequest) {
            onLastTimeLoaded(fq.minTime);
        }

        // The mergeItems result becomes newItems, which every later step in this method works on.
        List<EssayItem> newItems = appData.mergeItems(fq.essays, false);

        boolean hasError = false;
        int restorePosition = fq.restorePosition;

        if(isRefreshRequest) {
            if(!newItems.isEmpty()) {
                // A non-empty refresh replaces the list, rather than prepending to it, when there
                // is no minimum time or when a remote result says more remain.
                if(fq.minTime <= 0 || (!fq.local && fq.hasMore)) {
                    feedItems.clear();
                }
            }

            if(!feedItems.isEmpty()) {
                newItems = filterRepetition(newItems);
            }

            // A local result sets needFullRefresh, so loadMore's next refresh sends lastTime 0
            // instead of the head item's time.
            if(newItems.size() > 0) {
                if(fq.local) {
                    listPosition.needFullRefresh = true;
                    listPosition.hasMore = true;
                    listPosition.hasMoreRemote = true;
                } else if(fq.hasMore) {
                    listPosition.hasMoreRemote = true;
                    listPosition.needFullRefresh = false;
                    listPosition.hasMore = true;
                }

                if(!fq.initial) {
                    loadCount++;

                    if(fq.getCategoryKey() == -10002) {
                        insertGuideEnabled = false;
                    }

                    // Inserts one cell type 1001 item at index min(10, size). Example: 6 new items
                    // puts it at index 6, the end; 25 puts it at index 10. The static flag limits
                    // this to once until logout.
                    if((insertGuideEnabled) && !sessionManager.isLogin()) {
                        int pos = Math.min(10, newItems.size());
                        EssayItem guideItem = new EssayItem(1001);
                        newItems.add(pos, guideItem);
                        insertGuideEnabled = false;
                    }
                }

                if(-10002 != getListKey()) {
                    if(feedItems.isEmpty() && fq.initial) {
                        insertBanner(newItems, false);
                    }

                    if(!fq.initial && !fq.hasMore) {
                        insertBanner(newItems, true);
                    }

                    // fq.hasMore is passed as the flag, so lastLoadTime moves to the old maximum
                    // only when the server reports more items.
                    if((maxLoadedTime == 0 || !fq.initial)) {
                        updateTimestamps(newItems, fq.hasMore);
                    }
                }

                for(EssayItem ei : feedItems) {
                    if(ei == null || ei.cellType == 0) continue;
                    newItems.add(ei);
                }

                feedItems.clear();
                feedExtra = fq.extra;
                if(fq.extra != null) {
                    showExtraInfo();
                }
                
                if(!fq.initial) {
                    String tip = fq.tip;
                    if(!StringUtils.isEmpty(tip) && isCacheEnabled()) {
                        listPosition.lastTipTime = System.currentTimeMillis();
                        showTip(tip);
                    }
                    
                    scheduleRefreshAfterLoad();
                }
            } else {
                // A local empty result sets hasError, so updateEmptyState(false) shows the timeout
                // image instead of the empty-list image.
                if(fq.local) {
                    showTip(getString(R.string.network_unavailable));
                    hasError = true;
                } else {
                    feedExtra = fq.extra;
                    if(fq.extra == null) {
                        if (!StringUtils.isEmpty(fq.tip)) {
                            listPosition.lastTipTime = System.currentTimeMillis();
                            showTip(fq.tip);
                        }
                    } else {
                        showExtraInfo();
                    }
                }
            }
        } else {
            // Load-more path. hasMore is true only for a non-empty page and is forced false when a
            // remote result says no more remain. A local page leaves hasMoreRemote unchanged and
            // forces a full refresh later.
            newItems = filterRepetition(newItems);

            boolean hasMore = false;

            if(!newItems.isEmpty()) {
                hasMore = true;
                if (!fq.initial && getListKey() != -10002) {
                    insertBanner(newItems, false);
                }
            }

            if(!fq.local && !fq.hasMore) {
                hasMore = false;
            }

            listPosition.hasMore = hasMore;
            if(!fq.local) {
                listPosition.hasMoreRemote = hasMore;
            }

            if(hasMore && fq.local) {
                listPosition.needFullRefresh = true;
            }

            // Appending a page never triggers a scroll restore.
            restorePosition = -1;
        }

        if(!newItems.isEmpty()) {
            feedItems.addAll(newItems);
            onDataChanged();
            boolean positionRestored = false;
            // The saved position is restored only when it is above 0 and still inside the merged
            // list. Otherwise AfterRefreshRunnable is posted instead.
            if(isRefreshRequest && restorePosition > 0 && restorePosition < feedItems.size()) {
                int headerSize = listView.getHeaderViewsCount();
                int target = adapter == null ? 0 : adapter.getItemPosition(feedItems.get(restorePosition));

                if(supportsRestorePosition()) {
                    showTip(getString(R.string.hint_position_restored));
                    uiHandler.postDelayed(new SetSelectionRunnable(this, target + headerSize), 10);
                    positionRestored = true;
                }
            }
            if(isRefreshRequest && !positionRestored) {
                uiHandler.postDelayed(new AfterRefreshRunnable(this), 10);
            }
        }

        if(isRefreshRequest && feedType == 50) {
            prepareRefresh(fq.initial);
        }

        // shouldShowBanner returns false here, so the refresh flag is always cleared. A subclass
        // returning true gets a chained loadMore after an initial refresh, with the flag still
        // set.
        if(isRefreshRequest) {
            if(shouldShowBanner() && fq.initial) {
                loadMore();
            } else {
                isRefreshRequest = false;
            }
        }
        
        updateEmptyState(!hasError);
    }

    /**
     * Returns true only when a new marker had to be created. In non-append mode the marker goes
     * before the first item whose non-zero time is <= lastLoadTime, or after it when that item has
     * cell type 5. Example: lastLoadTime 1000 and times [1300, 1200, 900] give [1300, 1200,
     * marker, 900]. If no item qualifies, the marker is not added at all.
     */
    protected boolean insertBanner(List<EssayItem> items, boolean isAppend) {
        boolean inserted = false;

        if(items != null && !items.isEmpty()) {
            if(pendingBannerRef == null || pendingBannerRef.get() == null) {
                pendingBannerRef = new WeakReference<EssayItem>(new EssayItem(0, getListKey()));
                inserted = true;
            }

            EssayItem dummyBanner = pendingBannerRef.get();
            
            if(!isAppend) {
                int size = items.size();
                for(int i = 0; i < size; i++) {
                    EssayItem item = items.get(i);
                    if(item == null || item.getOnlineTime() == 0) {
                        continue;
                    }

                    // Returning right after items.add keeps the loop from reading the shifted
                    // list. Negating lastLoadTime stops later scans from matching again.
                    if(item.getOnlineTime() <= lastLoadTime) {
                        if(dummyBanner != null) {
                            feedItems.remove(dummyBanner);
                            if(item.cellType == 5) {
                                items.add(i + 1, dummyBanner);
                            } else {
                                items.add(i, dummyBanner);   
                            }
                        }

                        lastLoadTime = -lastLoadTime;

                        return inserted;
                    }
                }
            } else {
                if(dummyBanner != null) {
                    feedItems.remove(dummyBanner);
                    items.add(dummyBanner);
                }
            }
        }

        return inserted;
    }

    @Override
    protected ListView createListView(View root, LayoutInflater inflater) {
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        int bgColor = R.color.s4;
        if(AppData.getInstance().isNightMode()) {
            bgColor = R.color.s4_night;
        }
        
        refreshLayout.setColorSchemeColors(getResources().getColor(bgColor));
        return (ListView) root.findViewById(R.id.listview);
    }

    /**
     * Reports the loading state and result to the primary page first. While loading, the empty and
     * error views are hidden and loadingView appears only for an empty list. After loading, the
     * empty image appears only when feedItems is empty.
     */
    protected void updateEmptyState(boolean hasData) {
        if(primaryPageRef != null) {
            RefreshCallback page = primaryPageRef.get();
            if(page != null) {
                page.onRefreshStateChanged(isLoading);
                page.onCategoryLoaded(getListKey(), hasData);
            }
        }

        if(!isLoading) {
            if(loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }

            stopRefreshing();

            if (!feedItems.isEmpty()) {
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
            } else {
                emptyImage.setVisibility(View.VISIBLE);
                // hasData false shows the timeout image and true the empty-list image. The night
                // drawables are used in night mode.
                if (!hasData) {
                    if(appData.isNightMode()) {
                        emptyImage.setImageResource(R.drawable.ugc_tip_timeout_night);
                    }else {
                        emptyImage.setImageResource(R.drawable.ugc_tip_timeout);
                    }
                } else {
                    if(!appData.isNightMode()) {
                        emptyImage.setImageResource(R.drawable.ugc_tip_empty_list);
                    }else {
                        emptyImage.setImageResource(R.drawable.ugc_tip_empty_list_night);
                    }
                }
            }
        } else {
            emptyImage.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);

            if(this.feedItems.isEmpty() && loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void reportRefreshEvent(String event) {
        // The tab name is used as the event category, so every refresh event is logged under
        // "bar".
        AppLog2.onEvent(getActivity(), getTabName(), event);
    }

    @Override
    protected void initCategory() {
        // feedType 50 turns on repetition logging, tip refreshes, the nearby query flag and
        // prepareRefresh after each refresh.
        feedType = 50;
    }

    /**
     * While a load is running this only shows a toast and returns. needTip shows the spinner and
     * scrolls to the top. Levels 3 to 6 each log their own pull-down event, and other levels log
     * none.
     */
    public void refresh(boolean needTip) {
        if(refreshLayout == null) return;
        if(refreshTipLayout != null) {
            if(refreshTipLayout.getVisibility() == View.VISIBLE) {
                hideRefreshTip();
            }
        }

        if(isLoading) {
            String s = getString(R.string.downloading_in_progress);
            showTip(s);
            return;
        }

        if(needTip) {
            if(!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
            listView.setSelection(0);
        } else {
            refreshLayout.setRefreshing(false);
        }

        isRefreshRequest = true;
        loadMore();
        
        if(3 == level) {
            reportRefreshEvent("hesitate_refresh_pulldown");
        } else if(4 == level) {
            reportRefreshEvent("new_refresh_pulldown");
        } else if(5 == level) {
            reportRefreshEvent("hot_refresh_pulldown");
        } else if(6 == level) {
            reportRefreshEvent("recommend_refresh_pulldown");
        }
    }

    @Override
    protected void loadMore() {
        if(errorLayout == null) {
            return;
        }
        errorLayout.setVisibility(View.GONE);

        // 无数据不停重试
        if(feedItems.isEmpty()) {
            isRefreshRequest = true;
        }

        boolean localOnly = false;
        // Offline, a refresh gives up with a no-connection tip when items already exist or nothing
        // more is cached, and otherwise queries local data only. An offline page load continues
        // only while listPosition.hasMore is true.
        if(!NetworkUtils.isNetworkAvailable(context)) {
            if(isRefreshRequest) {
                if(!feedItems.isEmpty() || (feedItems.isEmpty() && !listPosition.hasMore)) {
                    stopRefreshing();
                    isRefreshRequest = false;
                    String s = getString(R.string.ss_error_no_connections);
                    showTip(s);

                    if(primaryPageRef != null) {
                        RefreshCallback page = primaryPageRef.get();
                        if(page != null) {
                            page.onRefreshStateChanged(false);
                            page.onCategoryLoaded(getListKey(), false);
                        }
                    }

                    return;
                }
            } else {
                if(!listPosition.hasMore) {
                    return;
                }
            }

            localOnly = true;
        } else {
            // Online, a page load stops once neither remote nor local data has more items.
            if(!isRefreshRequest && !listPosition.hasMoreRemote && !listPosition.hasMore) {
                return;
            }
        }

        isLoading = true;

        updateEmptyState(false);

        long lastTime = 0;
        long firstTime = 0;
        boolean isWaitingTipVisible = false;
        // A refresh sends the first positive online time from the head of the list; a page load
        // sends the first positive time scanning back from the tail. Example: head times [0, 0,
        // 500, 400] give lastTime 500.
        if(isRefreshRequest) {
            if(!feedItems.isEmpty() && !listPosition.needFullRefresh) {
                int size = feedItems.size();
                for(int i = 0; i < size; i++) {
                    if(lastTime > 0) {
                        break;
                    }
                    EssayItem item = feedItems.get(i);
                    lastTime = item.getOnlineTime();
                }
            }

            if(feedItems.isEmpty()) {
                isWaitingTipVisible = true;
            }
        } else {
            for(int i = feedItems.size() - 1; i >= 0; i--) {
                if(firstTime > 0) {
                    break;
                }
                EssayItem item = feedItems.get(i);

                firstTime = item.getOnlineTime();
            }
        }

        // Incrementing requestId here makes any query still in flight stale for onFeedLoaded. Page
        // size is 20, or 30 on Wi-Fi when not local-only.
        requestId++;
        int count = 20;
        if(!localOnly && NetworkUtils.isWifi(context)) {
            count = 30;
        }
        FeedQuery fq = new FeedQuery(requestId, localOnly, feedType, categoryId, level, lastTime, firstTime, count, isWaitingTipVisible);
        applyCategoryParams(fq);
        FeedQueryThread fqt = new FeedQueryThread(context, uiHandler, fq);
        fqt.start();
    }

    /**
     * Like refresh plus loadMore, except that silent mode behaves like offline. With items already
     * present, or with nothing more cached, it stops without a tip. Otherwise it runs a local-only
     * query. It always sends firstTime 0 and reports auto_refresh.
     */
    protected void autoRefresh(boolean isSilent) {
        if(refreshLayout == null) return;

        if(refreshTipLayout != null) {
            if(refreshTipLayout.getVisibility() == View.VISIBLE) {
                hideRefreshTip();
            }
        }

        if(isLoading) {
            String s = getString(R.string.downloading_in_progress);
            showTip(s);
            return;
        }

        if(!isSilent) {
            if(!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
        } else {
            refreshLayout.setRefreshing(false);
        }

        isRefreshRequest = true;
        errorLayout.setVisibility(View.GONE);

        // 无数据不停重试
        if(feedItems.isEmpty()) {
            isRefreshRequest = true;
        }

        boolean localOnly = false;
        if(isSilent || !NetworkUtils.isNetworkAvailable(context)) {
            if(!feedItems.isEmpty() || (feedItems.isEmpty() && !listPosition.hasMore)) {
                stopRefreshing();
                isRefreshRequest = false;
                if(!isSilent) {
                    String s = getString(R.string.ss_error_no_connections);
                    showTip(s);
                }
                return;
            }

            localOnly = true;
        }

        isLoading = true;

        updateEmptyState(false);

        long lastTime = 0;
        if(!feedItems.isEmpty() && !listPosition.needFullRefresh) {
            int size = feedItems.size();
            for(int i = 0; i < size; i++) {
                if(lastTime > 0) {
                    break;
                }
                EssayItem item = feedItems.get(i);
                lastTime = item.getOnlineTime();
            }
        }

        long firstTime = 0;

        requestId++;
        int count = 20;
        if(!localOnly && NetworkUtils.isWifi(context)) {
            count = 30;
        }
        FeedQuery fq = new FeedQuery(requestId, localOnly, feedType, categoryId, level, lastTime, firstTime, count, false);
        applyCategoryParams(fq);
        FeedQueryThread fqt = new FeedQueryThread(context, uiHandler, fq);
        fqt.start();

        reportRefreshEvent("auto_refresh");
    }

    protected int getListPaddingTop() {
        return 0;
    }

    /**
     * Recording the tip as shown keeps onActivityCreated and onResume from showing it again.
     */
    protected void hideRefreshTip() {
        synchronized(this) {
            refreshTipLayout.setVisibility(View.GONE);
            appData.setHasShowRefreshTip(true);
        }
    }

    @Override
    public void onSetAsPrimaryPage() {
        Logger.d("EssayBaseFragment", "onSetAsPrimaryPage called");
        FragmentActivity activity = this.getActivity();
        if(activity instanceof RefreshCallback) {
            RefreshCallback page = (RefreshCallback) activity;
            primaryPageRef = new WeakReference<RefreshCallback>(page);
            page.onRefreshStateChanged(isLoading);
        }
        registerPrimaryActivity();
        setUserVisibleHintCompat(true);
    }

    @Override
    public void onUnsetAsPrimaryPage() {
        Logger.d("EssayBaseFragment", "onUnsetAsPrimaryPage called");
        if(primaryPageRef != null) {
            RefreshCallback page = primaryPageRef.get();
            if(page != null) {
                page.onRefreshStateChanged(false);
            }
            primaryPageRef.clear();
        }
        if(primaryActivityRef != null) {
            EssayListCallback activity = primaryActivityRef.get();
            if(activity != null) {
                int key = getListKey();
                activity.onCategoryRefreshEnd(key);
            }
            primaryActivityRef.clear();
        }
        setUserVisibleHintCompat(false);
    }

    /**
     * A lastLoadTime of 0 saves maxLoadedTime instead. Otherwise the absolute value undoes
     * insertBanner's negation: -1000 is saved as 1000.
     */
    protected void saveLastTime() {
        int key = getListKey();
        if(lastLoadTime == 0) {
            appData.updateRefreshTime(key, maxLoadedTime);
        } else {
            appData.updateRefreshTime(key, Math.abs(lastLoadTime));
        }
    }

    /**
     * Called after each non-initial refresh that returned items. Here it only schedules the
     * comment guide.
     */
    protected void scheduleRefreshAfterLoad() {
        scheduleCommentGuide();
    }

    /**
     * List key 0 is skipped. An existing live reference is reused, but onCategoryRefreshStart is
     * called on every registration.
     */
    protected void registerPrimaryActivity() {
        FragmentActivity act = getActivity();
        int key = getListKey();
        if(act instanceof EssayListCallback && key != 0) {
            EssayListCallback mainActivity = (EssayListCallback) act;
            if(primaryActivityRef == null || primaryActivityRef.get() == null) {
                primaryActivityRef = new WeakReference<EssayListCallback>(mainActivity);
            }

            mainActivity.onCategoryRefreshStart(key);
        }
    }

    @Override
    public String getPageTabName() {
        return getTabName();
    }

    /**
     * Stores the key of the first visible item against the list key in EssayDatabase. Nothing is
     * written when no item is visible.
     */
    public void saveReadPosition() {
        int key = getListKey();
        if (adapter != null) {
            EssayItem e = adapter.getFirstVisibleItem(listView);
            if (e != null) {
                String id = e.key;
                EssayDatabase db = EssayDatabase.getInstance(context);
                db.updateLastReadGroupId(key, id);
            }
        }
    }
    
    protected boolean isRestorePositionEnabled() {
        return true;
    }

    @Override
    protected void loadCachedData() {
        int key = getListKey();
        listPosition = appData.getListPosition(key);

        boolean isWeekly = -10002 == key ? true : false;

        if(!isWeekly) {
            lastLoadTime = appData.getLastRefreshTime(key);
        }

        if(listPosition.items == null || listPosition.items.isEmpty() || !isRestorePositionEnabled()) {
            feedItems = new ArrayList<EssayItem>();
        } else {
            this.feedItems = listPosition.items;

            if(!isWeekly) {
                // Passing false keeps the lastLoadTime just read from appData, while maxLoadedTime
                // is raised from the cached items.
                updateTimestamps(this.feedItems, false);
            }

            savedPosition = listPosition.position == 0 ? -1 : listPosition.position;
        }
    }

    protected boolean isCacheEnabled() {
        return true;
    }

    @Override
    protected boolean isTitleBarVisible() {
        return true;
    }

    @Override
    protected FeedAdapter createAdapter() {
        int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        String label = "bar_feed_" + String.valueOf(categoryId);
        boolean shouldShowFavor = true;
        BarFeedAdapter feedAdapter = new BarFeedAdapter(
                context,
                false,
                this,
                feedPoll,
                getTabName(),
                false,
                titleBarHeight,
                "feed",
                label,
                shouldShowFavor,
                0);

        return feedAdapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.essay_list_fragment;
    }

    @Override
    protected void setupRefreshListener() {
        super.setupRefreshListener();
        if(null == refreshLayout) return;

        refreshLayout.setOnRefreshListener(new SwipeRefreshListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(Logger.debug()) {
            Logger.d("EssayBaseFragment", "onActivityCreated"
                    + " category id is " + categoryId
                    + " level is " + level);
        }
        super.onActivityCreated(savedInstanceState);

        if(errorButton != null) {
            errorButton.setOnClickListener(new ErrorButtonClickListener(this));
        }

        if (refreshTipLayout != null) {
            if (!appData.hasShowRefreshTip()) {
                uiHandler.postDelayed(new RefreshTipRunnable(this), 6000);
                if (refreshTipClose != null) {
                    refreshTipClose.setOnClickListener(new RefreshTipCloseListener(this));
                }
            } else {
                refreshTipLayout.setVisibility(View.GONE);
            }
        }

        sessionManager.addLoginStateListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Logger.debug()) {
            Logger.d("EssayBaseFragment", "onCreateView"
                    + " category id is " + categoryId
                    + " level is " + level);
        }
        View v = super.onCreateView(inflater, container, savedInstanceState);
        errorLayout = v.findViewById(R.id.list_error_layout);
        errorTip = (TextView) v.findViewById(R.id.list_error_tip);
        errorButton = v.findViewById(R.id.list_error_btn);
        emptyImage = (ImageView) v.findViewById(R.id.empty_list);
        refreshTipLayout = v.findViewById(R.id.refresh_tip_layout);
        refreshTipClose = v.findViewById(R.id.refresh_tip_close);
        loadingView = (LoadingView) v.findViewById(R.id.loading_view);
        return v;
    }

    @Override
    public void onDestroyView() {
        if(Logger.debug()) {
            Logger.d("EssayBaseFragment", "onDestroyView"
                    + " category id is " + categoryId
                    + " level is " + level);
        }
        super.onDestroyView();

        if (!appData.hasShowRefreshTip()) {
            appData.setHasShowRefreshTip(true);
        }
    }

    @Override
    public void onEvent(FeedEvent e) {
        if(e instanceof RefreshFeedEvent) {
            refresh(true);
            e.handle(getActivity());
            return;
        } else if(e instanceof ItemDeleteEvent) {
            EssayItem item = ((ItemDeleteEvent) e).item;
            if(item != null) {
                feedItems.remove(item);
                onDataChanged();
            }
        }
        super.onEvent(e);
    }

    @Override
    public void onPause() {
        if(Logger.debug()) {
            Logger.d("EssayBaseFragment", "onPause"
                    + " category id is " + categoryId
                    + " level is " + level);
        }
        super.onPause();
        if(loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.stopAnim();
        }
        saveListState();

        if(commentGuidePopup != null && commentGuidePopup.isShowing()) {
            commentGuidePopup.dismiss();
            commentGuidePopup = null;
        }
    }

    @Override
    public void onResume() {
        updateRefreshOffset();
        if(Logger.debug()) {
            Logger.d("EssayBaseFragment", "onResume"
                    + " category id is " + categoryId
                    + " level is " + level);
        }

        if(refreshTipLayout != null) {
            refreshTipLayout.setVisibility(appData.hasShowRefreshTip() ? View.GONE : View.VISIBLE);
        }

        super.onResume();
        if(loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.startAnim();
        }

        checkResumeRefresh();

        refreshItemVisibility();
        refreshPollStates();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(Logger.debug()) {
            Logger.d("EssayBaseFragment", "onSaveInstanceState"
                    + " category id is " + categoryId
                    + " level is " + level);
        }
    }

    @Override
    public void onStop() {
        if(Logger.debug()) {
            Logger.d("EssayBaseFragment", "onStop"
                    + " category id is " + categoryId
                    + " level is " + level);
        }
        super.onStop();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDataChanged() {
        removeBanner();
        super.onDataChanged();
        refreshItemVisibility();
    }

    @Override
    protected int getStatsCategory() {
        int category = super.getStatsCategory();

        if(1 == categoryId) {
            if(3 == level) {
                return 204;
            } else if(4 == level) {
                return 201;
            } else if(5 == level) {
                return 202;
            } else if(6 == level) {
                return 203;
            }
        } else if(2 == categoryId) {
            if(3 == level) {
                return 304;
            } else if(4 == level) {
                return 301;
            } else if(5 == level) {
                return 302;
            } else if(6 == level) {
                return 303;
            }
        } else if(65 == categoryId) {
            if(3 == level) {
                return 404;
            } else if(4 == level) {
                return 401;
            } else if(5 == level) {
                return 402;
            } else if(6 == level) {
                return 403;
            }
        }

        return category;
    }

}
