package com.android.inputmethod.latin.makedict;

import java.util.List;

/** One dictionary entry and its flags. */
public final class WordProperty {
    public final String mWord;
    public final ProbabilityInfo mProbabilityInfo;
    /** Words that the entry is a shortcut for; null when none. */
    public final List<String> mShortcutTargets;
    /** The sentence-start pseudo entry; never a word built by this constructor. */
    public final boolean mIsBeginningOfSentence = false;
    public final boolean mIsNotAWord;
    public final boolean mIsPossiblyOffensive;

    public WordProperty(final String word, final ProbabilityInfo probabilityInfo,
            final List<String> shortcutTargets, final boolean isNotAWord,
            final boolean isPossiblyOffensive) {
        mWord = word;
        mProbabilityInfo = probabilityInfo;
        mShortcutTargets = shortcutTargets;
        mIsNotAWord = isNotAWord;
        mIsPossiblyOffensive = isPossiblyOffensive;
    }
}
