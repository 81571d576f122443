package com.ss.android.essay.base.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.followfans.data.FollowFansInfo;
import com.ss.android.essay.base.followfans.data.FollowFansManager;
import com.ss.android.essay.base.main.EssayTabActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.testing.Loop;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateListFragmentTest {
    private ApiServer api;
    private ActivityController<EssayTabActivity> controller;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        api.stop();
    }

    private static void logIn() {
        // One cookie with the domain .service.example covers every subdomain of the service.
        CookieManager.getInstance().setCookie("http://isub.service.example/",
                "sessionid=s-1001; Domain=.service.example; Path=/");
        SessionManager session = SessionManager.getInstance();
        session.refreshUserInfo(RuntimeEnvironment.getApplication());
        // Waits until the session refresh has marked the user as logged in.
        Loop.until(session::isLogin);
    }

    /** Opens the main screen on its message tab: the tab's update list. */
    private UpdateListFragment openMessageTab() {
        controller = Robolectric.buildActivity(EssayTabActivity.class).setup();
        controller.get().getTabIndicator("message").performClick();
        MessageFragment tab = (MessageFragment) controller.get().getCurrentTabFragment();
        // The update list is the child fragment in the tab's message container.
        return (UpdateListFragment) tab.getChildFragmentManager().findFragmentById(R.id.message_list_container);
    }

    /** The main screen checks the unread counts each time it resumes. */
    private void unreadBecomes(int count) {
        FollowFansInfo info = FollowFansManager.getInstance().getInfo();
        Loop.until(() -> {
            if (info.messageCount != count) {
                // Each poll that still sees the old count pauses and resumes the screen to force
                // another check.
                controller.pause().resume();
            }
            return info.messageCount == count;
        });
    }

    private static String row(UpdateListFragment list, int position, int id) {
        // A null convert view makes the adapter inflate and bind a fresh row for that position.
        View row = list.adapter.getView(position, null, list.listView);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUpdateMessagesAndLoadsMore() throws Exception {
        for (int i = 0; i < 25; i++) {
            // Enough extra comments that the updates no longer fit on one page.
            api.store.addComment(6001, 1002, "Joke " + i);
        }
        logIn();
        UpdateListFragment list = openMessageTab();
        // 25 new comments, 2 older ones and 3 likes on laughing_cat's essays: a page of 20
        Loop.until(() -> list.items.size() == 20 && !list.dataManager.isLoading());
        // Row 0 is a comment update.
        assertEquals("Grumpy Owl", row(list, 0, R.id.update_user));
        assertEquals("commented on your joke", row(list, 0, R.id.update_desc));
        assertEquals(View.GONE, list.emptyView.getVisibility());

        // at the end of the list (not on Wi-Fi) the footer offers more
        list.listView.setSelection(list.adapter.getCount() - 1);
        Loop.until(() -> list.footerMoreText.isShown());
        list.footerMoreText.performClick();
        // The second page brings the remaining 10, making 30 in all, after which the data manager
        // reports nothing more.
        Loop.until(() -> list.items.size() == 30 && !list.dataManager.isLoading());
        // The last row is one of the likes.
        assertEquals("liked your joke", row(list, 29, R.id.update_desc));
        assertTrue(!list.dataManager.hasMore());
    }

    @Test
    public void refreshShowsNewOnesAndTheTabBadgeCountsThem() throws Exception {
        logIn();
        UpdateListFragment list = openMessageTab();
        Loop.until(() -> list.items.size() == 5);
        // the list was read: left unread is a message of the other list
        unreadBecomes(1);
        EssayTabActivity activity = controller.get();
        // Leaves the message tab, so the badge on its indicator can show.
        activity.getTabIndicator("home").performClick();

        // a comment on one's essay: the screen's next check counts it on the message tab's badge
        api.store.addComment(6003, 1002, "Still laughing");
        // The new comment raises the unread count from 1 to 2.
        unreadBecomes(2);
        assertEquals(View.VISIBLE, activity.getTabIndicator("message").findViewById(R.id.indicator_new).getVisibility());

        activity.getTabIndicator("message").performClick();
        // A pull refresh fetches the one new update ahead of the five already shown, 6 in all, and
        // the notice counts it.
        list.onPullRefresh();
        Loop.until(() -> list.items.size() == 6);
        assertEquals("Still laughing", row(list, 0, R.id.update_text));
        assertEquals("New updates: 1", list.notifyView.getText().toString());
        assertEquals(View.VISIBLE, list.notifyView.getVisibility());
    }

    @Test
    public void loggedOutTheListShowsLoginAndItsButtonOpensLogin() {
        UpdateListFragment list = openMessageTab();
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.VISIBLE, list.loginButton.getVisibility());
        // The empty view shows the not-logged-in image.
        assertEquals(R.drawable.nologin_loading, shadowOf(list.emptyImage.getDrawable()).getCreatedFromResId());

        list.loginButton.performClick();
        // The click starts LoginActivity, which the application's shadow records.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void loggingOutDropsTheUsersListForTheLoginState() {
        logIn();
        UpdateListFragment list = openMessageTab();
        Loop.until(() -> list.items.size() == 5);
        // Logging out while the list holds data empties both the items and the adapter and brings
        // back the login button.
        SessionManager.getInstance().logout();
        Loop.until(() -> !SessionManager.getInstance().isLogin());
        assertTrue(list.items.isEmpty());
        assertEquals(0, list.adapter.getCount());
        assertEquals(View.VISIBLE, list.loginButton.getVisibility());
    }

    @Test
    public void offlineTheListShowsTheOfflineState() {
        logIn();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; the user is still logged in, so
        // the login button stays hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        UpdateListFragment list = openMessageTab();
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, list.loginButton.getVisibility());
        assertEquals(R.drawable.social_error_tip_no_network, shadowOf(list.emptyImage.getDrawable()).getCreatedFromResId());

        // Refreshing while offline only shows the notice and fetches nothing.
        list.onPullRefresh();
        assertEquals("No network connection", list.notifyView.getText().toString());
        assertTrue(list.items.isEmpty());
    }

    @Test
    public void parseNeedsAnIdAndOnlyType60FillsTheUserCardFields() throws Exception {
        // An empty update_id makes parse return null, whatever the type.
        assertNull(UpdateMessage.parse(new JSONObject("{update_id:'',update_type:20,create_time:1}")));

        String card = "update_id:'u1',create_time:1700000000,user_screen_name:'Grumpy Owl',"
                + "description:'Night shift jokes.',ugc_count:12,comment_count:34,point:56";
        // Type 60 fills the card fields.
        UpdateMessage follower = UpdateMessage.parse(new JSONObject("{update_type:60," + card + "}"));
        assertEquals("Night shift jokes.", follower.description);
        assertEquals(12, follower.ugcCount);
        assertEquals(34, follower.commentCount);
        assertEquals(56, follower.point);
        assertEquals("Grumpy Owl", follower.userScreenName);

        // With type 20 the same keys are ignored: description stays null and the numbers stay 0.
        UpdateMessage comment = UpdateMessage.parse(new JSONObject("{update_type:20," + card + "}"));
        assertNull(comment.description);
        assertEquals(0, comment.ugcCount + comment.commentCount + comment.point);
    }
}
