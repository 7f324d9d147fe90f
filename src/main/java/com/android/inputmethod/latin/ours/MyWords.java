package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import com.android.inputmethod.latin.SuggestedWords;

import history.BufferedRankStep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import touches.WordSet;

public final class MyWords {
    public static final String FILE_MINE = "mywords.txt";
    public static final String FILE_BLOCKED = "mywords-blocked.txt";
    // saved words all sit at one fixed rank: the probability at ln(3000).
    public static int prob() {
        return BufferedRankStep.probAt(Math.log(3000.0));
    }
    // `kept()` says whether the personalisation level records anything;
    // `allowed()` also requires that the privacy toggle does not block it.
    
    static boolean kept() {
        return OursCe.ready() && Personalisation.rank(Personalisation.level()) >= 2;
    }
    public static boolean allowed() {
        return kept() && !Privacy.blocked();
    }
    // two small sets in our own files: the words we saved and the words we
    // block.
    private static File sDir;
    private static boolean sLoaded;
    private static final WordSet sMine = new WordSet("ours mywords v1: words saved with Tap again to save", false);
    private static final WordSet sBlocked = new WordSet("ours mywords-blocked v1: words not to suggest", true);
    public static synchronized void setDir(final File dir) {
        // The same directory again keeps the loaded sets; only a different one forces a reload.
        if (dir == null || dir.equals(sDir)) return;
        sDir = dir;
        sLoaded = false; // a new directory is a new pair of files
    }
    public static synchronized void ensure(final Context context) {
        // Only fills in a directory when none is set, so it never replaces one given to setDir.
        if (sDir != null || context == null) return;
        setDir(OursCe.filesDir(context.getApplicationContext()));
    }
    private static synchronized File dir() {
        if (sDir == null) {
            final Context app = OursCe.app();
            if (app != null) sDir = OursCe.filesDir(app);
        }
        return sDir;
    }
    // the files are read once when first needed, and again only after
    // clear() or a new directory resets sLoaded; both sets are read back
    // from disk.
    private static synchronized void load() {
        if (sLoaded || !kept()) return;
        final File dir = dir();
        if (dir == null) return;
        // Marked loaded before reading, so a failed read (which leaves the set empty) is not
        // retried on every call.
        sLoaded = true;
        read(new File(dir, FILE_MINE), sMine);
        read(new File(dir, FILE_BLOCKED), sBlocked);
    }
    
    private static void read(final File file, final WordSet set) {
        if (!file.isFile()) { set.clear(); return; }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            set.read(r);
        } catch (Exception e) {
            set.clear(); // a file we couldn't fully read must not half-appear
        }
    }
    // write one file. we don't overwrite the file it replaces until the
    // new one is whole on the disk, so a write killed halfway leaves the OLD
    // one, not a stub.

    private static synchronized void write(final String name, final WordSet set) {
        final File dir = dir();
        if (dir == null || !kept()) return;
        final File target = new File(dir, name);
        final File tmp = new File(dir, name + ".tmp");
        if (set.isEmpty()) {
            // a set that has nothing in it shouldn't leave a husk on the disk
            target.delete(); tmp.delete(); return;
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            set.write(w);
        } catch (Exception e) {
            tmp.delete(); return;
        }
        // renameTo may not overwrite; clear the way and try again, and drop
        // the temp file if that still fails.
        if (!tmp.renameTo(target)) {
            target.delete();
            if (!tmp.renameTo(target)) tmp.delete();
        }
    }
    // a word of our own, written down from a long press. a saved word is no
    // longer blocked.
    public static synchronized boolean save(final String w) {
        if (!allowed() || !WordSet.acceptable(w)) return false;
        load();
        // Unblocking before adding means a word never sits in both sets after a save.
        if (sBlocked.remove(w)) write(FILE_BLOCKED, sBlocked);
        if (BufferedRankStep.PLAIN) {
            // in plain mode the word goes to the history: filed under the
            // offer that was shown when it matches, else under the last
            // locale, and not at all without one.
            final Object[] shown = sShown;
            // The shown offer is used up by this save whether or not it matches, so a later save
            // cannot file under the same offer.
            sShown = null;
            if (shown != null && w.equals(shown[0])) {
                History.saveOffered(w, ((Locale) shown[1]), (Integer) shown[2], (String)
                        shown[3]);
            } else if (History.oursLastLocale() != null) { // we have no offer: the
                // last locale is all we have
                History.saveOffered(w, History.oursLastLocale(), -1, null);
            } else {
                return false; // nothing true to file it under
            }
            return true;
        }
        // add gives false for a word already saved and for one the set refuses; contains tells
        // them apart, so re-saving a saved word still reports true.
        if (!sMine.add(w)) return sMine.contains(w);
        write(FILE_MINE, sMine);
        History.oursMineChanged(w, true);
        return true;
    }
    // a saved word leaves: the list shrinks and the history hears the word
    // is gone.
    public static synchronized void removeMine(final String w) {
        load();
        if (!sMine.remove(w)) return;
        write(FILE_MINE, sMine);
        History.oursMineChanged(w, false);
    }
    public static synchronized boolean isMine(final String w) {
        if (!kept()) return false;
        load();
        return sMine.contains(w);
    }
    public static synchronized List<String> mine() {
        load();
        return kept() ? sMine.words() : new ArrayList<>();
    }
    // fold the saved words into the caller's own map at the saved rank,
    // keeping what is there when THAT is at least as high.
    public static synchronized TreeMap<String, Integer> into(
            final TreeMap<String, Integer> main) {
        if (!kept()) return main;
        load();
        final int p = prob();
        for (final String w : sMine.words()) {
            final Integer cur = main.get(w);
            // A word already in the map below the saved rank is raised to it; one at or above
            // stays as it is, so with p = 50 a 70 stays 70 and a 30 becomes 50.
            if (cur == null || cur < p) main.put(w, p);
        }
        return main;
    }
    // the saved rank when the word is ours, -1 otherwise.
    public static synchronized int prob(final String w) {
        if (w == null || !kept()) return -1;
        load();
        return sMine.contains(w) ? prob() : -1;
    }
    // after a pick: when the list was shown and something was committed,
    // a word of at least two letters that is neither saved nor blocked
    // becomes the pending word. does nothing in plain mode.
    public static synchronized void afterPick(
            final boolean listShown,
                                       final boolean anyCommit, final String picked) {
        if (BufferedRankStep.PLAIN) return;
        // Cleared first, so a pick that fails any test below also drops an earlier pending word.
        sPending = null;
        if (!listShown || !anyCommit || !allowed()
                || !WordSet.acceptable(picked) || picked.codePointCount(0, picked.length()) < 2) return;
        load();
        // already saved or blocked: nothing to offer.
        if (sMine.contains(picked) || sBlocked.contains(picked)) return;
        sPending = picked;
    }
    private static String sPending;
    // hands out the pending word once; a matching offer becomes the shown one.
    public static synchronized String takePending() {
        final String p = sPending; sPending = null;
        if (History.SV1D && p != null) Log.i("RB_SV1", "t " + (allowed() ? 1 : 0)
                + " " + (sMine.contains(p) ? 1 : 0));
        if (p != null) {
            // The offer only becomes the shown one when its word is the pending word; either way
            // the offer is spent.
            sShown = (sOffer != null && p.equals(sOffer[0])) ? sOffer : null;
            sOffer = null;
        }
        // The pending word is taken even when saving is not allowed now, so it cannot come back
        // later.
        return p != null && allowed() ? p : null;
    }
    // the offer made for one pick, and the offer that takePending() handed
    // out.
    private static Object[] sOffer; // {word, locale, adoption rank, script}
    private static Object[] sShown; // the offer whose word was handed out
    public static synchronized void offer(final String winner,
                                           final Locale locale, final int adoptionRank, final String script) {
        // Only lengths and flags are logged, and nothing at all while privacy blocks.
        if (History.SV1D && !Privacy.blocked()) // shape only, never the word
            Log.i("RB_SV1", "o "
                    + (winner == null ? -1 : winner.codePointCount(0, winner.length())) + " " + (kept() ? 1 :
                    0)
                    + " " + (Privacy.blocked() ? 1 : 0) + " " + (winner != null
                    && WordSet.acceptable(winner) ? 1 : 0) + " " + adoptionRank);
        if (winner == null || !allowed() || !WordSet.acceptable(winner)
                || winner.codePointCount(0, winner.length()) < 2) return;
        load();
        if (History.SV1D) Log.i("RB_SV1", "m " + (sMine.contains(winner) ? 1 : 0) + " " + (sBlocked.contains(winner) ? 1 : 0));
        if (sMine.contains(winner) || sBlocked.contains(winner)) return;
        // An accepted offer also becomes the pending word that takePending() hands out.
        sPending = winner;
        sOffer = new Object[]{winner, locale, adoptionRank, script};
    }

    // nothing in anyone's hand any more
    public static synchronized void forget() {
        sPending = null; sOffer = null; sShown = null; sCorrectedAway = null;
    }
    // remember the tapped word when the committed word differs from it.
    public static synchronized void committed(final String tapped, final String committed,
                                               final boolean encrypted) {
        if (!encrypted || Privacy.blocked() || tapped == null || committed == null) return;
        // A change only in letter case does not count as correcting the word away.
        if (tapped.equalsIgnoreCase(committed)) return;
        sCorrectedAway = tapped;
    }
    private static String sCorrectedAway;
    // whether this word is the one last corrected away.
    static synchronized boolean wasCorrectedAway(final String word) {
        return word != null && word.equals(sCorrectedAway);
    }
    // save a word without the long press; it is no longer blocked either.
    
    static synchronized void saveCommon(final String w) {
        if (!allowed() || !WordSet.acceptable(w)) return;
        load();
        if (sBlocked.remove(w)) write(FILE_BLOCKED, sBlocked);
        if (!sMine.add(w)) return;
        write(FILE_MINE, sMine);
        History.oursMineChanged(w, true);
    }
    // block a word: it stops being saved, the history hears so, and it is
    // never suggested again. emoji are never blocked.
    public static synchronized boolean block(final String w) {
        if (!allowed() || !WordSet.acceptable(w) || EmojiSuggest.isEmoji(w)) return false;
        load();
        if (sMine.remove(w)) {
            write(FILE_MINE, sMine);
            History.oursMineChanged(w, false);
        }
        // Same rule as in save(): a word already blocked still reports true.
        if (!sBlocked.add(w)) return sBlocked.contains(w);
        write(FILE_BLOCKED, sBlocked);
        return true;
    }
    // lift the block on a word.
    public static synchronized void unblock(final String w) {
        load();
        if (sBlocked.remove(w)) write(FILE_BLOCKED, sBlocked);
    }
    public static synchronized List<String> blockedWords() {
        load();
        return kept() ? sBlocked.words() : new ArrayList<>();
    }
    public static synchronized boolean isBlocked(final String w) {
        if (w == null || !kept()) return false;
        load();
        // An empty set answers without a lookup.
        return !sBlocked.isEmpty() && sBlocked.contains(w);
    }
    // whether either word is blocked.
    public static boolean blockedAny(final String tapped, final String committed) {
        return isBlocked(tapped) || isBlocked(committed);
    }
    // drops every blocked word from the suggestions, except the typed word
    // itself; true when the lead entry was dropped.
    public static boolean filter(
            final Collection<SuggestedWords.SuggestedWordInfo> shown, final String typedWord) {
        if (shown == null || shown.isEmpty()) return false;
        // The lock covers only the early checks; each isBlocked() below takes it again per entry,
        // so the sets may change between entries.
        synchronized (MyWords.class) {
            if (!kept()) return false;
            load();
            if (sBlocked.isEmpty()) return false;
        }
        boolean lead = true, splice = false;
        for (final Iterator<SuggestedWords.SuggestedWordInfo> it = shown.iterator();
             it.hasNext(); ) {
            final SuggestedWords.SuggestedWordInfo c = it.next();
            if (c != null && c.mWord != null
                    && !c.mWord.equalsIgnoreCase(typedWord == null ? "" : typedWord)
                    && isBlocked(c.mWord)) {
                it.remove();
                // Only the first position counts: with [a, b] and only a blocked this returns
                // true, with only b blocked it returns false.
                if (lead) splice = true;
            }
            // Cleared after the first entry whether or not it was removed, so a removal moving the
            // next entry up is not counted.
            lead = false;
        }
        return splice;
    }

    // wipe both sets and delete the files, temp files too
    public static synchronized void clear() {
        sMine.clear();
        sBlocked.clear();
        sPending = null;
        sOffer = null;
        sShown = null;
        // The next load() reads again; the blocked file is deleted below, so that read finds
        // nothing and leaves the set empty.
        sLoaded = false;
        File dir = dir();
        if (dir == null) {
            // With no directory from dir(), the files are looked for under OursCe.ceFilesDir
            // instead.
            final Context app = OursCe.app();
            if (app != null) dir = OursCe.ceFilesDir(app);
        }
        if (dir == null) return;
        for (final String n : new String[]{FILE_MINE, FILE_BLOCKED, FILE_MINE + ".tmp",
                FILE_BLOCKED + ".tmp"}) {
            new File(dir, n).delete();
        }
    }

    private MyWords() {
    }
}
