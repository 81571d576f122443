/*
 * Any index other than 7 maps to I420. getImageSize gives width × height × 3 / 2 bytes per picture
 * for either format; for example, one 480×480 picture takes 345600 bytes.
 */
package com.ss.android.essay.media.utils;

/**
 * Pixel formats of the raw video files. getFmt maps the code's format index to the format id:
 * index 0 is planar YUV 4:2:0 (I420), index 7 is semi-planar YUV 4:2:0 with VU pairs (NV21).
 */
public class ImageUtil {
    public static final int FMT_I420 = 0;
    public static final int FMT_NV21 = 7;

    public static int getFmt(int index) {
        return index == 7 ? FMT_NV21 : FMT_I420;
    }

    /** Bytes of count pictures of the format; both formats take 12 bits a pixel. */
    public static int getImageSize(int fmt, int width, int height, int count) {
        return width * height * 3 / 2 * count;
    }
}
