/*
 * Holds plain data: AdArea has no fields, and Item has three public strings that are filled in and
 * read directly.
 */
package com.ss.android.newmedia.ad;

/** An ad area of a screen; its items say what a tap opens. */
public class AdArea {
    /** One entry: its type ("umengapplist", "own_applist" or "wap_app"), the url it opens, and its title. */
    public static class Item {
        public String type;
        public String url;
        public String title;
    }
}
