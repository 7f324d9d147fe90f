/*
 * Remembers recent autocorrections, each as the typed letters and the text committed for them, in
 * a ring of at most RING entries with the newest first. onCommit adds an entry for each decided
 * word and removes one when the user commits that typed form; beforeDelete removes the entry whose
 * committed text, split at a space, straddles the cursor with that space right before it. Private
 * commits or deletes, or Personalisation reporting that words are not used, clear the ring
 * instead. All ring access goes through synchronized static methods.
 */
package com.android.inputmethod.latin.ours;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

public final class LateUndo {

    /**
     * Kind codes read by onCommit; only DECIDED_WORD adds an entry.
     */
    static final int MANUAL_PICK = 1;
    static final int DECIDED_WORD = 2;

    static final int USER_TYPED_WORD = 0;

    public static final int RING = 8;

    static final class Change {
        final String typed;
        final String committed;

        Change(final String typed, final String committed) {
            this.typed = typed;
            this.committed = committed;
        }
    }

    private static final ArrayDeque<Change> sRing = new ArrayDeque<>();

    private LateUndo() {}

    /**
     * Keeps only changes whose typed form is all letters and differs from the committed text
     * beyond letter case: "teh" to "the" is stored, "Teh" to "teh" and "it's" to "its" are not.
     * Going past RING drops the oldest entry.
     */
    static synchronized void record(final String typed, final String committed) {
        if (typed == null || committed == null || typed.isEmpty()
                || typed.equalsIgnoreCase(committed)) {
            return;
        }
        for (int i = 0; i < typed.length(); i++) {
            if (!Character.isLetter(typed.charAt(i))) {
                return;
            }
        }
        sRing.addFirst(new Change(typed, committed));
        while (sRing.size() > RING) {
            sRing.removeLast();
        }
    }

    /**
     * Removes the newest entry whose typed form matches ignoring case and returns its stored
     * spelling, or null.
     */
    static synchronized String matchTyped(final String typed) {
        if (typed == null || typed.isEmpty()) {
            return null;
        }
        final Iterator<Change> newest = sRing.iterator();
        while (newest.hasNext()) {
            final Change change = newest.next();
            if (change.typed.equalsIgnoreCase(typed)) {
                newest.remove();
                return change.typed;
            }
        }
        return null;
    }

    static synchronized String deletesInsertedSpace(final CharSequence before,
                                                    final CharSequence after) {
        if (before == null || before.length() == 0
                || before.charAt(before.length() - 1) != ' ') {
            return null;
        }
        final String b = before.toString();
        final String a = after == null ? "" : after.toString();
        final Iterator<Change> newest = sRing.iterator();
        while (newest.hasNext()) {
            final Change change = newest.next();
            final String committed = change.committed;
            int gap = committed.indexOf(' ');
            // A space at index 0 is never a split point, so head always holds at least one
            // character before its space.
            while (gap > 0) {

                final String head = committed.substring(0, gap + 1);
                final String tail = committed.substring(gap + 1);

                if (b.endsWith(head) && a.startsWith(tail)) {

                    final int reconstitutedStart = b.length() - head.length();
                    final boolean atBoundary = reconstitutedStart <= 0
                            || !Character.isLetter(b.charAt(reconstitutedStart - 1));
                    final boolean afterBoundary = a.length() <= tail.length()
                            || !Character.isLetter(a.charAt(tail.length()));
                    if (atBoundary && afterBoundary) {
                        newest.remove();
                        return change.typed;
                    }
                }
                gap = committed.indexOf(' ', gap + 1);
            }
        }
        return null;
    }

    static synchronized void clear() {
        sRing.clear();
    }

    public static void forget() {
        clear();
        KeepTyped.forget();
    }


    private static boolean wordsLevel() {
        return Personalisation.wordsUsed();
    }

    /**
     * The locale is not read; a private commit, or one while word use is off, wipes the whole
     * ring.
     */
    public static void onCommit(final int kind, final CharSequence typed,
                                final String committed, final Locale locale,
                                final boolean private_) {
        if (private_ || !wordsLevel()) {
            clear();
            return;
        }
        if (kind == DECIDED_WORD) {
            record(typed == null ? null : typed.toString(), committed);
        } else if (kind == MANUAL_PICK || kind == USER_TYPED_WORD) {
            matchTyped(committed);
        }
    }

    public static void beforeDelete(final CharSequence before, final CharSequence after,
                                    final Locale locale, final boolean private_) {
        if (private_ || !wordsLevel()) {
            clear();
            return;
        }
        deletesInsertedSpace(before, after);
    }
}
