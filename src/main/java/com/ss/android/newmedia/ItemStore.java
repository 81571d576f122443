/*
 * Declares the per-kind contract a database helper works through: a table name, the columns to
 * query, and a mapping from a row to a SpipeItem subtype.
 */
package com.ss.android.newmedia;

import android.database.Cursor;

import com.ss.android.sdk.SpipeItem;

/** The storing of items in a database (BaseDBHelper). */
public interface ItemStore {
    /**
     * How one kind of item is stored: the table that holds it (keyed by item_id, with the user_repin and
     * user_repin_time columns), the columns to read, and how a row read with them becomes an item.
     */
    interface ItemHandler<T extends SpipeItem> {
        String getTableName();

        String[] getColumns();

        /** The item in the cursor's current row, or null if the row can't be read. */
        T fromCursor(Cursor cursor);
    }
}
