/*
 * Writes raw media files for the maker's tests: a RawMedia header first, then the I420 frames,
 * then little-endian 16-bit PCM. The helpers frame, gray and luma let tests build frames, predict
 * the colour a decoded pixel should have, and read a pixel back from a headerless raw stream.
 */
package com.ss.android.essay.media;

import com.ss.android.essay.media.utils.RawMedia;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes source videos for the maker's tests: pixel x of frame k has luma 16 + k + 2 * (x % 64),
 * every sample is pcm.
 */
public final class MediaFiles {
    private MediaFiles() {}

    public static File source(File file, int w, int h, float rate, int frames, int sampling, int channels, int audioMs,
                       short pcm) throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            RawMedia.writeHeader(out, w, h, rate, frames, 0, sampling, channels);
            for (int k = 0; k < frames; k++) {
                out.write(frame(w, h, 16 + k));
            }
            // Example: 10000 ms at 8000 Hz mono gives 80000 samples, or 160000 bytes; the long
            // cast keeps the product from overflowing.
            long samples = (long) audioMs * sampling / 1000 * channels;
            for (long i = 0; i < samples; i++) {
                // Low byte first.
                out.write(pcm & 0xff);
                out.write((pcm >> 8) & 0xff);
            }
        }
        return file;
    }

    /** An I420 picture whose luma rises along x from luma, with neutral chroma. */
    static byte[] frame(int w, int h, int luma) {
        // The luma plane is w*h bytes and the two chroma planes are a quarter of that each, so
        // 64x48 takes 4608 bytes.
        byte[] f = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            // i % w is the column x; at x = 63 the value is luma + 126, and the byte cast wraps
            // anything above 255.
            f[i] = (byte) (luma + 2 * (i % w % 64));
        }
        java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
        return f;
    }

    /** The ARGB colour YuvReader gives a pixel of this luma and neutral chroma. */
    static int gray(int luma) {
        // Integer limited-range conversion with rounding, clamped to 0..255: luma 142 gives
        // (298*126 + 128) >> 8 = 147.
        int c = Math.max(0, Math.min(255, (298 * (luma - 16) + 128) >> 8));
        return 0xFF000000 | c << 16 | c << 8 | c;
    }

    /** The luma of the first pixel of frame k of a raw I420 file of w x h. */
    static int luma(File raw, int w, int h, int k) throws IOException {
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(raw, "r")) {
            // The stream has no header, so frame k starts at k whole I420 frames.
            f.seek((long) k * w * h * 3 / 2);
            return f.read();
        }
    }
}
