/*
 * Opens the app's user page for a live user, passing the id, the nickname, the first avatar URL
 * and the source "live".
 */
package com.ss.android.ugc.live.core.ui.profile.visitor;

import android.content.Context;

import com.ss.android.common.util.ListUtils;
import com.ss.android.essay.base.profile.ui.OtherHomePageActivity;
import com.ss.android.ugc.live.core.image.ImageModel;
import com.ss.android.ugc.live.core.user.model.User;

/** Opens a live user's full profile: the app's user page. */
public class ProfileLauncher {

    public static void launch(Context context, User user) {
        ImageModel avatar = user.getAvatarThumb();
        // No avatar, or an avatar without URLs, gives "", so the page opens without a picture URL.
        String avatarUrl = avatar == null || ListUtils.isEmpty(avatar.getUrls()) ? "" : avatar.getUrls().get(0);
        OtherHomePageActivity.open(context, user.getId(), user.getNickName(), avatarUrl, "live");
    }
}
