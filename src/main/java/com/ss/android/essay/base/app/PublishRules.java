/*
 * Works out a post's media kind from its file extensions and turns a channel's rule_id bit mask
 * into readable text.
 */
package com.ss.android.essay.base.app;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.essay.base.R;
import com.ss.android.essay.base.channel.data.ChannelItem;
import com.ss.android.essay.lib.publish.model.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The kinds of content a post holds and a channel takes (rule_id: 1 text, 2 pictures, 4 gifs, 8 videos). */
public class PublishRules {

    /** 2 when every item is a still picture, 3 when every item is a gif, 4 when they are mixed. */
    public static int getMediaType(List<MediaItem> media) {
        boolean gif = false;
        boolean still = false;
        for (MediaItem item : media) {
            // Only the path's extension decides, and case is ignored; a null path counts as a
            // still picture.
            if (item.path != null && item.path.toLowerCase(Locale.US).endsWith(".gif")) {
                gif = true;
            } else {
                still = true;
            }
        }
        // Example: [a.jpg, b.GIF] gives 4 and [b.gif] gives 3; an empty list gives 2 because
        // neither flag gets set.
        if (gif && still) {
            return 4;
        }
        return gif ? 3 : 2;
    }

    /** What the channel takes, e.g. "only takes text, pictures"; "" when it takes nothing known. */
    public static String getRuleDescription(Context context, ChannelItem channel) {
        // bits and names line up by index: 1 is text, 2 pictures, 4 gifs and 8 videos.
        int[] bits = {1, 2, 4, 8};
        int[] names = {R.string.publish_rule_text, R.string.publish_rule_pic, R.string.publish_rule_gif,
                R.string.publish_rule_video};
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < bits.length; i++) {
            // Example: rule_id 3 has bits 1 and 2, so it gives text and pictures; any bits beyond
            // these four are ignored.
            if ((channel.rule_id & bits[i]) != 0) {
                kinds.add(context.getString(names[i]));
            }
        }
        // The kinds are joined with ", " and placed into the publish_rule_only string.
        return kinds.isEmpty() ? "" : context.getString(R.string.publish_rule_only, TextUtils.join(", ", kinds));
    }
}
