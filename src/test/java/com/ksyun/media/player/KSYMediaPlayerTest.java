/*
 * Drives KSYMediaPlayer end to end under Robolectric, recording listener callbacks as strings and
 * log events as JSON text. Each step waits with Loop.until for the expected string before
 * asserting, because callbacks arrive asynchronously. The first test follows one play through
 * prepare, start, pause, seek, completion, stop and release. The second shows that a failed
 * prepare ends in completion when no error listener is set, while with one the same kind of
 * failure reaches the listener and adds no completion.
 */
package com.ksyun.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ksyun.media.player.misc.LibKSYAuth;
import com.ss.android.testing.Loop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The KSY player as the live room builds it: Builder, then prepare, start, pause, stop, release. */
@RunWith(RobolectricTestRunner.class)
public class KSYMediaPlayerTest {

    /**
     * Writes a temporary file of the given number of zero bytes and marks it for deletion at exit;
     * only its length matters to the player.
     */
    private static File video(int bytes) throws Exception {
        File file = File.createTempFile("clip", ".flv");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void builtPlayerGoesThroughItsStatesAndTellsItsListeners() throws Exception {
        KSYMediaPlayer player = new KSYMediaPlayer.Builder(RuntimeEnvironment.getApplication())
                .setAppId("app-1").setAccessKey("ak").setSecretKeySign("sign").setTimeSec("1700000000")
                .build();
        // build() is checked for its effect on the shared LibKSYAuth instance, not only on the
        // player.
        assertEquals("app-1", LibKSYAuth.getInstance().getAppId());
        final List<String> events = new ArrayList<>();
        final List<String> logs = new ArrayList<>();
        player.setOnPreparedListener(mp -> events.add("prepared " + mp.getDuration()));
        player.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        player.setOnSeekCompleteListener(mp -> events.add("seek"));
        player.setOnCompletionListener(mp -> events.add("completion"));
        player.setOnLogEventListener((mp, log) -> logs.add(log));

        player.setDataSource(video(30000).getPath()); // 300 ms at the stand-in's rate
        player.prepareAsync();
        // A 30000-byte file is expected to prepare with a duration of 300, which is 100 bytes per
        // millisecond.
        Loop.until(() -> events.contains("prepared 300"));
        // The first log entry must be the onPrepared record with play_stat ok; no other log is
        // expected before it.
        JSONObject prepared = new JSONObject(logs.get(0));
        assertEquals("onPrepared", prepared.getString("body_type"));
        assertEquals("ok", prepared.getString("play_stat"));

        player.start();
        assertTrue(player.isPlaying());
        Loop.until(() -> events.contains("info 3"));
        player.pause();
        assertFalse(player.isPlaying());
        long paused = player.getCurrentPosition();
        Thread.sleep(50);
        // After a 50 ms sleep the position has not moved, which shows that pause freezes the
        // clock.
        assertEquals(paused, player.getCurrentPosition());
        player.seekTo(100);
        Loop.until(() -> events.contains("seek"));
        // Once the seek event has arrived, the position is exactly the requested 100.
        assertEquals(100, player.getCurrentPosition());

        player.start();
        Loop.until(() -> events.contains("completion"));
        // At completion the position equals the full 300 ms duration, and the end log's play_len
        // below reports the same 300.
        assertEquals(300, player.getCurrentPosition());
        player.stop();
        // stop() must leave onPlayEnd as the last log entry.
        JSONObject end = new JSONObject(logs.get(logs.size() - 1));
        assertEquals("onPlayEnd", end.getString("body_type"));
        assertEquals(300, end.getInt("play_len"));
        player.release();
        // A released player reports position 0.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void missingSourceIsAnErrorAndAnUnhandledErrorEndsThePlay() throws Exception {
        // Built with no credentials at all, which does not stop it from being used.
        KSYMediaPlayer player = new KSYMediaPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        final List<String> events = new ArrayList<>();
        player.setOnCompletionListener(mp -> events.add("completion"));
        player.setDataSource(new File("/nonexistent/clip.flv").getPath());
        player.prepareAsync();
        // With no error listener set, the missing file ends the play with a completion callback.
        Loop.until(() -> events.contains("completion"));

        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what));
        player.reset();
        player.setDataSource("/nonexistent/other.flv");
        player.prepareAsync();
        Loop.until(() -> events.contains("error -1004"));
        // Exactly one completion is recorded: the second failure went to the error listener and
        // added none.
        assertEquals(1, events.stream().filter("completion"::equals).count());
        player.release();
    }
}
