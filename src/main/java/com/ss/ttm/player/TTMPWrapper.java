/*
 * Provides the MediaPlayer API by forwarding each call unchanged to the inherited mPlayer field,
 * so listeners, state and native handling all live there. The only changes are mapping setOption
 * onto setValue and running release() under a lock shared by every instance.
 */
package com.ss.ttm.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

public class TTMPWrapper extends MediaPlayer {
    /**
     * Static, so release() calls on all wrapper instances in the process run one at a time, not
     * just those on the same object.
     */
    private static Object mLocker = new Object();

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public String getDataSource() {
        return mPlayer.getDataSource();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    @Override
    public int getVideoType() {
        return mPlayer.getVideoType();
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public boolean isLooping() {
        return mPlayer.isLooping();
    }

    @Override
    public boolean isMute() {
        return mPlayer.isMute();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void mouseEvent(int action, int x, int y) {
        mPlayer.mouseEvent(action, x, y);
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void prepare() {
        mPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    @Override
    public void prevClose() {
        mPlayer.prevClose();
    }

    @Override
    public void release() {
        // Holding the class-wide lock means a slow native teardown in one player delays release()
        // on every other wrapper.
        synchronized (mLocker) {
            mPlayer.release();
        }
    }

    @Override
    public void reset() {
        mPlayer.reset();
    }

    @Override
    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        mPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        // The headers are passed on; whether they are used is up to mPlayer.
        mPlayer.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String uri) {
        mPlayer.setDataSource(uri);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void setIsMute(boolean value) {
        mPlayer.setIsMute(value);
    }

    @Override
    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // Listeners are stored on mPlayer, not on this object.
        mPlayer.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setOnLogListener(OnLogListener listener) {
        mPlayer.setOnLogListener(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOption(int key, int value) {
        // Option keys and values pass through unchanged as mPlayer's setValue id and value.
        mPlayer.setValue(key, value);
    }

    @Override
    public void setPanoVideoControlModel(int model) {
        mPlayer.setPanoVideoControlModel(model);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mPlayer.setWakeMode(context, mode);
    }

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

}
