/*
 * Holds two per-room int flags: adminFlag can be read and set, while silenceFlag has only a getter
 * here.
 */
package com.ss.android.ugc.live.core.user.model;

/** What a user is in one room: admin (1) or not, silenced (1) or not. */
public class RoomAttrs {
    private int adminFlag;
    private int silenceFlag;

    public int getAdminFlag() {
        return adminFlag;
    }

    public void setAdminFlag(int adminFlag) {
        this.adminFlag = adminFlag;
    }

    public int getSilenceFlag() {
        return silenceFlag;
    }
}
