/*
 * Implementers get one boolean for each settings request that ends.
 */
package com.ss.android.newmedia;

/** Told when a remote settings request ends (BaseAppData messages 10008 and 10009). */
public interface PushCallback {
    void onSettingsResult(boolean success);
}
