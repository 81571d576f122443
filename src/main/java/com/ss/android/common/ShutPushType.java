/*
 * Names the two ways of handling the push service when notifications are turned off.
 */
package com.ss.android.common;

/** What happens to the push service when notifications are off: stop it, or keep it and hold messages back. */
public enum ShutPushType {
    CLOSE_SERVICE,
    BACK_CONTROL
}
