package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.SuggestedWords;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the word split off the typed text as an extra suggestion chip and remembers what a tap on it replaces.
 */
public final class SplitTyped {
    private SplitTyped() {}

    private static SuggestedWords.SuggestedWordInfo sChip;
    private static int sStart = -1; // start of the committed part
    private static String sCommitted; // part already in the editor
    private static String sTyped; // word the chip offers

    public static synchronized void place(final ArrayList<SuggestedWords.SuggestedWordInfo> mainItems,
            final int typedLen, final int cursorPos, final CharSequence textBeforeCursor) {
        // Any previous chip is dropped first, so a chip never outlives the list it was placed in,
        // even when this call places none.
        forget(); // shown → re-armed; suppressed → stays disarmed
        if (mainItems == null || mainItems.isEmpty() || textBeforeCursor == null
                || !Alternatives.recording()) return;
        final Object[] split = Alternatives.splitTyped(mainItems.get(0).mWord, cursorPos - typedLen);
        if (split == null) return;
        final String committed = (String) split[0];
        final String typed = (String) split[1];
        final int start = (Integer) split[2];
        // A blocked word is never offered, even when everything else fits.
        if (typed == null || typed.isEmpty() || MyWords.isBlocked(typed)) return; // block wins
        // The split must end exactly at the cursor and match the text already in the editor, or a
        // tap would replace the wrong text.
        if (!fits(textBeforeCursor.toString(), committed, start, cursorPos)) return;
        for (final SuggestedWords.SuggestedWordInfo info : mainItems)
            if (typed.equals(info.mWord)) return; // already a real candidate
        // score 18, kind 9, no index, no confidence
        sChip = new SuggestedWords.SuggestedWordInfo(typed, "",
                18,
                SuggestedWords.SuggestedWordInfo.KIND_RESUMED,
                Dictionary.DICTIONARY_RESUMED, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
                SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE);
        sStart = start;
        sCommitted = committed;
        sTyped = typed;
        mainItems.add(slot(mainItems.size()), sChip);
    }

    /**
     * True when the text before the cursor ends with {@code committed}, which runs from {@code start} up to the cursor, and no letter comes right before it.
     */
    static boolean fits(final String textBeforeCursor, final String committed, final int start,
            final int cursorPos) {
        if (textBeforeCursor == null || committed == null
                || !textBeforeCursor.endsWith(committed) || start + committed.length() != cursorPos)
            return false; // not the single-space compound context
        // The index of the character right before committed. "so foot" with start 3 and cursor 7
        // looks at the space and fits; "sofoot" looks at "o" and does not.
        final int before = textBeforeCursor.length() - committed.length() - 1;
        return before < 0 || !Character.isLetter(textBeforeCursor.charAt(before)); // no preceding word
    }

    // Index the chip is inserted at: SLOT, or CENTRE/the end of a shorter list.
    static final int CENTRE = 1;
    public static final int SLOT = 2;
    static int slot(final int size) {
        // Sizes 0, 1 and 2 or more give index 0, 1 and 2, so the index always lies within the
        // list.
        if (size >= SLOT)
            return SLOT;
        return Math.min(CENTRE, size);
    }

    /** Moves the item at {@code from} to {@link #SLOT}; false when the list is too short or the index doesn't allow it. */
    static <T> boolean moveLeft(final List<T> items, final int from) {
        if (items == null || from < 1 || from >= items.size()) return false;
        // The list must be longer than SLOT. When from is 1, the removal shifts the items down and
        // the item ends up one place to the right.
        if (from == SLOT || items.size() <= SLOT) return false;
        items.add(SLOT, items.remove(from));
        return true;
    }

    /** True when {@code info} is the placed chip. */
    public static synchronized boolean isTap(final SuggestedWords.SuggestedWordInfo info) {
        // Unlike ReplacedWord.isTap, this does not disarm; take() does.
        return info != null && info == sChip;
    }

    /** Returns [committed, typed, start] for the replacement and disarms the chip; null when none is placed. */
    public static Object[] take() {
        // Reading and disarming under one lock means a chip is handed out for replacement at most
        // once.
        synchronized (SplitTyped.class) {
            if (sChip == null) return null;
            final Object[] out = new Object[] { sCommitted, sTyped, sStart };
            forget();
            return out;
        }
    }

    public static synchronized void forget() {
        sChip = null;
        sStart = -1;
        sCommitted = null;
        sTyped = null;
    }
}
