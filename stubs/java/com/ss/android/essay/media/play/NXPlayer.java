// Stand-in for the media engine's raw-stream player: plays an edit's raw video, original sound and music by the clock.
package com.ss.android.essay.media.play;

import android.graphics.Bitmap;

import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.EditFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.io.YuvReader;
import com.ss.android.essay.media.utils.VideoMuxer;
import com.ss.android.essay.media.widget.VideoGLView;

/**
 * Plays the raw streams of the opened media file: its length is the file's duration, less the
 * deleted frames of the frame state array. Track 0 is the original sound, track 1 the music.
 * Status: 0 idle, 1 playing, 2 paused, 3 completed.
 */
public class NXPlayer {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PLAYING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_COMPLETED = 3;

    private final PlayClock clock = new PlayClock(() -> status = STATUS_COMPLETED);
    private MediaFile media;
    private VideoGLView view;
    private VideoMuxer muxer;
    private AudioFile dubSource;
    private int[] framesInfo;
    private int endPosition;
    private final float[] volumes = {1f, 1f};
    private int status;
    private boolean open;

    public NXPlayer(MediaFile media) {
        this.media = media;
    }

    public void setView(VideoGLView view) {
        this.view = view;
    }

    public void open(MediaFile media) {
        this.media = media;
        this.dubSource = media.getDubFile();
        this.open = true;
        this.status = STATUS_IDLE;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        stop();
        open = false;
    }

    public void setVideoMuxer(VideoMuxer muxer) {
        this.muxer = muxer;
    }

    /** {state, start, end} per block; deleted blocks (state 1) are skipped. */
    public void setFramesInfo(int[] info) {
        this.framesInfo = info;
    }

    /** The byte in the original sound where playing stops (0: its end). */
    public void setEndPosition(int position) {
        this.endPosition = position;
    }

    public void setDubSource(AudioFile dub) {
        this.dubSource = dub;
    }

    public void setVolume(int track, float volume) {
        volumes[track] = volume;
    }

    /** Draws the first frame that is kept into the view. */
    public void showCover() {
        VideoFile vf = media == null ? null : media.getVideoFile();
        if (view == null || vf == null || vf.getWidth() <= 0 || vf.getHeight() <= 0) {
            return;
        }
        YuvReader reader = new YuvReader();
        reader.open(vf.getPath(), vf.getWidth(), vf.getHeight(), vf.getFmt());
        Bitmap bmp = Bitmap.createBitmap(vf.getWidth(), vf.getHeight(), Bitmap.Config.ARGB_8888);
        int first = 0;
        for (int i = 0; framesInfo != null && i + 2 < framesInfo.length && framesInfo[i] == EditFile.FRAME_IS_DELETED; i += 3) {
            first = framesInfo[i + 2] + 1;
        }
        if (reader.readFrame(first, bmp) == 0) {
            if (muxer != null) {
                muxer.getMuxeFrame(first, bmp, 1f, 0f, 0f);
            }
            view.setImageBitmap(bmp);
        }
        reader.close();
    }

    private int duration() {
        int d = media.getDuration();
        VideoFile vf = media.getVideoFile();
        if (framesInfo != null && vf != null && vf.getRate() > 0) {
            int deleted = 0;
            for (int i = 0; i + 2 < framesInfo.length; i += 3) {
                if (framesInfo[i] == EditFile.FRAME_IS_DELETED) {
                    deleted += framesInfo[i + 2] - framesInfo[i + 1] + 1;
                }
            }
            d -= (int) (deleted * 1000 / vf.getRate());
        }
        return Math.max(0, d);
    }

    public void play() {
        if (!open) {
            return;
        }
        if (status == STATUS_PAUSED) {
            clock.resume();
        } else {
            clock.play(0, duration());
        }
        status = STATUS_PLAYING;
    }

    public void rePlay() {
        if (!open) {
            return;
        }
        clock.play(0, duration());
        status = STATUS_PLAYING;
    }

    public void pause() {
        if (status == STATUS_PLAYING) {
            clock.pause();
            status = STATUS_PAUSED;
        }
    }

    public void stop() {
        clock.stop();
        if (status != STATUS_IDLE) {
            status = STATUS_IDLE;
        }
    }

    /** 1 while playing, else 0. */
    public int isPlaying() {
        return status == STATUS_PLAYING && clock.isPlaying() ? 1 : 0;
    }

    public int getStatues() {
        return status;
    }
}
