/*
 * Runs the app's main screen against a local ApiServer the way a new user first meets it.
 * EssayTabActivity opens, and the test waits until the home tab's EssayFeedFragment appears. It
 * checks the top row, scrolls to the end to load a second page, then adds an essay and pulls to
 * refresh, expecting that essay on top with a "1 new" tip. Every step waits on isLoading and a
 * growing feedItems, because loads do not finish on the test's own call. tearDown destroys the
 * activity, releases the database singleton and stops the server.
 */
package com.ss.android.essay.base.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ss.android.essay.base.R;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.main.EssayTabActivity;
import com.ss.android.testing.Loop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.api.ApiServer;

/** The home feed as a new user meets it: the app starts on the main screen, whose home tab shows the feed. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedFlowTest {
    private ApiServer api;
    private ActivityController<EssayTabActivity> controller;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
        EssayFeedFragment.insertGuideEnabled = true;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EssayDatabase.releaseInstance();
        api.stop();
    }

    /**
     * Returns the EssayFeedFragment held in the home feed container of the first added tab, or
     * null while none has been created yet, and the first wait relies on that null.
     */
    private static EssayFeedFragment homeFeed(EssayTabActivity activity) {
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            Fragment feed = tab.isAdded() ? tab.getChildFragmentManager().findFragmentById(R.id.home_feed_container) : null;
            if (feed instanceof EssayFeedFragment) {
                return (EssayFeedFragment) feed;
            }
        }
        return null;
    }

    @Test
    public void essaysOnTheHomeTabMoreAtTheEndAndTheNewOneAfterAPull() throws Exception {
        controller = Robolectric.buildActivity(EssayTabActivity.class).setup();
        // The feed fragment can appear only after setup returns, hence the wait.
        Loop.until(() -> homeFeed(controller.get()) != null);
        EssayFeedFragment feed = homeFeed(controller.get());
        Loop.until(() -> !feed.isLoading && !feed.feedItems.isEmpty());
        int firstPage = feed.feedItems.size();
        TextView top = (TextView) feed.adapter.getView(0, null, feed.listView).findViewById(R.id.essay_content);
        assertEquals("A picture of my desk on a Monday.", top.getText().toString());

        // Selecting the last row asks for the next page, and idleMainLooper runs the callbacks
        // that selection posted.
        feed.listView.setSelection(feed.adapter.getCount() - 1);
        ShadowLooper.idleMainLooper();
        Loop.until(() -> !feed.isLoading && feed.feedItems.size() > firstPage);
        int loaded = feed.feedItems.size();

        // The essay is added after the first two pages, so only a refresh can bring it in.
        long groupId = api.store.addEssay(1001, "Breaking: new joke arrives, feed refreshes.");
        // pullRefresh is called directly instead of through the swipe gesture.
        feed.pullRefresh();
        Loop.until(() -> !feed.isLoading && feed.feedItems.size() > loaded);

        assertEquals(groupId, feed.feedItems.get(0).essay.groupId);
        TextView tip = feed.getView().findViewById(R.id.feed_tip);
        assertEquals("1 new", tip.getText().toString());
        assertNotNull(feed.listView.getAdapter());
        // The feed must still count as the visible page after the refresh.
        assertTrue(feed.isUserVisible());
    }
}
