package com.ss.android.sdk.app;

/**
 * An ad placed in a list (BaseAppData.getAdList / setAdList, kept by the item module).
 */
public class AdItem {
}
