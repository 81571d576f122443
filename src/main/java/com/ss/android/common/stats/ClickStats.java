/*
 * Keeps a process-wide count per StatKey id in a SparseIntArray guarded by its own lock. record
 * adds one, with a missing id counting as zero. onAccountChanged removes up to two ids, so their
 * next click counts as one. Distinct StatKey objects with the same id share a count.
 */
package com.ss.android.common.stats;

import android.util.SparseIntArray;

import com.ss.android.common.util.Logger;

/** Counts the user's clicks per kind of item during a login. */
public class ClickStats {

    /** One kind of counted click. */
    public static class StatKey {
        final int id;

        public StatKey(int id) {
            this.id = id;
        }
    }

    private static final SparseIntArray sCounts = new SparseIntArray();

    public static void record(StatKey key) {
        if (key == null) {
            return;
        }
        synchronized (sCounts) {
            sCounts.put(key.id, sCounts.get(key.id) + 1);
        }
    }

    /** The user logged in or out: the counts of these keys start again. */
    public static void onAccountChanged(StatKey key, StatKey otherKey) {
        synchronized (sCounts) {
            if (key != null) {
                sCounts.delete(key.id);
            }
            if (otherKey != null) {
                sCounts.delete(otherKey.id);
            }
        }
        Logger.d("ClickStats", "account changed, counts reset");
    }
}
