/*
 * Runs one banner request on its own thread. It builds the URL from the held version and the
 * device parameters, parses the reply into banners, and saves any new version in BannerSettings.
 * It always posts exactly one Result to the CallbackHandler, which hands it to the callback on the
 * main thread. A failed or unparseable reply still sends a Result, with success false and an empty
 * list.
 */
package com.ss.android.newmedia.handler;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.newmedia.data.BannerItem;
import com.ss.android.newmedia.data.BannerSettings;
import com.ss.android.newmedia.data.ImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the banners newer than the held version, off the main thread. A new version
 * is stored (BannerSettings); the result goes to the handler's callback.
 */
public class BannerRequestThread extends Thread {
    static final String BANNER_URL = "http://i.service.example/2/essay/banner/list/";

    private final CallbackHandler handler;
    private final String version;
    /**
     * Query text from getDeviceParams, appended to the URL unchanged.
     */
    private final String deviceParams;

    public BannerRequestThread(CallbackHandler handler, String version, String deviceParams) {
        super("BannerRequestThread");
        this.handler = handler;
        this.version = version;
        this.deviceParams = deviceParams;
    }

    /** The device's platform, OS version and screen, as URL parameters. */
    public static String getDeviceParams(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen at 480 dpi gives
        // device_platform=android&os_version=X&screen_width=1080&screen_height=1920&dpi=480, where
        // X is the release string. The release string is not URL-encoded.
        return "device_platform=android&os_version=" + Build.VERSION.RELEASE + "&screen_width=" + metrics.widthPixels
                + "&screen_height=" + metrics.heightPixels + "&dpi=" + metrics.densityDpi;
    }

    public void startRequest() {
        // A Thread can be started only once, so each request needs a new BannerRequestThread.
        start();
    }

    @Override
    public void run() {
        CallbackHandler.Result result = new CallbackHandler.Result();
        // Set before the try, so the callback never gets a null list, even when the request fails.
        result.banners = new ArrayList<>();
        try {
            UrlBuilder url = new UrlBuilder(BANNER_URL);
            url.addStringParam("version", version);
            String full = url.build();
            // Adds ? or &, depending on whether the builder already wrote a query. Example:
            // "…/list/?version=3" becomes "…/list/?version=3&device_platform=android…".
            full += (full.indexOf('?') < 0 ? "?" : "&") + deviceParams;
            // A reply that is not a JSON object throws here and lands in the catch, leaving
            // success false.
            JSONObject json = new JSONObject(NetworkUtils.executeGet(-1, full));
            if ("success".equals(json.optString("message"))) {
                // Unlike the opt methods, getJSONObject throws when data is missing, which also
                // ends as a failure.
                JSONObject data = json.getJSONObject("data");
                result.tip = data.optString("tip");
                result.banners = parseBanners(data.optJSONArray("banners"));
                result.success = true;
                String newVersion = data.optString("version");
                Context context = NetworkUtils.getAppContext();
                // An empty version is not stored, so the held version stays. Without an app
                // context, saving is skipped.
                if (context != null && newVersion.length() > 0) {
                    BannerSettings.getInstance(context).setVersion(newVersion);
                }
            }
        } catch (Exception e) {
            Logger.w("BannerRequestThread", "banner request exception: " + e);
        }
        // Sent after the try, so the callback hears exactly once per request, whatever happened.
        handler.obtainMessage(CallbackHandler.MSG_BANNERS, result).sendToTarget();
    }

    private static List<BannerItem> parseBanners(JSONArray array) {
        List<BannerItem> banners = new ArrayList<>();
        // A null array yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (item == null) {
                continue;
            }
            BannerItem banner = new BannerItem();
            banner.id = item.optInt("id");
            banner.action = item.optString("action");
            banner.tip = item.optString("tip");
            ImageInfo image = ImageInfo.fromJson(item.optJSONObject("image"), false);
            // The fields are copied because BannerItem.image is final. A missing or invalid image
            // leaves the empty default.
            if (image != null) {
                banner.image.mUri = image.mUri;
                banner.image.mUrlList = image.mUrlList;
                banner.image.mKey = image.mKey;
                banner.image.mWidth = image.mWidth;
                banner.image.mHeight = image.mHeight;
            }
            banners.add(banner);
        }
        return banners;
    }
}
