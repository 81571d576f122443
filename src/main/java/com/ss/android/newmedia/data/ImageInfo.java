/*
 * Describes one server image and reads it from JSON. The cache key is derived from the uri when
 * the object is built, so it is set only through the constructor.
 */
package com.ss.android.newmedia.data;

import com.ss.android.common.util.StringUtils;
import com.ss.android.utility.HashUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** An image (or a video) on the server: its uri, its download URLs as JSON, its cache key and its size. */
public class ImageInfo {
    public String mUri;
    /** The JSON array of the image's URLs, [{"url": ...}, ...]. */
    public String mUrlList;
    public String mKey;
    public int mWidth;
    public int mHeight;

    public ImageInfo(String uri, String urlList) {
        mUri = uri;
        mUrlList = urlList;
        // The key is the MD5 of the uri, so the same uri always gives the same cache key. Without
        // a uri there is no key, even when URLs exist.
        mKey = StringUtils.isEmpty(uri) ? null : HashUtils.md5(uri);
    }

    /**
     * Reads {"uri", "url_list", "width", "height"} ("url" stands in for a missing uri). Returns null for no
     * JSON, for an image with neither uri nor URLs, and, when {@code needSize}, for an image without a size.
     */
    public static ImageInfo fromJson(JSONObject json, boolean needSize) {
        if (json == null) {
            return null;
        }
        String uri = json.optString("uri");
        if (StringUtils.isEmpty(uri)) {
            // optString returns "" for a missing name, so the fallback runs for an absent uri as
            // well as an empty one.
            uri = json.optString("url");
        }
        JSONArray urls = json.optJSONArray("url_list");
        // An empty array counts as no URLs, so mUrlList stays null rather than "[]".
        String urlList = urls != null && urls.length() > 0 ? urls.toString() : null;
        if (StringUtils.isEmpty(uri) && urlList == null) {
            return null;
        }
        ImageInfo info = new ImageInfo(uri, urlList);
        // optInt gives 0 for a missing width or height.
        info.mWidth = json.optInt("width");
        info.mHeight = json.optInt("height");
        // Example: {"uri":"a","width":0} is kept when needSize is false, but returns null when it
        // is true.
        if (needSize && (info.mWidth <= 0 || info.mHeight <= 0)) {
            return null;
        }
        return info;
    }
}
