package com.ss.android.essay.base.main;

import android.widget.TextView;

/** A tab page with its own unread badge, which the main screen fills. */
public interface RefreshableFragment {
    /** The page's badge view, or null while it has no view. */
    TextView getBadgeView();
}
