/*
 * Declares the operations that MediaPlayer's wrapper forwards to its chosen implementation, which
 * MediaPlayer.create picks between TTMediaPlayer and TTIPMediaPlayer. It covers the platform-style
 * playback calls, the TT extras and the listener setters. Unlike MediaPlayer, it exposes
 * properties by numeric id through getValue and setValue and has no setOption.
 */
package com.ss.ttm.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

/**
 * A TT player implementation (in process or in the player process) behind MediaPlayer. Values by id:
 * 1 duration, 2 position, 3 width, 4 height, 5 looping, 6 playing, 11 video type, 12 mute.
 */
public interface IMediaPlayer {
    int getCurrentPosition();

    String getDataSource();

    int getDuration();

    int getValue(int key);

    void setValue(int key, int value);

    int getVideoHeight();

    int getVideoType();

    int getVideoWidth();

    boolean isLooping();

    boolean isMute();

    boolean isPlaying();

    void mouseEvent(int action, int x, int y);

    void pause();

    void prepare();

    void prepareAsync();

    void prevClose();

    void release();

    void reset();

    /**
     * Positions here are in milliseconds, the same unit as getCurrentPosition and getDuration.
     */
    void seekTo(int msec);

    void setDataSource(Context context, Uri uri);

    void setDataSource(Context context, Uri uri, Map<String, String> headers);

    void setDataSource(String uri);

    void setDisplay(SurfaceHolder holder);

    void setIsMute(boolean value);

    void setLooping(boolean looping);

    /**
     * The listener types are MediaPlayer's nested interfaces, so the callbacks an implementation
     * fires pass a MediaPlayer, not an IMediaPlayer.
     */
    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    void setOnLogListener(MediaPlayer.OnLogListener listener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);

    void setPanoVideoControlModel(int model);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setSurface(Surface surface);

    void setVolume(float leftVolume, float rightVolume);

    void setWakeMode(Context context, int mode);

    void start();

    void stop();
}
