/*
 * An activity that lets the content of its pages ask whether they may close it.
 */
package com.ss.android.common.app;

import android.support.v4.app.FragmentActivity;

/** An activity whose pages may ask it to close, e.g. account settings after a logout. */
public class CommonActivity extends FragmentActivity {

    /** Whether the page's content may close the screen. */
    public boolean canFinish() {
        return true;
    }
}
