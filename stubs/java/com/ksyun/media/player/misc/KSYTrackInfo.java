// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player.misc;

import com.ksyun.media.player.KSYMediaMeta;

/** One stream of the media: its type (1 video, 2 audio, 0 other) and its metadata. */
public class KSYTrackInfo {
    private int mTrackType = 0;
    private final KSYMediaMeta.KSYStreamMeta mStreamMeta;

    public KSYTrackInfo(KSYMediaMeta.KSYStreamMeta streamMeta) {
        mStreamMeta = streamMeta;
    }

    public void setTrackType(int trackType) {
        mTrackType = trackType;
    }
}
