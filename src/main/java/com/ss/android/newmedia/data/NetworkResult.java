/*
 * Carries the data object of a list reply and the flag telling the caller whether to request
 * another page.
 */
package com.ss.android.newmedia.data;

import org.json.JSONObject;

/** What a list request got back besides its items: the reply's data and whether more pages follow. */
public class NetworkResult {
    public final JSONObject data;
    public final boolean hasMore;

    public NetworkResult(JSONObject data, boolean hasMore) {
        this.data = data;
        this.hasMore = hasMore;
    }
}
