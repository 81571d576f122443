/*
 * Gathers sizes from three sources: StatFs for partitions, ActivityManager for available RAM and
 * /proc/meminfo for total RAM. statSize is shared with HardWareInfo and returns null rather than
 * throwing.
 */
package com.ss.ttm.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

/** Memory and storage sizes for the player's error reports, in bytes. */
public class MemoryInfo {
    /** {total, available} of the internal storage (the data partition). */
    public static long[] getRomMemory() {
        return statSize(Environment.getDataDirectory().getPath());
    }

    /** Available RAM. */
    public static long getAvailMemory(Context context) {
        // ActivityManager fills the MemoryInfo object in place; availMem is already in bytes.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }

    /** Total RAM (MemTotal of /proc/meminfo), 0 when unknown. */
    public static long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line = reader.readLine();
            if (line != null) {
                String[] parts = line.trim().split("\\s+");
                // Only the first line is read, which is MemTotal in kB. A line "MemTotal: 2048000
                // kB" splits into parts[1] = "2048000", and multiplying by 1024 gives 2097152000
                // bytes.
                return Long.parseLong(parts[1]) * 1024;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    static long[] statSize(String path) {
        try {
            StatFs stat = new StatFs(path);
            // Each size is block count times block size, computed with the long getters. For
            // example, 1,000,000 blocks of 4096 bytes make 4,096,000,000 bytes, which is beyond
            // the int range.
            return new long[]{stat.getBlockCountLong() * stat.getBlockSizeLong(),
                    stat.getAvailableBlocksLong() * stat.getBlockSizeLong()};
        } catch (Exception e) {
            // An invalid or inaccessible path gives null, which callers pass on unchanged.
            return null;
        }
    }
}
