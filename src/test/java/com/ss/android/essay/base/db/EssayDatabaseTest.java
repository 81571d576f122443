/*
 * Exercises EssayDatabase's feed-list storage: inserting EssayItem lists under a list id, reading
 * them back with queryFeedList, deleting items by id or time range, and upgrading an old database
 * file. setUp and tearDown clear the private static instance field by reflection, so each
 * getInstance opens a database in the current test's application files. The item, essay and ad
 * helpers build rows whose display time is always the online time plus one. keys reduces a result
 * to item keys for order checks.
 */
package com.ss.android.essay.base.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ss.android.essay.base.feed.data.AdEssay;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedItemExtra;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EssayDatabaseTest {
    /**
     * Two list ids, so a query of one list can be shown to ignore rows stored under the other.
     */
    private static final int LIST = 50;
    private static final int OTHER_LIST = 51;

    private Context context;
    private EssayDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetInstance();
        db = EssayDatabase.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        // The open instance is released before the field is cleared, so the next getInstance does
        // not reuse it.
        EssayDatabase.releaseInstance();
        resetInstance();
    }

    // Each test gets a database in its own application's files.
    private static void resetInstance() throws Exception {
        Field field = EssayDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static EssayItem item(Essay essay, long onlineTime) {
        FeedItemExtra extra = new FeedItemExtra();
        extra.setOnlineTime(onlineTime);
        extra.setDisplayTime(onlineTime + 1);
        // The item key is the essay's key; the assertions show that a plain essay's key is its id
        // written as a string.
        return new EssayItem(essay.getKey(), essay, extra);
    }

    private static Essay essay(long id, String content) {
        Essay essay = new Essay(id);
        essay.content = content;
        return essay;
    }

    private static AdEssay ad(long id, long endTimeSeconds) {
        AdEssay ad = new AdEssay(id);
        ad.adLabel = "ad " + id;
        // The end time is in seconds, the unit skipsExpiredAds derives from currentTimeMillis /
        // 1000.
        ad.adEndTime = endTimeSeconds;
        return ad;
    }

    private static List<String> keys(List<EssayItem> items) {
        List<String> keys = new ArrayList<>();
        for (EssayItem item : items) {
            keys.add(item.key);
        }
        return keys;
    }

    @Test
    public void storesAListAndReadsItBackNewestFirst() {
        // Items go in out of order, and one more goes into OTHER_LIST; the read expects 3, 2, 1,
        // newest online time first, and nothing from the other list.
        db.insertFeedListItems(Arrays.asList(item(essay(1, "one"), 100), item(essay(3, "three"), 300),
                item(essay(2, "two"), 200)), LIST);
        db.insertFeedListItems(Arrays.asList(item(essay(9, "other"), 900)), OTHER_LIST);

        // Zero for both arguments reads the whole list; the next test shows the second argument is
        // an upper time bound and the third a row limit.
        List<EssayItem> items = db.queryFeedList(LIST, 0, 0);

        assertEquals(Arrays.asList("3", "2", "1"), keys(items));
        EssayItem first = items.get(0);
        assertEquals("three", first.essay.content);
        assertEquals(300, first.getOnlineTime());
        assertEquals(301, first.getDisplayTime());
        // A plain essay reads back with cellType 1; skipsExpiredAds expects 5 for an ad.
        assertEquals(1, first.cellType);
    }

    @Test
    public void pagesByOnlineTimeBeforeMaxTime() {
        db.insertFeedListItems(Arrays.asList(item(essay(1, "one"), 100), item(essay(2, "two"), 200),
                item(essay(3, "three"), 300)), LIST);

        // The item at exactly 300 is left out, so the bound is strict; a limit of 1 then keeps
        // only the newest remaining item.
        assertEquals(Arrays.asList("2", "1"), keys(db.queryFeedList(LIST, 300, 0)));
        assertEquals(Arrays.asList("2"), keys(db.queryFeedList(LIST, 300, 1)));
    }

    @Test
    public void skipsExpiredAds() {
        // Seconds since the epoch: ad 7 ends an hour from now and ad 8 ended a minute ago.
        long now = System.currentTimeMillis() / 1000;
        db.insertFeedListItems(Arrays.asList(item(ad(7, now + 3600), 700), item(ad(8, now - 60), 800),
                item(essay(1, "one"), 100)), LIST);

        List<EssayItem> items = db.queryFeedList(LIST, 0, 0);

        // Ad 8 has the latest online time (800) yet is dropped because its end time has passed;
        // the live ad reads back as an AdEssay with its label.
        assertEquals(Arrays.asList("7", "1"), keys(items));
        assertEquals(5, items.get(0).cellType);
        assertEquals("ad 7", ((AdEssay) items.get(0).essay).adLabel);
    }

    @Test
    public void keepsTheUsersDiggAndTheLargerCountsOnReinsert() {
        Essay stored = essay(1, "one");
        stored.userDigg = true;
        stored.diggCount = 10;
        db.insertFeedListItems(Arrays.asList(item(stored, 100)), LIST);

        // Same key 1 again, with a lower digg count, no user digg and a bury count: the read
        // expects userDigg and digg count 10 kept from the stored row, bury count 2 taken from the
        // new one, and the new content.
        Essay fresh = essay(1, "one again");
        fresh.diggCount = 4;
        fresh.buryCount = 2;
        db.insertFeedListItems(Arrays.asList(item(fresh, 100)), LIST);

        Essay read = db.queryFeedList(LIST, 0, 0).get(0).essay;
        assertTrue(read.userDigg);
        assertEquals(10, read.diggCount);
        assertEquals(2, read.buryCount);
        assertEquals("one again", read.content);
    }

    @Test
    public void deletesOneItemOrATimeRange() {
        db.insertFeedListItems(Arrays.asList(item(essay(1, "one"), 100), item(essay(2, "two"), 200),
                item(essay(3, "three"), 300), item(essay(4, "four"), 400)), LIST);

        // Removes the row whose id is 4, leaving the other three in order.
        db.deleteListItem(LIST, 4);
        assertEquals(Arrays.asList("3", "2", "1"), keys(db.queryFeedList(LIST, 0, 0)));

        // The range is given newest bound first, 300 then 200, and both ends are removed, which
        // leaves only item 1.
        db.deleteListItemsInRange(LIST, 300, 200);
        assertEquals(Arrays.asList("1"), keys(db.queryFeedList(LIST, 0, 0)));
    }

    @Test
    public void upgradeFromBeforeVersion8CreatesTheActivityTable() throws Exception {
        // The open instance is released and forgotten so the file can be replaced with one that
        // reports version 7.
        tearDown();
        context.deleteDatabase("essay.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("essay.db"), null);
        // An empty file marked as version 7; opening it through EssayDatabase has to run the
        // upgrade.
        old.setVersion(7);
        old.close();

        // Any query makes getInstance open the file, which runs the upgrade before the check
        // below.
        EssayDatabase.getInstance(context).queryFeedList(LIST, 0, 0);

        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(context.getDatabasePath("essay.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // One row in sqlite_master for activity_item means the upgrade created that table.
        try (Cursor cursor = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] { "activity_item" })) {
            assertEquals(1, cursor.getCount());
        } finally {
            upgraded.close();
        }
    }
}
