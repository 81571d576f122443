// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player.misc;

import android.content.Context;

import com.ksyun.media.player.util.StatUtils;

/**
 * The process's player credentials: the app id, access key, key signature and time the app hands
 * over through KSYMediaPlayer.Builder, kept as given (nothing is made or checked here).
 */
public class LibKSYAuth {
    private static final LibKSYAuth sInstance = new LibKSYAuth();

    private String mAppId;
    private String mAccessKey;
    private String mSecretKeySign;
    private String mTimeSec;
    private Context mContext;

    public static LibKSYAuth getInstance() {
        return sInstance;
    }

    public synchronized void setAuthInfo(String appId, String accessKey, String secretKeySign, String timeSec) {
        mAppId = appId;
        mAccessKey = accessKey;
        mSecretKeySign = secretKeySign;
        mTimeSec = timeSec;
    }

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    public synchronized String getAppId() {
        return mAppId;
    }

    /** The device's id (ANDROID_ID), reported with the play counter; "" without a context. */
    public synchronized String getMobileCode() {
        return mContext == null ? "" : StatUtils.getDeviceID(mContext);
    }
}
