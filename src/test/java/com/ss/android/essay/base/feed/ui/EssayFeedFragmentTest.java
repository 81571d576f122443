/*
 * Drives EssayFeedFragment for category 1, level 6 inside a bare FragmentActivity against a local
 * ApiServer. The tests cover the first page, paging, the offline cache, the new-items badge, pull
 * to refresh, hot-comment diggs and the recommended-users block. openFeed attaches the fragment
 * and makes it the primary page, which starts the first load, and loaded() waits for that load
 * before any assertion is made. Static fragment fields are reset in setUp, and the host activity,
 * the database singleton and the server are torn down after every test. groupIds drops polls and
 * rows without an essay, so the essay order can be compared with the copy stored in EssayDatabase.
 */
package com.ss.android.essay.base.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedPoll;
import com.ss.android.essay.base.profile.ui.OtherHomePageActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.testing.Loop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.api.ApiServer;

/** The home feed (EssayFeedFragment on category 1, level 6) against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EssayFeedFragmentTest {
    /**
     * The key under which the feed is stored in EssayDatabase, built by AppData.combineId from the
     * same category and level that openFeed passes to the fragment.
     */
    private static final int LIST_KEY = AppData.combineId(1, 6);

    private ApiServer api;
    private Context app;
    private ActivityController<FragmentActivity> host;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // These are static, so each test sets them again instead of inheriting whatever an earlier
        // test left behind.
        EssayFeedFragment.insertGuideEnabled = true;
        EssayFeedFragment.loadCount = 0;
    }

    @After
    public void tearDown() {
        // host is null when a test never opened the feed, or when it has already destroyed its
        // first host, as the offline test does.
        if (host != null) {
            host.pause().stop().destroy();
        }
        EssayDatabase.releaseInstance();
        api.stop();
    }

    /** A category page of the feed: the fragment with its category, made the primary page. */
    private EssayFeedFragment openFeed() {
        // setup() drives the activity through create, start and resume, so commitNow can attach
        // the fragment at once.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        EssayFeedFragment fragment = new EssayFeedFragment();
        Bundle args = new Bundle();
        args.putInt(BaseFeedFragment.ARG_CATEGORY_ID, 1);
        args.putInt(BaseFeedFragment.ARG_LEVEL, 6);
        fragment.setArguments(args);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // No pager is present to call this, so it is called directly, and the waits that follow
        // expect it to have started a load.
        fragment.onSetAsPrimaryPage();
        return fragment;
    }

    private static void loaded(EssayFeedFragment fragment, int size) {
        // All three conditions are needed: isLoading is already false before any load begins, and
        // feedItems can grow before the adapter reports the new rows.
        Loop.until(() -> !fragment.isLoading && fragment.feedItems.size() >= size && fragment.adapter.getCount() >= size);
    }

    private static List<Long> groupIds(List<EssayItem> items) {
        List<Long> ids = new ArrayList<>();
        for (EssayItem item : items) {
            // Polls and rows without an essay are left out because the stored list holds neither,
            // which keeps the comparison with the database exact.
            if (item.essay != null && !(item.essay instanceof FeedPoll)) {
                ids.add(item.essay.groupId);
            }
        }
        return ids;
    }

    /** The text of the latest toast (ToastUtils puts it in a view of its own). */
    private static String latestToastText() {
        return textIn(ShadowToast.getLatestToast().getView());
    }

    /**
     * Searches depth-first and returns the first TextView's text, or null when the tree has none.
     */
    private static String textIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textIn(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private int pageSize() {
        // Mirrors the page size the fragment requests: 30 items on Wi-Fi, 20 otherwise.
        return NetworkUtils.isWifi(app) ? 30 : 20;
    }

    @Test
    public void homeTabShowsTheFirstPageAndStoresIt() {
        EssayFeedFragment fragment = openFeed();
        loaded(fragment, 1);

        assertEquals(pageSize(), fragment.feedItems.size());
        assertEquals(6036L, (long) groupIds(fragment.feedItems).get(0));
        assertEquals("The coffee filed a police report. It got mugged.", fragment.feedItems.get(2).essay.content);
        assertEquals(2, fragment.feedItems.get(2).essay.comments.size());
        // the poll sits where the server put it, between the essays of its time
        assertTrue(fragment.feedItems.get(3).essay instanceof FeedPoll);
        // Both sides pass through groupIds, so the stored list must hold the same essays in the
        // same order as the screen, with polls excluded.
        assertEquals(groupIds(fragment.feedItems), groupIds(EssayDatabase.getInstance(app).queryFeedList(LIST_KEY, 0, 100)));
        // A null convertView makes the adapter build a fresh row, so this checks how item 0 is
        // rendered, not a recycled view.
        TextView content = (TextView) fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.essay_content);
        assertEquals("Why was the broom late? It over swept.", content.getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        EssayFeedFragment fragment = openFeed();
        loaded(fragment, 1);
        int firstPage = fragment.feedItems.size();

        // Selecting the last row lets the list's scroll handling ask for the next page, and
        // idleMainLooper runs the callbacks that selection posted.
        fragment.listView.setSelection(fragment.adapter.getCount() - 1);
        ShadowLooper.idleMainLooper();
        Loop.until(() -> fragment.feedItems.size() > firstPage && !fragment.isLoading);

        List<Long> ids = groupIds(fragment.feedItems);
        // The two pages together hold 36 distinct essays, ending at 6001, and hasMore is false, so
        // the second page was the last one.
        assertEquals(36, ids.size());
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertEquals(6001L, (long) ids.get(ids.size() - 1));
        assertFalse(fragment.listPosition.hasMore);
    }

    @Test
    public void offlineTheListComesFromTheCache() {
        EssayFeedFragment online = openFeed();
        loaded(online, 1);
        List<Long> shown = groupIds(online.feedItems);
        // The first host is destroyed here and host set to null, so tearDown does not destroy it a
        // second time.
        host.pause().stop().destroy();
        host = null;
        // Dropping the kept list positions makes the second fragment rebuild its list from the
        // database instead of from memory.
        AppData.getInstance().clearListPositions();
        api.stop();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the server stopped and no active network, any request fails, so the items shown can
        // only come from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);

        EssayFeedFragment offline = openFeed();
        loaded(offline, 1);

        assertEquals(shown, groupIds(offline.feedItems));
        // The cached list is shown but marked for a full reload.
        assertTrue(offline.listPosition.needFullRefresh);
    }

    @Test
    public void theBadgeCountShowsTheNewItemsTip() throws Exception {
        EssayFeedFragment fragment = openFeed();
        loaded(fragment, 1);
        // both at once: a count asked for while the list loaded sees none or both
        synchronized (api.store) {
            api.store.addEssay(1002, "Two new jokes walk into a feed.");
            api.store.addEssay(1001, "The second one ducks.");
        }

        // coming back to the screen asks how many items are newer than the top one
        host.pause().resume();
        TextView tip = fragment.getView().findViewById(R.id.feed_tip);
        Loop.until(() -> tip.getVisibility() == View.VISIBLE);

        assertEquals("2 new", tip.getText().toString());
        // newCount is 2 because both essays were added inside the one synchronized block.
        assertEquals(2, fragment.listPosition.newCount);
    }

    @Test
    public void pullToRefreshShowsTheNewEssayOnTopWithItsTip() throws Exception {
        EssayFeedFragment fragment = openFeed();
        loaded(fragment, 1);
        int before = fragment.feedItems.size();
        long groupId = api.store.addEssay(1002, "A joke fresher than the feed.");

        // Calling onRefresh directly stands in for the swipe gesture.
        new SwipeRefreshListener(fragment).onRefresh();
        Loop.until(() -> !fragment.isLoading && fragment.feedItems.size() > before);

        assertEquals(groupId, fragment.feedItems.get(0).essay.groupId);
        TextView tip = fragment.getView().findViewById(R.id.feed_tip);
        assertEquals("1 new", tip.getText().toString());
        // the old items follow the new one behind the login guide and the "read up to here" marker
        assertEquals(1001, fragment.feedItems.get(1).cellType);
        assertEquals(0, fragment.feedItems.get(2).cellType);
        // Three rows are added in all: the new essay at index 0 and the two rows at indices 1 and
        // 2.
        assertEquals(before + 3, fragment.feedItems.size());
    }

    @Test
    public void aHotCommentDiggAddsOneAndIsRefusedTwiceAndForOnesOwnComment() {
        // The session cookie must be in CookieManager before refreshUserInfo runs, and the refresh
        // does not finish at once, so the test waits for isLogin.
        CookieManager.getInstance().setCookie("http://isub.service.example/", "sessionid=s-1001; Path=/");
        SessionManager session = SessionManager.getInstance();
        session.refreshUserInfo(app);
        Loop.until(session::isLogin);
        EssayFeedFragment fragment = openFeed();
        loaded(fragment, 1);

        // Row 2 is the essay whose two comments the first test checks; its hot-comment layout
        // holds one row per comment.
        HotCommentLayout hot = (HotCommentLayout) fragment.adapter.getView(2, null, fragment.listView)
                .findViewById(R.id.essay_hot_comments);
        // row 1 is Grumpy Owl's comment (7 diggs), row 2 Laughing Cat's own (4 diggs)
        TextView othersDigg = hot.getChildAt(1).findViewById(R.id.digg_count);
        TextView ownDigg = hot.getChildAt(2).findViewById(R.id.digg_count);
        assertEquals("7", othersDigg.getText().toString());

        // The count on screen rises to 8 at once, while the server's copy is updated later, so the
        // test waits on the stored comment.
        othersDigg.performClick();
        assertEquals("8", othersDigg.getText().toString());
        JSONObject stored = api.store.comment(5001);
        Loop.until(() -> stored.optInt("digg_count") == 8);

        // A second digg on the same comment is refused with a toast and leaves the count at 8.
        othersDigg.performClick();
        assertEquals("8", othersDigg.getText().toString());
        assertEquals(app.getString(R.string.ss_hint_digg), latestToastText());

        ownDigg.performClick();
        assertEquals("4", ownDigg.getText().toString());
        assertEquals(app.getString(R.string.ss_hint_digg_self_comment), latestToastText());
        // Running the pending work first means any extra digg request would already have reached
        // the server before the final counts are read.
        ShadowLooper.idleMainLooper();
        assertEquals(8, api.store.comment(5001).optInt("digg_count"));
        assertEquals(4, api.store.comment(5002).optInt("digg_count"));
    }

    @Test
    public void theRecommendedUsersBlockListsThePollsUsersAndATapOpensTheUsersPage() {
        EssayFeedFragment fragment = openFeed();
        loaded(fragment, 1);

        // Row 3 is the poll, and the users in its recommendation block come from the poll data.
        RecommendUsersLayout users = (RecommendUsersLayout) fragment.adapter.getView(3, null, fragment.listView)
                .findViewById(R.id.poll_recommend_users);

        // two users and the divider between them
        assertEquals(3, users.getChildCount());
        Set<String> names = new HashSet<>();
        // Stepping by 2 skips the divider views at the odd indices.
        for (int i = 0; i < users.getChildCount(); i += 2) {
            names.add(((TextView) users.getChildAt(i).findViewById(R.id.recommend_user_name)).getText().toString());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("Laughing Cat", "Grumpy Owl")), names);
        assertNotNull(((ViewGroup) users.getChildAt(0)).findViewById(R.id.recommend_user_avatar));

        users.getChildAt(0).performClick();
        // The click starts the activity with an Intent; building OtherHomePageActivity from it
        // checks that the Intent carries enough to show the same user's name.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OtherHomePageActivity user = Robolectric.buildActivity(OtherHomePageActivity.class, page).setup().get();
        String name = ((TextView) users.getChildAt(0).findViewById(R.id.recommend_user_name)).getText().toString();
        assertEquals(name, ((TextView) user.findViewById(R.id.other_home_name)).getText().toString());
    }
}
