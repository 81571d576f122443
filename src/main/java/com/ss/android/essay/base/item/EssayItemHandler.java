/*
 * Receives item actions from the shared action framework and applies them to the Essay passed as
 * the action source, then writes that essay back to the feed cache. The essay object is changed in
 * place, so every holder of that instance sees the new state, and the stored feed item matches it.
 */
package com.ss.android.essay.base.item;

import android.content.Context;

import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedItemExtra;
import com.ss.android.newmedia.ItemActionHandler;
import com.ss.android.sdk.ActionSource;

import java.util.Collections;

/**
 * The module that item actions on essays go to: the user's digg, bury, repin or unrepin changes the
 * essay's state and counts, and the essay is stored again. Other actions and items are left alone.
 */
public class EssayItemHandler extends ItemActionHandler {
    // Action codes as SessionManager numbers them.
    private static final int DIGG = 1;
    private static final int BURY = 2;
    private static final int REPIN = 4;
    private static final int UNREPIN = 5;
    private static EssayItemHandler instance;

    /**
     * Holds the application context only, because the instance is static and lives as long as the
     * process.
     */
    private final Context context;

    private EssayItemHandler(Context context) {
        this.context = context;
    }

    public static synchronized EssayItemHandler getInstance(Context context) {
        if (instance == null) {
            // getApplicationContext keeps the singleton from holding on to whichever activity
            // asked first.
            instance = new EssayItemHandler(context.getApplicationContext());
        }
        return instance;
    }

    /** Applies the action to the essay unless its state shows it already, then stores the essay. */
    @Override
    public void onItemAction(int action, long id, ActionSource source) {
        // Only Essay sources are handled, and the id parameter is not used; the essay object
        // itself is the target.
        if (!(source instanceof Essay)) {
            return;
        }
        Essay essay = (Essay) source;
        switch (action) {
            case DIGG:
                // The guard makes repeated delivery harmless. For example, a second DIGG on an
                // essay already digged leaves diggCount unchanged.
                if (!essay.userDigg) {
                    essay.userDigg = true;
                    essay.diggCount++;
                }
                break;
            case BURY:
                if (!essay.userBury) {
                    essay.userBury = true;
                    essay.buryCount++;
                }
                break;
            case REPIN:
                if (!essay.userRepin) {
                    essay.userRepin = true;
                    // Stored in seconds; for example, 5999 ms becomes 5.
                    essay.userRepinTime = System.currentTimeMillis() / 1000L;
                    essay.repinCount++;
                }
                break;
            case UNREPIN:
                if (essay.userRepin) {
                    essay.userRepin = false;
                    // Clamped at 0, so an unrepin when the count is 0 keeps 0 instead of going to
                    // -1.
                    essay.repinCount = Math.max(0, essay.repinCount - 1);
                }
                break;
            // Unknown actions return before the database write. A known action stores the essay
            // even when its guard found nothing to change.
            default:
                return;
        }
        // The essay is wrapped as an EssayItem under its own key, with a newly constructed
        // FeedItemExtra.
        EssayDatabase.getInstance(context).cacheFeedItems(
                Collections.singletonList(new EssayItem(essay.getKey(), essay, new FeedItemExtra())));
    }

    @Override
    public void onItemAction(int action, long id, ActionSource source, boolean flag) {
        // The extra flag is ignored, so both overloads behave the same.
        onItemAction(action, id, source);
    }
}
