/*
 * Turns the chosen menu item's id into a CommentActivity action; ids other than 1 to 3 do nothing.
 */
package com.ss.android.sdk.activity;

import com.ss.android.common.menu.ActionMenu;
import com.ss.android.common.menu.ActionMenuItem;

/**
 * The comment action menu's choices: 1 digg, 2 bury, 3 repost.
 */
class MenuItemListener implements ActionMenu.PopupMenuListener {
    private final CommentActivity activity;

    MenuItemListener(CommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuItemClick(ActionMenuItem item) {
        switch (item.id) {
            case 1:
                // Digg and bury share handleDiggResult, with true for digg and false for bury.
                activity.handleDiggResult(true);
                break;
            case 2:
                activity.handleDiggResult(false);
                break;
            case 3:
                activity.postPendingRepost();
                break;
            default:
                break;
        }
    }
}
