/*
 * Reads fields of API replies shaped as {"message": "success", "data": ...}. Success is a strict
 * string match on "message", while the boolean reads go through JsonUtils, so flags given as
 * numbers or strings are accepted.
 */
package com.ss.android.common;

import com.ss.android.common.util.BaseThread;

import org.json.JSONObject;

/** Base of API threads, with the reads of the API's replies ({"message": "success", "data": ...}). */
public class ApiUtils extends BaseThread {

    /** Whether the reply's message is "success". */
    public static boolean isSuccess(JSONObject json) {
        // A null reply, a missing message or any other text such as "fail" all count as not
        // successful.
        return json != null && "success".equals(json.optString("message"));
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        // Same lenient read as JsonUtils.optBoolean, so 1, "1" and "true" are all true.
        return JsonUtils.optBoolean(json, key, defaultValue);
    }

    /** The reply's "has_more" flag. */
    public static boolean hasMore(JSONObject json, boolean defaultValue) {
        return JsonUtils.optBoolean(json, "has_more", defaultValue);
    }
}
