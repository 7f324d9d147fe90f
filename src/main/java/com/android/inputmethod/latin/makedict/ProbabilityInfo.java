package com.android.inputmethod.latin.makedict;

public final class ProbabilityInfo {
    /** 0-255, -1 for a word that is absent. */
    public final int mProbability;

    public ProbabilityInfo(final int probability) {
        mProbability = probability;
    }
}
