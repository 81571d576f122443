// Stand-in for the TT player engine (native in the real SDK, not available): state and notifications, no decoding.
package com.ss.ttm.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One engine player. prepare() opens the source on a worker thread (a file: its size; http(s): a GET
 * whose body is read, telling the buffered percent); the source plays for its length at
 * BYTES_PER_SECOND of the system clock (SystemClock), a source without a length is live (no end).
 * Notifications to the notifyer, on the main thread: 2 prepared, 3 buffering percent, 7 first frame,
 * 12 seek done, 13 completion, 0 error (ext1: -1004 I/O, -110 timed out).
 */
public class TTPlayer {
    static final long BYTES_PER_SECOND = 100000;
    private static final int TIMEOUT_MS = 10000;

    private static String sAppPath;
    private static String sErrorInfo;

    private final long mId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> mOptions = new HashMap<Integer, Integer>();
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            onEnd();
        }
    };
    private ITTPlayerNotifyer mNotifyer;
    private String mUri;
    private int mGeneration;
    private boolean mPrepared;
    private boolean mRendered;
    private int mDuration;
    private int mPosBase;
    private long mStartedAt = -1;

    public TTPlayer(long id) {
        mId = id;
    }

    public static synchronized String getAppPath() {
        return sAppPath;
    }

    public static synchronized void setAppPath(String path) {
        sAppPath = path;
    }

    public static String getVersion() {
        return "1.0.0";
    }

    /** The text of the last error any player met, null when none. */
    public static synchronized String getErrorInfo() {
        return sErrorInfo;
    }

    private static synchronized void setErrorInfo(String info) {
        sErrorInfo = info;
    }

    public void setNotifyer(ITTPlayerNotifyer notifyer) {
        mNotifyer = notifyer;
    }

    public long getNativePlayer() {
        return mId;
    }

    private void tell(int what, int ext1) {
        if (mNotifyer != null) {
            mNotifyer.onPlayerNotify(mId, what, ext1);
        }
    }

    public synchronized void setDataSource(String uri) {
        mUri = uri;
    }

    public synchronized void prepare() {
        final String uri = mUri;
        final int generation = ++mGeneration;
        mPrepared = false;
        new Thread("TTPlayer-" + mId) {
            @Override
            public void run() {
                open(uri, generation);
            }
        }.start();
    }

    private void open(String uri, final int generation) {
        long length = -1;
        int error = 0;
        try {
            if (uri == null) {
                throw new IOException("no data source");
            }
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                length = download(uri, generation);
            } else if (lower.contains("://") && !lower.startsWith("file://")) {
                length = -1; // rtmp, rtsp...: a live stream, not read by the stand-in
            } else {
                String path = uri;
                while (path.startsWith("file://")) {
                    path = path.substring(7);
                }
                File file = new File(path);
                if (!file.isFile()) {
                    throw new IOException("no such file: " + path);
                }
                length = file.length();
            }
        } catch (SocketTimeoutException e) {
            error = -110;
            setErrorInfo("open " + uri + " timed out: " + e);
        } catch (Exception e) {
            error = -1004;
            setErrorInfo("open " + uri + " failed: " + e);
        }
        final int code = error;
        final int duration = length > 0 ? (int) (length * 1000 / BYTES_PER_SECOND) : 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TTPlayer.this) {
                    if (generation != mGeneration) {
                        return;
                    }
                    if (code == 0) {
                        mDuration = duration;
                        mPrepared = true;
                    }
                }
                tell(code == 0 ? 2 : 0, code);
            }
        });
    }

    /** GET (redirects followed): the body's length; the buffered percent is told as it comes. */
    private long download(String uri, final int generation) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            long length = connection.getContentLengthLong();
            if (length < 0) {
                return -1;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[16384];
            long read = 0;
            int told = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                read += n;
                final int percent = length == 0 ? 100 : (int) (read * 100 / length);
                if (percent >= told + 25 || percent == 100) {
                    told = percent;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == mGeneration) {
                                tell(3, percent);
                            }
                        }
                    });
                }
            }
            in.close();
            if (read < length) {
                throw new IOException("body cut at " + read + " of " + length);
            }
            return length;
        } finally {
            connection.disconnect();
        }
    }

    private int position() {
        long pos = mPosBase;
        if (mStartedAt >= 0) {
            pos += SystemClock.uptimeMillis() - mStartedAt;
        }
        return mDuration > 0 && pos > mDuration ? mDuration : (int) pos;
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (mStartedAt >= 0 && mDuration > 0) {
            mHandler.postAtTime(mEnd, mStartedAt + (mDuration - mPosBase));
        }
    }

    private void onEnd() {
        synchronized (this) {
            if (mStartedAt < 0) {
                return;
            }
            if (mOptions.containsKey(5) && mOptions.get(5) == 1) {
                mPosBase = 0;
                mStartedAt = SystemClock.uptimeMillis();
                scheduleEnd();
                return;
            }
            mPosBase = mDuration;
            mStartedAt = -1;
        }
        tell(13, 0);
    }

    public void start() {
        boolean firstFrame;
        synchronized (this) {
            if (!mPrepared || mStartedAt >= 0) {
                return;
            }
            if (mPosBase >= mDuration && mDuration > 0) {
                mPosBase = 0;
            }
            mStartedAt = SystemClock.uptimeMillis();
            scheduleEnd();
            firstFrame = !mRendered;
            mRendered = true;
        }
        if (firstFrame) {
            tell(7, 0);
        }
    }

    public synchronized void pause() {
        mPosBase = position();
        mStartedAt = -1;
        mHandler.removeCallbacks(mEnd);
    }

    public synchronized void stop() {
        pause();
        mPrepared = false;
    }

    public synchronized void close() {
        stop();
    }

    public void seekTo(int msec) {
        synchronized (this) {
            mPosBase = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
            if (mStartedAt >= 0) {
                mStartedAt = SystemClock.uptimeMillis();
            }
            scheduleEnd();
        }
        tell(12, 0);
    }

    public synchronized void reset() {
        pause();
        mGeneration++;
        mPrepared = false;
        mRendered = false;
        mUri = null;
        mDuration = 0;
        mPosBase = 0;
    }

    public synchronized void release() {
        reset();
        mNotifyer = null;
    }

    /** 1 duration, 2 position, 3 width, 4 height (no frames: 0), 5 looping, 6 playing, other ids: the option set. */
    public synchronized int getValue(int key) {
        switch (key) {
            case 1:
                return mDuration;
            case 2:
                return position();
            case 3:
            case 4:
                return 0;
            case 6:
                return mStartedAt >= 0 ? 1 : 0;
            default:
                Integer value = mOptions.get(key);
                return value == null ? 0 : value;
        }
    }

    public synchronized void setOption(int key, int value) {
        mOptions.put(key, value);
    }

    public void setLooping(int looping) {
        setOption(5, looping);
    }

    /** The stand-in plays no sound and draws no frames: the volume and the surface are not kept. */
    public void setVolume(float left, float right) {
    }

    public void setVideoSurface(Surface surface) {
    }

    /** Touches steer a panorama video; the stand-in shows none. */
    public void mouseEvent(int type, int x, int y) {
    }
}
