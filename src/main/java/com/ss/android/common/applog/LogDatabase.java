/*
 * Stores pending log rows in one SQLite table through a single application-wide helper.
 * insertEvent and insertMonLog both go through insert, which stamps the current time. queryLogs
 * reads the oldest rows by ascending _id, and deleteLogs drops every row up to a given id. The
 * intended cycle is to query a batch, upload it, then delete up to the largest id in it, so rows
 * inserted meanwhile carry larger ids and survive. All data methods synchronize on the one
 * instance.
 */
package com.ss.android.common.applog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The log store: events (type "event") and monitor logs (type = the log's kind, e.g. "api_error"),
 * each a JSON text, kept until AppLog has uploaded them.
 */
public class LogDatabase extends SQLiteOpenHelper {

    static final String EVENT = "event";

    private static LogDatabase sInstance;

    static class Row {
        final long id;
        final String type;
        final String value;

        Row(long id, String type, String value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    private LogDatabase(Context context) {
        super(context, "ss_app_log.db", null, 1);
    }

    public static synchronized LogDatabase getInstance(Context context) {
        if (sInstance == null) {
            // Holding the application context keeps the singleton from pinning an Activity; the
            // passed context is used only when it has none.
            Context app = context.getApplicationContext();
            sInstance = new LogDatabase(app != null ? app : context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, value TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** @return the row id, or -1 when the insert failed */
    public long insertMonLog(String type, String data) {
        return insert(type, data);
    }

    long insertEvent(String eventJson) {
        return insert(EVENT, eventJson);
    }

    private synchronized long insert(String type, String value) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("value", value);
        values.put("timestamp", System.currentTimeMillis());
        return getWritableDatabase().insert("log", null, values);
    }

    /** The oldest rows, at most {@code limit}. */
    synchronized List<Row> queryLogs(int limit) {
        List<Row> rows = new ArrayList<>();
        // The limit is sent as SQL LIMIT text and rows come by ascending _id, so a limit of 50 on
        // 120 stored rows returns the 50 lowest ids, the oldest inserts.
        Cursor cursor = getReadableDatabase().query("log", new String[]{"_id", "type", "value"},
                null, null, null, null, "_id ASC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                rows.add(new Row(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Removes the rows up to and including {@code maxId}, once they were uploaded. */
    synchronized void deleteLogs(long maxId) {
        // Deleting by an id bound works because AUTOINCREMENT never reuses an id, so a row
        // inserted after the query cannot fall at or under the uploaded maxId.
        getWritableDatabase().delete("log", "_id <= ?", new String[]{String.valueOf(maxId)});
    }
}
