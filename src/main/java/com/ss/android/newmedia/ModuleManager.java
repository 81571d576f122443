/*
 * Declares two item-action calls, with and without an extra flag, and the ad storage: single ads
 * by id, and the ad and cover lists asked for by item id with a size limit; ItemActionHandler
 * provides the ad part.
 */
package com.ss.android.newmedia;

import com.ss.android.newmedia.app.AdCoverItem;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.app.AdItem;

import java.util.List;

/** What BaseAppData hands item actions and ads to (BaseAppData.getModule). */
public interface ModuleManager {
    void onItemAction(int action, long id, ActionSource source);

    void onItemAction(int action, long id, ActionSource source, boolean flag);

    void addAd(AdItemInfo ad);

    void removeAd(AdItemInfo ad);

    AdItemInfo getAd(long id);

    List<AdItem> getAdList(long id, int size);

    void setAdList(List<AdItem> list);

    List<AdCoverItem> getAdCoverList(long id, int size);

    void setAdCoverList(List<AdCoverItem> list);
}
