/*
 * Drives LiveActivity against a local ApiServer and reads back what the room shows and draws. Each
 * test starts the server and clears the effects LiveCocos2dEngine has recorded, may log in by
 * cookie, then opens room 501 through open(). open() keeps the activity's controller in the test
 * so tearDown can destroy it. HTTP and socket results arrive on background threads, so every check
 * polls with Loop.until. call() acts on the server as another user, which lets a test cause what
 * other viewers do and read what the server stored; the recorded effects are matched as text
 * through drawn() and entered().
 */
package com.ss.android.ugc.live.core.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.LiveRef;
import com.ss.android.essay.base.feed.ui.EssayFeedFragment;
import com.ss.android.essay.base.main.EssayTabActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.testing.Loop;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.chatroom.interaction.LiveInteractionFragment;
import com.ss.ugc.live.cocos2dx.LiveCocos2dEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.api.ApiServer;

/** The live room as a viewer meets it: opened from the feed's live item, its overlay, chat, diggs and gifts. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {
    /**
     * The room id every test opens, and the room_id that the forms sent through call() name.
     */
    static final long ROOM = 501;
    private ApiServer api;
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        // Clears the recorded effects, so drawn() and entered() only see what this test caused.
        LiveCocos2dEngine.clear();
    }

    @After
    public void tearDown() {
        // Null until open() has run.
        if (controller != null) {
            // The activity is taken down through its lifecycle before the server it talks to
            // stops.
            controller.pause().stop().destroy();
        }
        api.stop();
    }

    static void logIn(String session) {
        // The same session cookie goes to all three hosts, so every request the app sends carries
        // it, whichever of these hosts it uses.
        for (String host : new String[] {"isub", "ib", "i"}) {
            CookieManager.getInstance().setCookie("http://" + host + ".service.example/", "sessionid=" + session + "; Path=/");
        }
        // The login counts only once the manager, having asked the server about the session,
        // reports isLogin.
        SessionManager.getInstance().refreshUserInfo(RuntimeEnvironment.getApplication());
        Loop.until(SessionManager.getInstance()::isLogin);
    }

    /** Opens the room the way its feed item does, and waits for the overlay to show it. */
    static LiveInteractionFragment open(LiveRoomTest test, Intent intent) {
        // setup() takes the activity through create, start and resume, so its fragments are being
        // attached when the polling starts.
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        test.controller = live;
        // The overlay fragment and its view may not exist at once, so both are polled; overlay()
        // is looked up again on each poll because it gives null until the fragment is added.
        Loop.until(() -> overlay(live.get()) != null && overlay(live.get()).isViewValid());
        LiveInteractionFragment overlay = overlay(live.get());
        // Once the overlay shows this user_name, the room's info has come from the server.
        Loop.until(() -> "grumpy_owl".equals(text(overlay, R.id.user_name)));
        return overlay;
    }

    static LiveInteractionFragment openRoom(LiveRoomTest test) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra(LiveActivity.EXTRA_ROOM_ID, ROOM);
        return open(test, intent);
    }

    static LiveInteractionFragment overlay(LiveActivity activity) {
        // Null while no fragment tagged interaction is added.
        return (LiveInteractionFragment) activity.getSupportFragmentManager().findFragmentByTag("interaction");
    }

    static String text(LiveInteractionFragment overlay, int id) {
        // Needs the overlay's view, so it only works after open() has returned.
        return ((TextView) overlay.getView().findViewById(id)).getText().toString();
    }

    /** The room's socket has taken the user in: the engine drew their entry. */
    static void entered(long userId) {
        // Matches an entry effect naming the user; the trailing space keeps user=1001 from
        // matching user=10010.
        Loop.until(() -> LiveCocos2dEngine.getEffects().stream().anyMatch(e -> e.startsWith("enter") && e.contains("user=" + userId + " ")));
    }

    static String messages(LiveInteractionFragment overlay) {
        RecyclerView list = overlay.getView().findViewById(R.id.messages_view);
        StringBuilder lines = new StringBuilder();
        // Reads only the rows the RecyclerView holds as children, that is the laid-out ones, one
        // line per row.
        for (int i = 0; i < list.getChildCount(); i++) {
            lines.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return lines.toString();
    }

    /** A request to the stand-in as another user would send it (the session's cookie, a form body or none). */
    static String call(String path, String session, String form) throws java.io.IOException {
        // The server's address comes from the system property that ApiServer.ADDRESS_PROPERTY
        // names.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                "http://" + System.getProperty(ApiServer.ADDRESS_PROPERTY) + path).openConnection();
        // The session goes as a bare Cookie header, so the request acts as that session's user
        // without touching the app's cookie store.
        connection.setRequestProperty("Cookie", "sessionid=" + session);
        if (form != null) {
            // Writing a body makes HttpURLConnection send a POST; with no form the request stays a
            // GET.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an error status, so a refused call fails the
        // test that made it.
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static boolean drawn(String prefix) {
        // Prefix match against every effect drawn since setUp cleared the list.
        return LiveCocos2dEngine.getEffects().stream().anyMatch(e -> e.startsWith(prefix));
    }

    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // A down and an up at the view's centre, 50 ms apart, make one tap; the events go straight
        // to the view, not through the window.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text of the latest toast (ToastUtils puts it in a view of its own). */
    static String toast() {
        android.widget.Toast latest = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Gives an empty string while no toast has been shown.
        if (latest == null) {
            return "";
        }
        android.view.View view = latest.getView();
        return ((TextView) ((android.view.ViewGroup) view).getChildAt(((android.view.ViewGroup) view).getChildCount() - 1)).getText().toString();
    }

    private static int liveItem(android.widget.BaseAdapter adapter) {
        // Index of the first LiveRef row, or -1 while the loaded pages hold none, which keeps the
        // scrolling poll going.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof LiveRef) {
                return i;
            }
        }
        return -1;
    }

    private static EssayFeedFragment homeFeed(EssayTabActivity activity) {
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // Each added tab is asked for the fragment in home_feed_container of its child
            // manager; the first EssayFeedFragment found is the home feed, and null means none is
            // attached yet.
            Fragment feed = tab.isAdded() ? tab.getChildFragmentManager().findFragmentById(com.ss.android.essay.base.R.id.home_feed_container) : null;
            if (feed instanceof EssayFeedFragment) {
                return (EssayFeedFragment) feed;
            }
        }
        return null;
    }

    @Test
    public void openingTheFeedsLiveItemShowsTheOverlayForItsRoom() {
        ActivityController<EssayTabActivity> main = Robolectric.buildActivity(EssayTabActivity.class).setup();
        try {
            Loop.until(() -> homeFeed(main.get()) != null);
            EssayFeedFragment feed = homeFeed(main.get());
            // The private fields isLoading and feedItems are read by reflection: the first page
            // must have loaded and the feed be idle before the scrolling starts.
            Loop.until(() -> !(Boolean) ReflectionHelpers.getField(feed, "isLoading")
                    && !((java.util.List<?>) ReflectionHelpers.getField(feed, "feedItems")).isEmpty());
            android.widget.BaseAdapter adapter = ReflectionHelpers.getField(feed, "adapter");
            android.widget.ListView list = ReflectionHelpers.getField(feed, "listView");
            // the live item is further down: scrolling to the end loads the next page
            Loop.until(() -> {
                // The count is taken again on each poll, so each pass jumps to the last row of
                // whatever has loaded so far.
                list.setSelection(adapter.getCount() - 1);
                return liveItem(adapter) >= 0;
            });
            // getView with no convert view and no parent builds a fresh row for the live item;
            // clicking it makes the tab activity start the room.
            adapter.getView(liveItem(adapter), null, null).performClick();
            // Robolectric records the started intent instead of launching it; open() then builds
            // LiveActivity from it, so the room gets exactly the extras the feed item set.
            Intent started = Shadows.shadowOf(main.get()).getNextStartedActivity();
            assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());

            LiveInteractionFragment overlay = open(this, started);
            // 88 is the ticket count the server holds for the room; the gift test expects 89 after
            // one Rose.
            assertEquals(String.valueOf(88), text(overlay, R.id.ticket_number));
            // Any count fits, as in "· 12 watching".
            assertTrue(text(overlay, R.id.online_info).matches("· \\d+ watching"));
            assertEquals(View.VISIBLE, overlay.getView().findViewById(R.id.follow_layout).getVisibility());
            // under the overlay the room's stream plays: loading goes once the player is prepared
            View loading = controller.get().findViewById(R.id.live_loading_progress_view);
            Loop.until(() -> loading.getVisibility() == View.GONE);
        } finally {
            // In finally, so it runs even when an assertion fails: the tab activity is destroyed
            // first and the database instance released after it.
            main.pause().stop().destroy();
            EssayDatabase.releaseInstance();
        }
    }

    @Test
    public void aLoggedInViewerSendsAChatMessageAndSeesItComeBackFromTheRoom() {
        logIn("s-1001");
        LiveInteractionFragment overlay = openRoom(this);
        entered(1001);

        TextView input = overlay.getView().findViewById(R.id.edit_text);
        input.setText("Hello room");
        overlay.getView().findViewById(R.id.send_message).performClick();

        // the room relays it to its members, and the server's answer clears the input
        Loop.until(() -> messages(overlay).contains("Hello room") && input.getText().length() == 0);
        // Counts occurrences: split with limit -1 keeps trailing empty pieces, so "a Hello room\n"
        // gives two pieces and a count of 1. Exactly one is required, so a second copy of the
        // message would fail.
        assertEquals(1, messages(overlay).split("Hello room", -1).length - 1);
    }

    @Test
    public void loggedOutSendingOpensLogin() {
        LiveInteractionFragment overlay = openRoom(this);

        ((TextView) overlay.getView().findViewById(R.id.edit_text)).setText("Hello room");
        // The text was set on the view directly; a logged-out input is not focusable, as the login
        // test checks.
        overlay.getView().findViewById(R.id.send_message).performClick();

        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aDiggAndAGiftReachTheEffectsEngine() throws Exception {
        logIn("s-1001");
        LiveInteractionFragment overlay = openRoom(this);
        entered(1001);
        overlay.getView().findViewById(R.id.guide_layout).performClick();

        tap(overlay.getView());
        // Checked without polling: the first tap is drawn at once, with color=0, before the room
        // has answered.
        assertTrue(drawn("digg msg=1 room=1 color=0 "));
        // the taps of the window go to the room, which gives the viewer their colour; the next tap has it
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Loop.until(() -> {
            // Taps again on each poll until one is drawn with the colour the room gave this
            // viewer.
            tap(overlay.getView());
            return drawn("digg msg=1 room=1 color=ffffd54f ");
        });
        // another viewer's digg comes through the room
        call("/live/room/digg/", "s-1002", "room_id=501&count=3");
        // The relayed digg carries room=501 and another colour, unlike this viewer's own taps,
        // which are drawn with room=1.
        Loop.until(() -> drawn("digg") && LiveCocos2dEngine.getEffects().stream().anyMatch(e -> e.contains("room=501 color=ff4fc3f7")));

        overlay.getView().findViewById(R.id.action2).performClick();
        android.app.Dialog gifts = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The gift list fills in after the dialog opens, so the Rose button is polled for by its
        // exact label.
        Loop.until(() -> findButton(gifts.getWindow().getDecorView(), "Rose (1)") != null);
        findButton(gifts.getWindow().getDecorView(), "Rose (1)").performClick();

        Loop.until(() -> drawn("gift"));
        assertTrue(LiveCocos2dEngine.getEffects().stream().anyMatch(e -> e.startsWith("gift") && e.contains("gift=1 room=501 from=1001")
                && e.contains("describe=Rose")));
        assertEquals("89", text(overlay, R.id.ticket_number));
    }

    @Test
    public void followTheAnchor() throws Exception {
        logIn("s-1001");
        LiveInteractionFragment overlay = openRoom(this);

        overlay.getView().findViewById(R.id.follow).performClick();

        Loop.until(() -> overlay.getView().findViewById(R.id.follow_layout).getVisibility() == View.GONE);
        assertEquals("Followed", toast());
        // Reads the anchor's profile from the server as s-1001: the follow was stored there, not
        // only shown.
        assertTrue(call("/live/user/1002/profile/", "s-1001", null).contains("\"follow_status\":1"));
    }

    @Test
    public void loggingInWhileInTheRoomEntersItAsTheUserWhoThenChatsUnderOneName() throws Exception {
        LiveInteractionFragment overlay = openRoom(this);
        TextView input = overlay.getView().findViewById(R.id.edit_text);
        // Logged out, the input takes no focus, and the login guide shows in the activity's
        // window.
        assertTrue(!input.isFocusable());
        // Searched across the whole window by its text, not by id within the overlay.
        View guide = findButton(controller.get().getWindow().getDecorView(),
                overlay.getString(R.string.live_login_guide));
        assertEquals(View.VISIBLE, guide.getVisibility());

        logIn("s-1001");
        Loop.until(input::isFocusable);
        entered(1001);
        // Asked as another user: the server must list 1001 among the room's members.
        assertTrue(call("/live/room/501/members/", "s-1002", null).contains("\"id\":1001"));
        // back in the room (as from the login screen) the login bar stays away
        controller.pause().resume();
        assertEquals(View.GONE, guide.getVisibility());

        input.setText("Hello room");
        overlay.getView().findViewById(R.id.send_message).performClick();
        Loop.until(() -> messages(overlay).contains("Hello room") && input.getText().length() == 0);
        for (String line : messages(overlay).split("\n")) {
            if (line.contains("Hello room")) {
                // Each line holding the message must carry the name the session now has; the line
                // itself is the failure message.
                assertTrue(line, line.contains(SessionManager.getInstance().getUserName()));
            }
        }
    }

    @Test
    public void aViewerTheAnchorHasBannedCannotChat() throws Exception {
        // The anchor's session s-1002 silences user 1001 before that viewer logs in or opens the
        // room, so the ban can only come from what the room loads for them.
        call("/live/room/silence/", "s-1002", "room_id=501&user_id=1001");
        logIn("s-1001");
        LiveInteractionFragment overlay = openRoom(this);
        TextView input = overlay.getView().findViewById(R.id.edit_text);

        // the viewer's room profile says they are silenced
        Loop.until(() -> !input.isEnabled());
        assertEquals("You are banned from chatting", input.getHint().toString());
    }

    static View findButton(View view, String text) {
        // Depth-first in child order: the first view whose text equals the given text exactly is
        // returned, whether or not it is a button; null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
