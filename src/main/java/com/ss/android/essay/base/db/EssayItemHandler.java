/*
 * Lets the generic ItemStore read essays: it names the essay_meta table and the column list, and
 * turns a cursor row into an Essay through EssayDatabase.
 */
package com.ss.android.essay.base.db;

import android.database.Cursor;

import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.newmedia.ItemStore;

/** How essays are stored: rows of essay_meta, read with EssayDatabase's essay columns. */
class EssayItemHandler implements ItemStore.ItemHandler<Essay> {
    private final EssayDatabase database;

    EssayItemHandler(EssayDatabase database) {
        this.database = database;
    }

    @Override
    public String getTableName() {
        return "essay_meta";
    }

    @Override
    public String[] getColumns() {
        return EssayDatabase.essayColumns;
    }

    @Override
    public Essay fromCursor(Cursor cursor) {
        // essayFromCursor returns a pair; only its first element, the Essay, is kept and the
        // second is dropped.
        return database.essayFromCursor(cursor).first;
    }
}
