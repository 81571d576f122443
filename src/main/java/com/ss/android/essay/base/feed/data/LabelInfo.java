/*
 * A plain holder for one label number and its two icon URLs, with no logic.
 */
package com.ss.android.essay.base.feed.data;

/** A label the server defines for essays: its number and its icon URLs by day and by night. */
public class LabelInfo {
    public int label;
    public String dayUrl;
    public String nightUrl;
}
