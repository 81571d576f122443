/*
 * Offers helpers over java.io files: a buffered copy that deletes a half-written target on
 * failure, a readable-file test, and the extension after the last dot. It also sniffs the picture
 * format by comparing a file's first four bytes with the JPEG, PNG and GIF signatures.
 */
package com.ss.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Small file helpers: copying, extensions and the picture kind of a file. */
public class FileUtils {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_JPEG = 1;
    public static final int TYPE_PNG = 2;
    public static final int TYPE_GIF = 3;

    /** Copies src to dir/name (making dir); false when it could not. */
    public static boolean copyFile(String src, String dir, String name) {
        File target = new File(dir, name);
        // The result of mkdirs is not checked; a directory that could not be made shows up as the
        // IOException caught below.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            // Deleting the target keeps a partial copy from passing for a complete one.
            target.delete();
            return false;
        }
    }

    /** Whether path names a readable file. */
    public static boolean checkFile(String path) {
        File file = new File(path);
        // Directories and unreadable files both give false.
        return file.isFile() && file.canRead();
    }

    /** The text after the file name's last dot, "" when there is none. */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // "photo.tar.gz" gives "gz", ".nomedia" gives "nomedia", and "a.b/readme" gives "" because
        // only the name part after the last separator is searched.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The picture kind from the file's first bytes: TYPE_JPEG, TYPE_PNG, TYPE_GIF or TYPE_UNKNOWN. */
    public static int getFileType(File file) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // Files shorter than four bytes, or a first read that returns fewer bytes, count as
            // unknown.
            if (in.read(head) < 4) {
                return TYPE_UNKNOWN;
            }
        } catch (IOException e) {
            return TYPE_UNKNOWN;
        }
        // Masking with 0xff is needed because Java bytes are signed, so a raw 0xff byte would
        // otherwise read as -1.
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
            return TYPE_JPEG;
        }
        if ((head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return TYPE_PNG;
        }
        if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
            return TYPE_GIF;
        }
        return TYPE_UNKNOWN;
    }
}
