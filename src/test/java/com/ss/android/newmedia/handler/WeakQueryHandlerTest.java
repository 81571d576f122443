/*
 * Checks WeakQueryHandler: on the main looper, what 10 reaches the owner as success and what 11 as
 * failure, any other what is ignored, and once the owner has been collected, nothing is delivered.
 */
package com.ss.android.newmedia.handler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeakQueryHandlerTest {

    static class Owner implements QueryCallback<String> {
        final List<String> results;

        Owner(List<String> results) {
            this.results = results;
        }

        @Override
        public void onQueryResult(boolean success, String result) {
            results.add(success + ":" + result);
        }
    }

    @Test
    public void deliversSuccessAndFailureToALiveOwnerOnly() throws Exception {
        List<String> results = new ArrayList<>();
        Owner owner = new Owner(results);
        WeakQueryHandler<String> handler = new WeakQueryHandler<>(owner);
        handler.obtainMessage(10, "ok").sendToTarget();
        handler.obtainMessage(11, "failed").sendToTarget();
        // what 12 produces no callback.
        handler.obtainMessage(12, "other").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true:ok", "false:failed"), results);

        WeakReference<Owner> ref = new WeakReference<>(owner);
        owner = null;
        // System.gc is only a request, so the loop tries up to 50 times (about 0.5 s) until the
        // weak reference clears; the handler holds the owner only weakly, so nothing else keeps it
        // alive.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        handler.obtainMessage(10, "late").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // "late" is never delivered, so the count stays at 2.
        assertEquals(2, results.size());
    }
}
