/*
 * A menu entry with a fixed id and icon and a changeable title. ActionMenu reads the title and
 * icon only when it builds the popup, so a title change applies from the next show.
 */
package com.ss.android.common.menu;

import android.graphics.drawable.Drawable;

/** One entry of an {@link ActionMenu}; {@code id} tells the listener which one was picked. */
public class ActionMenuItem {

    public final int id;
    String title;
    final Drawable icon;

    public ActionMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
