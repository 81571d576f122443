/*
 * Null-tolerant string checks that the other utilities use to guard their input.
 */
package com.ss.android.common.util;

/** String checks shared by the app. */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Null and a zero-length string count alike; a string of spaces is not empty.
        return s == null || s.length() == 0;
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
