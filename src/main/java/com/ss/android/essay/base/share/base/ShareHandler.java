package com.ss.android.essay.base.share.base;

/** The share action a screen hands to AppData while it is in share mode. */
public interface ShareHandler {
}
