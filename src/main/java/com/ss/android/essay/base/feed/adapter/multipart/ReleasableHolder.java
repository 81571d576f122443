/*
 * Single-method contract that the feed row holders implement to free their content.
 */
package com.ss.android.essay.base.feed.adapter.multipart;

/** A row holder that holds images or other resources it lets go of when its row leaves the screen. */
public interface ReleasableHolder {
    void release();
}
