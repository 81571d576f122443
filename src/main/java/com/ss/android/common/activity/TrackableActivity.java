/*
 * Lets a screen switch the logging of its page stays on or off.
 */
package com.ss.android.common.activity;

/** A screen whose stays are logged as page events while it says so. */
public interface TrackableActivity {
    boolean isTrackEnabled();
}
