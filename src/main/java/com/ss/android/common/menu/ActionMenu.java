/*
 * Builds a fresh PopupMenu from the current item list on each show. Each item's list index serves
 * as both menu id and order. The click callback maps that id back to the index and passes the
 * ActionMenuItem to the listener, so the item's own id plays no part in the lookup.
 */
package com.ss.android.common.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/** A popup menu of action items shown at a view; the listener gets the item picked. */
public class ActionMenu {

    public interface PopupMenuListener {
        void onMenuItemClick(ActionMenuItem item);
    }

    private final Activity activity;
    private final List<ActionMenuItem> items = new ArrayList<>();
    private PopupMenuListener listener;

    public ActionMenu(Activity activity) {
        this.activity = activity;
    }

    public void addItem(ActionMenuItem item) {
        if (item != null) {
            items.add(item);
        }
    }

    public void setListener(PopupMenuListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Nothing is shown for a missing or finishing activity, a missing anchor or an empty list,
        // so no popup is attached to a window that is going away.
        if (activity == null || activity.isFinishing() || anchor == null || items.isEmpty()) {
            return;
        }
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            ActionMenuItem item = items.get(i);
            MenuItem menuItem = menu.add(Menu.NONE, i, i, item.title);
            if (item.icon != null) {
                menuItem.setIcon(item.icon);
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int index = menuItem.getItemId();
                // The listener is read at click time, so one set after show still gets the click.
                // The callback returns true in every case, so the platform treats the click as
                // handled.
                if (listener != null && index >= 0 && index < items.size()) {
                    listener.onMenuItemClick(items.get(index));
                }
                return true;
            }
        });
        popup.show();
    }
}
