/*
 * Holds one int, silencePermission, exposed through a getter only; nothing here sets it.
 */
package com.ss.android.ugc.live.core.user.model;

/** What the viewer may do to the user shown, in the room: silence them (1) or not. */
public class SelfAttrs {
    private int silencePermission;

    public int getSilencePermission() {
        return silencePermission;
    }
}
