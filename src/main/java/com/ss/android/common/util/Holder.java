/*
 * Lets a method hand back an extra result by setting value on a Holder the caller passed in; value
 * starts as null.
 */
package com.ss.android.common.util;

/** A slot for a value handed back through a parameter. */
public class Holder<T> {
    public T value;
}
