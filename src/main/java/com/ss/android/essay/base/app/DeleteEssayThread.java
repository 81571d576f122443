/*
 * Runs AppData.doDeleteEssays for the items given at construction on its own named thread; nothing
 * happens until the caller starts it.
 */
package com.ss.android.essay.base.app;

import com.ss.android.essay.base.feed.data.EssayItem;

import java.util.List;

/** Sends the delete requests of the user's own essays off the calling thread. */
class DeleteEssayThread extends Thread {
    private final AppData appData;
    private final List<EssayItem> items;

    DeleteEssayThread(AppData appData, List<EssayItem> items) {
        super("DeleteEssayThread");
        this.appData = appData;
        // The list is stored by reference, so changes the caller makes to it before run are seen
        // by the delete.
        this.items = items;
    }

    @Override
    public void run() {
        appData.doDeleteEssays(items);
    }
}
