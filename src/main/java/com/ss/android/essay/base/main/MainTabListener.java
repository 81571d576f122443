package com.ss.android.essay.base.main;

import android.view.View;

/** The main screen as its tab pages see it. */
public interface MainTabListener {
    /** The screen's refresh button. */
    View getRefreshView();

    /** Closes the main screen. */
    void close();
}
