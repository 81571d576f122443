// Stand-in for the media engine's playback clock: position follows the system clock between a start and an end time.
package com.ss.android.essay.media.play;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Plays the span [start, end) ms: the position runs with SystemClock while playing; at the end
 * the completion runnable runs on the UI thread.
 */
public class PlayClock {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onEnd;
    private final Runnable endCheck = this::checkEnd;
    private int start;
    private int end;
    private int base;
    private long startedAt;
    private boolean playing;

    public PlayClock(Runnable onEnd) {
        this.onEnd = onEnd;
    }

    public void play(int start, int end) {
        this.start = start;
        this.end = end;
        this.base = start;
        resume();
    }

    public void resume() {
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        handler.removeCallbacks(endCheck);
        handler.postDelayed(endCheck, Math.max(0, end - base));
    }

    public void pause() {
        base = getPosition();
        playing = false;
        handler.removeCallbacks(endCheck);
    }

    public void seek(int position) {
        base = position;
        startedAt = SystemClock.uptimeMillis();
        if (playing) {
            resume();
        }
    }

    public void stop() {
        playing = false;
        base = start;
        handler.removeCallbacks(endCheck);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getPosition() {
        if (!playing) {
            return base;
        }
        return (int) Math.min(end, base + SystemClock.uptimeMillis() - startedAt);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    private void checkEnd() {
        if (playing && getPosition() >= end) {
            playing = false;
            base = end;
            onEnd.run();
        } else if (playing) {
            handler.postDelayed(endCheck, Math.max(1, end - getPosition()));
        }
    }
}
