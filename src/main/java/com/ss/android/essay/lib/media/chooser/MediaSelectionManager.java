package com.ss.android.essay.lib.media.chooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media the publish screen picks from, by kind (1: images, 4: videos), read from the
 * media store off the main thread.
 */
public class MediaSelectionManager {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 4;

    private static MediaSelectionManager instance;

    private final SparseArray<List<String>> media = new SparseArray<>();
    private Thread loader;

    public static synchronized MediaSelectionManager getInstance() {
        if (instance == null) {
            instance = new MediaSelectionManager();
        }
        return instance;
    }

    /** Loads every kind, unless something is loaded or loading already. */
    public synchronized void prepare() {
        if (media.size() == 0 && loader == null) {
            load(new int[] { TYPE_IMAGE, TYPE_VIDEO });
        }
    }

    /** Reads the given kinds again, in the background; a load still running is cancelled first. */
    public synchronized void load(final int[] types) {
        final Context context = NetworkUtils.getAppContext();
        if (context == null) {
            return;
        }
        // a load whose thread is no longer the current loader has been cancelled
        loader = new Thread("MediaSelectionLoad") {
            @Override
            public void run() {
                for (int type : types) {
                    List<String> paths = query(context, type);
                    synchronized (MediaSelectionManager.this) {
                        if (loader != this) {
                            return;
                        }
                        media.put(type, paths);
                    }
                }
                synchronized (MediaSelectionManager.this) {
                    if (loader == this) {
                        loader = null;
                    }
                }
            }
        };
        loader.start();
    }

    /** The paths of the kind's media, newest first, as last loaded. */
    public synchronized List<String> getMedia(int type) {
        List<String> paths = media.get(type);
        return paths != null ? new ArrayList<>(paths) : new ArrayList<String>();
    }

    /** Stops a running load. */
    public synchronized void cancel() {
        loader = null;
    }

    /** Forgets what was loaded. */
    public synchronized void reset() {
        media.clear();
    }

    private static List<String> query(Context context, int type) {
        Uri uri = type == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<String> paths = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            Logger.w("MediaSelectionManager", "media query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }
}
