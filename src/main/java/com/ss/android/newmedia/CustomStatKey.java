/*
 * Adds nothing to ClickStats.StatKey; the constructor only hands the numeric id to the base class.
 */
package com.ss.android.newmedia;

import com.ss.android.common.stats.ClickStats;

/** The click-stats key for anything without a type of its own (BaseAppData.sTypeDefault). */
public class CustomStatKey extends ClickStats.StatKey {
    public CustomStatKey(int id) {
        super(id);
    }
}
