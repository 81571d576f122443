/*
 * Runs each check on two players reached through the same MediaPlayer type: one from
 * MediaPlayer.create, and a TTMPWrapper whose mPlayer is a TTIPMediaPlayer built with that
 * wrapper. One test checks how setDataSource rewrites what getDataSource returns. The other makes
 * prepareAsync fail on a missing file and checks the error code and the single log report sent on
 * release.
 */
package com.ss.ttm.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.ss.android.testing.Loop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The TT players' source and error report rules, in process (TTMediaPlayer) and in the player process (TTIPMediaPlayer). */
@RunWith(RobolectricTestRunner.class)
public class TTMediaPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MediaPlayer inProcess() {
        return MediaPlayer.create(context);
    }

    private MediaPlayer inPlayerProcess() {
        TTMPWrapper wrapper = new TTMPWrapper();
        // The wrapper and its player refer to each other: create gets the wrapper, and mPlayer
        // holds what create returns.
        wrapper.mPlayer = TTIPMediaPlayer.create(wrapper, context);
        return wrapper;
    }

    @Test
    public void networkUrisKeepTheirHostAndQueryAndPathsBecomeFileUris() {
        for (MediaPlayer player : new MediaPlayer[]{inProcess(), inPlayerProcess()}) {
            player.setDataSource(context, Uri.parse("http://video.cdn.example/v/1.mp4?q=720"));
            // A network URI comes back unchanged, with its host, path and query.
            assertEquals("http://video.cdn.example/v/1.mp4?q=720", player.getDataSource());
            player.setDataSource("/sdcard/clip.mp4");
            assertEquals("file:///sdcard/clip.mp4", player.getDataSource());
            player.release();
        }
    }

    @Test
    public void aFailedPlayIsReportedOnReleaseWithTheDeviceFactsUnderTheirNames() {
        for (MediaPlayer player : new MediaPlayer[]{inProcess(), inPlayerProcess()}) {
            final List<String> reports = new ArrayList<>();
            final List<Integer> errors = new ArrayList<>();
            player.setOnLogListener((mp, info) -> reports.add(info));
            player.setOnErrorListener((mp, what, extra) -> errors.add(what));
            player.setDataSource("/nonexistent/clip.mp4");
            player.prepareAsync();
            // The error arrives asynchronously after prepareAsync.
            Loop.until(() -> !errors.isEmpty());
            assertEquals(-1004, (int) errors.get(0));

            // The report is checked right after release, without polling, and it must be the only
            // one.
            player.release();
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).contains("url:file:///nonexistent/clip.mp4"));
            // The labels are matched as the report spells them; the total must be at least the
            // available amount.
            Matcher ram = Pattern.compile("ram memory totle:(\\d+),availe:(\\d+)").matcher(reports.get(0));
            assertTrue(ram.find());
            assertTrue(Long.parseLong(ram.group(1)) >= Long.parseLong(ram.group(2)));
        }
    }
}
