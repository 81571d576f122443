/*
 * Decodes an image file at the largest power-of-two reduction that still covers the requested
 * size. It reads only the bounds first and then decodes the pixels in a second pass.
 */
package com.ss.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Bitmap decoding. */
public class BitmapUtils {

    /**
     * Decodes a file, sampled down by powers of two while the image stays at least
     * {@code maxWidth} x {@code maxHeight}. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Unknown bounds or a non-positive limit keep sample at 1, so the file decodes at full
        // size or gives null.
        if (options.outWidth > 0 && options.outHeight > 0 && maxWidth > 0 && maxHeight > 0) {
            // For example, 4000x3000 with limits 1000x700 halves to 2000x1500 and then to
            // 1000x750, both of which still cover the limits. The next step, 500x375, would not,
            // so sample is 4.
            while (options.outWidth / (sample * 2) >= maxWidth
                    && options.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
        }
        // Fresh options turn inJustDecodeBounds off, so this second call returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
