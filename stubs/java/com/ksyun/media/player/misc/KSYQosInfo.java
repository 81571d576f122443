// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player.misc;

/** The stream's buffer state and the bytes received, as the player reports them. */
public class KSYQosInfo {
    public int audioBufferByteLength;
    public int audioBufferTimeLength;
    public long audioTotalDataSize;
    public int videoBufferByteLength;
    public int videoBufferTimeLength;
    public long videoTotalDataSize;
    public long totalDataSize;
}
