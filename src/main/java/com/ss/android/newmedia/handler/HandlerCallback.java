package com.ss.android.newmedia.handler;

import com.ss.android.newmedia.data.BannerItem;

import java.util.List;

/** Told on the main thread when a banner request ends. */
public interface HandlerCallback {
    /**
     * @param success whether the server answered
     * @param refreshTip the recommendation tip that came with the banners
     * @param banners the banners, empty when the held version is current
     */
    void onBannerLoaded(boolean success, String refreshTip, List<BannerItem> banners);
}
