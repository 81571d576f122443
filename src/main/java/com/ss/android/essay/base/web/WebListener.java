/*
 * Three callbacks, one per kind of event that AppData pushes to its web pages.
 */
package com.ss.android.essay.base.web;

/** Hears what AppData tells the web pages: login changes, page events and item events. */
public interface WebListener {
    void onLoginChanged(boolean isLogin);

    void onPageEvent(String event, int value);

    void onItemEvent(String event, long id, int value);
}
