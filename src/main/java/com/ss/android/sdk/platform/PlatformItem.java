/*
 * Describes a platform an account can sign in with or bind. The constants give the known platforms
 * with their label and icon resources. The mutable fields hold per-user state (binding, selection,
 * expiry, profile) that other code sets. Because the constants are single static objects, any
 * state written on them is shared across the whole process.
 */
package com.ss.android.sdk.platform;

import com.ss.android.newmedia.R;

/**
 * An account platform the user can sign in with or bind, and its state for the current user.
 */
public class PlatformItem {
    /**
     * name is the string matched against a connects entry's platform value. UserInfoThread keys
     * platformMap by that same field.
     */
    public static final PlatformItem MOBILE = new PlatformItem("mobile", R.string.ss_pname_mobile, R.drawable.account_icon_mobile);
    public static final PlatformItem SINA_WEIBO = new PlatformItem("sina_weibo", R.string.ss_pname_weibo, R.drawable.account_icon_weibo);
    public static final PlatformItem QQ_WEIBO = new PlatformItem("qq_weibo", R.string.ss_pname_tencent, R.drawable.account_icon_tencent);
    public static final PlatformItem RENREN = new PlatformItem("renren_sns", R.string.ss_pname_renren, R.drawable.account_icon_renren);
    public static final PlatformItem KAIXIN = new PlatformItem("kaixin_sns", R.string.ss_pname_kaixin, R.drawable.account_icon_kaixin);
    public static final PlatformItem QZONE = new PlatformItem("qzone_sns", R.string.ss_pname_qzone, R.drawable.account_icon_qzone);
    public static final PlatformItem WEIXIN = new PlatformItem("weixin", R.string.ss_pname_weixin, R.drawable.account_icon_weixin);

    public final String name;
    public final int labelRes;
    public final int iconRes;
    /** Bound to the signed-in account. */
    public boolean isLogin;
    public boolean selected;
    public boolean publishSelected;
    public boolean showed;
    /**
     * Set from expired_time of a connects entry in UserInfoThread.
     */
    public long expireAt;
    /**
     * Set from expires_in of a connects entry in UserInfoThread.
     */
    public long expiresIn;
    /** When the user was last told the binding expired; -1 when never. */
    public long expireNotifyTime = -1L;
    public String nickname;
    public String avatarUrl;
    public String platformUid;

    /**
     * For items with no icon; iconRes is left 0.
     */
    public PlatformItem(String name, int labelRes) {
        this(name, labelRes, 0);
    }

    public PlatformItem(String name, int labelRes, int iconRes) {
        this.name = name;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }
}
