/*
 * Holds two self-tuning values. Each is picked from a three-entry array by the current index of a
 * Lean. Readers get the default entry while on() is false, and the live entry otherwise. T1
 * outcomes arrive one word at a time through t1Word. T2 outcomes pass through three steps:
 * t2Verdict records the last decision, committed turns it into a Pending once a commit replaces
 * that exact text, and a later commit or a matching revert settles it through finish, which votes.
 * All state is static and guarded by the class monitor. The Leans are read from disk once per run,
 * and every 25th change triggers a save that writes a temp file and renames it.
 */
package com.android.inputmethod.latin.ours;

import abtest.Lean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Two self-tuning parameters, each with three arms around a default: T1 is the
 * share of the learned finger shift that is applied, T2 is the autocorrect bar.
 * Each keeps a {@link Lean} over its arms and is nudged by what the user keeps,
 * undoes or fixes. Learning runs only while Personalized suggestions is on and
 * nothing is blocked by privacy; the state is one small file that
 * {@link #clear()} deletes.
 */
public final class ABTests {

    private ABTests() {
    }

    /**
     * Lives in the directory from dir(); clear() deletes it and its ".tmp" sibling.
     */
    static final String FILE = "ab-tests.txt";
    /**
     * Must equal the file's first line exactly, or ensureLoaded ignores the whole file.
     */
    static final String MAGIC = "abtests 1";

    // One format version per dimension; lines with another version are ignored.
    static final int VER_T1 = 1;
    static final int VER_T2 = 1;

    static final boolean T2_LEANS = false;
    // Vote weight of an explicit undo.
    static final int UNDO_WEIGHT = 2;

    // Share of the learned finger shift that is applied.
    public static final double[] ARMS_T1 = { 0.0, 0.5, 1.0 };
    /**
     * Index into ARMS_T1, so the default applies the full shift, 1.0.
     */
    public static final int DEFAULT_T1 = 2;

    // Autocorrect bar: higher corrects less.
    public static final double[] ARMS_T2 = { 1.5, 2.0, 2.5 };
    /**
     * Index into ARMS_T2, so the default bar is 2.0.
     */
    public static final int DEFAULT_T2 = 1;

    private static final Lean T1;
    private static final Lean T2;

    static {
        // Both Leans are built with three arms and their default index; fromLine or reset may
        // later replace their state.
        T1 = new Lean(ARMS_T1.length, DEFAULT_T1);
        T2 = new Lean(ARMS_T2.length, DEFAULT_T2);
    }

    /**
     * Checked at every entry point, so turning the setting off stops learning at once; the stored
     * file stays until clear().
     */
    static boolean on() {
        return Personalisation.wordsUsed() && !Privacy.blocked();
    }

    public static double t1Strength() {
        // While off, the default is returned without loading anything or taking the lock.
        if (!on()) return ARMS_T1[DEFAULT_T1];
        synchronized (ABTests.class) {
            ensureLoaded();
            return ARMS_T1[T1.cur()];
        }
    }

    /**
     * Scores one word's taps. {@code arms[arm][letter]} is the key that arm
     * would have picked for that letter (negative for none), and
     * {@code contradictions[letter]} the key the user meant. The live arm
     * counts its misses; each neighbour arm gets a vote on every letter where
     * it picked a different key than the live arm.
     */
    static void t1Word(final int[][] arms, final int[] contradictions) {
        // The early return comes before the lock, so nothing is counted or saved.
        if (!on() || arms == null || contradictions == null) return;
        synchronized (ABTests.class) {
            ensureLoaded();
            final int cur = T1.cur();
            int verdicts = 0, contradicted = 0;
            for (int i = 0; i < contradictions.length; i++) {
                // Needs arms to have a row for the live arm and for each neighbour, each at least
                // as long as contradictions; otherwise an ArrayIndexOutOfBoundsException is
                // thrown.
                final int row = arms[cur][i];
                if (row < 0) continue; // no tap in this letter slot, nothing observed
                verdicts++;
                if (row != contradictions[i]) contradicted++;
                for (int d = 0; d < 2; d++) {
                    final int n = T1.neighbour(d);
                    if (n < 0) continue; // no neighbour past the end
                    final int nRow = arms[n][i];
                    if (nRow == row || nRow < 0) continue; // same key, or no key from the neighbour
                    // Example: live picked key 5, neighbour picked 7. If the user meant 7, the
                    // vote is +1; if 5, it is -1; if 9, both were wrong and a 0 vote is still
                    // cast.
                    final int vote = nRow == contradictions[i] ? 1
                            : row == contradictions[i] ? -1 : 0;
                    T1.vote(d, vote, 1);
                }
            }
            // One summary per word: 5 counted letters with 1 miss gives live(5, 1). Then decide
            // runs once, and the change counts toward the next save.
            T1.live(verdicts, contradicted);
            T1.decide();
            changed();
        }
    }

    public static double t2Bar() {
        // Same pattern as t1Strength: the default while off, the live arm's bar otherwise.
        if (!on()) return ARMS_T2[DEFAULT_T2];
        synchronized (ABTests.class) {
            ensureLoaded();
            return ARMS_T2[T2.cur()];
        }
    }

    // ---------------------------------------------------------------------
    // The pending verdict: the last word the bar decided on, kept until the
    // next commit or an undo settles it.
    // ---------------------------------------------------------------------

    static final class Pending {
        String typed;        // the exact text we saw
        String cand;         // what the bar would rewrite to
        double margin;       // score gap that is compared against the bar
        String committed;    // what the user left behind (revised as the commit mutates)
        String liveOut;      // what the live bar let through
        boolean undone;      // explicit undo fired
        boolean fixed;       // user committed a different word than we wrote
    }

    /**
     * The latest decision, not yet tied to a commit. Every commit and every off or invalid call
     * clears it, so it can pair with one commit at most.
     */
    private static String sTyped, sCand;
    private static double sMargin;
    /**
     * At most one word awaits settling at a time.
     */
    private static Pending sPending;

    public static void t2Verdict(final String typed, final String cand,
            final double margin) {
        // A NaN margin is rejected because every comparison with NaN is false, which would always
        // send the word to the typed side.
        if (!on() || typed == null || cand == null || Double.isNaN(margin)) {
            synchronized (ABTests.class) {
                sTyped = sCand = null;
            }
            return;
        }
        synchronized (ABTests.class) {
            // Overwrites any earlier decision that no commit consumed; only the latest counts.
            sTyped = typed;
            sCand = cand;
            sMargin = margin;
        }
    }

    /**
     * @param committed the word the user left behind.
     * @param expected the text this commit replaces; only a match with the
     *     last verdict's typed text starts a new pending verdict.
     * @param liveIsOutput lets a commit of the pending word be taken as a
     *     revision of it instead of a new word.
     */
    public static void committed(final String committed, final String expected,
            final boolean liveIsOutput) {
        synchronized (ABTests.class) {
            if (!on()) {
                // Off: everything is dropped unsettled, so no vote is cast.
                dropAll();
                return;
            }
            final Pending p = sPending;
            // The same word coming back is a revision of the pending verdict,
            // not a second decision; a different word marks it as fixed.
            if (p != null && liveIsOutput && expected != null
                    && expected.equalsIgnoreCase(p.committed)) {
                // Example: the pending committed text is "teh", expected is "teh" and the new
                // commit is "the". Committed becomes "the" and fixed is set. "TEH" would change
                // nothing. The pending stays open either way.
                if (committed != null && !committed.equalsIgnoreCase(p.committed)) {
                    p.committed = committed;
                    p.fixed = true;
                }
                // The current decision is consumed, so a revision never also starts a new pending
                // word.
                sTyped = sCand = null;
                return;
            }
            // Any other commit first settles the old pending with whatever committed, undone and
            // fixed it holds.
            if (p != null) finish(p);
            sPending = null;

            // Case-sensitive, unlike the revision check above: the last verdict's typed text must
            // equal exactly the text being replaced.
            if (sTyped == null || expected == null || !sTyped.equals(expected)
                    || committed == null) {
                sTyped = sCand = null;
                return;
            }
            final Pending pending = new Pending();
            pending.typed = sTyped;
            pending.cand = sCand;
            pending.margin = sMargin;
            pending.committed = committed;
            // What the live bar let through: the candidate when the margin
            // clears it, else the typed text.
            pending.liveOut = pending.margin > ARMS_T2[T2.cur()]
                    ? pending.cand : pending.typed;
            sPending = pending;
            sTyped = sCand = null;
        }
    }

    /**
     * @param text what sits in the composing region after the revert; only a
     *     match with the pending word's typed text counts as an undo of it.
     */
    public static void reverted(final String text) {
        synchronized (ABTests.class) {
            final Pending p = sPending;
            // Requires an exact match. Committed is set back to typed, so finish sees the typed
            // text kept with undo weight 2; while off, the word is cleared without a vote.
            if (p != null && text != null && text.equals(p.typed)) {
                p.committed = p.typed;
                p.undone = true;
                if (on()) finish(p);
                sPending = null;
            }
        }
    }

    /**
     * Runs under the class lock from committed or reverted. p.committed is never null there,
     * because committed refuses a null word and reverted copies the typed text.
     */
    private static void finish(final Pending p) {
        ensureLoaded();
        final String c = p.committed;
        final boolean isC = c.equalsIgnoreCase(p.cand);
        final boolean isT = c.equalsIgnoreCase(p.typed);
        // An undone or fixed word is a miss of the live bar, unless what the
        // bar let through is what stayed.
        final boolean missed = (p.undone || p.fixed)
                && !c.equalsIgnoreCase(p.liveOut);

        // Only a word that ended as the candidate or as the typed text tells
        // which side of the bar was right.
        if (isC || isT) {
            final int cur = T2.cur();
            // +1 when the live bar's choice is what the user kept.
            final int side = p.margin > ARMS_T2[cur] == isC ? +1 : -1;
            final int weight = p.undone ? UNDO_WEIGHT : 1;
            for (int d = 0; d < 2; d++) {
                final int n = T2.neighbour(d);
                if (n < 0) continue; // no neighbour past the end
                // Only a neighbour on the other side of the margin votes. With margin 2.2 and live
                // 2.0, the neighbour 2.5 keeps the typed text; the user kept the candidate, so it
                // votes -1 with weight 1, or 2 after an undo. The neighbour 1.5 agrees with the
                // live arm and is skipped.
                final boolean endCorrect = p.margin > ARMS_T2[n] == isC;
                if (endCorrect == (side == 1)) continue; // both arms agree
                T2.vote(d, endCorrect ? 1 : -1, weight);
            }
        }

        // The live arm gets exactly one verdict per settled word, even when the final word was
        // neither the candidate nor the typed text.
        T2.live(1, missed ? 1 : 0);
        changed();
    }

    /**
     * Takes no lock itself; every caller already holds the class monitor.
     */
    private static void dropAll() {
        sTyped = sCand = null;
        sPending = null;
    }

    /** Drops the pending verdict and the last decision without settling them. */
    public static synchronized void forgetPending() {
        dropAll();
    }

    // ---------------------------------------------------------------------
    // Storage: one small plaintext file, replaced by rename, loaded at first
    // use.
    // ---------------------------------------------------------------------

    private static final int SAVE_EVERY = 25;
    /**
     * sLoaded allows one load per run until oursCeReset. sChanged marks unsaved updates. sSince
     * counts changes since the last save attempt.
     */
    private static boolean sLoaded, sChanged;
    private static int sSince;

    private static File dir() {
        // When this yields null, file() is null, so nothing is loaded or saved.
        return OursCe.ce() == null && OursCe.ready()
                ? OursCe.filesDir(OursCe.app())
                : OursCe.filesDir(null);
    }

    private static File file() {
        final File d = dir();
        return d == null ? null : new File(d, FILE);
    }

    // An unknown magic leaves both dimensions at their defaults; lines with
    // another version are skipped.
    private static void ensureLoaded() {
        // While OursCe is not ready, sLoaded stays false so a later call tries again.
        if (sLoaded || !OursCe.ready()) return;
        sLoaded = true; // even a miss is a decision: one look per run
        final File f = file();
        if (f == null || !f.exists()) return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.US_ASCII))) {
            if (!MAGIC.equals(in.readLine())) return;
            String line;
            while ((line = in.readLine()) != null) {
                // The line is "dim ver rest": for "t1 1 ..." a is 2 and b is 4, so dim is "t1",
                // ver is 1 and the text after the second space goes to fromLine.
                final int a = line.indexOf(' ');
                final int b = a < 0 ? -1 : line.indexOf(' ', a + 1);
                // Lines with fewer than two spaces are skipped.
                if (b < 0) continue;
                final String dim = line.substring(0, a);
                final int ver;
                try {
                    ver = Integer.parseInt(line.substring(a + 1, b));
                } catch (final NumberFormatException e) {
                    continue; // skip the bad line
                }
                if ("t1".equals(dim) && ver == VER_T1) T1.fromLine(line.substring(b + 1));
                else if ("t2".equals(dim) && ver == VER_T2) T2.fromLine(line.substring(b + 1));
            }
        } catch (final IOException ignored) {
            T1.reset();
            T2.reset(); // a partial parse must not leak a half-trusted state
        }
    }

    private static void changed() {
        sChanged = true;
        // Example: the 25th change saves. save resets sSince even when it returns early, so the
        // count always starts over.
        if (++sSince >= SAVE_EVERY) save();
    }

    // Writes a temp file and renames it over the old one.
    static synchronized void save() {
        sSince = 0;
        if (!sChanged || !on()) return;
        final File f = file();
        if (f == null) return;
        // The temp file sits beside the target. A failed write or rename deletes it and leaves
        // sChanged set, so the next save tries again.
        final File tmp = new File(f.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(tmp), StandardCharsets.US_ASCII)) {
            out.write(MAGIC + '\n');
            out.write("t1 " + VER_T1 + ' ' + T1.toLine() + '\n');
            out.write("t2 " + VER_T2 + ' ' + T2.toLine() + '\n');
        } catch (final IOException e) {
            tmp.delete();
            return;
        }
        if (tmp.renameTo(f)) {
            f.setLastModified(0); // don't keep when it was last written
            sChanged = false;
        } else {
            tmp.delete();
        }
    }

    public static synchronized void clear() {
        // Runs whether or not learning is on. sLoaded is left as is, so after a load the reset
        // defaults stay in memory without rereading.
        dropAll();
        T1.reset();
        T2.reset();
        sChanged = false;
        sSince = 0;
        final File d = dir();
        if (d == null) return;
        new File(d, FILE).delete();
        new File(d, FILE + ".tmp").delete();
    }

    // Forgets the in-memory state so that the next use loads it again.
    static synchronized void oursCeReset() {
        // Unlike clear, the files stay, and sLoaded is cleared so the next use reads them again.
        dropAll();
        T1.reset();
        T2.reset();
        sLoaded = false;
        sChanged = false;
        sSince = 0;
    }

    public static synchronized String describe() {
        // Loads even while off, so the stored state is what gets shown.
        ensureLoaded();
        final StringBuilder sb = new StringBuilder(
                "Self-tuning (runs while Personalized suggestions is on; cleared with it)\n");
        line(sb, "Finger landing, share of the learned shift", ARMS_T1, T1);
        line(sb, "Autocorrect bar (higher = corrects less), counting only", ARMS_T2, T2);
        return sb.toString();
    }

    private static void line(final StringBuilder sb, final String label,
            final double[] arms, final Lean l) {
        // Locale.ROOT keeps '.' as the decimal point whatever the device locale; dflt picks the
        // default arm's value.
        sb.append(String.format(Locale.ROOT, "  %s: %.1f (default %.1f), %d moves\n",
                label, arms[l.cur()], arms[l.dflt], l.moves()));
        for (int side = 0; side < 2; side++) {
            final int n = l.neighbour(side);
            if (n < 0) continue; // no neighbour past the end
            sb.append(String.format(Locale.ROOT, "    vs %.1f: %d for, %d against\n",
                    arms[n], l.wins(side), l.losses(side)));
        }
    }

}
