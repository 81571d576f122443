/*
 * Holds the bridge call names and info names one client may use, and builds the key that indexes
 * such configs.
 */
package com.ss.android.newmedia.app;

import java.util.ArrayList;
import java.util.List;

/** What a web page's client may use through the JS bridge: the calls it may make and the info it may read. */
public class JsConfig {
    public final List<String> callList = new ArrayList<>();
    public final List<String> infoList = new ArrayList<>();

    /** The key of a page's client: its host and its client id. */
    public static String create(String host, String clientId) {
        // Example: host a.com and client id 7 give "a.com#7", the key JsConfigManager caches
        // under.
        return host + "#" + clientId;
    }
}
