package com.android.inputmethod.latin.common;

/** What a dictionary looks up: the typed word and its touch points. */
public final class ComposedData {
    public final InputPointers mInputPointers;
    /** A gesture rather than taps. */
    public final boolean mIsBatchMode;
    public final String mTypedWord;

    public ComposedData(final InputPointers inputPointers, final boolean isBatchMode,
            final String typedWord) {
        mInputPointers = inputPointers;
        mIsBatchMode = isBatchMode;
        mTypedWord = typedWord;
    }

    /**
     * Copies the typed word's code points, less any trailing apostrophes ("dogs'" gives d o g s),
     * into {@code destination}. Returns how many were copied, or -1 when they do not fit.
     */
    public int copyCodePointsExceptTrailingSingleQuotesAndReturnCodePointCount(
            final int[] destination) {
        int end = mTypedWord.length();
        while (end > 0 && mTypedWord.charAt(end - 1) == '\'') {
            end--;
        }
        final int count = mTypedWord.codePointCount(0, end);
        if (count > destination.length) {
            return -1;
        }
        for (int i = 0, n = 0; i < end; n++) {
            destination[n] = mTypedWord.codePointAt(i);
            i += Character.charCount(destination[n]);
        }
        return count;
    }
}
