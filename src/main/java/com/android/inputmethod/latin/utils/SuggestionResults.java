package com.android.inputmethod.latin.utils;

import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;

import java.util.ArrayList;
import java.util.TreeSet;

/** A dictionary's results, best score first, at most the given number. */
public final class SuggestionResults extends TreeSet<SuggestedWordInfo> {
    /** The results as the engine gave them, kept aside by whoever fills this. */
    public final ArrayList<SuggestedWordInfo> mRawSuggestions = new ArrayList<>();
    public final boolean mIsBeginningOfSentence;
    public final boolean mFirstSuggestionExceedsConfidenceThreshold;
    private final int mCapacity;

    public SuggestionResults(final int capacity, final boolean isBeginningOfSentence,
            final boolean firstSuggestionExceedsConfidenceThreshold) {
        // Higher score first; equal scores by word, so one word at one score is kept once.
        super((a, b) -> a.mScore != b.mScore ? Integer.compare(b.mScore, a.mScore)
                : a.mWord.compareTo(b.mWord));
        mCapacity = capacity;
        mIsBeginningOfSentence = isBeginningOfSentence;
        mFirstSuggestionExceedsConfidenceThreshold = firstSuggestionExceedsConfidenceThreshold;
    }

    @Override
    public boolean add(final SuggestedWordInfo info) {
        if (!super.add(info)) {
            return false;
        }
        if (size() > mCapacity) {
            return pollLast() != info;
        }
        return true;
    }
}
