package com.ss.android.essay.base.publish.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.ui.EssayFeedFragment;
import com.ss.android.essay.base.main.EssayTabActivity;
import com.ss.android.essay.lib.media.chooser.MediaChooserActivity;
import com.ss.android.essay.lib.media.chooser.MediaSelectionManager;
import com.ss.android.essay.media.CoverFragment;
import com.ss.android.essay.media.EditFragment;
import com.ss.android.essay.media.MediaFiles;
import com.ss.android.essay.media.MediaMakerActivity;
import com.ss.android.essay.media.utils.RawMedia;
import com.ss.android.essay.media.widget.BGMListView;
import com.ss.android.sdk.activity.AuthorizeActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.testing.Loop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import standin.api.ApiServer;

/** Writing a post on the publish screen as the app opens it, with the API stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class PublishEssayTest {
    private ApiServer api;
    private ActivityController<UgcPublishEssayActivity> controller;
    /**
     * The intent of the last activity started for a result. returnResult needs it to route the
     * result back, so startedForResult or a direct getNextStartedActivity must run first.
     */
    private Intent started;

    /** The device's pictures (or videos, of 10 s), as the media store lists them. */
    public static class Pictures extends ContentProvider {
        /**
         * Static, so tests set the rows before registering the provider; it stays set across
         * tests, so each test that registers the provider assigns it first.
         */
        static String[] paths = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                // Each row puts the path and the duration 10000 in the first two requested
                // columns; copyOf pads any further columns with null, or drops the duration if
                // only one column is requested.
                cursor.addRow(java.util.Arrays.copyOf(new Object[] {path, 10000L}, projection.length));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The chooser only queries, so the other operations return empty answers.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        // The selection manager is a singleton, so the picks of an earlier test would otherwise
        // carry over.
        MediaSelectionManager.getInstance().clear();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Drops the shared database instance between tests.
        EssayDatabase.releaseInstance();
        api.stop();
    }

    private static void logIn() {
        CookieManager.getInstance().setCookie("http://isub.service.example/", "sessionid=s-1001; Path=/");
        SessionManager.getInstance().refreshUserInfo(RuntimeEnvironment.getApplication());
        Loop.until(SessionManager.getInstance()::isLogin);
    }

    private UgcPublishEssayActivity open(Intent intent) {
        controller = Robolectric.buildActivity(UgcPublishEssayActivity.class, intent).setup();
        return controller.get();
    }

    private UgcPublishEssayActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), UgcPublishEssayActivity.class));
    }

    /** The latest toast's text, also of a toast with its own view. */
    private static String toastText() {
        if (ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // A toast with its own view has no text of its own, so the text of the first TextView
        // child of that view is read instead.
        View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i) instanceof TextView) {
                    return ((TextView) ((ViewGroup) view).getChildAt(i)).getText().toString();
                }
            }
        }
        return null;
    }

    private static void write(UgcPublishEssayActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.ugc_publish_essay_input_text)).setText(text);
    }

    /** Runs the activity the publish screen started for a result; returnResult hands its result back. */
    private <T extends Activity> T startedForResult(UgcPublishEssayActivity activity, Class<T> type) {
        // Takes the next started intent off the shadow's queue, checks its target, and builds that
        // activity from the same intent, so its extras match what the screen sent.
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private void returnResult(UgcPublishEssayActivity activity, Activity from) {
        assertTrue(from.isFinishing());
        // The started activity must have finished; its result code and data are then delivered to
        // the publish screen as the result for the original intent.
        shadowOf(activity).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static String picture(String name, int color) throws Exception {
        // Writes a solid 8 x 6 PNG to the cache directory; the later width checks of 8, and of 6
        // after rotation, come from this size.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static EssayFeedFragment homeFeed(EssayTabActivity activity) {
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // Only tabs that are currently added are searched for the home feed child.
            Fragment feed = tab.isAdded() ? tab.getChildFragmentManager().findFragmentById(R.id.home_feed_container) : null;
            if (feed instanceof EssayFeedFragment) {
                return (EssayFeedFragment) feed;
            }
        }
        return null;
    }

    /** The text of the feed's first essay, "" while it has none. */
    private static String topText(EssayFeedFragment feed) {
        // The feed's private item list is read by reflection.
        List<EssayItem> items = ReflectionHelpers.getField(feed, "feedItems");
        return items == null || items.isEmpty() || items.get(0).essay == null ? "" : items.get(0).essay.content;
    }

    @Test
    public void aJokePostedToAChannelFromTheHomeTabIsOnTopOfTheHomeFeed() {
        ActivityController<EssayTabActivity> main = Robolectric.buildActivity(EssayTabActivity.class).setup();
        // The home feed is created after launch, so the test waits for it and then for its first
        // essay, so that a later refresh shows a change.
        Loop.until(() -> homeFeed(main.get()) != null);
        EssayFeedFragment feed = homeFeed(main.get());
        Loop.until(() -> !topText(feed).isEmpty());
        logIn();
        main.get().findViewById(R.id.publish).performClick();
        // Tapping publish on the main screen records the intent, which the test then opens itself,
        // so the launch extras are the ones the app sent.
        Intent publish = shadowOf(main.get()).getNextStartedActivity();
        UgcPublishEssayActivity activity = open(publish);
        assertEquals("Write your joke here",
                ((EditText) activity.findViewById(R.id.ugc_publish_essay_input_text)).getHint().toString());

        write(activity, "Why did the owl post twice? It had a hoot to share.");
        activity.findViewById(R.id.pub_bar_tag).performClick();
        UgcPublishChannelsActivity channels = startedForResult(activity, UgcPublishChannelsActivity.class);
        ListView list = channels.findViewById(R.id.channel_list);
        Loop.until(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        returnResult(activity, channels);
        assertEquals("Puns", ((TextView) activity.findViewById(R.id.pub_bar_tag)).getText().toString());

        // right_text is the submit control; a successful post finishes the screen and shows a
        // toast naming the channel.
        activity.findViewById(R.id.right_text).performClick();
        Loop.until(activity::isFinishing);
        assertEquals("Posted to Puns", toastText());

        // Refreshing the home feed brings the new joke to the top.
        feed.pullRefresh();
        Loop.until(() -> topText(feed).startsWith("Why did the owl"));
        // The main screen is not held in controller, so it is destroyed here.
        main.pause().stop().destroy();
    }

    @Test
    public void twoPicturesPickedInTheChooserArePostedWithTheText() throws Exception {
        logIn();
        Pictures.paths = new String[] {picture("a.png", 0xffff0000), picture("b.png", 0xff00ff00), picture("c.png", 0xff0000ff)};
        // Registers Pictures as the media store provider, so the chooser lists the three files.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Pictures.class));
        UgcPublishEssayActivity activity = open();

        activity.findViewById(R.id.take_picture).performClick();
        MediaChooserActivity chooser = startedForResult(activity, MediaChooserActivity.class);
        ListView list = chooser.findViewById(R.id.media_list);
        Loop.until(() -> list.getAdapter().getCount() == 3);
        // Picks rows 0 and 2 and then confirms; mediaList keeps the order in which they were
        // picked.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        chooser.findViewById(R.id.right_text).performClick();
        returnResult(activity, chooser);

        write(activity, "My desk, two views.");
        assertEquals(2, activity.mediaList.size());
        assertEquals(Pictures.paths[2], activity.mediaList.get(1).path);
        // With pictures attached and no channel chosen, the tag reads Funny pictures.
        assertEquals("Funny pictures", ((TextView) activity.findViewById(R.id.pub_bar_tag)).getText().toString());
        activity.findViewById(R.id.right_text).performClick();
        Loop.until(activity::isFinishing);

        JSONObject top = new JSONObject(NetworkUtils.executeGet(-1, "http://api.essay.example/2/essay/zone/feed/?category_id=2"))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0).getJSONObject("group");
        assertEquals("My desk, two views.", top.getString("content"));
        // The large image's width of 8 is the width of the picture as it was written.
        assertEquals(8, top.getJSONObject("large_image").getInt("width"));
        Essay essay = new Essay(top.getLong("group_id"));
        essay.parseJson(top);
        // Two pictures make it a multi-image essay with two thumbnails.
        assertTrue(essay.isMultiImage);
        assertEquals(2, new JSONArray(essay.getThumbImageListJson()).length());
    }

    @Test
    public void aTextChannelRefusesAPostWithAPicture() throws Exception {
        logIn();
        UgcPublishEssayActivity activity = open();
        write(activity, "Caption");
        activity.findViewById(R.id.pub_bar_tag).performClick();
        UgcPublishChannelsActivity channels = startedForResult(activity, UgcPublishChannelsActivity.class);
        ListView list = channels.findViewById(R.id.channel_list);
        Loop.until(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        returnResult(activity, channels);

        activity.findViewById(R.id.take_picture).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        // Instead of running the chooser, the test sets the selection directly and delivers an OK
        // result; the screen reads the paths from the selection manager.
        MediaSelectionManager.getInstance().setSelectedPaths(Collections.singletonList(picture("p.png", 0xff808080)));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals(1, activity.mediaList.size());

        // Puns takes only text, so submitting with a picture shows a toast and never opens a
        // progress dialog or finishes the screen.
        activity.findViewById(R.id.right_text).performClick();
        assertEquals("This channel only takes text", toastText());
        assertNull(activity.progressDialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithTextKeepsADraftForTheNextOpenAndDontSaveDropsIt() {
        UgcPublishEssayActivity activity = open();
        write(activity, "Half a joke about");
        activity.onBackPressed();
        // Pressing back with text in the box asks whether to keep a draft.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keep what you wrote as a draft?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Keeping the draft finishes the screen; idleMainLooper runs the work the click leaves
        // queued.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        activity = open();
        EditText input = activity.findViewById(R.id.ugc_publish_essay_input_text);
        // The next open restores the draft.
        assertEquals("Half a joke about", input.getText().toString());
        activity.onBackPressed();
        // The negative button drops the draft.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        activity = open();
        input = (EditText) activity.findViewById(R.id.ugc_publish_essay_input_text);
        // A third open shows no trace of it.
        assertFalse(input.getText().toString().contains("Half a joke"));
    }

    @Test
    public void loggedOutSubmitOpensLoginAndAfterTheLoginPostsWithoutASecondTap() throws Exception {
        UgcPublishEssayActivity activity = open();
        write(activity, "a lamp joke");
        activity.findViewById(R.id.right_text).performClick();
        // While logged out, submit sends nothing yet and opens login instead.
        assertNull(activity.progressDialog);
        assertFalse(activity.isFinishing());

        LoginActivity login = startedForResult(activity, LoginActivity.class);
        ((LinearLayout) login.findViewById(R.id.platform_layout)).getChildAt(1).performClick();
        Robolectric.buildActivity(AuthorizeActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Login finishes on its own once the session is in place.
        Loop.until(login::isFinishing);
        returnResult(activity, login);
        // After login returns its result, the screen posts by itself and finishes, with no second
        // tap.
        Loop.until(activity::isFinishing);

        // The joke is at the top of the category 1 feed.
        JSONObject top = new JSONObject(NetworkUtils.executeGet(-1, "http://api.essay.example/2/essay/zone/feed/?category_id=1"))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0).getJSONObject("group");
        assertEquals("a lamp joke", top.getString("content"));
    }

    @Test
    public void theSameJokeAgainShowsTheDuplicateDialogAndPostAgainPostsIt() {
        logIn();
        UgcPublishEssayActivity activity = open();
        write(activity, "I tried to catch some fog yesterday. I mist.");
        activity.findViewById(R.id.right_text).performClick();
        // The progress dialog shows during the request and hides once it is answered.
        assertTrue(activity.progressDialog.isShowing());
        Loop.until(() -> !activity.progressDialog.isShowing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The same post is already there", shadowOf(dialog).getMessage().toString());
        // The negative button leads to the existing post.
        assertEquals("See it", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(activity.isFinishing());

        // Posting again sends the joke anyway, and the toast starts with Posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Loop.until(activity::isFinishing);
        assertEquals("Posted", toastText().substring(0, 6));
    }

    @Test
    public void anEditedPictureReplacesThePickedOne() throws Exception {
        UgcPublishEssayActivity activity = open();
        activity.findViewById(R.id.take_picture).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        String original = picture("o.png", 0xff123456);
        MediaSelectionManager.getInstance().setSelectedPaths(Collections.singletonList(original));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());

        GridView grid = activity.findViewById(R.id.publish_thumb_grid);
        // Tapping the first thumbnail opens the image editor for that picture.
        grid.getAdapter().getView(0, null, grid).performClick();
        UgcEditImageActivity editor = startedForResult(activity, UgcEditImageActivity.class);
        // Rotating and confirming writes a new essay_edit_ file.
        editor.findViewById(R.id.edit_rotate).performClick();
        editor.findViewById(R.id.right_text).performClick();
        returnResult(activity, editor);

        // The edited path replaces the original asynchronously.
        Loop.until(() -> !activity.mediaList.get(0).path.equals(original));
        String edited = activity.mediaList.get(0).path;
        assertTrue(edited, new File(edited).getName().startsWith("essay_edit_"));
        // The selection manager holds the edited path too.
        assertEquals(edited, MediaSelectionManager.getInstance().getSelectedFiles().get(0).getPath());
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(edited);
        // A quarter turn of the 8 x 6 picture makes it 6 wide.
        assertEquals(6, bitmap.getWidth());
    }

    @Test
    public void aChannelNotTakingPicturesRefusesTheTapAndAnUnreachableServerOffersRetry() throws Exception {
        logIn();
        UgcPublishEssayActivity activity = open();
        activity.findViewById(R.id.take_picture).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        MediaSelectionManager.getInstance().setSelectedPaths(Collections.singletonList(picture("r.png", 0xff00ffff)));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());

        activity.findViewById(R.id.pub_bar_tag).performClick();
        UgcPublishChannelsActivity channels = startedForResult(activity, UgcPublishChannelsActivity.class);
        ListView list = channels.findViewById(R.id.channel_list);
        Loop.until(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        // With a picture attached, the text-only channel in row 0 refuses the tap, and the picker
        // stays open.
        assertEquals("This channel only takes text", toastText());
        assertFalse(channels.isFinishing());
        // Row 1, Office life, takes pictures.
        list.performItemClick(null, 1, 1);
        returnResult(activity, channels);
        assertEquals("Office life", ((TextView) activity.findViewById(R.id.pub_bar_tag)).getText().toString());

        api.stop();
        activity.findViewById(R.id.right_text).performClick();
        Loop.until(() -> !activity.progressDialog.isShowing());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not post, check the network", shadowOf(retry).getMessage().toString());
        assertEquals("Retry", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        api = ApiServer.start(0);
    }

    private static void idle(MediaMakerActivity maker) {
        // The maker does work on its own async thread, so both that thread's looper and the main
        // looper are run on each call.
        shadowOf(maker.getAsyncThread().getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private static Class<?> shown(MediaMakerActivity maker) {
        // The class of the fragment in the maker's container, or null when the container is empty.
        Fragment f = maker.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f == null ? null : f.getClass();
    }

    /**
     * A 720 x 1280 dp screen gives the range bar room for touch points at x 640 and 480.
     */
    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void aVideoPickedTrimmedWithMusicAndACoverIsPostedToTheVideoChannel() throws Exception {
        logIn();
        // Registers 1 << 20 total, free and available blocks for external storage, so space
        // queries on it get a nonzero answer.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        File source = new File(Environment.getExternalStorageDirectory(), "DCIM/cat.mp4");
        // MediaFiles.source writes a test video at the given path and returns the file; that path
        // becomes the chooser's only entry.
        Pictures.paths = new String[] {MediaFiles.source(source, 64, 48, 10, 100, 8000, 1, 10000, (short) 100).getPath()};
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Pictures.class));
        // A music track in the background-music folder, which the music list in the edit step can
        // offer.
        MediaFiles.source(new File(BGMListView.getMusicDir(RuntimeEnvironment.getApplication()), "rain.mp4"),
                0, 0, 0, 0, 8000, 1, 5000, (short) 2000);
        UgcPublishEssayActivity activity = open();

        activity.findViewById(R.id.take_video).performClick();
        // Taking a video first shows a dialog; confirming it leads, asynchronously, to the
        // chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Loop.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        MediaChooserActivity chooser = startedForResult(activity, MediaChooserActivity.class);
        ListView list = chooser.findViewById(R.id.media_list);
        Loop.until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        returnResult(activity, chooser);

        MediaMakerActivity maker = startedForResult(activity, MediaMakerActivity.class);
        View bar = maker.findViewById(R.id.video_cut_section_range_View);
        // The range bar has no width until the maker's async setup and layout have run.
        Loop.until(() -> {
            idle(maker);
            return bar.getWidth() > 0;
        });
        long t = SystemClock.uptimeMillis();
        // The drag across the bar from x 640 to x 480 is the trim step of this flow.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 640, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 480, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 480, 10, 0));
        // Next moves on to the edit step once the maker's work is done.
        maker.findViewById(R.id.video_cut_next_button).performClick();
        Loop.until(() -> {
            idle(maker);
            return shown(maker) == EditFragment.class;
        });
        ((ViewGroup) maker.findViewById(R.id.video_preview_music_choose_list_view)).getChildAt(2).performClick();
        // Tapping the third music entry shows a dialog while the choice is applied; the loop waits
        // until it closes.
        Loop.until(() -> {
            idle(maker);
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        maker.findViewById(R.id.video_preview_finish_btn).performClick();
        idle(maker);
        // Finishing the edit moves straight to the cover step.
        assertEquals(CoverFragment.class, shown(maker));
        ((SeekBar) maker.findViewById(R.id.video_cover_select_cover_view)).setProgress(2000);
        // The cover is chosen at seek position 2000, and next then finishes the maker with its
        // result.
        maker.findViewById(R.id.video_cover_next_button).performClick();
        Loop.until(() -> {
            idle(maker);
            return maker.isFinishing();
        });
        returnResult(activity, maker);

        Loop.until(() -> activity.mediaList.size() == 1);
        // The returned clip has 60 frames and a non-empty cover thumbnail.
        assertEquals(60, RawMedia.open(activity.mediaList.get(0).path).frames);
        assertTrue(new File(activity.mediaList.get(0).thumbPath).length() > 0);
        activity.findViewById(R.id.right_text).performClick();
        Loop.until(activity::isFinishing);

        // The post lands in the category 65 feed as a video; downloading it shows that the server
        // kept the 60 frames and a 6000 ms audio track.
        JSONObject group = new JSONObject(NetworkUtils.executeGet(-1, "http://api.essay.example/2/essay/zone/feed/?category_id=65"))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0).getJSONObject("group");
        Essay essay = new Essay(group.getLong("group_id"));
        essay.parseJson(group);
        assertTrue(essay.isVideo);
        File got = new File(RuntimeEnvironment.getApplication().getCacheDir(), "got.mp4");
        assertTrue(NetworkUtils.download(-1, essay.videoUrl, got.getParent(), got.getName(), null));
        RawMedia posted = RawMedia.open(got.getPath());
        assertEquals(60, posted.frames);
        assertEquals(6000, posted.getAudioDuration());
    }
}
