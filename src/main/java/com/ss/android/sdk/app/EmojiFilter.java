/*
 * An input filter that removes surrogate chars and OTHER_SYMBOL chars from inserted text. It
 * returns null when nothing is removed, which tells Android to keep the input as typed.
 */
package com.ss.android.sdk.app;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji (characters outside the basic plane and other symbols) from typed text.
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean emoji = Character.isSurrogate(c) || Character.getType(c) == Character.OTHER_SYMBOL;
            // The builder is created at the first dropped char and starts with everything before
            // it. Typing "ab", then an emoji pair, then "c" yields "abc".
            if (emoji && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            } else if (!emoji && kept != null) {
                kept.append(c);
            }
        }
        return kept;
    }
}
