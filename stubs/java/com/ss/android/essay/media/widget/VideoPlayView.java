// Stand-in for the media engine's video player view: plays a RawMedia source by the clock (it draws no picture).
package com.ss.android.essay.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ss.android.essay.media.play.PlayClock;
import com.ss.android.essay.media.utils.RawMedia;

/**
 * Plays the source set by setMediaPath, whole (start) or a span (play): the position runs with
 * the clock and the listener hears start, pause, resume, seek, stop, end and errors.
 */
public class VideoPlayView extends ImageView {
    /**
     * The player's events, under the names the cut screen and the preview screen use: each
     * second name calls the first (onPlayStarted calls onFirstFrame, and so on).
     */
    public interface PlayViewListener {
        boolean onPlayError(int what, int extra);

        default void onFirstFrame() {
        }

        default void onPlayStarted() {
            onFirstFrame();
        }

        default void onPlayResume() {
        }

        default void onPlayResumed() {
            onPlayResume();
        }

        default void onPlayPause() {
        }

        default void onPlayPaused() {
            onPlayPause();
        }

        default void onPlayProgress() {
        }

        default void onSeekCompleted() {
            onPlayProgress();
        }

        default void onPlayEnd() {
        }

        default void onPlayCompleted() {
            onPlayEnd();
        }

        default void onPlayStop() {
        }

        default void onPlayStopped() {
            onPlayStop();
        }
    }

    private final PlayClock clock = new PlayClock(this::onEnd);
    private String path;
    private PlayViewListener listener;

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaPath(String path) {
        this.path = path;
    }

    public void setPlayListener(PlayViewListener listener) {
        this.listener = listener;
    }

    /** The source's length in ms, 0 when it cannot be read. */
    public int getDuration() {
        RawMedia m = RawMedia.open(path);
        return m == null ? 0 : Math.max(m.getVideoDuration(), m.getAudioDuration());
    }

    public void start() {
        play(0, getDuration());
    }

    /** Plays [start, end); false (and an error to the listener) when the source cannot be read. */
    public boolean play(int start, int end) {
        if (RawMedia.open(path) == null) {
            if (listener != null) {
                listener.onPlayError(1, -1);
            }
            return false;
        }
        clock.play(start, end);
        post(() -> {
            if (clock.isPlaying() && listener != null) {
                listener.onPlayStarted();
            }
        });
        return true;
    }

    public boolean resume() {
        if (clock.isPlaying()) {
            return true;
        }
        clock.resume();
        if (listener != null) {
            listener.onPlayResumed();
        }
        return true;
    }

    public boolean resume(int start, int end) {
        clock.stop();
        return play(start, end) && resume();
    }

    public void pause() {
        if (clock.isPlaying()) {
            clock.pause();
            if (listener != null) {
                listener.onPlayPaused();
            }
        }
    }

    /** Back to the span's start, still playing. */
    public void restart() {
        clock.seek(clock.getStart());
        if (listener != null) {
            listener.onSeekCompleted();
        }
    }

    public void stop() {
        boolean was = clock.isPlaying();
        clock.stop();
        if (was && listener != null) {
            listener.onPlayStopped();
        }
    }

    public boolean isPlaying() {
        return clock.isPlaying();
    }

    public int getCurrentPosition() {
        return clock.getPosition();
    }

    public int getStartPosition() {
        return clock.getStart();
    }

    public int getEndPosition() {
        return clock.getEnd();
    }

    private void onEnd() {
        if (listener != null) {
            listener.onPlayCompleted();
        }
    }
}
