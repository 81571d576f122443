/*
 * Opens the file at the given path as a zip archive and returns its archive comment with
 * surrounding whitespace trimmed.
 */
package com.ss.android.usergrowth;

import java.util.zip.ZipFile;

/** Reads the install-source record written into the APK's zip comment by the distribution channel. */
public class ApkChannelReader {

    /** @return the comment text, or null when the package has none or cannot be read */
    public static String readAppTrack(String apkPath) {
        if (apkPath == null) {
            return null;
        }
        // Try-with-resources closes the archive on every path. A missing file, a non-zip file or
        // any other failure becomes null.
        try (ZipFile zip = new ZipFile(apkPath)) {
            String comment = zip.getComment();
            return comment != null && comment.trim().length() > 0 ? comment.trim() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
