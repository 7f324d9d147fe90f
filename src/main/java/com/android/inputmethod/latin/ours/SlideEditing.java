package com.android.inputmethod.latin.ours;

/** Text helpers for slide editing. */
public final class SlideEditing {
    public static final int MAX_CHARS_AROUND_CURSOR = 1000;

    private SlideEditing() {}

    public static int lengthOfLastWords(final CharSequence text, final int numWords) {
        // Counts back over up to numWords runs at the end of the text; a run is whitespace-free and
        // either all word characters or all other characters.
        int position = text.length();
        // Whitespace after the last run is counted too. For "hi there, you" and 2 words the result
        // is 5: "you" is one run and "," is the next, since the run stops where it meets the word
        // character "e".
        for (int i = 0; i < numWords && position > 0; ++i) {
            // Go back over any whitespace that comes immediately before the word.
            while (position > 0 && Character.isWhitespace(text.charAt(position - 1))) --position;
            // Only whitespace was left, so there is no further run to count.
            if (position == 0) break;
            // Go back the word itself
            boolean letter0 = isWordChar(text.charAt(position - 1));
            while (position > 0) {
                boolean letterN = isWordChar(text.charAt(position - 1));
                if (Character.isWhitespace(text.charAt(position - 1)) ||
                        letter0 != letterN) {
                    break;
                }
                --position;
            }
        }
        return text.length() - position;
    }

    // A letter or digit, an apostrophe (' or U+2019), or a hyphen, so that "don't" and "self-taught" count as one word.
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '\'' || c == '\u2019' || c == '-';
    }

    /**
     * Move a position by whole code points: forward for a positive {@code dir}, back for a negative one; a surrogate pair counts once. Clamped to the text.
     */
    public static int moveByCharacters(final CharSequence text, final int pos, final int dir) {
        int p = pos;
        // Only one of the two loops runs, depending on the sign of dir; dir 0 returns pos. For
        // "a", an emoji and "b", pos 3 with dir -1 gives 1, skipping both halves of the emoji's
        // surrogate pair.
        for (int i = dir; i < 0 && p > 0; i++) p = Character.offsetByCodePoints(text, p, -1);
        for (int i = dir; i > 0 && p < text.length(); i--) p = Character.offsetByCodePoints(text, p, 1);
        return p;
    }
}
