package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.content.SharedPreferences;

import history.BufferedRankStep;

import java.io.File;

/**
 * The personalisation level: which learned data may be used, the clearing of
 * learned data when the level goes down, and the touch-offset switch.
 */
public final class Personalisation {
    private Personalisation() {}

    public static final String PREF_LEVEL = "pref_personalisation_level";
    public static final String PREF_OFFSETS = "pref_personalisation_offsets";
    public static final String PREF_MONTHLY = "pref_personalisation_once_words";
    static final String PREF_APPLIED = "pref_personalisation_level_applied";
    /** The stock switch the level is read from. */
    static final String AOSP_SWITCH = "pref_key_use_personalized_dicts";

    public static final String OFF = "off";
    public static final String MYWORDS = "mywords";
    public static final String DEFAULT_LEVEL = OFF;

    /**
     * Set to "off" when the stored switch is missing; nothing in this class resets it.
     */
    public static volatile String sOursDefaulted;

    /** Level ranking: 0 for off, 2 otherwise. Higher = broader. */
    static int rank(final String level) {
        if (OFF.equals(level)) return 0;
        return 2;                                 // mywords (and any unknown level)
    }

    /** The level if it is a known one, else null. */
    static String norm(final String s) {
        if (s == null) return null;
        if (OFF.equals(s) || MYWORDS.equals(s)) return s;
        return null;
    }

    /** Applies the level stored in the personal prefs; false when they are not available. */
    public static boolean fromPrefs(final Context ctx, final SharedPreferences global, boolean inherit) {
        // Storage not ready leaves the level untouched and returns false.
        if (!OursCe.ready()) return false;
        if (OursCe.prefsInCe() && OursCe.personalPrefs() == null) return false;
        final SharedPreferences p = OursCe.personal(global);
        boolean value = false;
        // A stored value of the wrong type is read as off.
        try { value = p.getBoolean(AOSP_SWITCH, false); } catch (ClassCastException ignore) {}
        if (!p.contains(AOSP_SWITCH)) sOursDefaulted = "off";
        // The result is the switch value itself, so false also means learning was applied as off.
        return fromPrefs(p, value);
    }
    public static boolean offerOn() {
        // Offered only after a level has been applied, while it is off and Privacy does not block
        // it.
        return OursCe.ready() && known() && OFF.equals(sLevel) && !Privacy.blocked();
    }
    public static boolean turnOn() {
        final SharedPreferences p = OursCe.personalPrefs();
        if (p == null) return false;
        // Only the switch is written; this does not call setLevel.
        try { p.edit().putBoolean(AOSP_SWITCH, true).apply(); return true; }
        catch (RuntimeException ignore) { return false; }
    }

    public static boolean fromPrefs(final SharedPreferences global, final boolean inherit) {
        // The one switch drives both the level and the touch offsets.
        setLevel(inherit ? MYWORDS : OFF);
        setOffsets(inherit);
        return inherit;
    }

    /** Current level, read by the use-time gates. */
    private static volatile String sLevel = MYWORDS;

    /** Last level applied this run. Null = no level has been applied yet. */
    private static String sApplied;

    /** Applies a level; when it changed, clears what the new level no longer allows. */
    public static void setLevel(final String level) {
        final String lvl = norm(level);
        final String s = (lvl != null) ? lvl : DEFAULT_LEVEL;
        sLevel = s;
        // PLAIN and the caps file are handled on every call, even when the level is unchanged.
        BufferedRankStep.PLAIN = rank(s) >= rank(MYWORDS);
        oursDropCapsFile();
        final String prev;
        final boolean unchanged;
        // Reading and replacing sApplied under one lock lets only one of two concurrent calls with
        // the same level run the clean-up.
        synchronized (Personalisation.class) { prev = sApplied; unchanged = s.equals(prev); sApplied = s; }
        if (unchanged) return;
        // Turning learning off also turns the touch offsets off.
        if (rank(s) == 0) {
            // Offsets are turned off only when the level drops from a non-off one. A first apply
            // of off (prev null) leaves them as they are.
            if (prev != null && rank(prev) > 0) setOffsets(false);
        }
        // Cleared on every change, whichever direction the level moves.
        LateUndo.forget();
        Alternatives.forget();
        if (rank(s) == 0) {
            clearLearned();
        }
        if (rank(s) < 2) EmojiRecents.clear();
        if (rank(s) < 2) TorleMex.clear();
        // Learned next words are cleared on every level change after a level was applied, including
        // turning learning on.
        if (prev != null) NextWord.clearLearned();
    }

    public static String level() { return sLevel; }

    // Touch-offset learning has its own switch.
    private static volatile boolean sOffsets = true;
    private static Boolean sOffsetsApplied;

    public static void setOffsets(final boolean on) {
        sOffsets = on;
        // Learned offsets are cleared only when the switch actually changes to off.
        final boolean changed;
        synchronized (Personalisation.class) {
            // The first call always counts as a change, so a first call with off clears the
            // offsets.
            changed = sOffsetsApplied == null || sOffsetsApplied != on;
            sOffsetsApplied = on;
        }
        // The enabled state is pushed on every call, changed or not.
        TouchOffsets.setEnabled(on);
        if (changed && !on) TouchOffsets.clear();
    }

    /** True when touch-offset learning is on and storage is ready. */
    public static boolean offsetsOn() { return sOffsets && OursCe.ready(); }

    /** True once a level has been applied. */
    public static synchronized boolean known() { return sApplied != null; }

    // Pick gate: set by setPicked and consumed by beginLearn, which allows learning
    // words for that session only.
    private static boolean sPicked;
    private static boolean sWordsNow = true;

    public static void setPicked(final boolean picked) {
        synchronized (Personalisation.class) { sPicked = picked; }
    }

    /** Whether a pick is waiting for beginLearn; reading it does not consume it. */
    public static boolean pickPending() {
        synchronized (Personalisation.class) { return sPicked; }
    }

    /** Drops a pending pick and stops learning words for the current session. */
    public static void dropPick() {
        synchronized (Personalisation.class) { sPicked = false; }
        // Stays false until the next beginLearn.
        sWordsNow = false;
    }

    /** Session start: always consumes the pick gate; words may be learned this session
     *  only if a pick was pending, the level is mywords and storage is ready. */
    public static boolean beginLearn() {
        final boolean fire;
        // Read and cleared under one lock, so one pick opens at most one session.
        synchronized (Personalisation.class) { fire = sPicked; sPicked = false; }
        // A consumed pick still gives false when the level is off or storage is not ready.
        sWordsNow = OursCe.ready() && rank(sLevel) >= rank(MYWORDS) && fire;
        return sWordsNow;
    }

    /** Whether words may be learned now: the session gate is open, the level is
     *  mywords and storage is ready. */
    static boolean wordsNow() {
        return sWordsNow && rank(sLevel) >= rank(MYWORDS) && OursCe.ready();
    }

    // Whether learned words may be used at all: storage is ready and the level is mywords.
    static boolean wordsUsed() {
        return OursCe.ready() && rank(sLevel) >= rank(MYWORDS);
    }

    /** Makes the next setLevel run its clean-up again. */
    static void enforceAgain() { synchronized (Personalisation.class) { sApplied = null; } }

    /** Keeps learning and touch offsets off until a level is applied. */
    static void holdUntilApplied() {
        // sApplied is left as is, so a later setLevel with the last applied level skips its
        // clean-up.
        sLevel = OFF;
        sOffsets = false;
    }

    /** Deletes all learned data. */
    static void clearLearned() {
        MyWords.clear();
        // Besides the caps file, clears EmojiRecents, TorleMex and NextWord, which a lowered level
        // also clears.
        oursDropCapsFile();
        UserDictWords.clearStrip();
        Alternatives.forget();
        EmojiRecents.clear();
        EmojiDial.clear();
        LateUndo.forget();
        History.clear();
        NextWord.clearLearned();
        EmojiSuggest.clearLearned();
        TorleMex.clear();
        ABTests.clear();
    }

    /** Clears learned data and the touch offsets. */
    public static void clearAll() {
        clearLearned();
        TouchOffsets.clear();
    }

    /** Plain-language description of what is learned, for the settings page. */
    public static String describe(final Context context) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Level: ").append(label(sLevel)).append("\n\n");
        sb.append(History.describe(context)).append('\n');
        // Uses the raw switch, not offsetsOn(), so storage readiness does not change the text.
        if (sOffsets) {
            sb.append("Finger positions (key offsets, in keys; + = right / below the key centre)\n")
                    .append(TouchOffsets.describe()).append("\nlong = slow average, recalculated every 500 touches and moved live by the touches since.\n");
        } else {
            sb.append("Finger positions: off\n");
        }
        if (rank(sLevel) >= rank(MYWORDS)) sb.append('\n').append(ABTests.describe());
        return sb.toString();
    }

    static String label(final String level) {
        // Every level other than off is described as my words.
        if (rank(level) != 0) return "My words: uncommon words you type out or pick in the suggestions"
                + " (never common words, word pairs, or anything from password or incognito fields)";
        return "Off";
    }

    private static void oursDropCapsFile() {
        final File files = OursCe.filesDir(OursCe.app());
        if (files != null) {
            // Delete failures are ignored, and a leftover .tmp file is removed too.
            new File(files, "capsapps.txt").delete();
            new File(files, "capsapps.txt.tmp").delete();
        }
    }
}
