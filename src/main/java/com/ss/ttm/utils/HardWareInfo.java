/*
 * Collects CPU count and external storage size; the storage figures come from MemoryInfo.statSize.
 */
package com.ss.ttm.utils;

import android.os.Environment;

/** The device facts of the player's error reports. */
public class HardWareInfo {
    public static int getCpuCount() {
        // This is the number of processors available to the VM at the moment of the call.
        return Runtime.getRuntime().availableProcessors();
    }

    /** {total, available} bytes of the external storage, null when it is not mounted. */
    public static long[] getSDCardSize() {
        // Only MEDIA_MOUNTED counts, so read-only, removed and unmounted storage all give null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return MemoryInfo.statSize(Environment.getExternalStorageDirectory().getPath());
    }
}
