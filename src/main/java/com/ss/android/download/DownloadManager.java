/*
 * A single instance keeps one Watch per download id, holding its listeners, the caller's extra
 * string, and the last status and byte count seen. Registering starts a one-second poll on the
 * main thread if none is running. Each poll copies the watches, queries the system download
 * service for each id, notifies the listeners, and drops ids that succeeded or failed. The poll
 * reschedules itself while any watch remains and stops when none do, until the next registration
 * starts it again.
 */
package com.ss.android.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches downloads of the system download service for the app: listeners registered for a
 * download id get its progress once a second on the main thread, and a final call when it ended.
 */
public class DownloadManager {

    /** A download changed state ({@code event}: {@link #EVENT_PROGRESS} or {@link #EVENT_FINISHED}). */
    public interface IDownloadManager {
        /**
         * Called before the progress call in any poll where the status differs from the previous
         * poll, and therefore always on the first poll.
         */
        void onDownloadEvent(long downloadId);

        /**
         * totalBytes is -1 when the size could not be read, and delta is the byte change since the
         * previous poll.
         */
        void onDownloadProgress(DownloadData.DownloadInfo info, int event, long totalBytes, long currentBytes,
                                long delta);
    }

    public static final int EVENT_PROGRESS = 2;
    public static final int EVENT_FINISHED = 3;
    private static final long POLL_MS = 1000L;

    private static DownloadManager sInstance;

    private final Context context;
    /**
     * Bound to the main looper, so polls and every listener call run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, Watch> watches = new HashMap<>();
    /**
     * True while a poll is posted; it keeps registration from starting a second chain.
     */
    private boolean polling;

    private static class Watch {
        final List<IDownloadManager> listeners = new CopyOnWriteArrayList<>();
        String extra;
        /**
         * Starts at 0, which matches no system STATUS_ value, so the first poll always counts as a
         * change; lastBytes starting at 0 makes the first delta the full count.
         */
        int status;
        long lastBytes;
    }

    private DownloadManager(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
        return sInstance;
    }

    /**
     * Starts watching download {@code id} for {@code listener}; {@code extra} is kept with it for
     * {@link #getExtra}. {@code source} (who started the download) and {@code tag} do not change
     * the watch.
     */
    public synchronized void registerListener(Long id, IDownloadManager listener, String extra, int source,
                                              Object tag) {
        if (id == null || listener == null) {
            return;
        }
        Watch watch = watches.get(id);
        if (watch == null) {
            watch = new Watch();
            watches.put(id, watch);
        }
        // Registering the same listener twice keeps one entry, so it is not called twice per poll.
        if (!watch.listeners.contains(listener)) {
            watch.listeners.add(listener);
        }
        // Each registration overwrites the extra, so the last caller's value wins.
        watch.extra = extra;
        if (!polling) {
            polling = true;
            handler.postDelayed(pollTask, POLL_MS);
        }
    }

    public synchronized void unregisterListener(Long id, IDownloadManager listener) {
        Watch watch = watches.get(id);
        if (watch != null) {
            watch.listeners.remove(listener);
            if (watch.listeners.isEmpty()) {
                // A watch with no listeners is removed; once no watches remain, the next poll ends
                // the polling.
                watches.remove(id);
            }
        }
    }

    public synchronized String getExtra(long id) {
        Watch watch = watches.get(id);
        return watch != null ? watch.extra : null;
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    private void poll() {
        android.app.DownloadManager system =
                (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Map<Long, Watch> current;
        synchronized (this) {
            // The poll works on a copy, so listeners may register or unregister during their
            // callbacks; the lock is not held during queries or calls.
            current = new HashMap<>(watches);
        }
        for (Map.Entry<Long, Watch> entry : current.entrySet()) {
            long id = entry.getKey();
            Watch watch = entry.getValue();
            long total = -1;
            long bytes = 0;
            // A missing row, a missing service or a query error all leave this default, so the
            // watch finishes as failed.
            int status = android.app.DownloadManager.STATUS_FAILED;
            Cursor cursor = null;
            try {
                cursor = system != null ? system.query(new android.app.DownloadManager.Query().setFilterById(id)) : null;
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
                    total = cursor.getLong(cursor.getColumnIndexOrThrow(
                            android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    bytes = cursor.getLong(cursor.getColumnIndexOrThrow(
                            android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                }
            } catch (Exception e) {
                status = android.app.DownloadManager.STATUS_FAILED;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            DownloadData.DownloadInfo info = new DownloadData.DownloadInfo();
            info.id = id;
            info.status = status;
            boolean finished = status == android.app.DownloadManager.STATUS_SUCCESSFUL
                    || status == android.app.DownloadManager.STATUS_FAILED;
            // Example: 300 bytes at the last poll and 800 now gives a delta of 500.
            long delta = bytes - watch.lastBytes;
            watch.lastBytes = bytes;
            boolean changed = status != watch.status;
            watch.status = status;
            for (IDownloadManager listener : watch.listeners) {
                if (changed) {
                    listener.onDownloadEvent(id);
                }
                listener.onDownloadProgress(info, finished ? EVENT_FINISHED : EVENT_PROGRESS, total, bytes, delta);
            }
            // A finished id is dropped after its listeners got EVENT_FINISHED, so each
            // registration sees that event once.
            if (finished) {
                synchronized (this) {
                    watches.remove(id);
                }
            }
        }
        // The check runs under the lock, so a registration cannot slip in between the empty check
        // and clearing the flag.
        synchronized (this) {
            if (watches.isEmpty()) {
                polling = false;
            } else {
                handler.postDelayed(pollTask, POLL_MS);
            }
        }
    }
}
