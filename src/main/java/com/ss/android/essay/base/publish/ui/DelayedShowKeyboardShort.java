/*
 * Adds no behaviour of its own; the length of the delay is set by whoever posts it.
 */
package com.ss.android.essay.base.publish.ui;

/** The same as DelayedShowKeyboard, under the name the screen uses for its shorter delay. */
class DelayedShowKeyboardShort extends DelayedShowKeyboard {

    DelayedShowKeyboardShort(UgcPublishEssayActivity activity) {
        super(activity);
    }
}
