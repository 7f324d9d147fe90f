package com.android.inputmethod.latin.ours;

/**
 * Punctuation after an auto-inserted space: typing one of MARKS right after a word
 * and its space strips that space.
 */
public final class PunctSpace {
    static final String MARKS = ",.!?";

    private PunctSpace() {}

    /**
     * Whether the space before a typed mark should be stripped: the feature is on,
     * typing is not rapid, the character is one of MARKS, auto-space is on, the
     * cursor is not inside a word, and the text before ends in a word character or
     * apostrophe followed by one space.
     */
    public static boolean strip(boolean en, boolean rapid, int prev, CharSequence before,
            boolean auto, boolean inWord) {
        // prev is a code point; MARKS.indexOf finds it only if it is one of the four marks.
        if (!en || rapid || MARKS.indexOf(prev) < 0) return false;
        if (!auto) return false;
        if (inWord) return false;
        // The text needs the space and one character before it.
        if (before == null || before.length() < 2) return false;
        final int n = before.length();
        if (before.charAt(n - 1) != ' ') return false;
        // "hi " then "," strips the space; "hi  " with two spaces does not, since the character
        // before the last is a space.
        final char w = before.charAt(n - 2);
        return Character.isLetterOrDigit(w) || w == '\'' || w == '\u2019'; // word character or apostrophe
    }
}
