/*
 * Maps item types to the server's numbers and back.
 */
package com.ss.android.sdk;

/**
 * Item types as the server numbers them (the "type" of a group). Essays are the app's own items; the
 * comment screen takes 4 when no type is given.
 */
public enum ItemType {
    ARTICLE(1),
    ESSAY(4);

    private final int value;

    ItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a number no type has.
     */
    public static ItemType fromValue(int value) {
        // Linear search over the constants. Example: fromValue(4) gives ESSAY and fromValue(2)
        // gives null, so callers must handle null.
        for (ItemType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
