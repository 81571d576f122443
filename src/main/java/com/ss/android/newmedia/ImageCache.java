/*
 * Maps a key to a fixed path on disk: getTempFileName adds the ".dat" suffix, getTempFilePath
 * picks a subdirectory by the name's first character, and getImagePath joins the two. ImageLoader
 * downloads into exactly this directory and name, so a later getImagePath call finds the file
 * there. The root is fixed when the object is built and never changes.
 */
package com.ss.android.newmedia;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The disk cache of downloaded images. An image is kept under a key (the MD5 of its URL) as the file
 * {@code getTempFileName(key)} in the directory {@code getTempFilePath(fileName)}; downloads go there
 * through a ".tmp" file, so {@code getImagePath(key)} exists only once an image is complete.
 */
public class ImageCache {
    private final File root;

    public ImageCache(Context context) {
        // The external cache is used only while storage is mounted; getExternalCacheDir can still
        // return null, in which case the internal cache directory is used instead.
        File base = isStorageAvailable() ? context.getExternalCacheDir() : null;
        if (base == null) {
            base = context.getCacheDir();
        }
        root = new File(base, "images");
    }

    /** Whether the external storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        // Any exception from reading the storage state counts as storage not available, so the
        // constructor falls back to the internal cache.
        try {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            return false;
        }
    }

    /** The file of the complete image stored under the key. */
    public String getImagePath(String key) {
        // Both halves come from the same name, so the file always lands in the subdirectory named
        // by its own first character.
        String fileName = getTempFileName(key);
        return new File(getTempFilePath(fileName), fileName).getPath();
    }

    /** The name of the file an image is downloaded to and kept in. */
    public String getTempFileName(String key) {
        return key + ".dat";
    }

    /** The directory a file of the cache goes into: one of 16 by the file name's first character. */
    public String getTempFilePath(String fileName) {
        // For the key "a3f9" the name "a3f9.dat" goes into root/images/a; a null or empty name
        // goes into the directory "0".
        String bucket = fileName == null || fileName.isEmpty() ? "0" : fileName.substring(0, 1);
        return new File(root, bucket).getPath();
    }
}
