package com.ss.android.essay.base.main;

/** A list page of the main screen's home tab. */
public interface MainPageCallback {
    /** Reloads the list from the top, as a pull does. */
    void pullRefresh();

    /** The page became the one shown. */
    void onSetAsPrimaryPage();

    /** Another page is shown instead. */
    void onUnsetAsPrimaryPage();

    /** The page's name in the stats. */
    String getPageTabName();
}
