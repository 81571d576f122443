/*
 * The interface has a single method, so callers can supply it as a lambda or a method reference.
 */
package com.ss.android.common.util;

/** Asked while a transfer runs; a true answer stops it. */
public interface PauseChecker {
    boolean isPaused();
}
