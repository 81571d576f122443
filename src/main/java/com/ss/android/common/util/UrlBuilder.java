/*
 * Builds a URL by appending encoded name=value pairs in call order; the numeric overloads convert
 * with String.valueOf and reuse the string path.
 */
package com.ss.android.common.util;

import android.net.Uri;

/** Appends query parameters (URL-encoded) to a base URL. */
public class UrlBuilder {

    private final StringBuilder url;
    private boolean hasQuery;

    public UrlBuilder(String base) {
        url = new StringBuilder(base);
        // When the base already contains '?', the first added pair starts with '&'.
        hasQuery = base.indexOf('?') >= 0;
    }

    public void addIntParam(String name, int value) {
        addStringParam(name, String.valueOf(value));
    }

    public void addLongParam(String name, long value) {
        addStringParam(name, String.valueOf(value));
    }

    public void addDoubleParam(String name, double value) {
        addStringParam(name, String.valueOf(value));
    }

    public void addStringParam(String name, String value) {
        url.append(hasQuery ? '&' : '?');
        hasQuery = true;
        url.append(Uri.encode(name)).append('=').append(value == null ? "" : Uri.encode(value));
    }

    public String build() {
        return url.toString();
    }
}
