package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.SuggestedWords;

import java.util.List;

/**
 * OURs edit-chip session: an Undo/Redo chip in the suggestion strip.
 *
 * <p>A deleted selection, or a repeated deletion that removed at least two words
 * of the open run, arms a backup of the removed text. The chip offers it back
 * for ten seconds; a successful undo turns it into Redo. Pure state: callers
 * pass the current time.
 */
public final class EditUndo {

    /** The chip word for re-applying the one saved edit. */
    public static final String REDO = "Redo";

    /** The chip word for undo. */
    public static final String UNDO = "Undo";

    /** A chip's backup lives this many milliseconds. */
    public static final long LIFE_MS = 10000;

    /** The longest run text the session will keep, in characters. */
    public static final int RUN_TEXT = 1000;

    /** What a chip tap means. */
    public static final int NONE = 0;
    public static final int DO_UNDO = 1;
    public static final int DO_REDO = 2;
    public static final int STALE = 3;

    /** The armed backup; null when none is. */
    private static String sText;
    private static int sPos = -1;
    private static boolean sSelection;
    private static boolean sRedo;
    private static long sArmedAt;
    /** Bumped on every chip lifecycle, for chip-value caches. */
    private static int sStamp;
    /** The chip for the backup above. */
    private static SuggestedWords.SuggestedWordInfo sChip;

    /** Where the open deletion run started; -1 when none. */
    private static int sRunStart = -1;
    /** The run's text, at most RUN_TEXT characters, newest-last. */
    private static String sRunText;
    /** Whether the run has seen a repeated deletion. */
    private static boolean sRunRepeat;

    private EditUndo() {
    }

    /**
     * Call before a backspace removes characters. A {@code plain} deletion drops
     * the chip and any open run, then opens a new run at {@code position} with the
     * given text, unless the field is hidden. Any other deletion continues the open
     * run and drops a selection chip.
     *
     * @param repeated the deletion comes from a repeated key.
     */
    public static synchronized void beforeDelete(final boolean plain, final boolean repeated,
            final int position, final CharSequence text, final boolean hidden) {
        if (plain) {
            forget();
            // Hidden fields keep no run text.
            if (!hidden && position >= 0 && text != null) {
                sRunStart = position;
                final int len = text.length();
                sRunText = (len > RUN_TEXT)
                        ? text.subSequence(len - RUN_TEXT, len).toString() : text.toString();
                sRunRepeat = repeated;
            }
        } else {
            if (sText != null && sSelection) {
                dropChip(); // the text under the backup has changed; its chip is gone
            }
            sRunRepeat = sRunRepeat || repeated;
        }
    }

    /** Arm an Undo chip for an explicit selection from {@code start} to {@code end}. */
    public static synchronized boolean armSelection(final CharSequence selectedText,
            final int start, final int end, final boolean hidden, final long now) {
        endRun(); // a selection/stray edit ends the current deletion run
        dropChip(); // whatever was there described a now-superseded edit

        if (hidden || selectedText == null || start < 0 || end <= start) return false;
        // The text must span exactly the selection.
        if (selectedText.length() != end - start) return false;

        arm(selectedText.toString(), start, true, now);
        return true;
    }

    /**
     * Call after the backspace's characters are gone. Arms a chip when a repeated
     * deletion removed at least two words of the open run.
     *
     * @param count how many characters the deletion removed.
     * @return true when it armed a brand-new chip (the caller surfaces it).
     */
    public static synchronized boolean afterDelete(final int commit, final int count,
            final boolean hidden, final long now) {
        if (sRunText == null || sRunStart < 0) return false;
        // A hidden field or a cursor past the run's start ends the run and its chip.
        if (hidden || commit < 0 || commit > sRunStart) {
            endRun();
            dropChip();
            return false;
        }
        final int lead = sRunStart - commit;
        if (!sRunRepeat || count < 2 || lead <= 0 || lead > sRunText.length()) {
            return false;
        }
        final String text = sRunText.substring(sRunText.length() - lead);
        // Only a removal of at least two words arms a chip.
        if (words(text) < 2) return false;
        final boolean fresh = sText == null;
        arm(text, commit, false, fresh ? now : sArmedAt);
        return fresh;
    }

    private static void arm(final String text, final int position, final boolean selection,
            final long now) {
        sText = text;
        sPos = position;
        sSelection = selection;
        sRedo = false;
        sArmedAt = now;
        sStamp++;
    }

    /** Whitespace-separated pieces that contain a letter or digit. */
    public static int words(final CharSequence text) {
        int count = 0;
        boolean inWord = false;
        boolean hadAlnum = false;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || Character.isWhitespace(text.charAt(i))) {
                if (inWord && hadAlnum) count++;
                inWord = false;
                hadAlnum = false;
                continue;
            }
            inWord = true;
            if (Character.isLetterOrDigit(text.charAt(i))) hadAlnum = true;
        }
        return count;
    }

    public static synchronized boolean armed(final long now) {
        if (sText != null && now - sArmedAt >= LIFE_MS) dropChip();
        return sText != null;
    }

    /** The current chip lifecycle generation. */
    public static synchronized int stamp() {
        return sStamp;
    }

    /** Whether the given generation has timed out of its ten seconds. */
    public static synchronized boolean expired(final int stamp, final long now) {
        return sText != null && stamp == sStamp && now - sArmedAt >= LIFE_MS;
    }

    public static synchronized boolean redo() {
        return sRedo;
    }

    public static synchronized boolean selection() {
        return sSelection;
    }

    public static synchronized String text() {
        return sText;
    }

    public static synchronized int pos() {
        return sPos;
    }

    /** A successful undo flips the chip to Redo for the same backup. */
    public static synchronized void undone(final long now) {
        sRedo = true;
        sArmedAt = now; // the re-do window starts fresh
        sStamp++;
    }

    /** Insert the current chip, if any, at the given position of a chip list. */
    public static synchronized void place(final List<SuggestedWords.SuggestedWordInfo> list,
            final int at) {
        if (list == null || !armed(System.currentTimeMillis())) return;
        final SuggestedWords.SuggestedWordInfo chip =
                new SuggestedWords.SuggestedWordInfo(sRedo ? REDO : UNDO, "",
                        list.isEmpty() ? 0 : list.get(list.size() - 1).mScore,
                        SuggestedWords.SuggestedWordInfo.KIND_RESUMED,
                        Dictionary.DICTIONARY_RESUMED,
                        SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
                        SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE);
        list.add(Math.min(at, list.size()), chip);
        sChip = chip;
    }

    /**
     * Consume a chip tap.
     *
     * @return NONE (not the chip's tap), STALE, DO_UNDO or DO_REDO.
     */
    public static synchronized int tap(final SuggestedWords.SuggestedWordInfo info) {
        if (info == null || info != sChip) return NONE;
        sChip = null;
        if (!armed(System.currentTimeMillis())) return STALE;
        return sRedo ? DO_REDO : DO_UNDO;
    }

    private static void endRun() {
        sRunStart = -1;
        sRunText = null;
        sRunRepeat = false;
    }

    private static void dropChip() {
        sText = null;
        sPos = -1;
        sSelection = false;
        sRedo = false;
        sStamp++;
    }

    /** Drop everything: chip and open run. */
    public static synchronized void forget() {
        endRun();
        dropChip();
    }
}
