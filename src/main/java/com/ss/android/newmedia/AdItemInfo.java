/*
 * Holds just the ad's id as a public field, zero until set.
 */
package com.ss.android.newmedia;

/** An ad that item handlers keep by id. */
public class AdItemInfo {
    public long id;
}
