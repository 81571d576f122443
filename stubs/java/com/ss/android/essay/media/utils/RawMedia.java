// Stand-in for the media engine's container: a source "video" file of this stand-in is a header, raw I420 frames, then 16-bit PCM.
package com.ss.android.essay.media.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file layout: "NHMM", then ints width, height, rate * 1000, frame count, rotation, sampling
 * rate, channels; then the frames (width * height * 3 / 2 bytes each, I420); the rest is
 * little-endian 16-bit PCM. Width and height may be 0 when the stream does not state its size.
 */
public class RawMedia {
    public static final int MAGIC = 0x4e484d4d;
    public static final int HEADER_SIZE = 32;

    public int width;
    public int height;
    public float rate;
    public int frames;
    public int rotate;
    public int sampling;
    public int channels;
    public long audioBytes;
    private String path;

    /** Reads the header; null when the file is missing or not of this layout. */
    public static RawMedia open(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readInt() != MAGIC) {
                return null;
            }
            RawMedia m = new RawMedia();
            m.path = path;
            m.width = in.readInt();
            m.height = in.readInt();
            m.rate = in.readInt() / 1000f;
            m.frames = in.readInt();
            m.rotate = in.readInt();
            m.sampling = in.readInt();
            m.channels = in.readInt();
            m.audioBytes = Math.max(0, new File(path).length() - HEADER_SIZE - (long) m.frames * m.frameSize());
            return m;
        } catch (IOException e) {
            return null;
        }
    }

    public int frameSize() {
        return width * height * 3 / 2;
    }

    public int getVideoDuration() {
        return rate > 0 ? (int) (frames * 1000L / rate) : 0;
    }

    public int getAudioDuration() {
        return sampling > 0 && channels > 0 ? (int) (audioBytes * 1000L / (sampling * channels * 2L)) : 0;
    }

    /** Frame i as I420, or null past the end. */
    public byte[] readFrame(int i) throws IOException {
        if (i < 0 || i >= frames || frameSize() == 0) {
            return null;
        }
        byte[] frame = new byte[frameSize()];
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(HEADER_SIZE + (long) i * frameSize());
            f.readFully(frame);
        }
        return frame;
    }

    /** The PCM from byte offset (a whole sample frame) into buf; returns the bytes read. */
    public int readPcm(long offset, byte[] buf) throws IOException {
        long start = HEADER_SIZE + (long) frames * frameSize() + offset;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            if (start >= f.length()) {
                return 0;
            }
            f.seek(start);
            return f.read(buf, 0, (int) Math.min(buf.length, f.length() - start));
        }
    }

    public static void writeHeader(DataOutputStream out, int width, int height, float rate, int frames, int rotate,
                                   int sampling, int channels) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt((int) (rate * 1000));
        out.writeInt(frames);
        out.writeInt(rotate);
        out.writeInt(sampling);
        out.writeInt(channels);
    }

    /** Nearest-neighbour scale of an I420 picture to dw x dh in the format dstFmt (I420 or NV21). */
    public static byte[] scale(byte[] src, int sw, int sh, int dw, int dh, int dstFmt) {
        byte[] dst = new byte[dw * dh * 3 / 2];
        for (int y = 0; y < dh; y++) {
            int syy = y * sh / dh;
            for (int x = 0; x < dw; x++) {
                dst[y * dw + x] = src[syy * sw + x * sw / dw];
            }
        }
        int cw = dw / 2, ch = dh / 2, scw = sw / 2, sch = sh / 2;
        for (int y = 0; y < ch; y++) {
            int sy = y * sch / ch;
            for (int x = 0; x < cw; x++) {
                int sx = x * scw / cw;
                byte u = src[sw * sh + sy * scw + sx];
                byte v = src[sw * sh + scw * sch + sy * scw + sx];
                if (dstFmt == ImageUtil.FMT_NV21) {
                    dst[dw * dh + y * dw + x * 2] = v;
                    dst[dw * dh + y * dw + x * 2 + 1] = u;
                } else {
                    dst[dw * dh + y * cw + x] = u;
                    dst[dw * dh + cw * ch + y * cw + x] = v;
                }
            }
        }
        return dst;
    }
}
