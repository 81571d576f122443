/*
 * Turns a string into its MD5 digest written as hex.
 */
package com.ss.android.utility;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Digests. */
public class HashUtils {

    /** Lower-case hex MD5 of the UTF-8 bytes of {@code s}; null for null. Names cached files by URL. */
    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first, and the & 0xf masks away
                // sign extension. The byte 0xA5 (-91) therefore gives 'a' then '5', and the
                // 16-byte digest gives 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // Failures of the digest lookup are rethrown unchecked, so callers never see a checked
            // exception.
            throw new IllegalStateException("MD5 unavailable", e);
        }
    }
}
