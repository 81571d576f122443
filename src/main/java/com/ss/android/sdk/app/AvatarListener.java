/*
 * A callback that receives the new avatar URL whenever the avatar changes.
 */
package com.ss.android.sdk.app;

public interface AvatarListener {
    void onAvatarChanged(String avatarUrl);
}
