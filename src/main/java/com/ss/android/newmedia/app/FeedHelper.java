/*
 * Pauses Fresco's shared image pipeline while the list flings and resumes it on any other scroll
 * state or on release, with a flag so that each switch is made only once.
 */
package com.ss.android.newmedia.app;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Keeps a feed list smooth: image requests are paused while the list flings and resumed when it
 * settles, and on release.
 */
public class FeedHelper {
    private boolean paused;

    public FeedHelper(Context context) {
    }

    /** Told of the list's scroll state (AbsListView.OnScrollListener.SCROLL_STATE_*). */
    public void update(ListView listView, int position, int scrollState) {
        // Only a fling pauses; both idle and touch scrolling resume, so images still load while
        // the user drags the list.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (!paused) {
                Fresco.getImagePipeline().pause();
                paused = true;
            }
        } else if (paused) {
            Fresco.getImagePipeline().resume();
            paused = false;
        }
    }

    /**
     * The pipeline is shared by the whole app, so release resumes it, or a screen closed during a
     * fling would leave images paused everywhere.
     */
    public void release() {
        if (paused) {
            Fresco.getImagePipeline().resume();
            paused = false;
        }
    }
}
