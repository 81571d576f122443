// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/** A decoder that can play a MIME type, with its rank: software decoders rank low (under 600). */
public class KSYMediaCodecInfo {
    private static final String TAG = "KSYMediaCodecInfo";
    public static final int RANK_SOFTWARE = 200;
    public static final int RANK_ACCEPTABLE = 700;
    public static final int RANK_SECURE = 300;

    public MediaCodecInfo mCodecInfo;
    public int mRank = 0;

    /** null for codecs that cannot be used (none of a name). */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static KSYMediaCodecInfo setupCandidate(MediaCodecInfo codecInfo, String mimeType) {
        if (codecInfo == null) {
            return null;
        }
        String name = codecInfo.getName();
        if (name == null) {
            return null;
        }
        name = name.toLowerCase(Locale.US);
        int rank;
        if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.startsWith("omx.ffmpeg.")) {
            rank = RANK_SOFTWARE;
        } else if (name.endsWith(".secure")) {
            rank = RANK_SECURE;
        } else {
            rank = RANK_ACCEPTABLE;
        }
        KSYMediaCodecInfo candidate = new KSYMediaCodecInfo();
        candidate.mCodecInfo = codecInfo;
        candidate.mRank = rank;
        return candidate;
    }

    /** Logs the profiles and levels the codec supports for the type. */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void dumpProfileLevels(String mimeType) {
        try {
            MediaCodecInfo.CodecCapabilities caps = mCodecInfo.getCapabilitiesForType(mimeType);
            if (caps != null && caps.profileLevels != null) {
                for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
                    Log.i(TAG, String.format(Locale.US, "  profile: %d, level: %d", pl.profile, pl.level));
                }
            }
        } catch (Throwable e) {
            Log.i(TAG, "profile-level: exception");
        }
    }
}
