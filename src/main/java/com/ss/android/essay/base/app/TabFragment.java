package com.ss.android.essay.base.app;

/** A main-screen tab's fragment that wants to know when its tab is shown and left. */
public interface TabFragment {
    /** Its tab became the current one. */
    void onSelected(TabFragment fragment);

    /** Another tab became the current one. */
    void onUnselected(TabFragment fragment);
}
