/*
 * Opens EssayTabActivity against a local ApiServer, taps play on a video essay in the home feed,
 * and checks how PlayVideoController plays it. The tests check playback progress, pause and seek,
 * the error display, and the video_playq report written to LogDatabase. tapVideo waits for the
 * feed, for the TT player to be enabled and for the target row, then clicks play and returns the
 * activity's controller. Time moves only through ShadowLooper.idleMainLooper with explicit
 * durations, so positions can be checked against exact milliseconds. setUp clears the LogDatabase
 * and VideoStatistics statics by reflection, and tearDown closes the log database, so each test
 * sees only its own reports and probe results.
 */
package com.ss.android.essay.base.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.applog.LogDatabase;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.main.EssayTabActivity;
import com.ss.android.essay.base.video.PlayVideoController;
import com.ss.android.newmedia.statistics.VideoStatistics;
import com.ss.android.testing.Loop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import standin.api.ApiServer;

/** A video of the home feed, tapped: played by the player the server chose (TT), reported as video_playq. */
@RunWith(RobolectricTestRunner.class)
public class FeedVideoPlaybackTest {
    private ApiServer api;
    private ActivityController<EssayTabActivity> controller;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        // Clearing the singleton makes LogDatabase.getInstance open a new database for this test,
        // so reports from earlier tests are not found.
        ReflectionHelpers.setStaticField(LogDatabase.class, "sInstance", null);
        // the addresses the probes found are kept for the process: forget those of earlier tests
        ReflectionHelpers.setStaticField(VideoStatistics.class, "clientIp", null);
        ReflectionHelpers.setStaticField(VideoStatistics.class, "localDnsIp", null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EssayDatabase.releaseInstance();
        LogDatabase logs = ReflectionHelpers.getStaticField(LogDatabase.class, "sInstance");
        if (logs != null) {
            logs.close();
        }
        api.stop();
    }

    /** Opens the app and taps the play button of the feed's video essay; returns the screen's player. */
    private PlayVideoController tapVideo(long groupId) {
        controller = Robolectric.buildActivity(EssayTabActivity.class).setup();
        EssayTabActivity activity = controller.get();
        // The TT player flag is part of the waited-for state, so the app settings must have
        // arrived before the tap picks a player.
        Loop.until(() -> homeFeed(activity) != null && AppData.getInstance().isEnableTtPlayer());
        EssayFeedFragment feed = homeFeed(activity);
        Loop.until(() -> feed.adapter != null && position(feed, groupId) >= 0);
        // The position is looked up again and a fresh row is built, so the play button clicked
        // belongs to the requested essay.
        View row = feed.adapter.getView(position(feed, groupId), null, feed.listView);
        row.findViewById(R.id.essay_video_play).performClick();
        return (PlayVideoController) activity.getVideoController();
    }

    private static EssayFeedFragment homeFeed(EssayTabActivity activity) {
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // Tabs that are not added are skipped; each added tab's own child fragments are
            // searched for the home feed container.
            Fragment feed = tab.isAdded() ? tab.getChildFragmentManager().findFragmentById(R.id.home_feed_container) : null;
            if (feed instanceof EssayFeedFragment) {
                return (EssayFeedFragment) feed;
            }
        }
        return null;
    }

    /**
     * Returns -1 while the essay is not yet in the adapter, and tapVideo's wait relies on that.
     */
    private static int position(EssayFeedFragment feed, long groupId) {
        for (int i = 0; i < feed.adapter.getCount(); i++) {
            EssayItem item = feed.adapter.getItem(i);
            if (item.essay != null && item.essay.groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** The last video_playq logged for the video, once its report is stored. */
    private JSONObject playReport(String videoId) throws Exception {
        JSONObject[] found = new JSONObject[1];
        Loop.until(() -> {
            // The query runs again on every poll, in _id order, and the loop keeps overwriting
            // found, so the last matching report wins.
            Cursor c = LogDatabase.getInstance(controller.get()).getReadableDatabase()
                    .rawQuery("SELECT value FROM log WHERE type = ? ORDER BY _id", new String[]{"video_playq"});
            try {
                while (c.moveToNext()) {
                    JSONObject report = new JSONObject(c.getString(0));
                    if (videoId.equals(report.optString("v"))) {
                        found[0] = report;
                    }
                }
            } catch (Exception e) {
                // A report that cannot be parsed fails the test.
                throw new AssertionError(e);
            } finally {
                // The cursor is closed on every poll, including when parsing fails.
                c.close();
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void tappedVideoPlaysToItsEndShowingItsPositionAndThePlayIsLogged() throws Exception {
        PlayVideoController player = tapVideo(6041);
        assertEquals(6041, ((Essay) player.getPlayingItem()).groupId);
        // A duration of 3000 means the media has been prepared.
        Loop.until(() -> player.getDuration() == 3000);
        assertTrue(player.isPlaying());

        int start = player.getPlayPosition();
        // After 1250 ms the position lies at least 1250 ms past start but below 2000, so the
        // progress text reads 0:01 of 0:03.
        ShadowLooper.idleMainLooper(1250, TimeUnit.MILLISECONDS);
        assertTrue(player.getPlayPosition() >= start + 1250 && player.getPlayPosition() < 2000);
        assertEquals("0:01 / 0:03", text(R.id.video_progress));
        // 1250 + 1750 = 3000 ms, the full duration, so playback has ended at 3000 and the button
        // shows Play again.
        ShadowLooper.idleMainLooper(1750, TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        assertEquals(3000, player.getPlayPosition());
        assertEquals("0:03 / 0:03", text(R.id.video_progress));
        assertEquals("Play", text(R.id.video_play_pause));

        JSONObject report = playReport("6041");
        assertEquals("1.0", report.getString("sv"));
        assertTrue(report.getString("vu").endsWith("/video/6041.mp4"));
        assertTrue(report.getLong("et") >= report.getLong("vt") && report.getLong("vt") >= report.getLong("pt"));
        // A complete play leaves n in the report but neither lt nor errt.
        assertTrue(report.has("n") && !report.has("lt") && !report.has("errt"));
        assertFalse(report.has("ip")); // the server asked for no probes
    }

    @Test
    public void pauseHoldsThePositionAndTheBarSeeks() {
        PlayVideoController player = tapVideo(6041);
        Loop.until(() -> player.getDuration() == 3000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        controller.get().findViewById(R.id.video_play_pause).performClick();
        assertFalse(player.isPlaying());
        int paused = player.getPlayPosition();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // While paused, a further 1000 ms leaves the position unchanged.
        assertEquals(paused, player.getPlayPosition());
        assertEquals("Play", text(R.id.video_play_pause));

        // The seek lands on 2500 while paused; after resuming, another 500 ms reaches the 3000 end
        // and playback stops.
        player.seekTo(2500);
        assertEquals(2500, player.getPlayPosition());
        controller.get().findViewById(R.id.video_play_pause).performClick();
        assertTrue(player.isPlaying());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(3000, player.getPlayPosition());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aVideoThatCannotBeFetchedShowsTheErrorAndIsReportedAsFailed() throws Exception {
        // The store's JSON is changed before the app loads the feed, so essay 6042 points at a
        // file the server cannot serve.
        essay(6042).put("video_url", "http://video.cdn.example/video/6999.mp4");
        PlayVideoController player = tapVideo(6042);
        Loop.until(() -> controller.get().findViewById(R.id.video_error).getVisibility() == View.VISIBLE);
        assertEquals("This video can't be played (error -1004)", text(R.id.video_error));
        assertFalse(player.isPlaying());

        JSONObject report = playReport("6042");
        assertEquals(2003, report.getInt("errt"));
        // A failed play reports errt 2003 and lt, with no vt.
        assertTrue(report.has("lt") && !report.has("vt"));
    }

    @Test
    public void withTheServersProbeFlagsAnUnstartedPlayReportsTheAddressesTheProbesGot() throws Exception {
        // The flags are set before the app starts, so the settings it fetches carry them, and
        // localDnsIp is the value the server hands to the DNS probe.
        api.store.appSettings.put("video_statistics_flag", 3).put("video_diagnosis_flag", 1);
        api.store.localDnsIp = "10.0.0.53";
        PlayVideoController player = tapVideo(6041);
        // Stopping before any time passes means the video never starts.
        player.stop(); // closed before the video started

        JSONObject report = playReport("6041");
        assertEquals("127.0.0.1", report.getString("ip"));
        assertEquals("10.0.0.53", report.getString("dns"));
        assertEquals("127.0.0.1", report.getString("si"));
        // The reported video address points at this server's /cdn path on its own port.
        assertEquals("http://127.0.0.1:" + api.port() + "/cdn/video/6041.mp4", report.getString("vu"));
        assertTrue(report.has("lt"));
    }

    /**
     * Reads the store's private essays list by reflection; get() throws when no essay has that
     * group id.
     */
    private JSONObject essay(long groupId) throws Exception {
        return ReflectionHelpers.<java.util.List<JSONObject>>getField(api.store, "essays").stream()
                .filter(e -> e.optLong("group_id") == groupId).findFirst().get();
    }
}
