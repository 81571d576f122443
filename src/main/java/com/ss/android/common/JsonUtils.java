/*
 * Reads a boolean field leniently from JSON that may hold booleans, numbers or strings. It falls
 * back to the caller's default whenever the value cannot be understood.
 */
package com.ss.android.common;

import org.json.JSONObject;

/** Lenient JSON reads. */
public class JsonUtils {

    /** Reads a flag given as a boolean, a number (non-zero is true) or the strings "true"/"false". */
    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json == null || key == null) {
            return defaultValue;
        }
        // A missing key gives null and JSONObject.NULL matches none of the types below, so both
        // give the default.
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates toward zero, so 0.5 reads as false and 2 reads as true.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = (String) value;
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
            // Other strings are tried as integers: "2" gives true, while "yes" or " 1" (with a
            // space) fail to parse and give the default.
            try {
                return Integer.parseInt(s) != 0;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
