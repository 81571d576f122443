package com.ss.android.newmedia.app;

/** An ad cover that item handlers keep in their cover list. */
public class AdCoverItem {
}
