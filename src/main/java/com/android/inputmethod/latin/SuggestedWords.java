package com.android.inputmethod.latin;

import java.util.ArrayList;

/** The list shown on the suggestion strip. Index 0 is the typed word; index 1 the auto-correction, if any. */
public final class SuggestedWords {
    public final boolean mTypedWordValid;
    public final boolean mWillAutoCorrect;
    /** 1 typing, 3 a gesture: the strip leaves out a gesture list's typed word (index 0). */
    public final int mInputStyle;
    private final boolean mIsPrediction;
    private final ArrayList<SuggestedWordInfo> mSuggestedWordInfoList;

    /** @param isPrediction the words follow the previous ones; nothing was typed */
    public SuggestedWords(final ArrayList<SuggestedWordInfo> suggestedWordInfoList,
            final boolean typedWordValid, final boolean willAutoCorrect, final boolean isPrediction) {
        this(suggestedWordInfoList, typedWordValid, willAutoCorrect, isPrediction, 1);
    }

    /** @param inputStyle 1 typing, 3 a gesture */
    public SuggestedWords(final ArrayList<SuggestedWordInfo> suggestedWordInfoList,
            final boolean typedWordValid, final boolean willAutoCorrect, final boolean isPrediction,
            final int inputStyle) {
        mInputStyle = inputStyle;
        mSuggestedWordInfoList = suggestedWordInfoList;
        mTypedWordValid = typedWordValid;
        mWillAutoCorrect = willAutoCorrect;
        mIsPrediction = isPrediction;
    }

    public int size() {
        return mSuggestedWordInfoList.size();
    }

    public boolean isEmpty() {
        return mSuggestedWordInfoList.isEmpty();
    }

    public boolean isPrediction() {
        return mIsPrediction;
    }

    public String getWord(final int index) {
        return mSuggestedWordInfoList.get(index).mWord;
    }

    public SuggestedWordInfo getInfo(final int index) {
        return mSuggestedWordInfoList.get(index);
    }

    /**
     * One suggestion. Its kind is the low byte of {@link #mKindAndFlags}; higher bits are flags
     * (bit 28 marks a rule's replacement added at the top score). Kinds as the code uses them:
     * 0, 1 and 2 single words the context may re-score (1 also a word re-added by a rule, or two
     * words split at a space), 3 a fix that goes first, 7 a shortcut, 8 a prediction, 9 resumed.
     */
    public static final class SuggestedWordInfo {
        public static final int NOT_AN_INDEX = -1;
        public static final int NOT_A_CONFIDENCE = -1;
        private static final int KIND_MASK = 0xFF;
        public static final int KIND_HARDCODED = 5;
        public static final int KIND_RESUMED = 9;

        public final String mWord;
        public final String mPrevWordsContext;
        public final int mScore;
        public final int mKindAndFlags;
        /** Null when the source is unknown. */
        public final Dictionary mSourceDict;
        /** The touch where a second word starts, or {@link #NOT_AN_INDEX}. */
        public final int mIndexOfTouchPointOfSecondWord;
        public final int mAutoCommitFirstWordConfidence;

        public SuggestedWordInfo(final String word, final String prevWordsContext, final int score,
                final int kindAndFlags, final Dictionary sourceDict,
                final int indexOfTouchPointOfSecondWord, final int autoCommitFirstWordConfidence) {
            mWord = word;
            mPrevWordsContext = prevWordsContext;
            mScore = score;
            mKindAndFlags = kindAndFlags;
            mSourceDict = sourceDict;
            mIndexOfTouchPointOfSecondWord = indexOfTouchPointOfSecondWord;
            mAutoCommitFirstWordConfidence = autoCommitFirstWordConfidence;
        }

        public int getKind() {
            return mKindAndFlags & KIND_MASK;
        }

        public boolean isKindOf(final int kind) {
            return getKind() == kind;
        }
    }
}
