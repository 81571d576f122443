/*
 * Wraps a native media player behind the AbstractMediaPlayer API. Public calls update a Java-side
 * state mirror and forward to native methods. The native side reports back through static
 * callbacks that receive the player only as a WeakReference, and these callbacks queue messages to
 * EventHandler, which updates video size, buffering and pause counters before notifying listeners.
 * Building a player loads the native library and global native state once per process before
 * native_setup. Beside playback, JSON stat records for prepare, errors, CDN detection and play end
 * are built here and handed to KSYStatRecord and the log-event listener; the expected call order
 * is setDataSource, prepareAsync, start/pause/stop, then reset or release.
 */
package com.ksyun.media.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ksyun.media.player.annotations.AccessedByNative;
import com.ksyun.media.player.annotations.CalledByNative;
import com.ksyun.media.player.misc.IMediaDataSource;
import com.ksyun.media.player.misc.KSYQosInfo;
import com.ksyun.media.player.misc.KSYTrackInfo;
import com.ksyun.media.player.misc.LibKSYAuth;
import com.ksyun.media.player.pragma.DebugLog;
import com.ksyun.media.player.stats.KSYStatRecord;
import com.ksyun.media.player.util.GLUtil;
import com.ksyun.media.player.util.StatUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written from the caller's thread and from EventHandler's looper. mPlayerLock pairs
 * the mPlayerInvalid flag with native reset and release, so stat code that reads native properties
 * under the same lock sees either a live player or the invalid flag.
 */
public final class KSYMediaPlayer extends AbstractMediaPlayer {
    static {

        mIsLibLoaded = false;
        mIsNativeInitialized = false;
    }

    private static final String TAG = KSYMediaPlayer.class.getName();

    /**
     * These are volatile so their values are visible across threads, but they are read and written
     * inside synchronized blocks on KSYMediaPlayer.class, so check-then-set is atomic.
     */
    private static volatile boolean mIsLibLoaded;
    private static volatile boolean mIsNativeInitialized;

    /**
     * Property ids passed unchanged as the property argument of _getPropertyLong,
     * _getPropertyFloat and the matching setters; the getters below each pair one id with a
     * default value.
     */
    public static final int FFP_PROP_INT64_SELECTED_VIDEO_STREAM           = 20001;
    public static final int FFP_PROP_INT64_SELECTED_AUDIO_STREAM           = 20002;
    public static final int FFP_PROP_INT64_VIDEO_DECODER                   = 20003;
    public static final int FFP_PROP_INT64_AUDIO_DECODER                   = 20004;
    public static final int FFP_PROP_INT64_VIDEO_CACHED_DURATION           = 20005;
    public static final int FFP_PROP_INT64_AUDIO_CACHED_DURATION           = 20006;
    public static final int FFP_PROP_INT64_VIDEO_CACHED_BYTES              = 20007;
    public static final int FFP_PROP_INT64_AUDIO_CACHED_BYTES              = 20008;
    public static final int FFP_PROP_INT64_VIDEO_CACHED_PACKETS            = 20009;
    public static final int FFP_PROP_INT64_AUDIO_CACHED_PACKETS            = 20010;
    /**
     * Private id used only by setBufferTimeMax and getBufferTimeMax as a float property.
     */
    private static final int FFP_PROP_FLOAT_BUFFERSIZE_MAX = 0x9c43; // 40003;
    public static final int FFP_PROP_INT64_CURRENT_AUDIO_PTS = 20030;
    public static final int FFP_PROP_INT64_STREAM_START_TIME = 20031;

    /**
     * Possible results of getVideoDecoder, which reads FFP_PROP_INT64_VIDEO_DECODER with 0
     * (unknown) as the default.
     */
    public static final int FFP_PROPV_DECODER_UNKNOWN = 0;
    public static final int FFP_PROPV_DECODER_AVCODEC = 1;
    public static final int FFP_PROPV_DECODER_MEDIACODEC = 2;
    public static final int FFP_PROPV_DECODER_VIDEOTOOLBOX = 3;

    /**
     * Only setLogPath uses this id, through _setPropertyString.
     */
    private static final int FFP_PROP_STRING_LOG_FILE_PATH = 0x000c352;

    public static final int FFP_PROP_FLOAT_PLAYBACK_RATE = 10003;

    /**
     * Bit flags meant to be OR-ed, occupying bits 0, 1 and 12, so H264|H265 gives 3 and adding ALL
     * gives 4099; the combined value goes to setCodecFlag.
     */
    public static final int KSY_USE_MEDIACODEC_H264 = (1 << 0);
    public static final int KSY_USE_MEDIACODEC_H265 = (1 << 1);
    public static final int KSY_USE_MEDIACODEC_ALL = (1 << 12);

    /**
     * Accepted by setVideoScalingMode, which passes the mode straight to native without checking
     * it.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    public static final int SDL_FCC_YV12 = 0x32315659;
    public static final int SDL_FCC_RV16 = 0x36315652;
    public static final int SDL_FCC_RV32 = 0x32335652;

    /**
     * Values of Message.what posted from native through postEventFromNative and dispatched in
     * EventHandler.handleMessage. MEDIA_SET_VIDEO_SAR equals
     * PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND, but the two are used in separate spaces (message
     * codes versus property ids), so they never meet.
     */
    private static final int MEDIA_NOP = 0;
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_TIMED_TEXT = 99;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    protected static final int MEDIA_SET_VIDEO_SAR = 10001;

    /**
     * Property ids read by the quality getters; the long and string ones are also read by the
     * detection stat code while it holds mPlayerLock.
     */
    public static final int PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND = 10001;
    public static final int PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND = 10002;
    private static final int PROP_LONG_DECODED_SIZE = 40001;
    private static final int PROP_LONG_DOWNLOAD_SIZE = 40002;
    private static final int PROP_STRING_SERVER_IP = 50001;

    // log report kinds, carried in arg1 of MEDIA_LOG_REPORT
    private static final int LOG_REPORT_LINK_LATENCY = 1;
    private static final int LOG_REPORT_SEND_CDN_DETECTION = 2;
    public static final int LOG_REPORT_GOT_HEADER = 6;
    public static final int LOG_REPORT_GOT_LOCAL_DNS_INFO = 7;

    /**
     * This what code is checked first in handleMessage and never reaches listeners directly. It is
     * posted by native and also by this class itself, for link latency after
     * MEDIA_INFO_TOTAL_LINK_LATENCY and for CDN detection at the end of parseHttpResponseJson.
     */
    public static final int MEDIA_LOG_REPORT = 501;

    // log level definition
    public static final int KSY_LOG_UNKNOWN = 0;
    public static final int KSY_LOG_DEFAULT = 1;
    public static final int KSY_LOG_VERBOSE = 2;
    public static final int KSY_LOG_DEBUG = 3;
    public static final int KSY_LOG_INFO = 4;
    public static final int KSY_LOG_WARN = 5;
    public static final int KSY_LOG_ERROR = 6;
    public static final int KSY_LOG_FATAL = 7;
    public static final int KSY_LOG_SILENT = 8;

    // options category
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /**
     * Reported as mMediaPlayerName in getMediaInfo.
     */
    private static final String PLAYER_NAME = "ksyplayer";

    /**
     * When a MEDIA_INFO message carries this value in arg1, handleMessage turns it into a
     * LOG_REPORT_LINK_LATENCY report instead of passing it to notifyOnInfo.
     */
    private static final int MEDIA_INFO_TOTAL_LINK_LATENCY = 40010;

    /**
     * Fallback passed to _setTimeout when setTimeout receives zero or a negative value.
     */
    private static final int MEDIA_TIME_OUT_DEFAULT = 40000;

    /**
     * Fallback passed to _setBufferSize when setBufferSize receives zero or a negative value.
     */
    private static final int MEDIA_BUFFERSIZE_DEFAULT = 20;

    /**
     * Callback interface for intercepting media data.
     */
    public static interface OnNativeInvokeListener {
        /**
         * These what codes are passed to onNativeInvoke; of them only ON_CONCAT_RESOLVE_SEGMENT
         * has built-in handling when the user listener does not claim the call.
         */
        public static final int ON_CONCAT_RESOLVE_SEGMENT = 0x10000;
        public static final int ON_HTTP_OPEN = 0x10002;

        /**
         * Key under which the resolved segment URL is written back into the same Bundle the native
         * side passed in.
         */
        public static final String ARG_URL = "url";

        /**
         * Key holding the segment index; a missing key reads as -1, which onNativeInvoke rejects
         * with InvalidParameterException.
         */
        public static final String ARG_SEGMENT_INDEX = "segment_index";
        public static final int ON_LIVE_RETRY = 0x10004;
        public static final String ARG_RETRY_COUNTER = "retry_counter";
        public static final int ON_TCP_OPEN = 0x10001;

        /*
         * @return true if invoke is handled
         */
        public boolean onNativeInvoke(int what, Bundle args);
    }

    /*
     * callback interface for mediacodec select
     */
    public static interface OnMediaCodecSelectListener {
        /**
         * Returns the decoder name to use, or null to choose none. onSelectCodec calls this on the
         * native render thread, falling back to DefaultMediaCodecSelector.sInstance when no
         * listener is set.
         */
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType,
                int profile, int level);
    }

    /**
     * Declaration order matters: handleMessage treats an error as a failed prepare when the
     * ordinal is below STATE_PREPARED, and pause() starts the pause timer only when the ordinal is
     * below STATE_PAUSED. Reordering the constants changes both checks.
     */
    private enum PlayerState {
        STATE_IDLE, STATE_INITIALIZED, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_STOPPED, STATE_COMPLETED, STATE_ERROR, STATE_END
    }

    /**
     * Resolves the URL of a segment on request of the native player.
     */
    public static interface OnControlMessageListener {
        /**
         * Receives a non-negative segment index. Returning null makes onNativeInvoke throw a
         * RuntimeException that wraps an IOException.
         */
        String onControlResolveSegmentUrl(int segment);
    }

    ;

    /**
     * Invoked through _onAudioPCMReady only after setOnAudioPCMAvailableListener has registered
     * the shared PCM buffer with native.
     */
    public static interface OnAudioPCMListener {
        /*
             * Method called PCM data available
             */
        void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer buffer,
                long pts, int hasImage, int sample_rate, int channels);

    }

    /**
     * Called from onVideoRawDataReady. Setting the listener through setVideoRawDataListener also
     * switches the native raw-data callback on, and passing null switches it off.
     */
    public static interface OnVideoRawDataListener {
        void onVideoRawDataAvailable(IMediaPlayer mp, byte[] data, int width,
                int height, int dataFormat, int buffersize);
    }

    /**
     * Called by MySurfaceTextureListener on every new frame of the SurfaceTexture made by
     * createSurfaceTexture, with the GL texture id from mTexture as the third argument.
     */
    public static interface OnVideoTextureListener {
        void onVideoTextureAvailable(IMediaPlayer mp, SurfaceTexture texture,
                int texture_width);
    }

    /**
     * Collects construction settings. build() hands the builder to the private constructor, which
     * gives the four auth strings to the LibKSYAuth singleton that every player shares and then
     * loads and sets up the native player.
     */
    public static class Builder {
        private Context mContext;
        private boolean enableStatModule;
        private String appId = null;
        private String accessKey = null;
        private String secretKeySign = null;
        private String timeSec = null;

        public Builder(Context context) {
            // Only the application context is kept, so neither the builder nor the player holds on
            // to an Activity passed in here.
            mContext = context.getApplicationContext();
            // The stat module is on unless enableKSYStatModule(false) is called before build().
            enableStatModule = true;
        }

        public Builder enableKSYStatModule(boolean enable) {
            this.enableStatModule = enable;
            return this;
        }

        public Builder setAppId(String app_id) {
            this.appId = app_id;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setSecretKeySign(String secretKeySign) {
            this.secretKeySign = secretKeySign;
            return this;
        }

        public Builder setTimeSec(String timeSec) {
            this.timeSec = timeSec;
            return this;
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer(this);
        }
    }

    /**
     * Scans every decoder on the device, keeps those whose supported type matches the requested
     * mime ignoring case, and returns the name of the highest-ranked one. A best rank below 600
     * gives null, as does any failure to find a candidate.
     */
    public static class DefaultMediaCodecSelector implements
            OnMediaCodecSelectListener {
        public static final DefaultMediaCodecSelector sInstance = new DefaultMediaCodecSelector();

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType,
                int profile, int level) {
            // MediaCodecList and MediaCodecInfo need API 16, so older devices get null and no
            // decoder name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                return null;

            if (TextUtils.isEmpty(mimeType))
                return null;

            Log.i(TAG, String.format(Locale.US,
                    "onSelectCodec: mime=%s, profile=%d, level=%d", mimeType,
                    profile, level));
            ArrayList<KSYMediaCodecInfo> candidateCodecList = new ArrayList<KSYMediaCodecInfo>();
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                Log.d(TAG, String.format(Locale.US, "  found codec: %s",
                        codecInfo.getName()));
                // Only decoders are candidates; encoders are skipped before their types are read.
                if (codecInfo.isEncoder())
                    continue;

                String[] types = codecInfo.getSupportedTypes();
                if (types == null)
                    continue;

                for (String type : types) {
                    if (TextUtils.isEmpty(type))
                        continue;

                    Log.d(TAG, String.format(Locale.US, "    mime: %s", type));
                    // A codec that lists several types adds a candidate only for the type that
                    // matches; setupCandidate may still decline it by returning null.
                    if (type.equalsIgnoreCase(mimeType)) {
                        KSYMediaCodecInfo candidate = KSYMediaCodecInfo
                                .setupCandidate(codecInfo, mimeType);
                        if (candidate != null) {
                            candidateCodecList.add(candidate);
                            Log.i(TAG, String.format(Locale.US,
                                    "candidate codec: %s rank=%d",
                                    codecInfo.getName(), candidate.mRank));
                            candidate.dumpProfileLevels(mimeType);
                        }
                    }
                }
            }

            if (candidateCodecList.isEmpty()) {
                // we found no codec.
                return null;
            }

            // Starting from the first candidate and replacing it only on a strictly greater rank
            // keeps the earliest of tied codecs: ranks 700, 800, 800 select the second entry.
            KSYMediaCodecInfo bestCodec = candidateCodecList.get(0);

            for (KSYMediaCodecInfo codec : candidateCodecList) {
                if (codec.mRank > bestCodec.mRank) {
                    // found better codec
                    bestCodec = codec;
                }
            }

            // Even the best candidate is rejected below 600; for example a lone candidate of rank
            // 500 makes the method return null.
            if (bestCodec.mRank < 600) {
                Log.w(TAG, String.format(Locale.US, "unaccetable codec: %s",
                        bestCodec.mCodecInfo.getName()));
                // found no acceptable codec
                return null;
            }

            Log.i(TAG, String.format(Locale.US, "selected codec: %s rank=%d",
                    bestCodec.mCodecInfo.getName(), bestCodec.mRank));
            return bestCodec.mCodecInfo.getName();
        }
    }

    ;

    /**
     * The surface keeps the screen on only when both of these are true; updateSurfaceScreenOn
     * combines them.
     */
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;

    /**
     * Java-side mirror of the native state. Public calls and EventHandler update it, and the stat
     * logic and start/pause use it to decide how to count time.
     */
    private PlayerState mPlayerState;
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Parsed from native metadata when MEDIA_PREPARED arrives; addDetectionBody and
     * checkDetectionStat later read its HTTP timing fields. It stays null if parsing threw.
     */
    KSYMediaMeta mMediaMeta;
    /**
     * Null only when the constructing thread had no looper and no main looper existed.
     */
    private EventHandler mEventHandler;
    private WakeLock mWakeLock = null;

    /**
     * Native handle; handleMessage discards every message while it is 0, and
     * setOnAudioPCMAvailableListener passes it to native_setPCMBuffer.
     */
    private long mNativeMediaPlayer;
    private long mNativeMediaDataSource;
    /**
     * Read or written by native code directly, as the annotation marks, so renaming either field
     * breaks that access.
     */
    @AccessedByNative
    private int mNativeSurfaceTexture;
    @AccessedByNative
    private int mListenerContext;

    /**
     * Width and height come from MEDIA_SET_VIDEO_SIZE and the aspect numerator and denominator
     * from MEDIA_SET_VIDEO_SAR; each message re-notifies with the latest values of all four.
     * reset() zeroes only width and height.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;

    /**
     * Holds the path or URL, or the FileDescriptor's toString(). It seeds the MD5 ids in
     * prepareAsync, and detection stats are sent only when it starts with "http".
     */
    private String mDataSource;
    private Object mPlayerLock;
    private boolean mEnableStatModule;
    private boolean mPlayerInvalid; // true means the player is invalid, cannot
                                    // update
    private int mBufferingCount;
    private long mStartBufferingTime;
    private int mTotalBufferingTime;
    /**
     * Milliseconds spent paused, summed across pause/start pairs and subtracted from play time in
     * addPlayEndBody.
     */
    private int mPausedDuration;
    private long mPausedStartTime;

    /**
     * Set once a detection record is sent and never cleared in this class, so each player sends at
     * most one CDN detection record.
     */
    private boolean mSendDetection;

    /**
     * Random per instance and written as "_id" in every stat record this player builds.
     */
    private UUID mPlayerUUID;
    /**
     * Guards addPlayEndBody so stop, reset and release together emit one play-end record;
     * prepareAsync clears it for the next session.
     */
    private boolean mAddPlayEndData;
    /**
     * Both stay "UNKNOWN" until parseHttpResponseJson reads them from the DNS info JSON.
     */
    private String mClientIp;
    private String mLocalDnsIp;
    /**
     * MD5 of the data source plus the current time, set in prepareAsync only when stats are
     * enabled; otherwise it stays null.
     */
    private String mStatActionId;
    // business data
    private String mStreamId;
    private String mPlayId;
    /**
     * Milliseconds from prepareAsync to MEDIA_INFO_VIDEO_RENDERING_START.
     */
    private int mFirstScreenTime;
    /**
     * Time of the latest prepareAsync call. It is the baseline for first-screen time, play time
     * cost and download speed.
     */
    private long mPrepareStartTime;

    /**
     * Stays -1 until createSurfaceTexture; each later call replaces it, and the new id is what
     * frame callbacks report.
     */
    private int mTexture = -1;
    private MySurfaceTextureListener mMyListener = null;
    private OnVideoTextureListener mOnVideoTextureListener = null;
    /**
     * Creates an external OES GL texture, wraps it in a SurfaceTexture and attaches mMyListener,
     * so every new frame calls OnVideoTextureListener with this texture id. mMyListener exists
     * only after initPlayer, which the constructor has already run.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public SurfaceTexture createSurfaceTexture() {
        mTexture = GLUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        SurfaceTexture surfaceTexture = new SurfaceTexture(mTexture);
        surfaceTexture.setOnFrameAvailableListener(mMyListener);
        Log.i(TAG, "createSurfaceTexture, texture:" + mTexture + ", listener:" + mMyListener);
        return surfaceTexture;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class MySurfaceTextureListener implements  SurfaceTexture.OnFrameAvailableListener {
        private KSYMediaPlayer mPlayer = null;
        MySurfaceTextureListener(KSYMediaPlayer player) {
            mPlayer = player;
        }
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (mOnVideoTextureListener != null) {
                mOnVideoTextureListener.onVideoTextureAvailable(mPlayer, surfaceTexture, mTexture);
            }
        }
    }

    private OnNativeInvokeListener mOnNativeInvokeListener;
    private OnControlMessageListener mOnControlMessageListener;
    private OnMediaCodecSelectListener mOnMediaCodecSelectListener;

    /**
     * Default loader, also used by loadLibrariesOnce when it is given null; it defers to
     * System.loadLibrary.
     */
    private static final KSYLibLoader sLocalLibLoader = new KSYLibLoader() {
        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError,
                SecurityException {
            System.loadLibrary(libName);
        }
    };

    /**
     * Resets all counters and stat identities, publishes the auth values, and only then loads and
     * sets up native code, so native_setup sees the auth info already in place.
     */
    private KSYMediaPlayer(final Builder builder) {
        mContext = builder.mContext;

        mPlayerLock = new Object();
        mPlayerUUID = UUID.randomUUID();
        mBufferingCount = 0;
        mPausedDuration = 0;
        mTotalBufferingTime = 0;
        mStartBufferingTime = 0;
        mClientIp = "UNKNOWN";
        mLocalDnsIp = "UNKNOWN";
        mPlayerState = PlayerState.STATE_IDLE;
        mAddPlayEndData = false;
        mSendDetection = false;

        mEnableStatModule = builder.enableStatModule;
        mPlayerInvalid = false;

        LibKSYAuth.getInstance().setAuthInfo(builder.appId, builder.accessKey, builder.secretKeySign, builder.timeSec);
        LibKSYAuth.getInstance().setContext(mContext);

        initPlayer(sLocalLibLoader);
    }

    /**
     * The library must load and global native state must init before native_setup creates this
     * instance's native player. The frame listener is created last, after native_setup.
     */
    private void initPlayer(KSYLibLoader libLoader) {
        loadLibrariesOnce(libLoader);
        initNativeOnce();

        Looper looper;
        // Events are handled on the creating thread's looper when it has one, otherwise on the
        // main looper, so listener callbacks run on that thread rather than on native threads.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The callbacks below get this WeakReference back as weakThiz; they resolve it with get()
        // and stop early when the player has been collected.
        native_setup(new WeakReference<KSYMediaPlayer>(this));
        mMyListener = new MySurfaceTextureListener(this);
    }

    /**
     * Loads the native library at most once per process. If loadLibrary throws, the flag stays
     * false and the next call tries again.
     */
    public static void loadLibrariesOnce(KSYLibLoader libLoader) {
        synchronized (KSYMediaPlayer.class) {
            if (!mIsLibLoaded) {
                if (libLoader == null)
                    libLoader = sLocalLibLoader;

                libLoader.loadLibrary("ksyplayer");
                mIsLibLoaded = true;
            }
        }
    }

    /**
     * Runs native_init at most once per process, under the same class lock as library loading.
     */
    private static void initNativeOnce() {
        synchronized (KSYMediaPlayer.class) {
            if (!mIsNativeInitialized) {
                native_init();
                mIsNativeInitialized = true;
            }
        }
    }

    private native void native_setup(Object KSYMediaPlayer_this);

    private native void native_finalize();

    /**
     * native_finalize runs after the superclass finalizer when the collector reclaims the player.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        native_finalize();
    }

    /*
     * @return true if player is playing
     */
    @Override
    public native boolean isPlaying();

    @Override
    public native long getCurrentPosition();

    @Override
    public native int getAudioSessionId();

    /**
     * Completion is reported asynchronously through MEDIA_SEEK_COMPLETE, which handleMessage turns
     * into notifyOnSeekComplete.
     */
    @Override
    public native void seekTo(long msec);

    /*
     * Used by the native code when render thread selects the first available
     * codec.
     */
    @SuppressWarnings("unused")
    @CalledByNative
    private static String onSelectCodec(Object weakThiz, String mimeType,
            int profile, int level) {
        // A null, non-WeakReference or cleared reference yields null, which offers no decoder name
        // to native.
        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>))
            return null;

        @SuppressWarnings("unchecked")
        WeakReference<KSYMediaPlayer> weakPlayer = (WeakReference<KSYMediaPlayer>) weakThiz;
        KSYMediaPlayer player = weakPlayer.get();
        if (player == null) {
            return null;
        }

        // A user-set selector takes priority; otherwise the default one scans MediaCodecList.
        OnMediaCodecSelectListener listener = player.mOnMediaCodecSelectListener;
        if (listener == null)
            listener = DefaultMediaCodecSelector.sInstance;

        return listener.onMediaCodecSelect(player, mimeType, profile, level);
    }

    /*
     * Used by the native code to intercept media data
     */
    @SuppressWarnings("unused")
    @CalledByNative
    private static boolean onNativeInvoke(Object weakThiz, int what,
            Bundle args) {
        // The user's OnNativeInvokeListener is asked first, and a true result skips the built-in
        // handling. Unlike the other callbacks, a missing or cleared player throws
        // IllegalStateException here instead of returning quietly.
        DebugLog.ifmt(TAG, "onNativeInvoke %d", what);
        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>))
            throw new IllegalStateException("<null weakThiz>.onNativeInvoke()");

        @SuppressWarnings("unchecked")
        WeakReference<KSYMediaPlayer> weakPlayer = (WeakReference<KSYMediaPlayer>) weakThiz;
        KSYMediaPlayer player = weakPlayer.get();
        if (player == null)
            throw new IllegalStateException("<null weakPlayer>.onNativeInvoke()");

        OnNativeInvokeListener listener = player.mOnNativeInvokeListener;
        if (listener != null && listener.onNativeInvoke(what, args))
            return true;

        // Only segment resolution is handled here; every other what code returns false, meaning
        // not handled.
        switch (what) {
        case OnNativeInvokeListener.ON_CONCAT_RESOLVE_SEGMENT: {
            OnControlMessageListener onControlMessageListener = player.mOnControlMessageListener;
            // Without an OnControlMessageListener the request is reported as not handled rather
            // than failing.
            if (onControlMessageListener == null)
                return false;

            String newUrl = null;
            // Example: args holding segment_index 3 asks the control listener for segment 3's URL;
            // a missing key gives -1 and throws.
            int segmentIndex = args.getInt(
                    OnNativeInvokeListener.ARG_SEGMENT_INDEX, -1);

            if (segmentIndex < 0)
                throw new InvalidParameterException(
                        "onNativeInvoke(invalid segment index)");

            newUrl = onControlMessageListener
                    .onControlResolveSegmentUrl(segmentIndex);
            if (newUrl == null)
                throw new RuntimeException(new IOException(
                        "onNativeInvoke() = <NULL newUrl>"));

            // The URL reaches native by being written into the same Bundle, and true reports that
            // it was filled in.
            args.putString(OnNativeInvokeListener.ARG_URL, newUrl);
            return true;
        }
        default:
            return false;
        }
    }

    /*
     * Used by the native code when video data is present.
     */
    @SuppressWarnings("unused")
    @CalledByNative
    private static void onVideoRawDataReady(Object weakThiz, byte[] data,
            int width, int height, int dataFormat, int buffersize) {
        // A null reference returns early, a non-WeakReference object fails the cast with
        // ClassCastException, and a cleared reference or absent listener drops the frame.
        WeakReference weakPlayer = (WeakReference) weakThiz;

        if (weakPlayer == null)
            return;

        KSYMediaPlayer player = (KSYMediaPlayer) weakPlayer.get();

        if (player != null && player.mOnVideoRawDataListener != null) {
            player.mOnVideoRawDataListener.onVideoRawDataAvailable(player,
                    data, width, height, dataFormat, buffersize);
        }
    }

    @SuppressWarnings("unused")
    @CalledByNative
    private static void postEventFromNative(Object weakThiz, int what,
            int arg1, int arg2, Object obj) {

        // Runs on a native thread. After resolving the player it queues the event to EventHandler,
        // so listener code runs on the handler's looper.
        if (weakThiz == null)
            return;

        KSYMediaPlayer player = (KSYMediaPlayer) ((WeakReference) weakThiz)
                .get();
        if (player == null) {
            return;
        }

        // A MEDIA_INFO event with arg1 equal to 2 starts playback here, on the calling thread,
        // before the same event is queued.
        if (what == MEDIA_INFO && arg1 == 2) {
            player.start();
        }

        // Events are dropped without notice when the player has no handler.
        if (player.mEventHandler != null) {
            Message m = player.mEventHandler.obtainMessage(what, arg1, arg2,
                    obj);
            player.mEventHandler.sendMessage(m);
        }

    }

    /**
     * Private accessors for the native player and data-source handles; getMediaPlayer supplies the
     * handle for native_setPCMBuffer.
     */
    private long getMediaPlayer() {
        return mNativeMediaPlayer;
    }

    private long getMediaDataSource() {
        return mNativeMediaDataSource;
    }

    private void setMediaPlayer(long mediaPlayer) {
        mNativeMediaPlayer = mediaPlayer;
    }

    private void setMediaDataSource(long mediaDataSource) {
        mNativeMediaDataSource = mediaDataSource;
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a discarded player
     * reachable.
     */
    private static class EventHandler extends Handler {
        private final WeakReference<KSYMediaPlayer> mWeakPlayer;

        public EventHandler(KSYMediaPlayer mp, Looper looper) {
            super(looper);
            mWeakPlayer = new WeakReference<KSYMediaPlayer>(mp);
        }

        @Override
        public void handleMessage(Message msg) {
            KSYMediaPlayer player = mWeakPlayer.get();
            // Messages left in the queue after release, or after the native handle becomes 0, are
            // logged and dropped.
            if (player == null || player.mNativeMediaPlayer == 0) {
                DebugLog.w(TAG,
                        "KSYMediaPlayer went away with unhandled events");
                return;
            }

            // Log reports are consumed here and never reach the public listeners, except as JSON
            // through notifyOnLogEvent.
            if (msg.what == MEDIA_LOG_REPORT) {
                switch (msg.arg1) {
                case LOG_REPORT_LINK_LATENCY: {
                    player.addLinkLatencyBody();
                    break;
                }
                case LOG_REPORT_SEND_CDN_DETECTION: {
                    player.checkDetectionStat();
                    break;
                }
                // DNS info JSON updates the client and DNS IPs, and parseHttpResponseJson then
                // queues a CDN detection report, which comes back to this handler and runs
                // checkDetectionStat.
                case LOG_REPORT_GOT_LOCAL_DNS_INFO: {
                    String jsonStr = null;
                    if (msg.obj != null && msg.obj instanceof String) {
                        jsonStr = (String) msg.obj;
                    }
                    player.parseHttpResponseJson(jsonStr);
                    break;
                }
                case LOG_REPORT_GOT_HEADER: {
                    // The header payload is cast to String without a type check and forwarded as a
                    // log event.
                    player.notifyOnLogEvent((String) msg.obj);
                    break;
                }
                default:
                    break;
                }
                return;
            }

            switch (msg.what) {
            // Listeners hear onPrepared first; the counter info and the onPrepared stat record
            // follow in the same message.
            case MEDIA_PREPARED: {
                player.mPlayerState = PlayerState.STATE_PREPARED;
                player.notifyOnPrepared();
                player._setCounterInfo(player.mContext.getPackageName(), LibKSYAuth.getInstance().getMobileCode());
                player.addOnPreparedBody();
                return;
            }

            // Completion releases the wake lock through stayAwake(false), which also clears the
            // surface's keep-screen-on flag.
            case MEDIA_PLAYBACK_COMPLETE: {
                player.mPlayerState = PlayerState.STATE_COMPLETED;
                player.notifyOnCompletion();
                player.stayAwake(false);
                return;
            }

            case MEDIA_BUFFERING_UPDATE: {
                // Example: arg1 30000 with a duration of 120000 gives 30000*100/120000 = 25
                // percent. Negative positions clamp to 0, an unknown or zero duration reports 0,
                // and results over 100 clamp to 100.
                long bufferPosition = msg.arg1;
                if (bufferPosition < 0)
                    bufferPosition = 0;

                long percent = 0;
                long duration = player.getDuration();
                if (duration > 0)
                    percent = bufferPosition * 100 / duration;
                if (percent >= 100)
                    percent = 100;

                player.notifyOnBufferingUpdate((int) percent);
                return;
            }

            case MEDIA_SEEK_COMPLETE: {
                player.notifyOnSeekComplete();
                return;
            }

            // Width and height come from this message, while the aspect values are the last ones
            // stored by MEDIA_SET_VIDEO_SAR, or 0 before any arrived.
            case MEDIA_SET_VIDEO_SIZE: {
                player.mVideoWidth = msg.arg1;
                player.mVideoHeight = msg.arg2;
                player.notifyOnVideoSizeChanged(player.mVideoWidth,
                        player.mVideoHeight, player.mVideoSarNum,
                        player.mVideoSarDen);
                return;
            }

            case MEDIA_ERROR: {
                DebugLog.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                // An error before STATE_PREPARED is recorded as a failed onPrepared with arg1 as
                // fail_code, and arg2 is passed to addDetectionBody as the HTTP code. Errors after
                // prepare skip these records.
                if (player.mPlayerState.ordinal() < PlayerState.STATE_PREPARED
                        .ordinal()) {
                    JSONObject bodyObject = new JSONObject();
                    try {
                        bodyObject.put("_id", player.mPlayerUUID);
                        bodyObject.put("type", 100);
                        bodyObject.put("body_type", "onPrepared");
                        bodyObject.put("action_id", player.mStatActionId);
                        bodyObject.put("url", player.mDataSource);
                        bodyObject.put("play_stat", "fail");
                        bodyObject.put("fail_code", msg.arg1);
                        bodyObject.put("net_type", StatUtils.getNetworkType(player.mContext));
                        bodyObject.put("net_des", StatUtils.getNetworkDescription(player.mContext));
                        bodyObject.put("date", System.currentTimeMillis());
                        bodyObject.put("playId", player.mPlayId);

                        // key_count counts itself: with all eleven values present it is 11 + 1 =
                        // 12. A null value such as mStatActionId is not stored by JSONObject.put,
                        // which lowers the count.
                        bodyObject.put("key_count", bodyObject.length() + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    KSYStatRecord.getInstance()
                            .addActionData(bodyObject);
                    player.notifyOnLogEvent(bodyObject.toString());
                    player.addDetectionBody(true, msg.arg2);
                }

                // When no error listener reports the error as handled, completion is signalled
                // instead, so clients still get an end-of-playback callback.
                if (!player.notifyOnError(msg.arg1, msg.arg2))
                    player.notifyOnCompletion();

                player.stayAwake(false);
                return;
            }

            case MEDIA_INFO: {
                switch (msg.arg1) {
                // First-screen time is measured from the most recent prepareAsync, for example
                // 1200 ms when rendering starts 1.2 s after prepare.
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    player.mFirstScreenTime = (int) (System
                            .currentTimeMillis() - player.mPrepareStartTime);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    player.mBufferingCount++;
                    player.mStartBufferingTime = System.currentTimeMillis();
                    break;
                }
                // Adds the milliseconds since the last BUFFERING_START, then continues into the
                // default case, which only breaks.
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    player.mTotalBufferingTime += (int) (System
                            .currentTimeMillis() - player.mStartBufferingTime);
                }
                default: {
                    break;
                }
                }

                // The total link latency event becomes a log report queued back to this handler;
                // it is not passed to notifyOnInfo.
                if (msg.arg1 == MEDIA_INFO_TOTAL_LINK_LATENCY) {
                    player.mEventHandler.obtainMessage(MEDIA_LOG_REPORT,
                            LOG_REPORT_LINK_LATENCY, 0).sendToTarget();
                    return;
                }

                // Every other info code, including the buffering and rendering ones counted above,
                // reaches the info listener with its original arguments.
                player.notifyOnInfo(msg.arg1, msg.arg2);
                // No real default action so far.
                return;
            }

            case MEDIA_TIMED_TEXT: {
                // do nothing
                return;
            }

            case MEDIA_NOP: {
                break; // do nothing
            }
            // The aspect values are kept for later size messages and re-sent at once with the
            // current width and height.
            case MEDIA_SET_VIDEO_SAR: {
                player.mVideoSarNum = msg.arg1;
                player.mVideoSarDen = msg.arg2;
                player.notifyOnVideoSizeChanged(player.mVideoWidth,
                        player.mVideoHeight, player.mVideoSarNum,
                        player.mVideoSarDen);
                return;
            }

            // Unknown codes are logged only; no listener is called.
            default: {
                DebugLog.e(TAG, "Unknown message type " + msg.what);
            }
            }
        }
    }

    /*
     * Update the KSYMediaPlayer SurfaceTexture. Call after setting a new
     * display surface.
     */
    private native void _setVideoSurface(Surface surface);

    private static native String _getColorFormatName(int mediaCodecColorFormat);

    private native Bundle _getMediaMeta();

    private native void _setLoopCount(int loopCount);

    private native int _getLoopCount();

    private native float _getPropertyFloat(int property, float default_value);

    private native void _setPropertyFloat(int property, float value);

    private native long _getPropertyLong(int property, long default_value);

    private native void _setPropertyLong(int property, long value);

    private native void _setPropertyString(int property, String value);

    private native Bundle _getQosInfo();

    private native String _getPropertyString(int property);

    /*
     * set message info related function
     */
    private native void _setCounterInfo(String act, String channel);

    private native void _setSurfaceTexture(SurfaceTexture texture);

    @Override
    public void setDataSource(Context context, Uri uri) {
        // Same as the three-argument form with no HTTP headers.
        setDataSource(context, uri, null);
    }

    /*
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     *
     * @param uri the Content URI of the data you want to play
     *
     * @param headers the headers associated with the http request for the data
     * source
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void setDataSource(Context context, Uri uri,
            Map<String, String> headers) {
        // A file Uri goes straight to the path form. A settings-authority content Uri is first
        // resolved to the actual default ringtone. Other Uris are opened as an asset descriptor,
        // and if that fails with a security or IO error the Uri string is tried as a URL with the
        // headers. Any throwable is rethrown unchanged through sneakyThrow.
        final String scheme = uri.getScheme();
        try {
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                setDataSource(uri.getPath());
                return;
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                    && Settings.AUTHORITY.equals(uri.getAuthority())) {
                // Redirect ringtones to go directly to underlying provider
                uri = RingtoneManager.getActualDefaultRingtoneUri(context,
                        RingtoneManager.getDefaultType(uri));
                if (uri == null) {
                    throw new FileNotFoundException(
                            "Failed to resolve default ringtone");
                }
            }

            AssetFileDescriptor fd = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                fd = resolver.openAssetFileDescriptor(uri, "r");
                // A provider returning null ends the call with no data source set and no
                // exception.
                if (fd == null) {
                    return;
                }
                // Note: using getDeclaredLength so that our behavior is the
                // same
                // as previous versions when the content provider is returning
                // a full file.
                if (fd.getDeclaredLength() < 0) {
                    setDataSource(fd.getFileDescriptor());
                } else {
                    setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getDeclaredLength());
                }
                return;
            } catch (SecurityException ignored) {
            } catch (IOException ignored) {
            } finally {
                // The descriptor is closed once the data source is set. On the dup path of
                // getNativeFd native code holds its own copy, so closing here does not affect it.
                if (fd != null) {
                    fd.close();
                }
            }

            Log.d(TAG,
                    "Couldn't open file on client side, trying server side");

            setDataSource(uri.toString(), headers);

        } catch (Throwable t) {
            // checked exceptions pass through undeclared
            throw KSYMediaPlayer.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to T erases at runtime, so any Throwable is thrown as-is while the
     * compiler only sees a RuntimeException type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /*
     * Sets the data source (file-path or http/rtsp URL) to use.
     *
     * @param path the path of the file, or the http/rtsp URL of the stream you
     * want to play
     */
    @Override
    public void setDataSource(String path) {
        // mDataSource is recorded before the native call for the stat records, and the state moves
        // to INITIALIZED only after _setDataSource returns.
        mDataSource = path;
        _setDataSource(path, null, null);
        mPlayerState = PlayerState.STATE_INITIALIZED;
    }

    private native void _setDataSource(String path, String[] keys,
            String[] values);

    /*
     * Sets the data source (FileDescriptor) to use.
     *
     * @param fd the FileDescriptor for the file you want to play
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        // Native code gets a raw descriptor number from getNativeFd; offset and length 0 here pass
        // the whole descriptor.
        mDataSource = fd.toString();
        int native_fd = getNativeFd(fd);
        _setDataSourceFd(native_fd, 0, 0);
        mPlayerState = PlayerState.STATE_INITIALIZED;
    }

    /**
     * Used by the content-Uri path when the provider declares a byte range inside the descriptor.
     */
    private void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mDataSource = fd.toString();
        int native_fd = getNativeFd(fd);
        _setDataSourceFd(native_fd, offset, length);
        mPlayerState = PlayerState.STATE_INITIALIZED;
    }

    private native void _setDataSourceFd(int fd, long offset, long length);

    /*
     * Sets the data source (MediaDataSource) to use.
     *
     * @param dataSource the MediaDataSource for the media you want to play
     */
    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        // Unlike the other overloads this leaves mDataSource and mPlayerState as they were, so
        // stat ids and detection use the previous values.
        _setDataSource(mediaDataSource);
    }

    private native void _setDataSource(IMediaDataSource dataSource);

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    /*
     * Prepares the player for playback, asynchronously.
     */
    public native void _prepareAsync();

    /**
     * The user-agent option is set on each prepare. When stats are on, fresh action and play ids
     * are derived by hashing the source with the current time (plus the device id for the play
     * id). The prepare start time is the baseline later used for first-screen, play-time and
     * download-speed figures.
     */
    @Override
    public void prepareAsync() {
        setOption(OPT_CATEGORY_FORMAT, "user-agent",
                getPlayerUserAgent());
        if (mEnableStatModule) {
            KSYStatRecord.getInstance().initStatRecord(mContext, mEventHandler,
                    getVersion());
            mStatActionId = StatUtils.getMD5(mDataSource
                    + String.valueOf(System.currentTimeMillis()));
            mPlayId = StatUtils.getMD5(mDataSource
                    + String.valueOf(System.currentTimeMillis())
                    + StatUtils.getDeviceID(mContext));
        }
        mPrepareStartTime = System.currentTimeMillis();
        // Clearing this flag allows one new play-end record for this session.
        mAddPlayEndData = false;
        _prepareAsync();
        mPlayerState = PlayerState.STATE_PREPARING;
    }

    /*
     * Starts or resumes playback.
     */
    @Override
    public void start() {
        // Returning from pause adds the paused time: paused at 10,000 ms and started at 13,500 ms
        // adds 3,500 ms to mPausedDuration.
        if (mPlayerState.ordinal() == PlayerState.STATE_PAUSED.ordinal()) {
            mPausedDuration += (int) (System.currentTimeMillis() - mPausedStartTime);
        }

        stayAwake(true);
        _start();
        // Only PREPARED or PAUSED become PLAYING; starting from COMPLETED or STOPPED leaves the
        // mirror state unchanged even though native start is called.
        if (mPlayerState == PlayerState.STATE_PREPARED
                || mPlayerState == PlayerState.STATE_PAUSED)
            mPlayerState = PlayerState.STATE_PLAYING;
    }

    private native void _start();

    /*
     * Stops playback after playback has been stopped or paused.
     */
    @Override
    public void stop() {
        // The play-end record reads the current position and download size before _stop runs.
        stayAwake(false);
        addPlayEndBody();
        _stop();
        mPlayerState = PlayerState.STATE_STOPPED;
    }

    private native void _stop();

    /*
     * Releases resources associated with this KSYMediaPlayer object.
     */
    @Override
    public void release() {
        // Stats are taken while the native player is still alive. The invalid flag is set inside
        // the lock together with _release, so stat code holding the lock never queries a released
        // player.
        stayAwake(false);
        addPlayEndBody();
        updateSurfaceScreenOn();
        resetListeners();
        synchronized (mPlayerLock) {
            mPlayerInvalid = true;
            _release();
        }
        mPlayerState = PlayerState.STATE_END;
    }

    private native void _release();

    /*
     * Resets the KSYMediaPlayer to its uninitialized state.
     */
    @Override
    public void reset() {
        // Like release, the player is marked invalid under the lock. Pending events are removed so
        // no old callbacks reach listeners. mPlayerState is not changed here.
        stayAwake(false);
        addPlayEndBody();

        synchronized (mPlayerLock) {
            mPlayerInvalid = true;
            _reset();
        }
        mEventHandler.removeCallbacksAndMessages(null);
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    private native void _reset();

    /*
     * Reloads the media from the specified URL.
     *
     * @param url the URL of the source for reloading playback.
     *
     * @param flushBuffers flag indicating whether buffers should be flushed.
     */
    public void reload(final String url, final boolean flushBuffers) {
        // Passes the URL and flush flag straight to native without touching mDataSource or the
        // Java state.
        _reload(url, flushBuffers);
    }

    private native void _reload(String url, boolean flushBuffers);

    /*
     * Pauses playback. Call start() to resume.
     */
    @Override
    public void pause() {
        // The pause timer starts only when coming from a state before PAUSED (for example
        // PLAYING), so a second pause call does not restart the timer.
        if (mPlayerState.ordinal() < PlayerState.STATE_PAUSED.ordinal()) {
            mPausedStartTime = System.currentTimeMillis();
        }
        stayAwake(false);
        _pause();
        mPlayerState = PlayerState.STATE_PAUSED;
    }

    private native void _pause();

    /*
     * Set the low-level KSYMediaPlayer category and code option.
     *
     * @param category of the option. Must be one of the following
     * KSYMediaPlayer.OPT_CATEGORY_FORMAT, OPT_CATEGORY_SWS,
     * OPT_CATEGORY_CODEC, OPT_CATEGORY_PLAYER.
     *
     * @param name of the option
     *
     * @param value of the option
     */
    public void setOption(int category, String name, String value) {
        // The category must be one of the OPT_CATEGORY constants; name and value go to native
        // unchanged.
        _setOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        _setOption(category, name, value);
    }

    private native void _setOption(int category, String name, String value);

    private native void _setOption(int category, String name, long value);

    /*
     * Get the captured screen shot for the current video frame.
     *
     * @return an RGB_565 bitmap, or null while the video size is unknown
     */
    public Bitmap getScreenShot() {
        // The bitmap is sized from the last reported video size, so it is null before
        // MEDIA_SET_VIDEO_SIZE arrives or after reset() zeroes the size.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            Bitmap bitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.RGB_565);
            _getScreenShot(bitmap);
            return bitmap;
        }
        return null;
    }

    private native void _getScreenShot(Bitmap bitmap);

    /*
     * Sets the data source (file-path or http/rtsp URL) to use.
     *
     * @param path the path of the file, or the http/rtsp URL of the stream you
     * want to play
     *
     * @param opt_maps the optional connection headers. null means no header is
     * specified
     */
    public void setDataSource(String path, Map<String, String> opt_maps) {
        // Each entry is written as "key:value\r\n", or "key:" when the value is empty. The
        // accumulated block is set again after every entry, so with entries A=1 and B=2 the last
        // call sets "A:1\r\nB:2\r\n". Iteration order follows the map.
        if (opt_maps != null && !opt_maps.isEmpty()) {
            StringBuilder strBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : opt_maps.entrySet()) {
                strBuilder.append(entry.getKey());
                strBuilder.append(":");
                if (!TextUtils.isEmpty(entry.getValue()))
                    strBuilder.append(entry.getValue());
                strBuilder.append("\r\n");
                setOption(OPT_CATEGORY_FORMAT, "headers",
                        strBuilder.toString());
            }
        }
        setDataSource(path);
    }

    /**
     * Sends the path through the string property id FFP_PROP_STRING_LOG_FILE_PATH.
     */
    private void setLogPath(String logPath) {
        _setPropertyString(FFP_PROP_STRING_LOG_FILE_PATH, logPath);
    }

    /*
     * get the compile version
     */
    public static native String getVersion();

    /**
     * Joins the dot-separated parts of getVersion(), so a version "a.b.c" becomes "abc".
     */
    public static String getVersionCode() {
        StringBuffer versionCode = new StringBuffer();
        String[] items = getVersion().split("\\.");
        for (int i = 0; i < items.length; i++) {
            versionCode.append(items[i]);
        }
        return versionCode.toString();
    }

    /*
     * Only valid when player is prepared.
     */
    @Override
    public native long getDuration();

    /*
     *
     * @see #setLooping(boolean)
     */
    @Override
    public boolean isLooping() {
        // Any loop count other than 1 reads as looping; setLooping writes 0 for endless looping
        // and 1 for a single play.
        if (_getLoopCount() != 1)
            return true;
        else
            return false;
    }

    @Override
    public boolean isPlayable() {
        // Returns true whatever the state or data source.
        return true;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        // do nothing
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
        // do nothing
    }

    /**
     * Sets the buffer size.
     */
    private native void _setBufferSize(int bufferSize);

    private native void _setCodecFlag(int codecFlag);

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // Keeping the holder lets updateSurfaceScreenOn drive its keep-screen-on flag; a null
        // holder detaches video output.
        mSurfaceHolder = sh;
        Surface surface;
        if (sh != null) {
            surface = sh.getSurface();
        } else {
            surface = null;
        }
        _setVideoSurface(surface);
        updateSurfaceScreenOn();
    }

    @Override
    public void setSurface(Surface surface) {
        // A bare Surface has no holder, so the screen-on flag cannot be applied and only a warning
        // is logged.
        if (mScreenOnWhilePlaying && surface != null) {
            DebugLog.w(TAG,
                    "setScreenOnWhilePlaying(true) is ineffective for Surface");
        }
        mSurfaceHolder = null;
        _setVideoSurface(surface);
        updateSurfaceScreenOn();
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // Clearing the holder means later wake changes no longer touch any surface's
        // keep-screen-on flag.
        mSurfaceHolder = null;
        _setSurfaceTexture(surfaceTexture);
    }

    /**
     * The value goes through the float property FFP_PROP_FLOAT_BUFFERSIZE_MAX; getBufferTimeMax
     * reads it back with 0 as the default.
     */
    public void setBufferTimeMax(float time_second) {
        _setPropertyFloat(FFP_PROP_FLOAT_BUFFERSIZE_MAX, time_second);
    }

    public void setBufferSize(int bufferSize) {
        int effectiveSize = bufferSize;
        // Zero or negative sizes are replaced by 20, so setBufferSize(-5) sends 20 to native.
        if (bufferSize <= 0) {
            Log.w(TAG, "unsupported buffer size :"
                    + bufferSize + ",replace the default size :" + MEDIA_BUFFERSIZE_DEFAULT);
            effectiveSize = MEDIA_BUFFERSIZE_DEFAULT;
        }
        _setBufferSize(effectiveSize);
    }

    public void setCodecFlag(int codecFlag) {
        int effectiveFlag = codecFlag;
        // Zero or negative flags become 0, so only positive combinations of the KSY_USE_MEDIACODEC
        // bits reach native unchanged.
        if (codecFlag <= 0) {
            Log.w(TAG, "unsupported codec flag :"
                    + codecFlag + ",replace the codec flag :" + 0);
            effectiveFlag = 0;
        }
        _setCodecFlag(effectiveFlag);
    }

    /**
     * Loops forever when looping, otherwise plays once.
     */
    @Override
    public void setLooping(boolean looping) {
        // Sets the same count both as a player option and through _setLoopCount, which isLooping
        // reads back.
        int loopCount = looping ? 0 : 1;
        this.setOption(OPT_CATEGORY_PLAYER, "loop", loopCount);
        this._setLoopCount(loopCount);
    }

    /**
     * Sets how the video is scaled to the display.
     *
     * @param mode
     *            VIDEO_SCALING_MODE_SCALE_TO_FIT or
     *            VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
     */
    public void setVideoScalingMode(int mode) {
        _setVideoScalingMode(mode);
    }

    private native void _setVideoScalingMode(int mode);

    public void setTimeout(int timeOut) {
        int effectiveTimeout = timeOut;
        // Zero or negative timeouts are replaced by 40000 before reaching native.
        if (timeOut <= 0) {
            Log.w(TAG, "unsupported time out  :"
                    + timeOut + ",replace the default time out :"
                    + MEDIA_TIME_OUT_DEFAULT);
            effectiveTimeout = MEDIA_TIME_OUT_DEFAULT;

        }
        _setTimeout(effectiveTimeout);

    }

    public void shouldAutoPlay(boolean shouldAutoPlay) {
        // Sets the start-on-prepared player option to 1 or 0.
        long autoPlayOption = shouldAutoPlay ? 1 : 0;
        this.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared",
                autoPlayOption);
    }

    private native void _setTimeout(int time_out);

    /*
     * Returns the width of the video.
     *
     * @return the width of the video, or 0 if it has not been determined yet.
     */
    @Override
    public int getVideoWidth() {
        // Returns 0 until MEDIA_SET_VIDEO_SIZE is handled and again after reset().
        return mVideoWidth;
    }

    /*
     * Returns the height of the video.
     *
     * @return the height of the video, or 0 if it has not been determined yet.
     */
    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public int getVideoSarNum() {
        return mVideoSarNum;
    }

    @Override
    public int getVideoSarDen() {
        return mVideoSarDen;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Changes are applied only when the flag actually changes; without a SurfaceHolder the
        // flag is stored but has no visible effect until setDisplay supplies one.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                DebugLog.w(
                        TAG,
                        "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    @SuppressLint("Wakelock")
    @Override
    public void setWakeMode(Context context, int mode) {
        // Any existing lock is released and dropped. The new lock adds ON_AFTER_RELEASE and is not
        // reference-counted, so one release frees it however many times it was acquired. It is
        // re-acquired only if the old one was held.
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
                KSYMediaPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    @SuppressLint("Wakelock")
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
            // The screen stays on only while playback holds the awake flag and
            // screen-on-while-playing is enabled.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Scale the audio left volume and right volume.
     */
    @Override
    public native void setVolume(float leftVolume, float rightVolume);
    /**
     * The 176000-byte heap buffer is made once and reused, and is registered with native by player
     * handle each time a listener is set. resetListeners drops only the Java reference.
     */
    public void setOnAudioPCMAvailableListener(OnAudioPCMListener listener) {
        mOnAudioPCMListener = listener;
        if (mPCMBuffer == null)
            mPCMBuffer = ByteBuffer.allocate(176000);
        native_setPCMBuffer(getMediaPlayer(), mPCMBuffer);
    }
    public void setOnVideoTextureListener(OnVideoTextureListener listener) {
        mOnVideoTextureListener = listener;
    }
    private OnAudioPCMListener mOnAudioPCMListener = null;
    private ByteBuffer mPCMBuffer = null;

    /**
     * Native passes sample rate before hasImage, and the listener call puts hasImage before sample
     * rate, so the two are reordered here.
     */
    public void _onAudioPCMReady(ByteBuffer buffer, long pts, int sample_rate, int hasImage, int channels) {
        if (mOnAudioPCMListener != null) {
            mOnAudioPCMListener.onAudioPCMAvailable(this, buffer, pts, hasImage, sample_rate, channels);
        }
    }

    /**
     * Static native entry points; native_setPCMBuffer takes the player handle explicitly because
     * it is static.
     */
    public static native void native_setPCMBuffer(long nativePlayer, ByteBuffer pcmBuffer);
    private static native void native_init();
    private native void native_message_loop(Object KSYMediaPlayer_this);
    public static native void native_setLogLevel(int level);
    public static native void native_profileBegin(String libName);
    public static native void native_profileEnd();

    /**
     * Rotates the video by the given degree.
     *
     * @param degree
     */
    public boolean setRotateDegree(int degree) {
        // Returns native's result, reporting whether the rotation was accepted.
        return _setRotateDegree(degree);
    }

    private native boolean _setRotateDegree(int degree);

    /**
     * The native raw-data callback is on exactly while a listener is set.
     */
    public void setVideoRawDataListener(OnVideoRawDataListener listener) {
        mOnVideoRawDataListener = listener;
        if (listener == null) {
            this.native_enableVideoRawDataCallback(false);
        } else {
            this.native_enableVideoRawDataCallback(true);
        }
    }

    public void addVideoRawBuffer(byte[] request) {
        // The caller's byte array is handed to native code, with no copy made in Java.
        native_addVideoRawBuffer(request);
    }

    private native void native_enableVideoRawDataCallback(boolean enable);
    private native void native_addVideoRawBuffer(byte[] buffer);

    /**
     * Consulted first in onNativeInvoke; returning true there skips the built-in segment handling.
     */
    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        mOnNativeInvokeListener = listener;
    }

    public void setOnControlMessageListener(
            OnControlMessageListener onControlmessageListener) {
        mOnControlMessageListener = onControlmessageListener;
    }

    public void setOnMediaCodecSelectListener(
            OnMediaCodecSelectListener onMediaCodecSelectListener) {
        mOnMediaCodecSelectListener = onMediaCodecSelectListener;
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        mOnMediaCodecSelectListener = null;
        mPCMBuffer = null;
    }

    private OnVideoRawDataListener mOnVideoRawDataListener;

    /**
     * Returns null when native gives no bundle or stats are disabled, though _getQosInfo is still
     * called in the second case. Missing keys read as 0.
     */
    public KSYQosInfo getStreamQosInfo()
    {
        KSYQosInfo qosInfo = null;
        Bundle qosInfoBundle = _getQosInfo();
        if (qosInfoBundle == null || !mEnableStatModule)
            return qosInfo;
        qosInfo = new KSYQosInfo();
        qosInfo.audioBufferByteLength = qosInfoBundle.getInt("audio_buffer_byte", 0);
        qosInfo.audioBufferTimeLength = qosInfoBundle.getInt("audio_buffer_time", 0);
        qosInfo.audioTotalDataSize    = qosInfoBundle.getLong("audio_total_data_size", 0);
        qosInfo.videoBufferByteLength = qosInfoBundle.getInt("video_buffer_byte", 0);
        qosInfo.videoBufferTimeLength = qosInfoBundle.getInt("video_buffer_time", 0);
        qosInfo.videoTotalDataSize    = qosInfoBundle.getLong("video_total_data_size", 0);
        qosInfo.totalDataSize         = qosInfoBundle.getLong("total_data_bytes", 0);
        return qosInfo;
    }

    // get ffp options
    public float getBufferTimeMax(){
        return  _getPropertyFloat(FFP_PROP_FLOAT_BUFFERSIZE_MAX, 0f);
    }

    public int getVideoDecoder(){
        return  (int) _getPropertyLong(FFP_PROP_INT64_VIDEO_DECODER, 0);
    }

    // quality
    public float getVideoDecodeFramesPerSecond(){
        return  _getPropertyFloat(PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND, 0f);
    }

    public float getVideoOutputFramesPerSecond(){
        return _getPropertyFloat(PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND, 0f);
    }

    public long getDecodedDataSize(){
        return _getPropertyLong(PROP_LONG_DECODED_SIZE,0);
    }

    public long getDownloadDataSize(){
        return _getPropertyLong(PROP_LONG_DOWNLOAD_SIZE,0);
    }

    public String getServerAddress(){
        return _getPropertyString(PROP_STRING_SERVER_IP);
    }

    /**
     * Reads the audio PTS property, defaulting to 0.
     */
    public long getCurrentPts() {
        return _getPropertyLong(FFP_PROP_INT64_CURRENT_AUDIO_PTS, 0);
    }

    public long getStreamStartTime() {
        return _getPropertyLong(FFP_PROP_INT64_STREAM_START_TIME, 0);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public float getSpeed(float speed) {
        return _getPropertyFloat(FFP_PROP_FLOAT_PLAYBACK_RATE, 0f);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setSpeed(float speed) {
        _setPropertyFloat(FFP_PROP_FLOAT_PLAYBACK_RATE, speed);
    }

    // cache info
    public long getAudioCachedDuration(){
        return _getPropertyLong(FFP_PROP_INT64_AUDIO_CACHED_DURATION,0);
    }

    public long getVideoCachedDuration(){
        return _getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_DURATION,0);
    }

    public long getAudioCachedBytes(){
        return _getPropertyLong(FFP_PROP_INT64_AUDIO_CACHED_BYTES,0);
    }

    public long getVideoCachedBytes(){
        return  _getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_BYTES,0);
    }

    public long getAudioCachedPackets(){
        return  _getPropertyLong(FFP_PROP_INT64_AUDIO_CACHED_PACKETS,0);
    }

    public long getVideoCachedPackets(){
        return _getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_PACKETS,0);
    }

    public void setPlayerMute(int mute){
        // The mute value is passed to native unchanged.
        _setPlayerMute(mute);
    }
    private native void _setPlayerMute(int mute);

    // track type 1 is video, 2 is audio
    public int getSelectedTrack(int trackType)
    {
        switch (trackType) {
        case 1:
            return (int)_getPropertyLong(FFP_PROP_INT64_SELECTED_VIDEO_STREAM, -1);
        case 2:
            return (int)_getPropertyLong(FFP_PROP_INT64_SELECTED_AUDIO_STREAM, -1);
        default:
            return -1;
        }
    }

    private native void _setStreamSelected(int stream, boolean select);


    public void selectTrack(int track) {
        // The track number is passed to native with select true, or false in deselectTrack.
        _setStreamSelected(track, true);
    }

    public void deselectTrack(int track) {
        _setStreamSelected(track, false);
    }

    @Override
    public KSYTrackInfo[] getTrackInfo() {
        Bundle mb = getMediaMeta();

        if (mb != null)
        {
            KSYMediaMeta meta = KSYMediaMeta.parse(mb);
            if ((meta != null) && (meta.mStreams != null))
            {
                ArrayList<KSYTrackInfo> trackInfos = new ArrayList<KSYTrackInfo>();
                for(KSYMediaMeta.KSYStreamMeta stream : meta.mStreams)
                {
                    KSYTrackInfo trackInfo = new KSYTrackInfo(stream);

                    if(stream.mType.equalsIgnoreCase("video"))
                        trackInfo.setTrackType(1);
                    else
                    if(stream.mType.equalsIgnoreCase("audio"))
                        trackInfo.setTrackType(2);

                    trackInfos.add(trackInfo);
                }

                return trackInfos.toArray(new KSYTrackInfo[trackInfos.size()]);
            }
        }
        return null;
    }

    public Bundle getMediaMeta()
    {
        // Native metadata is reached only when the stat module is enabled; otherwise callers get
        // null.
        if (!mEnableStatModule)
            return null;
        else
        return _getMediaMeta();
    }


    @Override
    public MediaInfo getMediaInfo()
    {
        // Codec info strings are split on commas: "A,B" gives decoder A with implementation B, and
        // a single "A" gives implementation "". Metadata parse failures are printed and leave
        // mMeta unset.
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.mMediaPlayerName = PLAYER_NAME;

        String videoInfo = _getVideoCodecInfo();
        if (!TextUtils.isEmpty(videoInfo)) {
            String[] infos = videoInfo.split(",");
            if (infos.length >= 2) {
                mediaInfo.mVideoDecoder     = infos[0];
                mediaInfo.mVideoDecoderImpl = infos[1];
            } else if (infos.length >= 1) {
                mediaInfo.mVideoDecoder     = infos[0];
                mediaInfo.mVideoDecoderImpl = "";
            }
        }

        String audioInfo = _getAudioCodecInfo();
        if (!TextUtils.isEmpty(audioInfo)) {
            String[] infos = audioInfo.split(",");
            if (infos.length >= 2) {
                mediaInfo.mAudioDecoder = infos[0];
                mediaInfo.mAudioDecoderImpl = infos[1];
            } else if (infos.length >= 1) {
                mediaInfo.mAudioDecoder = infos[0];
                mediaInfo.mAudioDecoderImpl = "";
            }
        }

        try {
            mediaInfo.mMeta = KSYMediaMeta.parse(getMediaMeta());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return mediaInfo;
    }
    private native String _getVideoCodecInfo();
    private native String _getAudioCodecInfo();

    /**
     * @name get color format of mediacodec decoder
     */
    public static String getColorFormatName(int mediaCodecColorFormat)
    {
        // Static bridge to native, with no player instance needed.
        return _getColorFormatName(mediaCodecColorFormat);
    }

    /**
     * @name get Link Latency info
     */
    private native String _getLinkLatencyInfo(String playId);
    /**
     * Fetches the link-latency JSON for the current play id and forwards it to the stat record and
     * the log listener, only with stats enabled.
     */
    private void addLinkLatencyBody()
    {
        if (mEnableStatModule) {
            String jsonStr = _getLinkLatencyInfo(mPlayId);
            KSYStatRecord.getInstance().addActionData(jsonStr);
            notifyOnLogEvent(jsonStr);
        }
    }

    /**
     * Builds the successful onPrepared record. The server IP is read under the lock, giving "N/A"
     * once the player is invalid. Metadata parsed here is kept in mMediaMeta for detection, and
     * first_frame is the HTTP first-data time when positive, else 0.
     */
    private void addOnPreparedBody()
    {
        if (!mEnableStatModule) {
            return;
        }

        JSONObject bodyObject = new JSONObject();
        String serverIp;
        synchronized (mPlayerLock) {
            if (mPlayerInvalid)
                serverIp = "N/A";
            else
                serverIp = getServerAddress();
        }
        int firstBufferTime = 0;
        try {
            mMediaMeta = KSYMediaMeta.parse(_getMediaMeta());
        } catch (Throwable e) {
            mMediaMeta = null;
            e.printStackTrace();
        }
        if (mMediaMeta != null) {
            mStreamId = mMediaMeta.mStreamId;
            if (TextUtils.isEmpty(mStreamId)) {
                mStreamId = "";
            }
            if (mMediaMeta.mHttpFirstDataTime > 0) {
                firstBufferTime = mMediaMeta.mHttpFirstDataTime;
            }
        }
        try {
            bodyObject.put("_id", mPlayerUUID.toString());
            bodyObject.put("type", 100);
            bodyObject.put("body_type", "onPrepared");
            bodyObject.put("action_id", mStatActionId);
            bodyObject.put("url", mDataSource);
            bodyObject.put("play_stat", "ok");
            bodyObject.put("fail_code", 0);
            bodyObject.put("first_frame", firstBufferTime);
            bodyObject.put("net_type", StatUtils.getNetworkType(mContext));
            bodyObject.put("net_des", StatUtils.getNetworkDescription(mContext));
            bodyObject.put("serverIp", serverIp);
            bodyObject.put("date", System.currentTimeMillis());
            bodyObject.put("playId", mPlayId);

            if (!TextUtils.isEmpty(mStreamId))
                bodyObject.put("streamId", mStreamId);
            else
                bodyObject.put("streamId", "");

            // add body's key count
            bodyObject.put("key_count", bodyObject.length() + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        KSYStatRecord.getInstance().addActionData(bodyObject);
        notifyOnLogEvent(bodyObject.toString());
        // update the IP
        KSYStatRecord.getInstance().refreshLogDnsInfo(mEventHandler);
    }

    /**
     * Emits at most one play-end record per prepare. Play time cost is wall time since prepare
     * minus paused time: prepared at 0, ended at 60,000 ms with 5,000 ms paused gives 55,000. The
     * record goes to KSYStatRecord whether or not stats are enabled, but the log event only when
     * they are.
     */
    private void addPlayEndBody() {
        if (mAddPlayEndData)
            return;

        JSONObject bodyObject = new JSONObject();
        int playTimeCost = (int) (System.currentTimeMillis()
                - mPrepareStartTime - mPausedDuration);

        try {
            bodyObject.put("_id", mPlayerUUID.toString());
            bodyObject.put("type", 100);
            bodyObject.put("body_type", "onPlayEnd");
            bodyObject.put("action_id", mStatActionId);
            bodyObject.put("play_len", getCurrentPosition());
            bodyObject.put("block_cnt", mBufferingCount);
            bodyObject.put("block_time", mTotalBufferingTime);
            bodyObject.put("net_type", StatUtils.getNetworkType(mContext));
            bodyObject.put("down_size", getDownloadDataSize());
            bodyObject.put("date", System.currentTimeMillis());
            bodyObject.put("first_screen", mFirstScreenTime);
            bodyObject.put("playId", mPlayId);

            if (!TextUtils.isEmpty(mStreamId))
                bodyObject.put("streamId", mStreamId);
            else
                bodyObject.put("streamId", "");

            bodyObject.put("play_time_cost", playTimeCost);
            bodyObject.put("pause_time", mPausedDuration);
            bodyObject.put("key_count", bodyObject.length() + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        KSYStatRecord.getInstance().addActionData(bodyObject);
        mAddPlayEndData = true;
        if (mEnableStatModule)
            notifyOnLogEvent(bodyObject.toString());
    }

    /**
     * Sends one CDN detection record, only for enabled stats and http sources, and never twice.
     * Speed is download size times 1000 over elapsed milliseconds: 500,000 after 2,500 ms gives
     * 200,000 per second, and downTime is whole seconds, 2 here. HTTP timings come from mMediaMeta
     * when present, else httpCode is used if positive.
     */
    private void addDetectionBody(boolean hasError, int httpCode) {
        if (!mEnableStatModule
                || mDataSource == null
                || !mDataSource.startsWith("http")
                || mSendDetection) {
            return;
        }

        long createTime = System.currentTimeMillis();
        long runTime = System.currentTimeMillis() - mPrepareStartTime;
        int downTime = (int) (runTime / 1000);
        int downSpeed = 0;
        String serverIp;
        synchronized (mPlayerLock) {
            // An invalid player skips the record without setting mSendDetection, so a later call
            // can still send it.
            if (mPlayerInvalid)
                return;
            long downloadSize = getDownloadDataSize();
            serverIp = getServerAddress();
            downSpeed = (int) (downloadSize * 1000 / runTime);
        }

        JSONObject dataObject = new JSONObject();
        try {
            // A source that is not a valid URL prints the MalformedURLException and stops filling
            // fields, so the record is sent with the keys put before it.
            dataObject.put("domain", new URL(mDataSource).getHost());
            dataObject.put("_id", mPlayerUUID.toString());
            dataObject.put("type", 100);
            dataObject.put("body_type", "cdnMonitor");
            dataObject.put("action_id", mStatActionId);
            dataObject.put("taskType", 0);
            dataObject.put("date", createTime);
            dataObject.put("downTime", downTime);
            dataObject.put("downSpeed", downSpeed);
            dataObject.put("serverIp", serverIp);
            dataObject.put("clientIp", mClientIp);
            dataObject.put("ldnsIp", mLocalDnsIp);
            dataObject.put("platform", "android");
            dataObject.put("os_ver", Build.VERSION.RELEASE);
            dataObject.put("dev_model", Build.MODEL);
            dataObject.put("playId", mPlayId);

            if (!TextUtils.isEmpty(mStreamId))
                dataObject.put("streamId", mStreamId);
            else
                dataObject.put("streamId", "");

            dataObject.put("net_type", StatUtils.getNetworkType(mContext));
            if (mMediaMeta != null) {
                dataObject.put("connectDt", mMediaMeta.mHttpConnectTime);
                dataObject.put("respDt", mMediaMeta.mHttpFirstDataTime);
                dataObject.put("dnsDt", mMediaMeta.mAnalyzeDnsTime);
                dataObject.put("httpCode", mMediaMeta.mHttpCode);
            } else if (httpCode > 0){
                dataObject.put("httpCode", httpCode);
            }
            dataObject.put("key_count", dataObject.length() + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        KSYStatRecord.getInstance().addActionData(dataObject, hasError);
        notifyOnLogEvent(dataObject.toString());
        mSendDetection = true;
    }

    /**
     * Decides whether the detection record is flagged as an error. It is flagged on DNS time over
     * 80, connect time over 30, first data over 100, a download speed between 1 and 199, or an
     * HTTP code of 400 or more. Example: DNS 90 alone flags it. Without metadata the record is
     * still sent, unflagged.
     */
    private void checkDetectionStat()
    {
        if (mDataSource == null || !mDataSource.startsWith("http") || !mEnableStatModule) {
            return;
        }

        boolean needPost = false;
        if (mMediaMeta != null) {
            int dnsTime = mMediaMeta.mAnalyzeDnsTime;
            int connectTime = mMediaMeta.mHttpConnectTime;
            int readTime = mMediaMeta.mHttpFirstDataTime;
            long downloadSize;
            synchronized (mPlayerLock) {
                if (mPlayerInvalid)
                    return;
                downloadSize = getDownloadDataSize();
            }
            long downSpeed = (downloadSize * 1000)
                    / (System.currentTimeMillis() - mPrepareStartTime);

            boolean isConditionMatch = false;
            // slow dns, connect or first read time
            if (dnsTime > 80) {
                isConditionMatch = true;
            }
            if (connectTime > 30) {
                isConditionMatch = true;
            }
            if (readTime > 100) {
                isConditionMatch = true;
            }

            boolean isSpeedMatch = false;
            if (downSpeed > 0 && downSpeed < 200) {
                isSpeedMatch = true;
            }

            needPost = isConditionMatch || isSpeedMatch || mMediaMeta.mHttpCode >= 400;
        }

        addDetectionBody(needPost, 0);
    }

    // User-Agent: ksyplayer/<version digits>/<app id>
    private String getPlayerUserAgent() {
        StringBuffer agent = new StringBuffer();
        // version
        String[] items = getVersion().split("\\.");
        String appId = LibKSYAuth.getInstance().getAppId();

        agent.append("ksyplayer/");
        for (int i = 0; i < items.length; ++i) {
            agent.append(items[i]);
        }

        agent.append("/");
        if (TextUtils.isEmpty(appId))
            agent.append("null");
        else
            agent.append(appId);
        return agent.toString();
    }

    /**
     * A null or unparsable response leaves the IPs unchanged. If ClientIP parses but LocalDnsIP is
     * missing, only the client IP updates. Either way a CDN detection report is queued afterwards.
     */
    private void parseHttpResponseJson(String responseJson) {
        if (responseJson != null) {
            try {
                JSONObject dataObj = new JSONObject(responseJson);
                if (dataObj != null) {
                    mClientIp = dataObj.getString("ClientIP");
                    mLocalDnsIp = dataObj.getString("LocalDnsIP");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mEventHandler.obtainMessage(MEDIA_LOG_REPORT, LOG_REPORT_SEND_CDN_DETECTION,
                0).sendToTarget();
    }

    /**
     * Older releases read the private "descriptor" field by reflection and share the caller's
     * number. Newer ones dup the descriptor and detach the copy, so native receives its own number
     * that closing the original does not affect.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private int getNativeFd(FileDescriptor fd) throws IOException {
        int nativeFd = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            try {
                Field field = fd.getClass().getDeclaredField("descriptor");
                field.setAccessible(true);
                nativeFd = field.getInt(fd);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            ParcelFileDescriptor tmp = ParcelFileDescriptor.dup(fd);
            nativeFd = tmp.detachFd();
        }
        return nativeFd;
    }

    public int bufferEmptyCount() {
        // Counts BUFFERING_START events since construction; reset() does not clear it.
        return mBufferingCount;
    }
    public float bufferEmptyDuration() {
        // Integer division drops the fraction before widening: 2,500 ms of buffering gives 2.0
        // seconds.
        return (mTotalBufferingTime/1000);
    }

    /**
     * Logging is not changed here; native_setLogLevel is the separate static control.
     */
    @Override
    public void setLogEnabled(boolean enable) {
        // do nothing
    }
}
