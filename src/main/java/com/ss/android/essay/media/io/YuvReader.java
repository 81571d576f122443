/*
 * Reads frames from a raw YUV file through native code behind a long handle, where 0 means nothing
 * is open. open asks the native side for a handle only while none is held, so opening another file
 * needs close first. Every read returns -1 while closed and otherwise passes through the native
 * result. The overloads without a flag pass 0. close frees the handle and sets it back to 0, which
 * makes repeat calls harmless and allows reopening.
 */
package com.ss.android.essay.media.io;

import android.graphics.Bitmap;

public class YuvReader {
    public static final int CROP_FRAME = 1;
    private long mHandle;

    private native void _close(long handle);

    private native long _open(String filename, int width, int height, int yuvFmt, int flag);

    private native int _readFrame(long handle, int frameId, int bufWidth, int[] buf, int xoffset, int yoffset, int flag);

    private native int _readFrame(long handle, int frameId, Bitmap bitmap, int flag);

    /**
     * Zeroing the handle after the native close makes a second close a no-op.
     */
    public void close() {
        if (this.mHandle != 0) {
            _close(this.mHandle);
            this.mHandle = 0;
        }
    }

    public boolean isOpen() {
        if (this.mHandle == 0) {
            return false;
        }
        return true;
    }

    public void open(String filename, int width, int height, int yuvFmt) {
        open(filename, width, height, yuvFmt, 0);
    }

    /**
     * A call made while a file is open is ignored, even when it names a different file.
     */
    public void open(String filename, int width, int height, int yuvFmt, int flag) {
        if (this.mHandle == 0) {
            this.mHandle = _open(filename, width, height, yuvFmt, flag);
        }
    }

    /**
     * The same read with flag 0, into an int buffer at the given offsets.
     */
    public int readFrame(int frameId, int bufWidth, int[] buf, int xoffset, int yoffset) {
        if (this.mHandle != 0) {
            return _readFrame(this.mHandle, frameId, bufWidth, buf, xoffset, yoffset, 0);
        }
        return -1;
    }

    public int readFrame(int frameId, int bufWidth, int[] buf, int xoffset, int yoffset, int flag) {
        if (this.mHandle != 0) {
            return _readFrame(this.mHandle, frameId, bufWidth, buf, xoffset, yoffset, flag);
        }
        return -1;
    }

    /**
     * The same read with flag 0, into a Bitmap.
     */
    public int readFrame(int frameId, Bitmap bitmap) {
        if (this.mHandle != 0) {
            return _readFrame(this.mHandle, frameId, bitmap, 0);
        }
        return -1;
    }

    public int readFrame(int frameId, Bitmap bitmap, int flag) {
        if (this.mHandle != 0) {
            return _readFrame(this.mHandle, frameId, bitmap, flag);
        }
        return -1;
    }
}
