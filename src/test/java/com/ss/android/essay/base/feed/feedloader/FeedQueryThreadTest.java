/*
 * Runs FeedQueryThread and FeedBadgeThread against a local ApiServer under Robolectric and checks
 * the one message each posts back. Each test builds a FeedQuery or BadgeInfo and hands it to a
 * thread together with a Handler on the main looper. run() starts the thread and waits until the
 * handler has recorded a message. The thread fills the query or info object in place, so the
 * assertions read their results from that object once the message has arrived. tearDown releases
 * the EssayDatabase singleton before stopping the server, so a list stored by one test is not seen
 * by the next.
 */
package com.ss.android.essay.base.feed.feedloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedPoll;
import com.ss.android.testing.Loop;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.api.ApiServer;

/** The feed loader and the new-items counter against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedQueryThreadTest {
    private ApiServer api;
    private Context app;
    /**
     * Written by the handler on the main looper and read by run(); it is fresh for each test
     * because JUnit creates a new instance per test.
     */
    private final List<Message> messages = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy because the looper recycles the dispatched
                // message once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        EssayDatabase.releaseInstance();
        api.stop();
    }

    /**
     * Only the first message is returned; any later ones stay in the list and are never checked.
     */
    private Message run(Thread thread) {
        thread.start();
        Loop.until(() -> !messages.isEmpty());
        return messages.get(0);
    }

    @Test
    public void twoPollsInARowKeepTheirPlaces() {
        FeedQuery query = new FeedQuery(1, false, 50, 1, 6, 0, 0, 20, false);
        Message msg = run(new FeedQueryThread(app, handler, query));

        // A what of 10 is expected on this path, against 11 when the request is refused below.
        assertEquals(10, msg.what);
        List<EssayItem> items = query.essays;
        assertEquals(20, items.size());
        // Indices 3 and 4 hold the two adjacent polls, and 6033 at index 5 shows that the essays
        // after them keep their order.
        assertEquals(8001L, items.get(3).essay.groupId);
        assertEquals(8002L, items.get(4).essay.groupId);
        assertTrue(items.get(4).essay instanceof FeedPoll);
        assertEquals(6033L, items.get(5).essay.groupId);
        assertTrue(query.hasMore);
        // the polls are not stored with the list
        assertEquals(18, EssayDatabase.getInstance(app).queryFeedList(query.getCategoryKey(), 0, 100).size());
    }

    @Test
    public void aUsersListWithoutAUserFailsBeforeAnyRequest() {
        // No user is given, so the thread is expected to fail on its own without asking the
        // server.
        FeedQuery query = new FeedQuery(1, false, 53, 0, 0, 0, 0, 20, false);
        Message msg = run(new FeedQueryThread(app, handler, query));

        assertEquals(11, msg.what);
        assertEquals(18, query.errorCode);
    }

    @Test
    public void theBadgeCountsWhatIsNewerThanTheTop() throws Exception {
        api.store.addEssay(1002, "Newer than everything.");
        // The top time is 1700000000 + 35 × 900 = 1700031500; only the essay added above is newer,
        // so count becomes 1 and the tip reads "1 new".
        FeedBadgeThread.BadgeInfo info = new FeedBadgeThread.BadgeInfo(1700000000L + 35 * 900, 1, 6);
        Message msg = run(new FeedBadgeThread(app, handler, info));

        assertEquals(10, msg.what);
        assertEquals(1, info.count);
        assertEquals("1 new", info.tips);
    }
}
