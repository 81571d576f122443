/*
 * Holds report reasons as type and text pairs; isValid filters out entries with a non-positive
 * type or an empty text.
 */
package com.ss.android.sdk.activity.report;

/**
 * The reasons a user can report content for, as the server lists them.
 */
public class ReportMenu {

    public static class Item {
        public int type;
        public String text;

        /** A reason needs a positive type and a text to show. */
        public boolean isValid() {
            return type > 0 && text != null && text.length() > 0;
        }
    }
}
