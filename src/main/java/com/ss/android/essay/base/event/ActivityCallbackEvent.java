/*
 * Carries code to run against an activity; subclasses supply that code in run.
 */
package com.ss.android.essay.base.event;

import android.app.Activity;

/** Work posted on the event bus for the main screen to run on itself while it is resumed. */
public abstract class ActivityCallbackEvent {
    public abstract void run(Activity activity);
}
