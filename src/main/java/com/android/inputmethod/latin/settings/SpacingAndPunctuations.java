package com.android.inputmethod.latin.settings;

/** Which characters end a word and which end a sentence. */
public final class SpacingAndPunctuations {
    /** Inside a word besides letters and digits: the apostrophes and the hyphen. */
    private static final String CONNECTORS = "'\u2019-";
    private static final String SENTENCE_TERMINATORS = ".?!";

    /** Anything but a letter, a mark on a letter (Thai vowels and tones), a digit or a
     *  connector ends a word. */
    public boolean isWordSeparator(final int codePoint) {
        final int type = Character.getType(codePoint);
        return !Character.isLetterOrDigit(codePoint) && CONNECTORS.indexOf(codePoint) < 0
                && type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK;
    }

    public boolean isSentenceTerminator(final int codePoint) {
        return SENTENCE_TERMINATORS.indexOf(codePoint) >= 0;
    }
}
