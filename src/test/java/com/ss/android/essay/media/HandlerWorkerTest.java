/*
 * Checks HandlerWorker on its own looper: posted jobs run in the order they were posted, a second
 * unique job with the same id is dropped while the first is still pending, and a delayed job runs
 * only once the clock reaches its delay.
 */
package com.ss.android.essay.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class HandlerWorkerTest {

    @Test
    public void runsJobsInOrderAndDropsADuplicateUniqueJob() {
        HandlerWorker worker = new HandlerWorker("worker");
        worker.start();
        List<Object> ran = new ArrayList<>();
        HandlerWorker.TaskAction record = ran::add;

        worker.enqueue(101, record, "unique", 1000, true);
        // It carries the same id 101 and has no delay, yet "duplicate" never shows up in ran.
        worker.enqueue(101, record, "duplicate", 0, true);
        worker.post(record, "first");
        worker.post(record, "second");
        shadowOf(worker.getLooper()).idle();
        assertEquals(List.of("first", "second"), ran);

        // Robolectric's paused looper runs the 1000 ms job only after the clock has been advanced
        // by that much.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        shadowOf(worker.getLooper()).idle();
        assertEquals(List.of("first", "second", "unique"), ran);
        worker.quit();
    }
}
