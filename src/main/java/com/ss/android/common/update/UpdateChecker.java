/*
 * NO_OP is one shared empty implementation that callers can use in place of null.
 */
package com.ss.android.common.update;

/** The app's update source; {@link #NO_OP} when updates are turned off for the build. */
public interface UpdateChecker {

    UpdateChecker NO_OP = new UpdateChecker() {
    };
}
