/*
 * Runs the comment and detail screens end to end under Robolectric against an ApiServer. setUp
 * starts the server, adds an EssayFeedFragment for category 1 to a FragmentActivity and makes it
 * the primary page so it loads its feed. Tests click a loaded feed row, build EssayCommentActivity
 * or DetailActivity from the intent that click started, and use Loop.until to wait for lists to
 * fill. Writes go through the UI and are checked both on screen and in the server's store. logIn
 * sets a session cookie and waits for SessionManager to report a login.
 */
package com.ss.android.essay.base.detail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ss.android.essay.base.R;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.ui.BaseFeedFragment;
import com.ss.android.essay.base.feed.ui.EssayFeedFragment;
import com.ss.android.sdk.activity.BrowserActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.model.Comment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.api.ApiServer;

/**
 * The comment screen and the essay detail screen, opened from the home feed's rows, against the API
 * stand-in: essay 6030 has 23 comments (3 hot: 8, 5 and 3 diggs), essay 6036 none, essay 6034 two hot and
 * one of a web author (user id 0, a profile URL).
 */
@RunWith(RobolectricTestRunner.class)
public class CommentScreenTest {
    private ApiServer api;
    private Context app;
    private ActivityController<FragmentActivity> host;
    private EssayFeedFragment feed;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // setup takes the host through create, start and resume, so the fragment joins a running
        // activity.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        feed = new EssayFeedFragment();
        Bundle args = new Bundle();
        args.putInt(BaseFeedFragment.ARG_CATEGORY_ID, 1);
        args.putInt(BaseFeedFragment.ARG_LEVEL, 6);
        feed.setArguments(args);
        // commitNow adds the fragment synchronously, so its view is in place before
        // onSetAsPrimaryPage runs.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        feed.onSetAsPrimaryPage();
    }

    @After
    public void tearDown() {
        // Teardown runs in reverse order of setup: the activity first, then the database, then the
        // server.
        host.pause().stop().destroy();
        EssayDatabase.releaseInstance();
        api.stop();
    }

    private void logIn() {
        // The session cookie is set on the service host; refreshUserInfo asks the server who owns
        // it, and isLogin turns true once that reply is applied.
        CookieManager.getInstance().setCookie("http://isub.service.example/", "sessionid=s-1001; Path=/");
        SessionManager.getInstance().refreshUserInfo(app);
        Loop.until(SessionManager.getInstance()::isLogin);
    }

    /** The feed's row of the essay, after the feed has loaded it. */
    private View feedRow(long groupId) {
        ListView list = feed.getView().findViewById(R.id.listview);
        // The feed loads asynchronously, so this polls until the essay appears; the row is then
        // built fresh from the adapter instead of taken from the list's children.
        Loop.until(() -> feedPosition(list, groupId) >= 0);
        return list.getAdapter().getView(feedPosition(list, groupId), null, list);
    }

    private static int feedPosition(ListView list, long groupId) {
        ListAdapter adapter = list.getAdapter();
        // A null adapter counts as not found, so feedRow keeps waiting; items that are not
        // EssayItem or have no essay are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof EssayItem && ((EssayItem) item).essay != null && ((EssayItem) item).essay.groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the comment count of the essay's feed row and opens the screen it starts. */
    private EssayCommentActivity openComments(long groupId) {
        feedRow(groupId).findViewById(R.id.essay_counts).performClick();
        // The click only records the intent; the screen is then built from it by hand.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(EssayCommentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EssayCommentActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.ss_list);
    }

    private static ListAdapter comments(Activity activity) {
        // The list wraps its adapter with header and footer views; unwrapping gives positions
        // counted over comments only.
        return ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    private static String text(ListAdapter comments, int position) {
        return ((Comment) comments.getItem(position)).text;
    }

    private static void loaded(Activity activity, int count) {
        // Waiting for the progress view to leave as well as for the count keeps a count already
        // matching from the previous list from ending the wait early.
        Loop.until(() -> comments(activity).getCount() == count
                && activity.findViewById(R.id.right_progress).getVisibility() != View.VISIBLE);
    }

    private static String latestToastText() {
        // The toast's text is taken from the first TextView found in its view.
        return textIn(ShadowToast.getLatestToast().getView());
    }

    /**
     * Depth-first walk that returns the first TextView's text, or null if the tree holds none.
     */
    private static String textIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textIn(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void listsAnItemsCommentsAndLoadsTheNextPage() {
        EssayCommentActivity activity = openComments(6030);
        // Essay 6030 opens on its 3 hot comments; right_text switches to recent, whose first page
        // holds 20 of the 23, so ss_more stays visible.
        loaded(activity, 3);
        activity.findViewById(R.id.right_text).performClick();
        loaded(activity, 20);
        assertEquals("Still giggling.", text(comments(activity), 0));
        View more = activity.findViewById(R.id.ss_more);
        assertEquals(View.VISIBLE, more.getVisibility());

        // The second page brings the total to 23, all of the essay's comments, so the footer
        // content is hidden.
        more.performClick();
        loaded(activity, 23);
        assertEquals("Ha, classic.", text(comments(activity), 22));
        assertEquals(View.GONE, activity.findViewById(R.id.ss_footer_content).getVisibility());
    }

    @Test
    public void tappingAWebAuthorOpensTheBrowserAtTheAuthorsPage() {
        // Essay 6034 has 2 hot comments and 3 recent ones, with the web author's comment first
        // among the recent; tapping its user view opens BrowserActivity at the author's profile
        // page.
        EssayCommentActivity activity = openComments(6034);
        loaded(activity, 2);
        activity.findViewById(R.id.right_text).performClick();
        loaded(activity, 3);
        assertEquals("Decaf would have confessed.", text(comments(activity), 0));
        comments(activity).getView(0, null, list(activity)).findViewById(R.id.ss_user).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://api.essay.example/web/coffee-fan/", browser.getDataString());
    }

    @Test
    public void theSortToggleSwitchesHotAndRecent() {
        EssayCommentActivity activity = openComments(6030);
        TextView title = activity.findViewById(R.id.title);
        TextView toggle = activity.findViewById(R.id.right_text);
        loaded(activity, 3);
        // Hot is the starting sort; rows 0 and 2 are the first and the last of the three hot
        // comments.
        assertEquals(app.getString(R.string.ss_title_comments_hot), title.getText().toString());
        assertEquals("Who writes these?", text(comments(activity), 0));
        assertEquals("Sending this to my mom.", text(comments(activity), 2));

        toggle.performClick();
        loaded(activity, 20);
        assertEquals(app.getString(R.string.ss_title_comments_recent), title.getText().toString());
        // While recent is showing, the toggle label offers the hot sort.
        assertEquals(app.getString(R.string.ss_label_sort_by_hot), toggle.getText().toString());

        // The 3 hot comments are back at once, without any wait, so the hot list is kept and not
        // fetched again.
        toggle.performClick();
        assertEquals(3, comments(activity).getCount());
        assertEquals("Who writes these?", text(comments(activity), 0));
    }

    @Test
    public void writingLoggedOutOpensLoginAndLoggedInPostsOnTop() {
        EssayCommentActivity activity = openComments(6030);
        loaded(activity, 3);
        // Logged out, the write button starts LoginActivity instead of opening the editor.
        activity.findViewById(R.id.ss_write_comment).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        logIn();
        // Returning RESULT_OK for that login, once the session is live, opens the comment dialog
        // without a second tap.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_editor)).setText("Posted from the test.");
        dialog.findViewById(R.id.send).performClick();

        // The new comment appears on top once the post succeeds; the store then holds 24 comments
        // for 6030, the 23 plus this one, under user 1001.
        Loop.until(() -> comments(activity).getCount() > 0 && "Posted from the test.".equals(text(comments(activity), 0)));
        assertEquals(24, api.store.comments(6030).size());
        assertEquals(1001, ((Comment) comments(activity).getItem(0)).userId);
    }

    @Test
    public void diggAndBuryCountOnceAndNeverOnOnesOwnComment() {
        logIn();
        EssayCommentActivity activity = openComments(6030);
        loaded(activity, 3);
        ListAdapter comments = comments(activity);
        ListView list = list(activity);
        // row 0 is the user's own comment (8 diggs), row 1 another's (5 diggs), row 2 another's
        View own = comments.getView(0, null, list);
        View other = comments.getView(1, null, list);
        // The first digg on another's comment raises 5 to 6 on the row; the second tap only shows
        // the digg hint, and tapping one's own comment shows the self-comment hint.
        other.findViewById(R.id.digg_layout).performClick();
        assertEquals("6", ((TextView) other.findViewById(R.id.digg_count)).getText().toString());
        other.findViewById(R.id.digg_layout).performClick();
        assertEquals(app.getString(R.string.ss_hint_digg), latestToastText());
        own.findViewById(R.id.digg_layout).performClick();
        assertEquals(app.getString(R.string.ss_hint_digg_self_comment), latestToastText());

        long buried = ((Comment) comments.getItem(2)).id;
        // Bury goes through the row's popup menu, item 1; the second time ends on the bury hint.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(comments.getView(2, null, list), 2, 2);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        }
        assertEquals(app.getString(R.string.ss_hint_bury), latestToastText());

        // digged is fetched once and polled, while the bury count is looked up anew on each poll;
        // the store must end with exactly one digg (5 to 6), one bury, and the own comment still
        // at 8.
        JSONObject digged = api.store.comment(((Comment) comments.getItem(1)).id);
        Loop.until(() -> digged.optInt("digg_count") == 6 && api.store.comment(buried).optInt("bury_count") == 1);
        assertEquals(8, api.store.comment(((Comment) comments.getItem(0)).id).optInt("digg_count"));
    }

    @Test
    public void anEmptyItemShowsTheEmptyStateAndItsSofaStartsWriting() {
        logIn();
        EssayCommentActivity activity = openComments(6036);
        // Essay 6036 has no comments, so the empty view shows without any wait.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_sofa_view).getVisibility());
        assertEquals(0, comments(activity).getCount());

        // Logged in, tapping the sofa opens the editor dialog directly.
        activity.findViewById(R.id.ss_sofa).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.comment_editor) instanceof EditText);
    }

    @Test
    public void theDetailScreenShowsTheEssayAboveItsHotAndRecentSections() {
        View row = feedRow(6030);
        ListView feedList = feed.getView().findViewById(R.id.listview);
        int position = feedPosition(feedList, 6030);
        // Clicking the row itself, rather than its comment count, starts DetailActivity.
        feedList.performItemClick(row, position, position);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.detail_page_listview);
        ListAdapter adapter = list.getAdapter();
        // the header, the hot title, 3 hot comments, the recent title, 20 recent comments
        Loop.until(() -> adapter.getCount() == 26);

        // Position 0 must be view type 3, the header whose content view holds the essay text.
        assertEquals(3, adapter.getItemViewType(0));
        TextView content = (TextView) adapter.getView(0, null, list).findViewById(R.id.essay_detail_content);
        assertTrue(content.getText().toString().length() > 0);
        // Positions follow the count above: 1 is the hot title, 2 to 4 the hot comments, 5 the
        // recent title, and 6 onward the recent comments.
        assertEquals("Hot comments (3)", sectionTitle(adapter, list, 1));
        assertEquals("Who writes these?", ((Comment) adapter.getItem(2)).text);
        assertEquals("Recent comments (20)", sectionTitle(adapter, list, 5));
        assertEquals("Still giggling.", ((Comment) adapter.getItem(6)).text);
        // the last hot row ends its section without a divider; the rows above it keep theirs
        assertEquals(View.VISIBLE, adapter.getView(3, null, list).findViewById(R.id.divider).getVisibility());
        assertEquals(View.GONE, adapter.getView(4, null, list).findViewById(R.id.divider).getVisibility());
    }

    /**
     * Checks that the row is a section title (view type 1) before reading its section_text.
     */
    private static String sectionTitle(ListAdapter adapter, ListView list, int position) {
        assertEquals(1, adapter.getItemViewType(position));
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.section_text)).getText().toString();
    }
}
