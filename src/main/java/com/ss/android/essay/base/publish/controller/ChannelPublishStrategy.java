/*
 * Maps a channel's allow flags to a media limit and a picker mode; a null channel gets limit 0 and
 * the mode for both picture kinds.
 */
package com.ss.android.essay.base.publish.controller;

import com.ss.android.essay.base.channel.data.ChannelItem;

/** How much media a channel takes, and which picker mode fits it (the channel's rule_id bits). */
public class ChannelPublishStrategy {
    public static final int MAX_IMAGE_COUNT = 9;

    /** Pictures take up to nine items, a video channel one, a text channel none. */
    public static int getMaxMediaCount(ChannelItem channel) {
        if (channel == null) {
            return 0;
        }
        if (channel.allowImagePic() || channel.allowImageGif()) {
            return MAX_IMAGE_COUNT;
        }
        return channel.allowVideo() ? 1 : 0;
    }

    /**
     * The picker mode: 1 pictures, 2 gifs, 3 both, 7 videos; with imageOnly false a channel taking
     * pictures and videos gives 6 (everything).
     */
    public static int getMediaType(ChannelItem channel, boolean imageOnly) {
        if (channel == null) {
            return 3;
        }
        // Bit 1 is pictures and bit 2 gifs, so a channel taking both gives 3.
        int mode = (channel.allowImagePic() ? 1 : 0) | (channel.allowImageGif() ? 2 : 0);
        if (channel.allowVideo()) {
            if (mode == 0) {
                return 7;
            }
            // Example: a channel taking pictures and video gives 6 with imageOnly false; with
            // imageOnly true it falls through and gives 1.
            if (!imageOnly) {
                return 6;
            }
        }
        // A channel taking none of the three media kinds also ends here and gets 3.
        return mode == 0 ? 3 : mode;
    }
}
