package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.SuggestedWords;

import java.util.List;

/**
 * Undo chip offered after a word has been replaced. Placing the chip currently only disarms any previous one.
 */
public final class ReplacedWord {
    static final boolean CHIP = false;

    private ReplacedWord() {}

    /**
     * The chip offered last; compared by identity, so only that exact instance counts as a tap.
     */
    private static SuggestedWords.SuggestedWordInfo sUndo;

    public static synchronized void place(List<SuggestedWords.SuggestedWordInfo> suggestions, int sticky) {
        place(suggestions, sticky, 0);
    }

    private static void place(List<SuggestedWords.SuggestedWordInfo> suggestions, int sticky, int slot) {
        sUndo = null;
    }

    /**
     * Places the chip when a recorrect is armed at the same cursor position; otherwise disarms it.
     */
    public static synchronized void placeResumed(List<SuggestedWords.SuggestedWordInfo> suggestions, int cursor) {
        Recorrect.Armed a = Recorrect.armed();
        // Only a recorrect armed at this very cursor keeps a chip; slot 1 is asked for when there
        // is more than one suggestion, else slot 0.
        if (a != null && a.cursor == cursor) place(suggestions, -1, (suggestions != null && suggestions.size() > 1) ? 1 : 0);
        else sUndo = null;
    }

    public static synchronized boolean isTap(SuggestedWords.SuggestedWordInfo info) {
        // A hit disarms the chip, so a second tap on the same instance returns false.
        boolean hit = info != null && info == sUndo;
        if (hit) sUndo = null;
        return hit;
    }

    static synchronized void forget() {
        sUndo = null;
    }
}
