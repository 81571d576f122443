/*
 * The abstract player that callers program against, with its listener interfaces nested here so
 * that every callback names a MediaPlayer. create builds a TTMPWrapper first and passes it to the
 * in-process player's factory. If that returns null, it passes the wrapper to the player-process
 * factory instead, then stores whichever implementation it got in the wrapper's mPlayer. Callers
 * hold only the wrapper. The abstract methods mirror IMediaPlayer, except that setOption exists
 * only here and getValue/setValue do not.
 */
package com.ss.ttm.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

/**
 * The TT player as the app uses it: the calls of a platform MediaPlayer (positions in ms) plus the
 * TT extras (mute, video type, panorama control, options), and the listeners. create() gives the
 * wrapper (TTMPWrapper) around the player that does the work (mPlayer).
 */
public abstract class MediaPlayer {
    /** The player the calls go to. */
    protected IMediaPlayer mPlayer;

    /**
     * A TT player: the in-process one, or, when that cannot be built, the one in the player process.
     */
    public static MediaPlayer create(Context context) {
        // The wrapper is made first because both implementation factories receive it.
        TTMPWrapper wrapper = new TTMPWrapper();
        IMediaPlayer player = TTMediaPlayer.create(wrapper, context);
        if (player == null) {
            // The fallback applies only when null is returned; an exception from
            // TTMediaPlayer.create propagates out of this method.
            player = TTIPMediaPlayer.create(wrapper, context);
        }
        // If both factories return null, the wrapper is still returned, with mPlayer left null.
        wrapper.mPlayer = player;
        return wrapper;
    }

    /**
     * Every listener receives the player as its first argument, so one listener object can serve
     * several players and tell them apart.
     */
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /** Told the player's error report (device, url, error text) when a player with errors is released. */
    public interface OnLogListener {
        void onLogInfo(MediaPlayer mp, String info);
    }

    public abstract int getCurrentPosition();

    public abstract String getDataSource();

    public abstract int getDuration();

    public abstract int getVideoHeight();

    public abstract int getVideoType();

    public abstract int getVideoWidth();

    public abstract boolean isLooping();

    public abstract boolean isMute();

    public abstract boolean isPlaying();

    public abstract void mouseEvent(int action, int x, int y);

    public abstract void pause();

    public abstract void prepare();

    public abstract void prepareAsync();

    public abstract void prevClose();

    public abstract void release();

    public abstract void reset();

    public abstract void seekTo(int msec);

    public abstract void setDataSource(Context context, Uri uri);

    public abstract void setDataSource(Context context, Uri uri, Map<String, String> headers);

    public abstract void setDataSource(String uri);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setIsMute(boolean value);

    public abstract void setLooping(boolean looping);

    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public abstract void setOnCompletionListener(OnCompletionListener listener);

    public abstract void setOnErrorListener(OnErrorListener listener);

    public abstract void setOnInfoListener(OnInfoListener listener);

    public abstract void setOnLogListener(OnLogListener listener);

    public abstract void setOnPreparedListener(OnPreparedListener listener);

    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public abstract void setOption(int key, int value);

    public abstract void setPanoVideoControlModel(int model);

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract void setWakeMode(Context context, int mode);

    public abstract void start();

    public abstract void stop();
}
