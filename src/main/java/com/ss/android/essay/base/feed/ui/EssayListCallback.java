/*
 * A plain contract with no default behaviour. Each method receives only the list key, so the host
 * tells lists apart by that int alone.
 */
package com.ss.android.essay.base.feed.ui;

/**
 * The screen hosting category lists (the main screen), told by the list in front: it became the
 * primary page (onCategoryRefreshStart), it loaded (onCategoryLoaded, with whether it has items), it
 * stopped being the primary page (onCategoryRefreshEnd). The key is the list's key.
 */
public interface EssayListCallback {
    void onCategoryRefreshStart(int categoryId);

    void onCategoryLoaded(int categoryId, boolean hasData);

    void onCategoryRefreshEnd(int categoryId);
}
