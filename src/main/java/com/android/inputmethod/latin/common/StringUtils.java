/*
 * Converts a string into an array holding one Unicode code point per slot.
 */
package com.android.inputmethod.latin.common;

public final class StringUtils {
    private StringUtils() {}

    /**
     * A surrogate pair yields one entry, so the array can be shorter than text.length().
     */
    public static int[] toCodePointArray(final String text) {
        return text.codePoints().toArray();
    }
}
