/*
 * Polls a condition up to 250 times, each time first running what the main looper holds and then
 * sleeping 20 ms so background work can post its results; 250 × 20 ms is the 5 s the failure
 * names.
 */
package com.ss.android.testing;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper while background threads (HTTP, database) finish, until a condition holds. */
public final class Loop {
    private Loop() {}

    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 5 s");
    }
}
