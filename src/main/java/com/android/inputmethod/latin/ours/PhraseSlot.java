package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.SuggestedWords;

import java.util.List;

/**
 * An extra strip entry for the two-word phrase the recorrector proposed: the
 * previous word and the current one, joined by a space. The strip is extended by
 * one entry rather than changing its display code.
 */
public final class PhraseSlot {

    /** The entry placed last, for isTap. */
    private static SuggestedWords.SuggestedWordInfo sShown;

    private PhraseSlot() {}

    /**
     * Places the phrase right after the typed word, or after the first entry
     * when the typed word is hidden.
     */
    public static synchronized void place(List<SuggestedWords.SuggestedWordInfo> top, int cap) {
        // Cleared first so a strip built without a phrase never reports a tap on an older entry.
        sShown = null;
        final Recorrect.Phrase p = Recorrect.phrase();
        if (top == null || p == null || !OursCe.ready() || Privacy.blocked()) return;
        if (MyWords.blockedAny(p.prev, p.now)) return;
        final String glyph = p.prev + " " + p.now;
        final int wordPos = EmojiSuggest.typedWordHidden(cap) ? 1 : 0;
        final int at = wordPos + 1;
        // add(at) needs at least at entries; with the typed word hidden, at is 2.
        if (top.size() < at) return;
        // scored like the last entry on the strip
        final SuggestedWords.SuggestedWordInfo slot =
                new SuggestedWords.SuggestedWordInfo(glyph, "",
                        top.isEmpty() ? 0 : top.get(top.size() - 1).mScore,
                        SuggestedWords.SuggestedWordInfo.KIND_RESUMED, Dictionary.DICTIONARY_RESUMED,
                        SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
                        SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE);
        top.add(at, slot);
        sShown = slot;
    }

    /** A strip press: did it land on the placed entry? Consumes it. */
    public static synchronized boolean isTap(SuggestedWords.SuggestedWordInfo info) {
        // Compared by identity: only the object placed here counts, not another entry with the
        // same word.
        final boolean tap = info != null && info == sShown;
        if (tap) sShown = null;
        return tap;
    }

    /** Drops the placed entry and the phrase it came from. */
    static synchronized void forget() { sShown = null; Recorrect.dropPhrase(); }
}
