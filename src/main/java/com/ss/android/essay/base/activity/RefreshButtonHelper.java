/*
 * Decides whether the refresh button stays hidden, from its presence and the app's refresh
 * setting.
 */
package com.ss.android.essay.base.activity;

import android.view.View;

import com.ss.android.essay.base.app.AppData;

/** Whether the main screen's refresh button is kept hidden. */
public class RefreshButtonHelper {
    /** True when there is no button, or when the settings do not allow manual refresh. */
    public static boolean isHidden(View refreshButton) {
        // A null view short-circuits, so AppData is not consulted.
        return refreshButton == null || !AppData.getInstance().isAllowRefresh();
    }
}
