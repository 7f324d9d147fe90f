package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.SuggestedWords;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** Keeps the user's own words from being corrected away. */
public final class KeepOwn {
    private KeepOwn() {}

    /**
     * Reorders the suggestions so an own word matching the typed text comes first; returns whether
     * the list may still autocorrect.
     */
    public static boolean guard(final String typed, final List<SuggestedWords.SuggestedWordInfo> pile,
            final Locale locale) {
        try {
            return decide(typed, pile, w -> isOwn(w, locale),
                    w -> !MyWords.isBlocked(w)
                            && (History.prob(locale, w) >= 0
                            || KeepTyped.keptNow(w)));
        } catch (final RuntimeException e) {
            // On failure the list is left as it stands, and autocorrect is allowed whenever there
            // is something to offer.
            return pile != null && !pile.isEmpty();
        }
    }

    /** Whether the word is the user's own, without a suggestion list. */
    public static boolean isOwnWord(final String word, final Locale locale) {
        try {
            return word != null && !word.isEmpty() && !MyWords.isBlocked(word)
                    && (History.prob(locale, word) >= 0
                    || KeepTyped.keptNow(word));
        } catch (final RuntimeException e) {
            return false;
        }
    }

    private static boolean isOwn(final SuggestedWords.SuggestedWordInfo w, final Locale locale) {
        if (w == null || w.mWord == null || MyWords.isBlocked(w.mWord))
            return false;
        // From the user dictionary, from history, or kept as typed.
        return w.mSourceDict != null && "user".equals(w.mSourceDict.mDictType)
                || History.prob(locale, w.mWord) >= 0
                || KeepTyped.keptNow(w.mWord);
    }

    /**
     * If the top suggestion differs from the typed word: returns false when the typed word is
     * endorsed, otherwise moves the first matching own suggestion to the top.
     */
    static boolean decide(final String typed, final List<SuggestedWords.SuggestedWordInfo> pile,
            final Predicate<SuggestedWords.SuggestedWordInfo> own,
            final Predicate<String> endorsed) {
        if (typed == null || typed.isEmpty() || pile == null || pile.isEmpty())
            return pile != null && !pile.isEmpty();
        final SuggestedWords.SuggestedWordInfo first = pile.get(0);
        // Case is ignored here, so "Paris" on top of typed "paris" counts as already matching.
        if (first == null || first.mWord == null || first.mWord.equalsIgnoreCase(typed))
            return true;
        // An endorsed typed word blocks autocorrect without reordering the list.
        if (endorsed.test(typed))
            return false;
        // Starts at 1 because index 0 is already known not to match.
        for (int i = 1; i < pile.size(); i++) {
            final SuggestedWords.SuggestedWordInfo w = pile.get(i);
            if (w != null && w.mWord != null && w.mWord.equalsIgnoreCase(typed) && own.test(w)) {
                // Move it to the front; the rest keep their order.
                pile.add(0, pile.remove(i));
                return true;
            }
        }
        // With no own match, the list is unchanged and autocorrect stays allowed.
        return true;
    }
}
