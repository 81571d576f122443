/*
 * Starts media picking in two ways and readies picked files for posting. start hands an image
 * request to whatever system picker answers ACTION_GET_CONTENT. startChooser first seeds the
 * shared MediaSelectionManager with the paths already picked, then opens MediaChooserActivity with
 * the mode, multi and maximum extras. The duration range and the listener live on the singleton,
 * and the picker activity reads them when it queries videos and reports events. processMedia
 * raises the manager's processing flag before its worker thread copies the file, and startChooser
 * will not open while that flag is set.
 */
package com.ss.android.essay.lib.media.chooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.ss.android.common.util.FileUtils;
import com.ss.android.common.util.Logger;

import java.io.File;
import java.util.Arrays;

/**
 * Picking media: the system image picker (start), or the app's picker over the device's media
 * store (startChooser, MediaChooserActivity) whose picks MediaSelectionManager keeps; and the
 * processing of a picked or made file before it is posted (processMedia).
 */
public class MediaChooser {
    /** Where made media (cut videos, covers) are written. */
    public static final String MEDIA_DIR = Environment.getExternalStorageDirectory().getPath() + "/Essay/media";

    /** Told of what the user does in the picker. */
    public interface MediaChooserListener {
        /** An event of the picker, e.g. "preview" or "choose". */
        void onChooserEvent(String event);
    }

    /**
     * Created lazily by getInstance, so every caller shares the same duration range and listener.
     */
    private static MediaChooser instance;

    /**
     * Both stay 0 until setDurationRange is called. MediaSelectionManager.query filters by
     * duration only when the maximum is above 0, so with these defaults every video is offered.
     */
    private int minDuration;
    private int maxDuration;
    private MediaChooserListener listener;

    public static synchronized MediaChooser getInstance() {
        if (instance == null) {
            instance = new MediaChooser();
        }
        return instance;
    }

    /** Videos shorter or longer than this (ms) are not offered. */
    public void setDurationRange(int min, int max) {
        minDuration = min;
        maxDuration = max;
    }

    int getMinDuration() {
        return minDuration;
    }

    int getMaxDuration() {
        return maxDuration;
    }

    public void setListener(MediaChooserListener listener) {
        this.listener = listener;
    }

    /**
     * MediaChooserActivity calls this on entering and on each tick; when no listener is set, the
     * event is dropped.
     */
    void notifyEvent(String event) {
        if (listener != null) {
            listener.onChooserEvent(event);
        }
    }

    public static void start(Fragment fragment, int requestCode, int maxCount) {
        fragment.startActivityForResult(buildIntent(maxCount), requestCode);
    }

    public static void start(Activity activity, int requestCode, int maxCount) {
        activity.startActivityForResult(buildIntent(maxCount), requestCode);
    }

    private static Intent buildIntent(int maxCount) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // This flag only asks the picker to allow several picks; maxCount itself is not passed on.
        // So 1 gives a single pick, and 5 lets the picker take any number.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        return intent;
    }

    /**
     * Opens the app's picker for a result under requestCode (from the fragment when given). mode: 1
     * pictures, 2 gifs, 3 both, 6 or 7 videos; multi 1 lets several be picked, up to maxCount;
     * selected are the paths picked already. Nothing opens while a picked file is being processed.
     */
    public static void startChooser(Activity activity, Fragment fragment, int requestCode, int mode, int multi,
                                    int maxCount, String[] selected) {
        MediaSelectionManager manager = MediaSelectionManager.getInstance();
        // Returns without opening anything, so the caller gets no activity result for this
        // requestCode.
        if (manager.isProcessing()) {
            return;
        }
        if (selected != null) {
            // Seeding happens before the activity starts, because its onCreate reads the manager's
            // selection to pre-tick pictures.
            manager.setSelectedPaths(Arrays.asList(selected));
        }
        Intent intent = new Intent(activity, MediaChooserActivity.class);
        intent.putExtra(MediaChooserActivity.EXTRA_MODE, mode);
        intent.putExtra(MediaChooserActivity.EXTRA_MULTI, multi == 1);
        // A maxCount of 0 or below becomes 1, so the picker always allows at least one pick.
        intent.putExtra(MediaChooserActivity.EXTRA_MAX, Math.max(1, maxCount));
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Readies a file for posting off the main thread: dst is made from src when it is not there yet
     * (moved when moveSource), then handler gets message what with a MediaFile2 of dst (type 0
     * image, 1 video; original path src), or null when there is no file.
     */
    public static void processMedia(Context context, final String src, final String dst, final Handler handler,
                                    final int what, final int type, final boolean moveSource) {
        // Set on the calling thread before the worker starts, so a startChooser call made right
        // after this already sees it.
        MediaSelectionManager.getInstance().startProcessing();
        new Thread("MediaProcess") {
            @Override
            public void run() {
                MediaFile2 result = null;
                if (dst != null) {
                    File target = new File(dst);
                    // An existing dst is reused as it is. A null or missing src leaves dst
                    // untouched.
                    if (!target.exists() && src != null && new File(src).exists()) {
                        if (!FileUtils.copyFile(src, target.getParent(), target.getName())) {
                            Logger.w("MediaChooser", "copy failed: " + src);
                        } else if (moveSource) {
                            new File(src).delete();
                        }
                    }
                    // Checked again after the copy, so a failed copy to a missing dst gives null
                    // instead of a file.
                    if (target.exists()) {
                        result = new MediaFile2(dst, dst, src, type);
                    }
                }
                // Sent on every path, even when dst is null, so the handler always hears back
                // exactly once.
                handler.obtainMessage(what, result).sendToTarget();
            }
        }.start();
    }
}
