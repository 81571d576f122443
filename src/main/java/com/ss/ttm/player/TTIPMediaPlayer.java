/*
 * Connects an Android-style media player API to a native player reached through TTMediaPlayerRef,
 * keyed by a numeric player id that the constructor obtains and release() sets back to zero.
 * Control calls take mLocker and skip the native call once the id is zero. The native side reports
 * events through handleNotify, which passes them to the registered listeners with mWrapper as the
 * source. A wake lock and the SurfaceHolder's keep-screen-on flag follow play state through
 * stayAwake. mWillRelease is set by close() and prevClose() and cleared by prepare(); while it is
 * set, surfaceChanged and surfaceDestroyed return early.
 */
package com.ss.ttm.player;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.ttm.utils.HardWareInfo;
import com.ss.ttm.utils.MemoryInfo;
import com.ss.ttm.utils.VersionInfo;

import java.util.Map;

public class TTIPMediaPlayer implements IMediaPlayer, ITTSHCListener {
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mediaPlayer);
    }

    /**
     * Native handle; zero means there is no native player, and the methods that check it do
     * nothing in that case.
     */
    private long mPlayerId = 0;

    protected MediaPlayer.OnPreparedListener mOnPreparedListener;
    protected MediaPlayer.OnCompletionListener mOnCompletionListener;
    protected MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    protected MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    protected MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    protected MediaPlayer.OnErrorListener mOnErrorListener;
    protected MediaPlayer.OnInfoListener mOnInfoListener;
    protected MediaPlayer.OnLogListener mOnLogListener;

    /**
     * Object handed to every listener as the source. Only the static create() sets it, so
     * callbacks fired before that receive null.
     */
    private MediaPlayer mWrapper;
    private TTMediaPlayerRef mPlayerRef;

    private static final String TAG = TTIPMediaPlayer.class.getSimpleName();
    /**
     * Device description shared by all instances in the process. It is built on the first error
     * report and reused afterwards.
     */
    private static StringBuilder mPhoneInfo;
    private WakeLock mWakeLock;
    private Context mContext;
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;
    private String mUri;
    private SurfaceHolder mSurfaceHolder;
    /**
     * False between seekTo() and the matching seek-complete delivery, so completion and error
     * events can first emit a seek completion that is still pending.
     */
    private boolean mSeekComplete = true;

    /**
     * Guards the native calls that check mPlayerId, so release() cannot zero the id in the middle
     * of another such call.
     */
    private Object mLocker;
    /**
     * True while a close is in progress; the surface callbacks return early and leave the holder
     * and native surface untouched.
     */
    private Boolean mWillRelease;

    /**
     * Collects log text from onLogInfo and setSurface until gatherErrorInfo sends it with the
     * error report and empties it.
     */
    private StringBuilder mLogInfo = new StringBuilder(1024);
    private TTSHCallback mCallback;

    public TTIPMediaPlayer(TTMediaPlayerRef ref) {
        mLocker = new Object();
        mWillRelease = false;
        mCallback = new TTSHCallback(this);
        mPlayerRef = ref;
        mContext = ref.getContext();
        // The timestamp is only a seed passed to create; the id kept is whatever the native side
        // returns.
        mPlayerId = java.lang.System.currentTimeMillis();
        mPlayerId = mPlayerRef.create(mPlayerId);
    }

    /**
     * Sends one error report to the log listener, added after any text already in mLogInfo: cached
     * device details, the data source URL, then the native error text. Nothing is sent without a
     * listener, or when the error text is null or shorter than 10 characters. The buffer is
     * cleared after each send.
     */
    private void gatherErrorInfo() {
        if (mOnLogListener == null)
            return;
        String info = mPlayerRef.getErrorInfo();
        if (info == null || info.length() < 10)
            return;
        if (mPhoneInfo == null) {
            mPhoneInfo = new StringBuilder();
            setupLogInfo(mPhoneInfo);
        }

        mLogInfo.append(mPhoneInfo);
        mLogInfo.append("\r\n" + "url:").append(this.mUri);
        mLogInfo.append("\r\n" + "\r\n" + "error:").append(info);
        mOnLogListener.onLogInfo(mWrapper, mLogInfo.toString());
        mLogInfo.delete(0, mLogInfo.length());
    }

    // Maps native notify codes to the info codes reported to the listener.
    private void notifyInfo(int what) {
        // Stays -1 for any code not mapped below, so the listener is still called but receives -1.
        // For example, native code 4 reaches the listener as 701 and code 10 as 901.
        int infoType = -1;

        switch (what) {
            case 4:
                infoType = 701;
                break;
            case 5:
                infoType = 702;
                break;
            case 6:

                break;
            case 7:
                infoType = 3;
                break;
            case 8:
                infoType = 801;
                break;
            case 9:
                infoType = 802;
                break;
            case 10:
                infoType = 901;
                break;
            default:
                break;
        }
        // mOnInfoListener is not checked here; handleNotify checks it for null before calling this
        // method.
        mOnInfoListener.onInfo(mWrapper, infoType, 0);
    }

    /**
     * Each entry ends with two line breaks. The version, ROM and SD card lines are left out when
     * their helper returns null; the CPU count and RAM lines are always written.
     */
    private void setupLogInfo(StringBuilder info) {
        String[] versions = VersionInfo.getVersion();
        if (versions != null) {
            info.append(String.format("version:%s,%s,%s\r\n", versions[0], versions[1], versions[2])).append("\r\n");
        }
        int count = HardWareInfo.getCpuCount();
        info.append(String.format("cpu count:%d\r\n", count)).append("\r\n");
        long[] romMemory = MemoryInfo.getRomMemory();
        if (romMemory != null) {
            info.append(String.format("rom memory totle:%d,availe:%d\r\n", romMemory[0], romMemory[1])).append("\r\n");
        }
        info.append(String.format("ram memory totle:%d,availe:%d\r\n",

                MemoryInfo.getTotalMemory(), MemoryInfo.getAvailMemory(mContext))).append("\r\n");
        long[] sdcard = HardWareInfo.getSDCardSize();
        if (sdcard != null) {
            info.append(String.format("sdcard totle:%d,availe:%d\r\n", sdcard[0], sdcard[1])).append("\r\n");
        }
    }

    /**
     * Acquires or releases the wake lock only when its held state differs from the request, so
     * repeated start() calls don't stack acquisitions. Without a wake lock from setWakeMode, only
     * the screen flag is updated.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // The screen stays on only when the caller asked for it and playback is active. Pause,
            // stop, completion and error clear mStayAwake, which lets the screen turn off.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Sets the release flag before taking mLocker, so surface callbacks that arrive during the
     * native close are ignored. Unlike release(), this keeps the player id.
     */
    public void close() {
        synchronized (mWillRelease) {
            mWillRelease = true;
        }
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                mPlayerRef.close(mPlayerId);
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCurrentPosition() {
        return getValue(2);
    }

    @Override
    public String getDataSource() {
        return mUri;
    }

    @Override
    public int getDuration() {
        return getValue(1);
    }

    public long getId() {
        return mPlayerId;
    }

    @Override
    public int getValue(int id) {
        synchronized (mLocker) {
            if (mPlayerId != 0)
                return mPlayerRef.getValue(mPlayerId, id);
            else
                return 0;
        }
    }

    @Override
    public int getVideoHeight() {
        return getValue(4);

    }

    @Override
    public int getVideoType() {
        return mPlayerRef.getValue(mPlayerId, 11);
    }

    @Override
    public int getVideoWidth() {
        return getValue(3);

    }

    /**
     * Entry point for native events. Code 2 goes to the prepared listener and 3 to buffering with
     * extra as the value. 6 is a size change and 12 goes to seek-complete. 13 goes to completion,
     * and 0 to error with extra as the code. 4, 5 and 7 to 10 go through notifyInfo, and other
     * codes are dropped.
     */
    public void handleNotify(int what, int extra) {
        switch (what) {
            case 2:
                if (mOnPreparedListener != null)
                    mOnPreparedListener.onPrepared(mWrapper);
                break;
            case 3:
                if (mOnBufferingUpdateListener != null)
                    mOnBufferingUpdateListener.onBufferingUpdate(mWrapper, extra);
                break;
            case 6:
                // extra packs the width in the low 16 bits and the height above them
                if (mOnVideoSizeChangedListener != null) {
                    // For example, extra 47187200 is 720 << 16 plus 1280, which gives width 1280
                    // and height 720.
                    mOnVideoSizeChangedListener.onVideoSizeChanged(mWrapper, extra & 0xFFFF, extra >> 16);
                }
                break;
            case 13:
                // Drops the wake lock, and if a seek is still outstanding, reports it complete
                // before the completion callback so listeners see the seek end first.
                stayAwake(false);
                if (!mSeekComplete) {
                    if (mOnSeekCompleteListener != null) {
                        mSeekComplete = true;
                        mOnSeekCompleteListener.onSeekComplete(mWrapper);
                    }
                }
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mWrapper);
                }
                break;
            case 0:
                // Same order as completion: a pending seek is closed out before onError. The error
                // listener receives extra as its what value and 0 as its extra.
                stayAwake(false);
                if (!mSeekComplete) {
                    if (mOnSeekCompleteListener != null) {
                        mSeekComplete = true;
                        mOnSeekCompleteListener.onSeekComplete(mWrapper);
                    }
                }
                if (mOnErrorListener != null)
                    mOnErrorListener.onError(mWrapper, extra, 0);
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                if (mOnInfoListener != null) {
                    notifyInfo(what);
                }
                break;
            case 12:
                if (mOnSeekCompleteListener != null) {
                    // Cleared only when a seek listener is registered.
                    mSeekComplete = true;
                    mOnSeekCompleteListener.onSeekComplete(mWrapper);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isLooping() {
        if (getValue(5) == 1)
            return true;
        return false;
    }

    @Override
    public boolean isMute() {
        if (getValue(12) == 1)
            return true;
        return false;
    }

    @Override
    public boolean isPlaying() {
        if (getValue(6) == 1)
            return true;
        return false;
    }

    @Override
    public void mouseEvent(int action, int x, int y) {
        // Translates Android touch actions to native codes: down 1, move 2, up 3. Any other
        // action, such as cancel, is sent as 0.
        int nativeAction = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                nativeAction = 1;
                break;
            case MotionEvent.ACTION_UP:
                nativeAction = 3;
                break;
            case MotionEvent.ACTION_MOVE:
                nativeAction = 2;
                break;
            default:
                break;
        }

        synchronized (mLocker) {
            if (mPlayerId != 0)
                mPlayerRef.mouseEvent(mPlayerId, nativeAction, x, y);
        }
    }

    /**
     * Text is buffered only while a log listener is set; it reaches that listener later through
     * gatherErrorInfo during release().
     */
    protected void onLogInfo(String info) {
        synchronized (this) {
            if (mOnLogListener != null)
                mLogInfo.append(info);
        }
    }

    @Override
    public void pause() {
        synchronized (mLocker) {
            mPlayerRef.pause(mPlayerId);
            stayAwake(false);
        }

    }

    @Override
    public void prepare() {
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                // Clears the release flag, so surface callbacks are handled again after a close()
                // or prevClose().
                mWillRelease = false;
                mPlayerRef.prepare(mPlayerId);
            }
        }
    }

    @Override
    public void prepareAsync() {
        // Issues the same native prepare call as prepare().
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                mWillRelease = false;
                mPlayerRef.prepare(mPlayerId);
            }
        }
    }

    @Override
    public void prevClose() {
        synchronized (mWillRelease) {
            mWillRelease = true;
        }
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                mPlayerRef.prevClose(mPlayerId);
            }
        }
    }

    @Override
    public void release() {
        // Order matters here: the native player is closed, its error text is collected while it
        // still exists, and only then is it released. Exceptions from these native calls are
        // caught, so factory deregistration and holder cleanup still run. Zeroing mPlayerId last
        // turns a second release() and every guarded method into no-ops.
        synchronized (this) {
            stayAwake(false);
            updateSurfaceScreenOn();
            synchronized (mLocker) {
                if (mPlayerId != 0) {
                    try {
                        mPlayerRef.close(mPlayerId);
                        gatherErrorInfo();
                        mPlayerRef.release(mPlayerId);
                    } catch (Exception e) {
                    }
                    TTMediaPlayerFactory.release(this);
                    if (mSurfaceHolder != null)
                        mSurfaceHolder.removeCallback(mCallback);
                    mSurfaceHolder = null;
                    mContext = null;
                    mPlayerId = 0;
                }
            }
        }
    }

    @Override
    public void reset() {
        synchronized (mLocker) {
            if (mPlayerId != 0)
                mPlayerRef.reset(mPlayerId);
        }
    }

    @Override
    public void seekTo(int msec) {
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                // Marks a seek in flight; handleNotify codes 12, 13 or 0 clear it.
                mSeekComplete = false;
                mPlayerRef.seekTo(mPlayerId, msec);
            }
        }
    }

    @Override
    public void setDataSource(Context context, Uri url) {
        // A null Uri is ignored; otherwise its string form goes through the scheme check in
        // setDataSource(String).
        if (mPlayerId == 0 || url == null)
            return;

        String urlString = url.toString();
        setDataSource(urlString);
    }

    @Override
    public void setDataSource(Context context, Uri url, Map<String, String> headers) {
        if (mPlayerId == 0)
            return;
        // The headers are not passed on; only the Uri is used.
        setDataSource(context, url);
    }

    @Override
    public void setDataSource(String uri) {
        if (mPlayerId == 0)
            return;
        // Scheme matching ignores case, but the string stored and sent is the caller's original.
        // uri must be non-null, because toLowerCase is called on it.
        String urlTest = uri.toLowerCase();
        boolean isOk = urlTest.startsWith("http://");
        if (!isOk) {
            isOk = urlTest.startsWith("https://");
            if (!isOk) {
                isOk = urlTest.startsWith("ftp://");
                if (!isOk) {
                    isOk = urlTest.startsWith("rtmp://");
                    if (!isOk) {
                        isOk = urlTest.startsWith("rtmps://");
                        if (!isOk) {
                            isOk = urlTest.startsWith("rtsp://");
                            if (!isOk) {
                                isOk = urlTest.startsWith("rtsps://");
                            }
                        }
                    }
                }
            }
        }
        if (!isOk && !urlTest.startsWith("file://") && !urlTest.startsWith("content://")) {
            mUri = "file://" + uri;
        } else {
            mUri = uri;
        }
        mPlayerRef.setDataSource(mPlayerId, mUri);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if (mPlayerId == 0)
            return;

        // Moves mCallback from the previous holder to the new one, so only the current holder
        // reports surface changes. holder must be non-null.
        if (mSurfaceHolder != null)
            mSurfaceHolder.removeCallback(mCallback);
        mSurfaceHolder = holder;
        mSurfaceHolder.addCallback(mCallback);

        setSurface(mSurfaceHolder.getSurface());
        updateSurfaceScreenOn();
    }

    @Override
    public void setIsMute(boolean value) {
        setValue(12, value ? 1 : 0);
    }

    @Override
    public void setLooping(boolean looping) {
        synchronized (mLocker) {
            if (mPlayerId != 0)
                mPlayerRef.setLooping(mPlayerId, looping ? 1 : 0);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnLogListener(MediaPlayer.OnLogListener listener) {
        mOnLogListener = listener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setPanoVideoControlModel(int model) {
        mPlayerRef.setOption(mPlayerId, 11, model);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            // Only logs a warning; the flag is still stored and takes effect once setDisplay
            // supplies a holder.
            if (screenOn && mSurfaceHolder == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    @Override
    public void setSurface(Surface surface) {
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                int ret = mPlayerRef.setVideoSurface(mPlayerId, surface);
                // A return of 1 adds a note to the buffered log text, which is sent with the next
                // error report.
                if (ret == 1)
                    mLogInfo.append("set surface to player process error.");
            }
        }
    }

    @Override
    public void setValue(int id, int value) {
        mPlayerRef.setOption(mPlayerId, id, value);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        synchronized (mLocker) {
            if (mPlayerId != 0)
                mPlayerRef.setVolume(mPlayerId, leftVolume, rightVolume);
        }
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        // Replaces any existing wake lock and carries over whether it was held, so changing the
        // mode during playback keeps the device awake. The new lock is not reference counted, so
        // one release undoes any number of acquires.
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, TTIPMediaPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void start() {
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                mPlayerRef.start(mPlayerId);
                stayAwake(true);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                mPlayerRef.stop(mPlayerId);
                stayAwake(false);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder) {
        // Ignored during a close. A different holder takes over the callback registration before
        // its surface is passed to the native player.
        if (mWillRelease)
            return;

        synchronized (mLocker) {
            if (mPlayerId != 0) {
                if (holder != mSurfaceHolder) {
                    mSurfaceHolder.removeCallback(mCallback);
                    mSurfaceHolder = holder;
                    mSurfaceHolder.addCallback(mCallback);
                }
                mPlayerRef.setVideoSurface(mPlayerId, holder.getSurface());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Skipped while a close is in progress. Otherwise it detaches the native player from the
        // surface by passing null, then drops the holder so a later setDisplay starts fresh.
        synchronized (mWillRelease) {
            if (mWillRelease)
                return;
        }
        synchronized (mLocker) {
            if (mPlayerId != 0) {
                mPlayerRef.setVideoSurface(mPlayerId, null);
            }
        }
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(mCallback);
            mSurfaceHolder = null;
        }
    }

    /**
     * Gets an instance from TTMediaPlayerFactory and records mp as the object passed to every
     * listener callback; release() later hands the instance back to the factory.
     */
    public static TTIPMediaPlayer create(MediaPlayer mp, Context context) {
        TTIPMediaPlayer player = TTMediaPlayerFactory.create(context);
        player.mWrapper = mp;
        return player;
    }
}
