/*
 * Robolectric tests for the main tab activity, each run against its own ApiServer, which setUp
 * starts and tearDown stops once the activity's lifecycle has ended. open builds and fully sets up
 * the activity and keeps its controller for teardown; logIn plants a session cookie and waits
 * until the session reports a login. The tests cover tab switching and refresh, the launch tab,
 * message badge counts, the order of private-message pulls, the points dialog and the back-button
 * sequence. They mostly wait on server replies with Loop.until and advance the main looper by
 * hand.
 */
package com.ss.android.essay.base.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.EssayAppData;
import com.ss.android.essay.base.audit.ui.AuditFragment;
import com.ss.android.essay.base.discovery.DiscoveryFragment;
import com.ss.android.essay.base.feed.ui.EssayFeedFragment;
import com.ss.android.essay.base.followfans.data.FollowFansInfo;
import com.ss.android.essay.base.followfans.data.FollowFansManager;
import com.ss.android.essay.base.main.points.PointsResult;
import com.ss.android.essay.base.message.MessageFragment;
import com.ss.android.essay.base.pm.chat.ChatManager;
import com.ss.android.essay.base.pm.manager.MessageManager;
import com.ss.android.essay.base.video.PlayVideoController;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.testing.Loop;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EssayTabActivityTest {
    private ApiServer api;
    /**
     * Set by open or directly by a test; tearDown uses it to end the activity.
     */
    private ActivityController<EssayTabActivity> controller;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        // Null only if a test failed before building its activity.
        if (controller != null) {
            // Ending the activity first lets its lifecycle callbacks run while the server is still
            // up.
            controller.pause().stop().destroy();
        }
        api.stop();
    }

    private EssayTabActivity open() {
        // setup() drives the activity through create, start, resume and visible, so its views and
        // first tab exist on return.
        controller = Robolectric.buildActivity(EssayTabActivity.class).setup();
        return controller.get();
    }

    private static void logIn(String sessionId) {
        // The cookie has no Domain attribute, so the test cookie store keeps it per host; setting
        // it on each of the three hosts makes every one of them send the session.
        for (String host : new String[] {"isub", "ib", "i"}) {
            CookieManager.getInstance().setCookie("http://" + host + ".service.example/", "sessionid=" + sessionId + "; Path=/");
        }
        SessionManager session = SessionManager.getInstance();
        session.refreshUserInfo(RuntimeEnvironment.getApplication());
        // The refresh completes later, so the test waits until the session reports a login before
        // going on.
        Loop.until(session::isLogin);
    }

    private static String title(View indicator) {
        return ((TextView) indicator.findViewById(R.id.indicator_title)).getText().toString();
    }

    /** A home-tab page that counts the refreshes asked of it. */
    public static class CountingPage extends Fragment implements MainPageCallback {
        /**
         * Raised only by pullRefresh, so it counts refresh requests and nothing else.
         */
        int refreshes;

        @Override
        public void pullRefresh() {
            refreshes++;
        }

        @Override
        public void onSetAsPrimaryPage() {
        }

        @Override
        public void onUnsetAsPrimaryPage() {
        }

        @Override
        public String getPageTabName() {
            return "test";
        }
    }

    @Test
    public void opensWithFourTabsAndTappingOneShowsItsPage() {
        EssayTabActivity activity = open();
        ViewGroup tabs = activity.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getChildCount());
        assertEquals("Home", title(tabs.getChildAt(0)));
        assertEquals("Discover", title(tabs.getChildAt(1)));
        assertEquals("Review", title(tabs.getChildAt(2)));
        assertEquals("Messages", title(tabs.getChildAt(3)));
        // The home tab starts selected, and its page is a ListItem.
        assertTrue(activity.getCurrentTabFragment() instanceof ListItem);
        assertTrue(tabs.getChildAt(0).isSelected());

        // the discovery dot shows until the tab is opened; the tab lists the server's channels
        View discoveryDot = activity.getTabIndicator("discovery").findViewById(R.id.indicator_new);
        // The dot is visible before the discovery tab has ever been opened.
        assertEquals(View.VISIBLE, discoveryDot.getVisibility());
        activity.getTabIndicator("discovery").performClick();
        assertTrue(activity.getCurrentTabFragment() instanceof DiscoveryFragment);
        assertEquals(View.GONE, discoveryDot.getVisibility());
        ViewGroup channels = activity.findViewById(R.id.discovery_list);
        // The channel list fills from the server reply after the tab opens, so the test waits for
        // its three rows.
        Loop.until(() -> channels.getChildCount() == 3);
        assertEquals("Puns", ((TextView) channels.getChildAt(0).findViewById(R.id.channel_name)).getText().toString());

        activity.getTabIndicator("audit").performClick();
        assertTrue(activity.getCurrentTabFragment() instanceof AuditFragment);
        ViewGroup posts = activity.findViewById(R.id.audit_list);
        // The review list also loads from the server; two posts are expected.
        Loop.until(() -> posts.getChildCount() == 2);

        activity.getTabIndicator("message").performClick();
        assertTrue(activity.getCurrentTabFragment() instanceof MessageFragment);
        // Switching away from home clears its indicator's selected state.
        assertFalse(tabs.getChildAt(0).isSelected());

        // tapping home again (it is current) asks its page to refresh; tapping it from another tab does not
        activity.getTabIndicator("home").performClick();
        ListItem home = (ListItem) activity.getCurrentTabFragment();
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.home_feed_container) instanceof EssayFeedFragment);
        CountingPage page = new CountingPage();
        // commitNow applies the swap at once, so the next click reaches the counting page and not
        // the feed.
        home.getChildFragmentManager().beginTransaction().replace(R.id.home_feed_container, page).commitNow();
        // Coming back to home from the message tab did not count as a refresh.
        assertEquals(0, page.refreshes);
        activity.getTabIndicator("home").performClick();
        // A second tap while home is current makes exactly one pullRefresh call.
        assertEquals(1, page.refreshes);
    }

    @Test
    public void aTabNamedAtLaunchIsShownOnceAndTheUsersTabStaysAfterLeavingAndComingBack() {
        // The tab_name extra names the tab the activity shows at launch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EssayTabActivity.class).putExtra("tab_name", "discovery");
        controller = Robolectric.buildActivity(EssayTabActivity.class, intent).setup();
        EssayTabActivity activity = controller.get();
        assertTrue(activity.getCurrentTabFragment() instanceof DiscoveryFragment);
        activity.getTabIndicator("audit").performClick();
        // Stopping and restarting reuses the same activity instance, like leaving the app and
        // returning.
        controller.pause().stop().restart().start().resume();
        // The tab the user picked survives; the launch extra is not applied again.
        assertTrue(activity.getCurrentTabFragment() instanceof AuditFragment);
    }

    @Test
    public void messageBadgeShowsADotACountOrMore() {
        EssayTabActivity activity = open();
        activity.getTabIndicator("message").performClick();
        MessageFragment messages = (MessageFragment) activity.getCurrentTabFragment();
        TextView badge = messages.getBadgeView();
        FollowFansInfo info = FollowFansManager.getInstance().getInfo();

        // With no counts and no dot, the badge stays hidden.
        activity.onFollowFansChanged(info);
        assertEquals(View.GONE, badge.getVisibility());

        info.showDot = true;
        activity.onFollowFansChanged(info);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // A dot with no counts shows the badge with empty text.
        assertEquals("", badge.getText().toString());

        info.followCount = 1;
        activity.onFollowFansChanged(info);
        assertEquals("1", badge.getText().toString());

        info.followCount = 40;
        info.likeCount = 50;
        info.messageCount = 9;
        activity.onFollowFansChanged(info);
        // 40 + 50 + 9 = 99 is still shown as the exact number.
        assertEquals("99", badge.getText().toString());

        info.messageCount = 10;
        activity.onFollowFansChanged(info);
        // 40 + 50 + 10 = 100 goes past 99, so the badge caps at "99+".
        assertEquals("99+", badge.getText().toString());
        // on the message tab the tab's own badge stays hidden
        assertEquals(View.GONE, activity.getTabIndicator("message").findViewById(R.id.indicator_new).getVisibility());
    }

    @Test
    public void countsFromTheServerReachTheMessageBadge() {
        EssayTabActivity activity = open();
        logIn("s-1001");
        // The pause and resume give the activity a resume while the session is in place; the
        // counts are then awaited.
        controller.pause().resume();
        FollowFansInfo info = FollowFansManager.getInstance().getInfo();
        // 1 new follower, 2 new likes, 2 unread messages over both lists, 1 unread private message
        Loop.until(() -> info.followCount == 1 && info.likeCount == 2 && info.messageCount == 2 && info.showDot);
        View tabBadge = activity.getTabIndicator("message").findViewById(R.id.indicator_new);
        // Away from the message tab, the tab's own indicator shows that there is news.
        assertEquals(View.VISIBLE, tabBadge.getVisibility());

        activity.getTabIndicator("message").performClick();
        TextView badge = ((MessageFragment) activity.getCurrentTabFragment()).getBadgeView();
        // The badge shows 1 + 2 + 2 = 5; the unread private message adds only the dot.
        assertEquals("5", badge.getText().toString());
        // Opening the message tab hides the tab's indicator.
        assertEquals(View.GONE, tabBadge.getVisibility());
    }

    @Test
    public void aPrivateMessageFoundWhileAPullRunsIsPulledAfterIt() throws Exception {
        logIn("s-1001");
        ChatManager chat = ChatManager.getInstance();
        // The server's main-screen JSON is read by reflection so the test can add a message to it
        // mid-run.
        JSONObject mainScreen = ReflectionHelpers.getField(api.store, "mainScreen");
        // holding the chat manager keeps the first pull (message 9001) from ending
        synchronized (chat) {
            open();
            // A cursor of 9001 shows that the first pull has reached message 9001, while the held
            // lock keeps it from finishing.
            Loop.until(() -> ReflectionHelpers.<Long>getField(chat, "cursor") == 9001);
            synchronized (mainScreen) {
                // Message 9002 is added under the lock on mainScreen, so the edit does not
                // interleave with other holders of that lock.
                mainScreen.getJSONArray("pm").put(new JSONObject().put("id", 9002).put("from_user_id", 1002)
                        .put("to_user_id", 1001).put("text", "Another one").put("send_time", 1700000900));
            }
            MessageManager.getInstance().refresh();
            // The message manager sees 9002 while the chat manager is still blocked.
            Loop.until(() -> MessageManager.getInstance().getMessageCursor() == 9002);
        }
        // Once the lock is released, the chat manager runs another pull and its cursor reaches
        // 9002.
        Loop.until(() -> ReflectionHelpers.<Long>getField(chat, "cursor") == 9002);
    }

    @Test
    public void pointsDialogShowsOnlyAGainOfTheSignedInUser() {
        EssayTabActivity activity = open();
        // Startup work runs first; with no one signed in, no points check happens and no dialog
        // appears.
        ShadowLooper.idleMainLooper();
        assertFalse(EssayAppData.inst().pointsChecked);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // signing in asks once for the daily login points: 120 + 5
        logIn("s-1001");
        SessionManager session = SessionManager.getInstance();
        // The score reaching 125 shows that the login points reply has been applied.
        Loop.until(() -> session.getScore() == 125);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("+5", ((TextView) dialog.findViewById(R.id.integral_number)).getText().toString());
        // the activity holds the dialog weakly: a collection meanwhile must not keep it open
        System.gc();
        // Advancing the main looper 1.5 s after the collection still closes the dialog.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        // The server's stored score matches the client's, so the gain was recorded on both sides.
        assertEquals(125, api.store.user(1001).optInt("score"));

        // no gain, or another user's points: no dialog, points unchanged
        ShadowAlertDialog.reset();
        PointsResult same = new PointsResult(1001, 1);
        // Points equal to the current score mean no gain.
        same.points = 125;
        activity.handleMsg(Message.obtain(null, 10001, same));
        PointsResult other = new PointsResult(1002, 1);
        // A result for user 1002 must not touch the signed-in user 1001's points.
        other.points = 500;
        activity.handleMsg(Message.obtain(null, 10001, other));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(125, session.getScore());
    }

    @Test
    public void backGoesToTheVideoPlayerFirstThenAsksToPressAgain() {
        EssayTabActivity activity = open();
        PlayVideoController player = (PlayVideoController) activity.getVideoController();
        player.play("essay", "http://api.essay.example/video/1.mp4");
        View holder = activity.findViewById(R.id.top_video_holder);
        activity.findViewById(R.id.video_full_screen).performClick();
        // The full-screen button stretches the video holder to match its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, holder.getLayoutParams().height);

        activity.onBackPressed();
        // The first back only leaves full screen: no toast, and the activity keeps running.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, holder.getLayoutParams().height);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With no video in full screen, the first back shows the exit hint instead of closing.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // after two seconds a press only shows the hint again; a second press in time closes
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // After 2.5 s this press falls outside the window, so it only shows the hint again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A second press within the window finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
