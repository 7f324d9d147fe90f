package com.android.inputmethod.latin;

/**
 * The words before the one being typed, nearest first. Every index counts from 1: the 1st
 * previous word is the one right before the cursor.
 */
public final class NgramContext {

    /** One previous word, or the start of a sentence, or an unknown (empty) slot. */
    public static final class WordInfo {
        public static final WordInfo EMPTY_WORD_INFO = new WordInfo(null);
        public static final WordInfo BEGINNING_OF_SENTENCE_WORD_INFO = new WordInfo(null, true);

        public final CharSequence mWord;
        public final boolean mIsBeginningOfSentence;

        public WordInfo(final CharSequence word) {
            this(word, false);
        }

        private WordInfo(final CharSequence word, final boolean isBeginningOfSentence) {
            mWord = word;
            mIsBeginningOfSentence = isBeginningOfSentence;
        }

        boolean isValid() {
            return mIsBeginningOfSentence || (mWord != null && mWord.length() > 0);
        }
    }

    private final WordInfo[] mPrevWordsInfo;

    /** @param prevWordsInfo the previous words, nearest first */
    public NgramContext(final WordInfo... prevWordsInfo) {
        mPrevWordsInfo = prevWordsInfo.clone();
    }

    /** A context of {@code maxPrevWordCount} unknown words. */
    public static NgramContext getEmptyPrevWordsContext(final int maxPrevWordCount) {
        final WordInfo[] prev = new WordInfo[maxPrevWordCount];
        java.util.Arrays.fill(prev, WordInfo.EMPTY_WORD_INFO);
        return new NgramContext(prev);
    }

    public int getPrevWordCount() {
        return mPrevWordsInfo.length;
    }

    /** The n-th previous word (n from 1); null for a sentence start, an unknown word or past the end. */
    public CharSequence getNthPrevWord(final int n) {
        return n >= 1 && n <= mPrevWordsInfo.length ? mPrevWordsInfo[n - 1].mWord : null;
    }

    public boolean isNthPrevWordBeginningOfSentence(final int n) {
        return n >= 1 && n <= mPrevWordsInfo.length && mPrevWordsInfo[n - 1].mIsBeginningOfSentence;
    }

    /** Whether the typed word starts a sentence. */
    public boolean isBeginningOfSentenceContext() {
        return isNthPrevWordBeginningOfSentence(1);
    }

    /** Whether the nearest previous word is known (a word or a sentence start). */
    public boolean isValid() {
        return mPrevWordsInfo.length > 0 && mPrevWordsInfo[0].isValid();
    }
}
