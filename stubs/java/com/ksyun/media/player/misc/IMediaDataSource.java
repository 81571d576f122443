// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player.misc;

import java.io.IOException;

/** Media bytes the app supplies itself instead of a path or URL. */
public interface IMediaDataSource {
    /** Reads up to size bytes at position into buffer[offset..]; returns the count, -1 at the end. */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    /** The size in bytes, -1 when unknown. */
    long getSize() throws IOException;

    void close() throws IOException;
}
