/*
 * One banner as parsed from the server's banner list.
 */
package com.ss.android.newmedia.data;

/** A scrolling banner: its id, the action its tap runs, its tip and its image. */
public class BannerItem {
    public int id;
    public String action;
    public String tip;
    /**
     * Never null: the parser copies fields into this empty image, so a banner without one keeps a
     * null uri and zero size.
     */
    public final ImageInfo image = new ImageInfo(null, null);
}
