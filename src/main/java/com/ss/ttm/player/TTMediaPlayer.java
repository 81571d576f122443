/*
 * Exposes a MediaPlayer-style API on top of a TTPlayer engine; instances come from create(), which
 * binds the wrapper MediaPlayer handed to every listener, sets the global app path if it is unset
 * and registers this object as the engine's notifyer. Engine notifications enter through
 * onPlayerNotify and are posted as Messages to a Handler. handleMessage passes them to
 * handleNotify, which turns them into listener callbacks. Control and query methods forward to the
 * engine, most of them under mLocker and with a default result when there is no engine. Wake lock,
 * surface holder and the two screen flags together decide whether the screen stays on, and
 * mWillRelease makes surface callbacks no-ops once release has begun.
 */
package com.ss.ttm.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.ttm.utils.AVFileUtil;
import com.ss.ttm.utils.HardWareInfo;
import com.ss.ttm.utils.MemoryInfo;
import com.ss.ttm.utils.VersionInfo;

import java.util.Map;

public class TTMediaPlayer implements Callback, IMediaPlayer, ITTPlayerNotifyer, ITTSHCListener {
  /** Interface definition of a callback to be invoked when the media source is ready for playback. */
  public interface OnPreparedListener {
    /**
     * Called when the media file is ready for playback.
     *
     * @param mp the MediaPlayer that is ready for playback
     */
    void onPrepared(MediaPlayer mp);
  }

  private static final String TAG = TTMediaPlayer.class.getSimpleName();

  /**
   * Static, so it is shared by every instance; it is built once by setupLogInfo on the first
   * gatherErrorInfo that has a log listener.
   */
  private static StringBuilder mPhoneInfo = null;

  /**
   * Creation time in milliseconds, read only in create as the engine id.
   */
  private long mId = System.currentTimeMillis();

  protected MediaPlayer.OnPreparedListener mOnPreparedListener;

  protected MediaPlayer.OnCompletionListener mOnCompletionListener;

  protected MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

  protected MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

  protected MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

  protected MediaPlayer.OnErrorListener mOnErrorListener;

  protected MediaPlayer.OnInfoListener mOnInfoListener;

  protected MediaPlayer.OnLogListener mOnLogListener;

  /**
   * Passed as the first argument of every listener callback, so listeners see the wrapper rather
   * than this object.
   */
  private MediaPlayer mWrapper;

  private TTPlayer mPlayer;

  private Handler mHandler;

  private WakeLock mWakeLock;

  private boolean mStayAwake;

  private SurfaceHolder mSurfaceHolder;

  private TTSHCallback mCallback;

  private boolean mScreenOnWhilePlaying;

  /**
   * While false, a completion or error notification reports seek-complete first and then sets this
   * back to true.
   */
  private boolean mSeekComplete = true;

  /**
   * Collects engine log lines from onLogInfo while a log listener is set; gatherErrorInfo sends
   * them and then empties the buffer.
   */
  private StringBuilder mLogInfo = new StringBuilder(1024);

  private String mUri;

  /**
   * Guards engine calls; onLogInfo and surfaceDestroyed synchronize on this instead.
   */
  private Object mLocker = new Object();

  private Context mContext;
  /**
   * Set by release and cleared by start, close and prevClose; while it is true, surfaceChanged and
   * surfaceDestroyed return at once.
   */
  private boolean mWillRelease = false;

  public TTMediaPlayer(Context ctx) {
    mContext = ctx;
  }

  /**
   * Locking on the class makes the check-and-set of the shared app path atomic across concurrent
   * creates; returns null if the engine constructor or setNotifyer throws, so callers must check.
   */
  public final static TTMediaPlayer create(final MediaPlayer w, final Context ctx) {
    synchronized (TTMediaPlayer.class) {
      TTMediaPlayer player = new TTMediaPlayer(ctx);
      player.mWrapper = w;
      player.mWillRelease = false;
      player.mCallback = new TTSHCallback(player);
      String path = TTPlayer.getAppPath();
      if (path == null) {
        path = AVFileUtil.getAppPath(ctx);
        TTPlayer.setAppPath(path);
      }
      try {
        player.mPlayer = new TTPlayer(player.mId);
        player.mPlayer.setNotifyer(player);
      } catch (Exception e) {
        return null;
      }
      // new Handler(callback) binds to the Looper of the thread calling create, and handleMessage
      // runs on that thread.
      player.mHandler = new Handler(player);
      return player;
    }
  }

  /**
   * Reports only when a log listener exists and the engine's error text has at least 10
   * characters. The message is phone info, then url, then the error, preceded by any lines
   * onLogInfo has buffered.
   */
  private void gatherErrorInfo() {
    if (mOnLogListener != null) {
      String ret = TTPlayer.getErrorInfo();
      if (ret != null && ret.length() >= 10) {
        if (mPhoneInfo == null) {
          mPhoneInfo = new StringBuilder();
          setupLogInfo(mPhoneInfo);
        }
        mLogInfo.append(mPhoneInfo);
        mLogInfo.append("\r\nurl:").append(mUri);
        mLogInfo.append("\r\n\r\nerror:").append(ret);
        mOnLogListener.onLogInfo(mWrapper, mLogInfo.toString());
        mLogInfo.delete(0, mLogInfo.length());
      }
    }
  }

  // Maps a native notification code to the info code passed to the info listener.
  private void notifyInfo(int id) {
    // For example, id 4 gives 701 and id 10 gives 901; 6 and any id not listed leave -1, which is
    // still passed on. The caller must make sure mOnInfoListener is not null.
    int info = -1;
    switch (id) {
    case 4:
      info = 701;
      break;
    case 5:
      info = 702;
      break;
    case 6:
      break;
    case 7:
      info = 3;
      break;
    case 8:
      info = 801;
      break;
    case 9:
      info = 802;
      break;
    case 10:
      info = 901;
      break;
    }
    mOnInfoListener.onInfo(mWrapper, info, 0);
  }

  /**
   * Each section is followed by an extra blank line. The version, ROM and SD card lines are left
   * out when their helper returns null; the CPU and RAM lines are always written.
   */
  private void setupLogInfo(StringBuilder sb) {
    String[] ver = VersionInfo.getVersion();
    if (ver != null) {
      sb.append(String.format("version:%s,%s,%s\r\n", ver[0], ver[1], ver[2])).append("\r\n");
    }
    sb.append(String.format("cpu count:%d\r\n", HardWareInfo.getCpuCount())).append("\r\n");
    long mem[] = MemoryInfo.getRomMemory();
    if (mem != null) {
      sb.append(String.format("rom memory totle:%d,availe:%d\r\n", mem[0], mem[1])).append("\r\n");
    }
    sb.append(String.format("ram memory totle:%d,availe:%d\r\n",
        MemoryInfo.getTotalMemory(), MemoryInfo.getAvailMemory(mContext))).append("\r\n");
    long sdcard[] = HardWareInfo.getSDCardSize();
    if (sdcard != null) {
      sb.append(String.format("sdcard totle:%d,availe:%d\r\n", sdcard[0], sdcard[1])).append("\r\n");
    }
  }

  /**
   * The wake lock is touched only when its held state differs from the request, so repeated calls
   * are harmless. mStayAwake is recorded even without a wake lock, so screen-on still follows
   * playback.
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
      // Both flags are needed: setScreenOnWhilePlaying(true) before start keeps the screen on only
      // once start has called stayAwake(true).
      mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
    }
  }

  public void close() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mWillRelease=false;
      mPlayer.close();
    }
  }

  public int getCurrentPosition() {
    if (mPlayer == null)
      return 0;
    synchronized (mLocker) {
      // Keys are engine-defined; each getter returns 0 (getValue -1, the boolean getters false)
      // when there is no engine.
      return mPlayer.getValue(2);
    }
  }

  public String getDataSource() {
    return mUri;
  }

  public int getDuration() {
    if (mPlayer == null)
      return 0;
    synchronized (mLocker) {
      return mPlayer.getValue(1);
    }
  }

  /**
   * Unlike most getters, this one neither checks for a null engine nor takes mLocker;
   * getVideoType, mouseEvent, setValue and setPanoVideoControlModel work the same way.
   */
  public long getNativeObject() {
    return mPlayer.getNativePlayer();
  }

  @Override
  public int getValue(int key) {
    if (mPlayer == null)
      return -1;
    synchronized (mLocker) {
      return mPlayer.getValue(key);
    }
  }

  @Override
  public int getVideoHeight() {
    if (mPlayer == null)
      return 0;
    synchronized (mLocker) {
      return mPlayer.getValue(4);
    }
  }

  public int getVideoType() {
    return mPlayer.getValue(11);
  }

  public int getVideoWidth() {
    if (mPlayer == null)
      return 0;
    synchronized (mLocker) {
      return mPlayer.getValue(3);
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    // onPlayerNotify always puts this instance in obj, so any other message is declined by
    // returning false.
    if (msg.obj == null || !(msg.obj instanceof TTMediaPlayer)) {
      return false;
    }
    TTMediaPlayer player = (TTMediaPlayer) msg.obj;
    player.handleNotify(msg.what, msg.arg1);
    return true;
  }

  /**
   * Runs on the Handler's thread, so listeners are called there and not on the engine's notifying
   * thread.
   */
  public void handleNotify(int msgType, int ext1) {
    switch (msgType) {
    case 4:
    case 5:
    case 7:
    case 8:
    case 9:
    case 10:
      if (mOnInfoListener != null) {
        notifyInfo(msgType);
      }
      break;
    case 6:
      if (mOnVideoSizeChangedListener != null) {
        // Width is packed in the low 16 bits, height in the high bits.
        int width = ext1 & 0xFFFF;
        // For example, ext1 = 0x02D00500 gives width 0x0500 = 1280 and height 0x02D0 = 720.
        int height = ext1 >> 16;
        mOnVideoSizeChangedListener.onVideoSizeChanged(mWrapper, width, height);
      }
      break;
    case 13:
      // Completion releases the wake lock, and a pending seek is reported before onCompletion so
      // listeners see the two in that order.
      stayAwake(false);
      if (!mSeekComplete) {
        if (mOnSeekCompleteListener != null) {
          mOnSeekCompleteListener.onSeekComplete(mWrapper);
          // The flag is reset only when a seek listener exists; without one, the seek stays
          // pending.
          mSeekComplete = true;
        }
      }
      if (mOnCompletionListener != null) {
        mOnCompletionListener.onCompletion(mWrapper);
      }
      break;
    case 12:
      if (mOnSeekCompleteListener != null) {
        mSeekComplete = true;
        mOnSeekCompleteListener.onSeekComplete(mWrapper);
      }
      break;
    case 3:
      if (mOnBufferingUpdateListener != null) {
        mOnBufferingUpdateListener.onBufferingUpdate(mWrapper, ext1);
      }
      break;
    case 2:
      if (mOnPreparedListener != null) {
        mOnPreparedListener.onPrepared(mWrapper);
      }
      break;
    case 0:
      if (!mSeekComplete) {
        if (mOnSeekCompleteListener != null) {
          mOnSeekCompleteListener.onSeekComplete(mWrapper);
          mSeekComplete = true;
        }
      }
      if (mOnErrorListener != null) {
        // The engine's ext1 becomes the error's what argument; extra is always 0.
        mOnErrorListener.onError(mWrapper, ext1, 0);
      }
      break;
    }
  }

  public boolean isLooping() {
    if (mPlayer == null)
      return false;
    synchronized (mLocker) {
      return mPlayer.getValue(5) == 1;
    }
  }

  public boolean isMute() {
    return getValue(12) == 1 ? true : false;
  }

  @Override
  public boolean isPlaying() {
    if (mPlayer == null)
      return false;
    synchronized (mLocker) {
      return mPlayer.getValue(6) == 1;
    }
  }

  @Override
  public void mouseEvent(int type, int x, int y) {
    mPlayer.mouseEvent(type, x, y);
  }

  public void onLogInfo(String info) {
    // Lines that arrive while no log listener is set are dropped, not buffered.
    synchronized (this) {
      if (mOnLogListener != null) {
        mLogInfo.append(info);
      }
    }
  }

  public void onPlayerLogInfo(long id, String info) {
    onLogInfo(info);
  }

  public void onPlayerNotify(long id, int msg_type, int ext1) {
    // The id argument is ignored; the message carries the type in what and ext1 in arg1 for
    // handleMessage.
    Message msg = mHandler.obtainMessage(msg_type, ext1, 0);
    msg.obj = this;
    msg.sendToTarget();
  }

  public void pause() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mPlayer.pause();
      stayAwake(false);
    }
  }

  @Override
  public void prepare() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mPlayer.prepare();
    }
  }

  @Override
  public void prepareAsync() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mPlayer.prepare();
    }
  }

  @Override
  public void prevClose() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mWillRelease=false;
      mPlayer.stop();
    }
  }

  /**
   * The wake lock is dropped outside mLocker. mWillRelease is set before the engine is released so
   * surface callbacks arriving meanwhile do nothing. Error info is gathered after the engine
   * release, and queued notifications are removed so no listener fires afterwards.
   */
  public void release() {
    stayAwake(false);
    updateSurfaceScreenOn();
    synchronized (mLocker) {
      mWillRelease=true;
      mPlayer.release();
      gatherErrorInfo();
      if (mSurfaceHolder != null) {
        mSurfaceHolder.removeCallback(mCallback);
        mSurfaceHolder = null;
      }
      mHandler.removeCallbacksAndMessages(null);
    }
  }

  public void reset() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mPlayer.reset();
    }
  }

  public void seekTo(int t) {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mPlayer.seekTo(t);
    }
  }

  public void setDataSource(Context context, Uri uri) {
    // The Context is not used; only the Uri's string form is kept.
    setDataSource(uri.toString());
  }

  public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
    // Headers are ignored.
    setDataSource(context, uri);
  }

  public void setDataSource(String path) {
    String tmp = path.toLowerCase();
    if (tmp.startsWith("http://") || tmp.startsWith("https://") || tmp.startsWith("ftp://")
        || tmp.startsWith("rtmp://") || tmp.startsWith("rtmps://") || tmp.startsWith("rtsp://")
        || tmp.startsWith("rtsps://") || tmp.startsWith("file://") || tmp.startsWith("content://")) {
      mUri = path;
    } else {
      mUri = "file://" + path;
    }
    if (mPlayer != null) {
      synchronized (mLocker) {
        mPlayer.setDataSource(mUri);
      }
    }
  }

  /**
   * mCallback is added to the new holder so that later surface changes reach surfaceChanged and
   * surfaceDestroyed; a null holder detaches the engine's surface.
   */
  public void setDisplay(SurfaceHolder sh) {
    mSurfaceHolder = sh;
    if (mPlayer != null) {
      synchronized (mLocker) {
        mPlayer.setVideoSurface(sh != null ? sh.getSurface() : null);
      }
    }
    if (sh != null)
      mSurfaceHolder.addCallback(mCallback);
    updateSurfaceScreenOn();
  }

  public void setIsMute(boolean mute) {
    setValue(12, mute ? 1 : 0);
  }

  public void setLooping(boolean looping) {
    if (mPlayer == null)
      return;
    mPlayer.setLooping(looping ? 1 : 0);
  }

  public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
    mOnBufferingUpdateListener = listener;
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    mOnCompletionListener = listener;
  }

  public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    mOnErrorListener = listener;
  }

  public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
    mOnInfoListener = listener;
  }

  public void setOnLogListener(MediaPlayer.OnLogListener listener) {
    mOnLogListener = listener;
  }

  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
    mOnPreparedListener = listener;
  }

  public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
    mOnSeekCompleteListener = listener;
  }

  public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
    mOnVideoSizeChangedListener = listener;
  }

  @Override
  public void setPanoVideoControlModel(int model) {
    mPlayer.setOption(10, model);
  }

  public void setScreenOnWhilePlaying(boolean screenOn) {
    // Acts only on a change; without a holder it logs a warning but still stores the flag, which
    // takes effect when a holder is set.
    if (mScreenOnWhilePlaying != screenOn) {
      if (screenOn && mSurfaceHolder == null) {
        Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
      }
      mScreenOnWhilePlaying = screenOn;
      updateSurfaceScreenOn();
    }
  }

  public void setSurface(Surface surface) {
    if (mPlayer != null) {
      synchronized (mLocker) {
        mPlayer.setVideoSurface(surface);
      }
      return;
    }
  }

  @Override
  public void setValue(int key, int value) {
    mPlayer.setOption(key, value);
  }

  @Override
  public void setVolume(float left, float right) {
    if (mPlayer == null)
      return;
    mPlayer.setVolume(left, right);
  }

  /**
   * A previously held lock is released and the new one is acquired in its place. With reference
   * counting off, one release frees the lock however many times it was acquired. ON_AFTER_RELEASE
   * is always OR-ed into the mode.
   */
  public void setWakeMode(Context context, int mode) {
    boolean washeld = false;
    if (mWakeLock != null) {
      if (mWakeLock.isHeld()) {
        washeld = true;
        mWakeLock.release();
      }
      mWakeLock = null;
    }

    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, TTIPMediaPlayer.class
        .getName());
    mWakeLock.setReferenceCounted(false);
    if (washeld) {
      mWakeLock.acquire();
    }
  }

  public void start() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      // Clearing mWillRelease lets surface callbacks reach the engine again after an earlier
      // release.
      mWillRelease=false;
      mPlayer.start();
      stayAwake(true);
    }
  }

  public void stop() {
    if (mPlayer == null)
      return;
    synchronized (mLocker) {
      mPlayer.stop();
      stayAwake(false);
    }
  }

  public void surfaceChanged(SurfaceHolder surfaceholder) {
    if(mWillRelease){
      return;
    }
    // When the holder changes, mCallback moves from the old holder to the new one before the new
    // surface goes to the engine.
    if (surfaceholder != mSurfaceHolder) {
      mSurfaceHolder.removeCallback(mCallback);
      mSurfaceHolder = surfaceholder;
      mSurfaceHolder.addCallback(mCallback);
    }
    mPlayer.setVideoSurface(surfaceholder.getSurface());
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only the flag check holds this monitor; the surface detach and holder reset run unlocked.
    synchronized (this) {
      if(mWillRelease){
        return;
      }
    }
    mPlayer.setVideoSurface(null);
    if (mSurfaceHolder != null) {
      mSurfaceHolder.removeCallback(mCallback);
      mSurfaceHolder = null;
    }
  }

}
