/*
 * Declares two calls: a toast given an icon id and a text id, and the night-mode switch.
 */
package com.ss.android.newmedia.app;

/** A screen that list adapters report actions to: a toast with an icon, and the night-mode switch. */
public interface ActionListener {
    void showToast(int iconId, int textId);

    void onSwitchNightMode();
}
