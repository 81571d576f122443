/*
 * Keeps the app-wide list of picked files and a processing flag, and reads media paths from the
 * media store. Every state change goes through a synchronized method on the singleton, so the
 * picker, processMedia's thread and the publish screen can share it. setSelectedPaths rebuilds the
 * list from plain paths but keeps existing entries, and getSelectedFiles hands out a copy. query
 * is static and holds no state; the picker runs it off the main thread.
 */
package com.ss.android.essay.lib.media.chooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ss.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media the publish screen picks from, by kind (1: images, 4: videos), read from the
 * media store off the main thread, and the files picked for the post being written.
 */
public class MediaSelectionManager {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 4;

    private static MediaSelectionManager instance;

    /** The files picked for the post being written, in order. */
    private final List<MediaFile2> selected = new ArrayList<>();
    /**
     * Raised by startProcessing and lowered by finishProcessing or clear.
     * MediaChooser.startChooser refuses to open while it is true.
     */
    private boolean processing;

    public static synchronized MediaSelectionManager getInstance() {
        if (instance == null) {
            instance = new MediaSelectionManager();
        }
        return instance;
    }

    /*
     * prepare, load, cancel and reset are the main screen's calls to preload and drop the device's
     * media lists. Nothing is kept: the picker reads the media store each time it opens (query).
     */
    public void prepare() {
    }

    public void load(int[] types) {
    }

    /** Forgets the picked files. */
    public synchronized void clear() {
        selected.clear();
        // Clearing also lowers the processing flag, so the picker can open again.
        processing = false;
    }

    public synchronized List<MediaFile2> getSelectedFiles() {
        // A copy, so changes to the returned list do not touch the selection; the MediaFile2
        // entries themselves are shared, though.
        return new ArrayList<>(selected);
    }

    /** The picked files become these paths, in this order; a file already picked keeps its entry. */
    public synchronized void setSelectedPaths(List<String> paths) {
        List<MediaFile2> files = new ArrayList<>();
        for (String path : paths) {
            MediaFile2 file = null;
            // Reusing the old entry keeps its state and original path. Every entry is checked and
            // the last match wins. With picks a and b, the paths b and c give b's old entry plus a
            // new c entry (thumbnail c, no original, type 0).
            for (MediaFile2 old : selected) {
                if (old.getPath().equals(path)) {
                    file = old;
                }
            }
            files.add(file != null ? file : new MediaFile2(path, path, null, 0));
        }
        selected.clear();
        selected.addAll(files);
    }

    public synchronized void removeFile(String path) {
        // Walks backward, so removing an entry does not shift the ones still to be checked. Every
        // entry with the path is removed.
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.get(i).getPath().equals(path)) {
                selected.remove(i);
            }
        }
    }

    public synchronized void replaceFile(int index, MediaFile2 file) {
        // An index out of range is ignored.
        if (index >= 0 && index < selected.size()) {
            selected.set(index, file);
        }
    }

    /** Records what was done to the file (1 image processed, 4 video processed); source is who did it (0 the publish screen). */
    public synchronized void setFileState(int source, int state, MediaFile2 file) {
        // source is not used, and only the entry's state changes. Since entries are shared, the
        // change shows in every list that holds the entry.
        file.state = state;
    }

    synchronized void startProcessing() {
        processing = true;
    }

    public synchronized void finishProcessing() {
        processing = false;
    }

    public synchronized boolean isProcessing() {
        return processing;
    }

    public void cancel() {
    }

    public void reset() {
    }

    /** The paths of the kind's media, newest first; videos outside [minDuration, maxDuration] ms left out when maxDuration > 0. */
    static List<String> query(Context context, int type, int minDuration, int maxDuration) {
        Uri uri = type == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Duration is read only for videos with a positive maximum; otherwise the cursor has just
        // the path column.
        boolean byDuration = type == TYPE_VIDEO && maxDuration > 0;
        String[] projection = byDuration ? new String[] { MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION }
                : new String[] { MediaStore.MediaColumns.DATA };
        List<String> paths = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                long duration = byDuration ? cursor.getLong(1) : 0;
                // Both ends are inclusive: with 4000 and 60000, a 60000 ms video stays and a 3999
                // ms video goes.
                if (!byDuration || (duration >= minDuration && duration <= maxDuration)) {
                    paths.add(cursor.getString(0));
                }
            }
        } catch (RuntimeException e) {
            Logger.w("MediaSelectionManager", "media query failed: " + e);
        } finally {
            // Closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }
}
