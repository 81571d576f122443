/*
 * Treats a null collection and an empty one alike, so callers need no separate null check.
 */
package com.ss.android.common.util;

import java.util.Collection;

/** Collection checks. */
public class ListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
