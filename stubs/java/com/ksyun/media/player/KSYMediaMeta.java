// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The media's metadata as the native player gives it (a Bundle): the stream id, HTTP timings and streams. */
public class KSYMediaMeta {
    public String mStreamId;
    public int mHttpFirstDataTime;
    public int mHttpConnectTime;
    public int mAnalyzeDnsTime;
    public int mHttpCode;
    public final List<KSYStreamMeta> mStreams = new ArrayList<KSYStreamMeta>();

    /** One stream: its type ("video", "audio", ...). */
    public static class KSYStreamMeta {
        public String mType;
    }

    /** null for no Bundle. */
    public static KSYMediaMeta parse(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        KSYMediaMeta meta = new KSYMediaMeta();
        meta.mStreamId = bundle.getString("stream_id");
        meta.mHttpFirstDataTime = bundle.getInt("http_first_data_time");
        meta.mHttpConnectTime = bundle.getInt("http_connect_time");
        meta.mAnalyzeDnsTime = bundle.getInt("analyze_dns_time");
        meta.mHttpCode = bundle.getInt("http_code");
        ArrayList<Bundle> streams = bundle.getParcelableArrayList("streams");
        if (streams != null) {
            for (Bundle s : streams) {
                KSYStreamMeta stream = new KSYStreamMeta();
                stream.mType = s.getString("type", "unknown");
                meta.mStreams.add(stream);
            }
        }
        return meta;
    }
}
