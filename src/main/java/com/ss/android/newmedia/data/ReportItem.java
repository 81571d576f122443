/*
 * One named cache size, shown as a line of the cache report.
 */
package com.ss.android.newmedia.data;

/** One line of the cache report: a cache's name and its size. */
public class ReportItem {
    public String name;
    /** The size; below 0 reads as 0. */
    public long size;
}
