/*
 * The callback pair given to the player-process connection. TTMediaPlayerFactory routes both
 * methods by id to the matching player.
 */
package com.ss.ttm.player;

/** Told the TT engine's notifications (what, ext1) and log lines, with the id of the engine player. */
public interface ITTPlayerNotifyer {
    void onPlayerNotify(long id, int what, int ext1);

    void onPlayerLogInfo(long id, String info);
}
