/*
 * Stores "keyType:key" strings in insertion order and accepts new ones only between start and
 * stop; isShown and clear work in either state. A null key is never recorded.
 */
package com.ss.android.sdk.app;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The record of which items of one list were shown to the user (its impressions), kept while the
 * list is in front. Handed out by ActionManager.
 */
public class FeedActionHandler {
    private final Set<String> shown = new LinkedHashSet<>();
    private boolean recording;

    void start() {
        recording = true;
    }

    void stop() {
        recording = false;
    }

    void record(int keyType, String key) {
        if (recording && key != null) {
            // Type 20 and key "7" are stored as "20:7", and recording the same pair again adds
            // nothing.
            shown.add(keyType + ":" + key);
        }
    }

    boolean isShown(int keyType, String key) {
        return shown.contains(keyType + ":" + key);
    }

    void clear() {
        shown.clear();
    }
}
