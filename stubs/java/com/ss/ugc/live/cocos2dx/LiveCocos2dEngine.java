// Stand-in for the live room's cocos2d-x effects engine (a native renderer that can't be had): it draws nothing and records the effects it is given.
package com.ss.ugc.live.cocos2dx;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each effect handed to the engine as one line ("gift ...", "digg ...", "danmaku ...",
 * "enter ...", "swipe out", "swipe in"), oldest first.
 */
public class LiveCocos2dEngine {
    private static final List<String> effects = new ArrayList<>();

    public static synchronized void dispatchGiftMessage(long msgId, long giftId, long roomId, long fromUid, String nick,
            String avatarUrl, int fanTickets, String describe, String giftImageUrl, int repeat, boolean noAnimation) {
        effects.add("gift msg=" + msgId + " gift=" + giftId + " room=" + roomId + " from=" + fromUid + " nick=" + nick
                + " tickets=" + fanTickets + " describe=" + describe + " repeat=" + repeat + " animate=" + !noAnimation);
    }

    public static synchronized void dispatchDiggMessage(long msgId, long roomId, int color, int duration) {
        effects.add("digg msg=" + msgId + " room=" + roomId + " color=" + Integer.toHexString(color) + " duration=" + duration);
    }

    public static synchronized void dispatchDanmakuMessage(long msgId, long chatId, long roomId, long fromUid, String nick,
            String avatarUrl, String content) {
        effects.add("danmaku msg=" + msgId + " chat=" + chatId + " room=" + roomId + " from=" + fromUid + " nick=" + nick
                + " content=" + content);
    }

    public static synchronized void dispatchUserEnterMessage(long msgId, long roomId, long uid, String nick, String url,
            boolean isTopUser, boolean isSetToAdmin, int topUserNo, int topVipNo) {
        effects.add("enter msg=" + msgId + " room=" + roomId + " user=" + uid + " nick=" + nick + " top=" + isTopUser
                + " admin=" + isSetToAdmin);
    }

    public static synchronized void nativeOnSwipeOut() {
        effects.add("swipe out");
    }

    public static synchronized void nativeOnSwipeIn() {
        effects.add("swipe in");
    }

    /** The effects given so far, oldest first. */
    public static synchronized List<String> getEffects() {
        return new ArrayList<>(effects);
    }

    public static synchronized void clear() {
        effects.clear();
    }
}
