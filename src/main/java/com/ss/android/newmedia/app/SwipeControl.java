/*
 * Lets the bridge switch off the swipe-to-close gesture of the hosting screen.
 */
package com.ss.android.newmedia.app;

/** A screen whose swipe-to-close a web page can turn off (JS bridge event disable_swipe). */
public interface SwipeControl {
    void disableSwipe();
}
