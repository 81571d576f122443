/*
 * Keeps one SQLiteDatabase opened by the subclass and guards every use of it with the helper's
 * monitor; checkDatabase reopens it unless closeDatabase has run. Writes can be posted as
 * ContentValues tagged with an operation code, and one shared daemon thread runs them in posting
 * order through runOperation and handleOperation, which subclasses extend. queryItems and
 * insertItems read and write item tables through the ItemHandler that the subclass returns for a
 * type, with itemToValues mapping items to rows. Errors are logged and swallowed, so callers get
 * empty results or no change instead of exceptions.
 */
package com.ss.android.newmedia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ss.android.common.util.Logger;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.SpipeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The base of the app's database: opens it through the subclass, runs posted operations one after another
 * on a background thread, and stores items of the kinds the subclass describes with item handlers.
 * Every access holds the helper's lock.
 */
public abstract class BaseDBHelper {
    private static final String TAG = "DBHelper";
    /** The key of the operation code in posted values; it is removed before the operation runs. */
    private static final String OP_KEY = "ss_op_key";
    /** Operation 1: update an item's columns; the values carry op_item_type and item_id. */
    private static final int OP_UPDATE_ITEM = 1;

    /**
     * Static, so every helper shares this one thread and all posted operations run in order; as a
     * daemon thread it doesn't keep the process alive.
     */
    private static final ExecutorService sOperationExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DBHelper-ops");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    protected SQLiteDatabase database;
    /**
     * Once true, checkDatabase never reopens and postOperation drops new work.
     */
    protected boolean closed;

    protected BaseDBHelper(Context context) {
        this.context = context;
        try {
            // A failed open leaves database null; checkDatabase tries again later.
            database = openDatabase(context);
        } catch (Exception e) {
            Logger.w(TAG, "open database exception: " + e);
        }
    }

    /**
     * Called from the base constructor, so it can't rely on subclass fields; checkDatabase calls
     * it again to reopen.
     */
    protected abstract SQLiteDatabase openDatabase(Context context);

    /** The row values of an item, with its item_id unless {@code update}. */
    protected abstract ContentValues itemToValues(SpipeItem item, boolean update);

    /**
     * May return null for a type; callers then skip the work.
     */
    protected abstract ItemStore.ItemHandler<?> getItemHandler(ItemType type);

    protected static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    /** Whether the database is open, opening it again if it is not and the helper was not closed. */
    protected boolean checkDatabase() {
        // synchronized is reentrant, so runOperation and the query methods can call this while
        // already holding the lock.
        synchronized (this) {
            if (database != null && database.isOpen()) {
                return true;
            }
            // After closeDatabase no reopen is tried, so every later access gets false.
            if (closed) {
                return false;
            }
            try {
                database = openDatabase(context);
            } catch (Exception e) {
                Logger.w(TAG, "open database exception: " + e);
                database = null;
            }
            return database != null && database.isOpen();
        }
    }

    /** Closes the database for good; later operations and queries do nothing. */
    public void closeDatabase() {
        synchronized (this) {
            // Set even if the database never opened, so it stays shut for good.
            closed = true;
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
    }

    /** Runs the operation whose code is under ss_op_key later, on the operation thread. */
    protected void postOperation(final ContentValues values) {
        // closed is read here without the lock; an operation posted around the close is dropped
        // later by checkDatabase inside runOperation.
        if (values == null || closed) {
            return;
        }
        // The same values object is read later on the other thread, so the caller must not change
        // it after posting.
        sOperationExecutor.execute(() -> runOperation(values));
    }

    private void runOperation(ContentValues values) {
        synchronized (this) {
            Integer opKey = values.getAsInteger(OP_KEY);
            // Removed before handling so the code is never written as a column.
            values.remove(OP_KEY);
            // With no code or a closed database the operation is dropped without a trace.
            if (opKey == null || !checkDatabase()) {
                return;
            }
            try {
                // Exceptions are logged here and never reach the executor.
                handleOperation(opKey, values);
            } catch (Exception e) {
                Logger.w(TAG, "operation " + opKey + " exception: " + e);
            }
        }
    }

    /**
     * Runs a posted operation. The base runs operation 1, which updates the columns in the values of the
     * item of type op_item_type with the id item_id; subclasses run their own codes and pass the rest on.
     */
    protected void handleOperation(int opKey, ContentValues values) {
        if (opKey != OP_UPDATE_ITEM) {
            return;
        }
        Integer type = values.getAsInteger("op_item_type");
        Long itemId = values.getAsLong("item_id");
        // Only op_item_type is removed; item_id stays in the values, so the update writes item_id
        // back with its own value.
        values.remove("op_item_type");
        if (type == null || itemId == null || values.size() == 0) {
            return;
        }
        ItemStore.ItemHandler<?> handler = getItemHandler(ItemType.fromValue(type));
        if (handler == null) {
            return;
        }
        // For example, values {op_item_type 3, item_id 42, user_repin 1} update the row whose
        // item_id is 42 to user_repin 1 and item_id 42.
        database.update(handler.getTableName(), values, "item_id=?", new String[]{String.valueOf(itemId)});
    }

    /**
     * The user's repinned items of the handler's kind repinned before {@code maxTime} (any time when 0 or
     * less), newest repin first, at most {@code count} (all when 0 or less); {@code selection}, when given,
     * narrows them further.
     */
    protected <T extends SpipeItem> List<T> queryItems(ItemStore.ItemHandler<T> handler, String selection,
                                                      long maxTime, int count) {
        synchronized (this) {
            List<T> items = new ArrayList<>();
            if (handler == null || !checkDatabase()) {
                return items;
            }
            if (maxTime <= 0L) {
                // Long.MAX_VALUE as the bound lets every repin time pass the < test.
                maxTime = Long.MAX_VALUE;
            }
            // The time bound goes in as a bound argument, while selection is pasted in raw and
            // wrapped in parentheses so an OR inside it can't break out of the AND.
            String where = "user_repin > 0 AND user_repin_time < ?";
            if (selection != null && selection.length() > 0) {
                where = where + " AND (" + selection + ")";
            }
            Cursor cursor = null;
            try {
                // For count 0 or less the limit is null, which query takes as no limit.
                cursor = database.query(handler.getTableName(), handler.getColumns(), where,
                        new String[]{String.valueOf(maxTime)}, null, null, "user_repin_time DESC",
                        count > 0 ? String.valueOf(count) : null);
                while (cursor.moveToNext()) {
                    // Rows the handler turns into null are skipped.
                    T item = handler.fromCursor(cursor);
                    if (item != null) {
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                // A failing query still returns the items read before the failure.
                Logger.w(TAG, "queryItems exception: " + e);
            } finally {
                if (cursor != null) {
                    // Closed in finally, so the cursor is released even after an exception.
                    cursor.close();
                }
            }
            return items;
        }
    }

    /** Stores the items in the handler's table: a row that exists is updated, otherwise one is inserted. */
    protected <T extends SpipeItem> void insertItems(ItemStore.ItemHandler<T> handler, List<T> items) {
        synchronized (this) {
            if (handler == null || items == null || items.isEmpty() || !checkDatabase()) {
                return;
            }
            String table = handler.getTableName();
            // One transaction covers the whole list, so the batch commits together or, after an
            // exception, not at all.
            database.beginTransaction();
            try {
                for (T item : items) {
                    if (item == null) {
                        continue;
                    }
                    ContentValues values = itemToValues(item, false);
                    // Items without a positive item_id are skipped, since rows are matched by it.
                    Long itemId = values == null ? null : values.getAsLong("item_id");
                    if (itemId == null || itemId <= 0L) {
                        continue;
                    }
                    // The update values leave out item_id, by itemToValues' contract.
                    ContentValues update = itemToValues(item, true);
                    // Updates first and inserts the full values only when no row matched. For
                    // example, for a new item 42 the update changes 0 rows, so it is inserted.
                    if (database.update(table, update, "item_id=?", new String[]{String.valueOf(itemId)}) <= 0) {
                        database.insert(table, null, values);
                    }
                }
                // Reached only if no item threw; otherwise endTransaction rolls back every item in
                // the batch.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.w(TAG, "insertItems exception: " + e);
            } finally {
                database.endTransaction();
            }
        }
    }
}
