/*
 * A plain holder of a key and its type, which setKey sets together and ListAdapterBase reads when
 * it records a row.
 */
package com.ss.android.sdk.app;

/**
 * A list row's view holder that names the item it shows, so the list can record the item as seen.
 */
public class DetailItemHolder {
    /** What kind of item the key names (20: a comment). */
    public int keyType;
    public String key;

    public void setKey(int keyType, String key) {
        this.keyType = keyType;
        this.key = key;
    }
}
