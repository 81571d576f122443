package com.ss.android.essay.base.message;

import com.ss.android.common.menu.ActionMenu;
import com.ss.android.common.menu.ActionMenuItem;

/**
 * The action menu (digg, bury, repost) of a list screen: the item picked goes to the screen when
 * it handles menu items itself.
 */
class MenuItemClickListener implements ActionMenu.PopupMenuListener {
    private final BaseListFragment<?, ?> fragment;

    MenuItemClickListener(BaseListFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMenuItemClick(ActionMenuItem item) {
        if (fragment instanceof ActionMenu.PopupMenuListener) {
            ((ActionMenu.PopupMenuListener) fragment).onMenuItemClick(item);
        }
    }
}
