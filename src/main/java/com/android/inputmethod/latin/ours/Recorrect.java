package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.inputmethod.latin.NgramContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nextword.NextWordRules;

import torrolia.ContextGain;
import torrolia.PairCounts;
import torrolia.PairTable;
import torrolia.PhraseTable;

import dravilio.FormNextRules;
import dravilio.LangRules;

/**
 * Rechecks swiped words once the words after them are known: the previous word alone
 * ({@link PrevWordRecorrect#chooseFinal}), the pair ({@link PrevWordRecorrect#chooseJoint},
 * {@link PairLock}), three words ({@link TripleRecheck}, {@link PhraseRecheck}), or a two-word
 * offer for the strip ({@link PrevWordRecorrect#phraseSlot}). Also holds the one undoable
 * rewrite, for swipes and taps alike. The swipe twin of {@link TapRecorrect}.
 */
public final class Recorrect {

    /** The user setting that turns previous-word re-correction on and off; on by default. */
    public static final String PREF = "pref_ours_recorrect";

    /**
     * Expected fastest and capped swipe durations in ms, the figures of the worked example in
     * PrevWordRecorrect.chooseJoint: a swipe shorter than DUR_MIN widens the margins.
     */
    static final double DUR_MIN = 400, DUR_CAP = 1000;

    /** A swiped word as committed. */
    public static final class Word {
        final String text;
        final boolean auto;                        // not a manual pick
        final Locale locale;
        final int cursor;                          // the word's end
        final NgramContext ctx;
        final List<PrevWordRecorrect.Cand> cands;  // the committed word first; null without a slate
        final int dur;                             // gesture time in ms, 0 for a tapped word
        Word(String t, boolean a, Locale l, int cur, NgramContext x,
                List<PrevWordRecorrect.Cand> c, int d) {
            text = t; auto = a; locale = l; cursor = cur; ctx = x; cands = c; dur = d;
        }
        public String text() { return text; }
        public NgramContext ctx() { return ctx; }
    }

    public static final class Recheck {
        public final Word prev;
        public final String k;
        Recheck(Word p, String r) { prev = p; k = r; }
    }

    /** Result of late(). */
    public static final class Late {
        public final Word prev;
        public final String screenPrev;
        public final boolean revert;
        Late(Word p, String sp, boolean r) { prev = p; screenPrev = sp; revert = r; }
    }

    /** A three-word rewrite: the new words, the words on screen, and the first word's context. */
    public static final class Triple {
        public final String first, mid, now, origFirst, origMid, origNow;
        public final NgramContext ctxFirst;
        Triple(String f, String m, String n, String of, String om, String on, NgramContext c) {
            first = f; mid = m; now = n; origFirst = of; origMid = om; origNow = on; ctxFirst = c;
        }
    }

    /** The two-word offer for the strip: the pair, the words on screen, and where they end. */
    public static final class Phrase {
        public final String prev, now, wasPrev, wasNow;
        public final int cursor;
        Phrase(String p, String n, String wp, String wn, int c) {
            prev = p; now = n; wasPrev = wp; wasNow = wn; cursor = c;
        }
    }

    /**
     * The undoable rewrite. An empty origPrev marks a single word, an empty repNow a join; a
     * non-null origFirst marks three words. {@code cursor} is where the rewrite ended.
     */
    public static final class Armed {
        public final String origFirst, repFirst;
        public final NgramContext ctxFirst;
        public final String origPrev, origNow, repPrev, repNow;
        public final NgramContext ctx;
        public final int cursor;
        /** The separators between the two words before and after the rewrite. */
        public String oursOrigSep = " ", oursRepSep = " ";

        public Armed(String origPrev, String origNow, String repPrev, String repNow,
                NgramContext ctx, int cursor) {
            this(null, null, null, origPrev, origNow, repPrev, repNow, ctx, cursor);
        }

        public Armed(String origFirst, String repFirst, NgramContext ctxFirst,
                String origPrev, String origNow, String repPrev, String repNow,
                NgramContext ctx, int cursor) {
            this.origFirst = origFirst; this.repFirst = repFirst; this.ctxFirst = ctxFirst;
            this.origPrev = origPrev; this.origNow = origNow; this.repPrev = repPrev;
            this.repNow = repNow; this.ctx = ctx; this.cursor = cursor;
        }
    }

    private static final class Slate {
        final int ends;
        final List<PrevWordRecorrect.Cand> cands;
        Slate(int e, List<PrevWordRecorrect.Cand> c) { ends = e; cands = c; }
    }

    /** A pair rewrite of the word before the last one and the last one. */
    private static final class Fix {
        final Word prev, now;
        final String repPrev, repNow;
        Fix(Word p, Word n, String rp, String rn) { prev = p; now = n; repPrev = rp; repNow = rn; }
    }

    private static volatile Slate sSlate;
    // the last three words, oldest first
    private static Word sFirst, sBefore, sPrev, sKeptA, sKeptB, sKeptC;
    private static Fix sFix;
    private static Phrase sPhrase;
    private static Armed sArmed;
    private static boolean sFinal, sHold;
    private static int sChecks, sFires, sUndone, sReverts;

    private Recorrect() {}

    /** Whether the user has previous-word re-correction on. */
    public static boolean enabled(Context c) {
        if (c == null) return true;
        try {
            return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF, true);
        } catch (ClassCastException e) {
            return true;
        }
    }

    public static String status(Context c) {
        final String on = enabled(c) ? "on" : "off";
        final String taps = TapRecorrect.status();
        synchronized (Recorrect.class) {
            return on + "; swipes checked " + sChecks + ", fixed " + sFires + ", undone " + sUndone
                    + ", late reverts " + sReverts + "; " + taps;
        }
    }

    /**
     * The gesture path's feed, once per decoded gesture: the decoder's candidates best first,
     * each with its frequency byte (0-255) and decoder cost (the shape distance alone, lower
     * fitting the touches better). {@code ends} is the gesture's last time stamp
     * ({@code InputPointers.getTimes()}), which {@link #record} matches.
     */
    public static void slate(int ends, List<PrevWordRecorrect.Cand> cands) {
        // Not synchronized; the volatile field hands readers a whole Slate.
        sSlate = cands == null ? null : new Slate(ends, new ArrayList<>(cands));
    }

    public static void dropSlate() { sSlate = null; }

    /** A held commit skips every recheck; an undo holds the next commit. */
    public static synchronized boolean held() { return sHold; }

    public static synchronized void disarm() { sArmed = null; sHold = false; }

    public static synchronized void arm(Armed a) { sArmed = a; }

    public static synchronized Armed armed() { return sArmed; }

    /** Called first at every commit: whether it is a manual pick; kept for {@link #wasFinal}. */
    public static synchronized boolean takeFinal(boolean manualPick) {
        sFinal = manualPick;
        return manualPick;
    }

    public static synchronized boolean wasFinal() { return sFinal; }

    public static synchronized void undone() { sUndone++; sHold = true; }

    /** The user kept the last words as they are; leave them alone. */
    public static synchronized void kept() {
        sKeptA = sFirst; sKeptB = sBefore; sKeptC = sPrev; sFix = null;
    }

    private static boolean oursKept(Word w) {
        // Identity, not equality: a new Word with the same text is not kept.
        return w != null && (w == sKeptA || w == sKeptB || w == sKeptC);
    }

    public static synchronized Word last() { return sPrev; }

    public static synchronized void forget() {
        sFirst = null; sBefore = null; sPrev = null;
        sKeptA = null; sKeptB = null; sKeptC = null;
        sFix = null; sPhrase = null; sArmed = null; sHold = false;
    }

    /**
     * A tapped word followed the swiped word {@code held}: keep both, so the next swipe can
     * recheck the three with the tapped one fixed in the middle.
     */
    public static synchronized void keepAcrossTap(Word held, String text, int cursor, Locale locale) {
        if (held == null || held.cands == null || text == null) return;
        sBefore = held;
        sPrev = new Word(text, false, locale, cursor, null,
                Collections.singletonList(new PrevWordRecorrect.Cand(text, 0, 0)), 0);
    }

    /**
     * A swiped word was just committed; record it with its slate and return the word recorded
     * before it.
     */
    public static synchronized Word record(String text, boolean auto, int tStart, int tEnd,
            NgramContext ctx, int cursor, Locale locale) {
        // The kept guard survives only while the word moving back is one of the kept ones.
        if (!oursKept(sPrev)) { sKeptA = null; sKeptB = null; sKeptC = null; }
        sFirst = sBefore; sBefore = sPrev;
        sFix = null; sPhrase = null;
        final Slate s = sSlate;
        List<PrevWordRecorrect.Cand> cands = null;
        // The slate counts only if it was fed for this very gesture and holds the committed word.
        if (s != null && s.ends == tEnd && text != null) {
            PrevWordRecorrect.Cand pick = null;
            for (PrevWordRecorrect.Cand c : s.cands) {
                if (c.word.equalsIgnoreCase(text)) { pick = c; break; }
            }
            if (pick != null) {
                cands = new ArrayList<>(PrevWordRecorrect.TOP_N);
                cands.add(pick);
                for (PrevWordRecorrect.Cand c : s.cands) {
                    if (cands.size() >= PrevWordRecorrect.TOP_N) break;
                    if (c != pick) cands.add(c);
                }
            }
        }
        sPrev = new Word(text, auto, locale, cursor, ctx, cands, tEnd - tStart);
        return sBefore;
    }

    /** A tapped word {@code text} followed the last swiped word: recheck that word. */
    public static synchronized Recheck decideFinal(String text, int cursor) {
        final Word w = sPrev;
        final String k = decideFinal(w, text, cursor, true);
        return k != null ? new Recheck(w, k) : null;
    }

    /**
     * The replacement for {@code prev} now that {@code text} follows it, or null. With
     * {@code pairFacts}, a pair the tables list where the word's own is unseen needs a smaller
     * margin; without (a word the late path just restored), the full margin always applies.
     */
    public static synchronized String decideFinal(Word prev, String text, int cursor, boolean pairFacts) {
        if (prev == null || text == null || !prev.auto || oursKept(prev)
                || cursor != prev.cursor + 1 + text.length()
                || KeepOwn.isOwnWord(prev.text, prev.locale)) return null;
        final String doubled = LangFormNext.decideSwipe(prev, text, cursor);
        if (doubled != null && !doubled.equalsIgnoreCase(prev.text)) {
            sFires++;
            return caseLike(doubled, prev.text);
        }
        final List<PrevWordRecorrect.Cand> cands = usable(prev);
        final PairTable t = TorroLia.pairTable(prev.locale);
        if (cands == null || cands.size() < 2 || t == null) return null;
        sChecks++;
        final NextWordRules nw = NextWord.loadedRules(prev.locale);
        final String[] pw = prevWords(prev.ctx);
        final String k = PrevWordRecorrect.chooseFinal(cands, text, grand(pw), pw[0], gains(t, nw),
                DUR_MIN, DUR_CAP, prev.dur, pairFacts ? facts(t, nw) : null);
        if (k == null || PairLock.breaks(pairCounts(prev.locale), t, pw[0],
                new String[] {prev.text}, new String[] {k})) return null;
        sFires++;
        return caseLike(k, prev.text);
    }

    /** Recheck of the last swiped word at the end of a sentence. */
    public static synchronized Recheck decideFinal(int cursor) {
        final Word w = sPrev;
        if (w == null || !w.auto || oursKept(w) || cursor != w.cursor
                || KeepOwn.isOwnWord(w.text, w.locale)) return null;
        final List<PrevWordRecorrect.Cand> cands = usable(w);
        final torrolia.SentenceEnd end = torrolia.SentenceEnd.of(w.locale);
        final PairTable t = TorroLia.pairTable(w.locale);
        if (cands == null || cands.size() < 2 || end == null || t == null) return null;
        sChecks++;
        final PrevWordRecorrect.Gains g = gains(t, NextWord.loadedRules(w.locale));
        final String[] pw = prevWords(w.ctx);
        // the sentence end stands in for the next word
        final String k = PrevWordRecorrect.chooseFinal(cands, torrolia.SentenceEnd.END, grand(pw), pw[0],
                (l, h, nx) -> torrolia.SentenceEnd.END.equals(nx) ? end.gain(h) : g.gain(l, h, nx),
                DUR_MIN, DUR_CAP, w.dur);
        if (k == null) return null;
        sFires++;
        return new Recheck(w, caseLike(k, w.text));
    }

    /** A better pair for {@code last} and the word just swiped, {newLast, newNow}, or null. */
    public static synchronized String[] decideJoint(Word last, String text, int cursor) {
        final Word now = sPrev;
        if (last == null || now == null || text == null || !text.equals(now.text) || now.cursor != cursor
                || !last.auto || !now.auto || oursKept(last) || oursKept(now)
                || cursor != last.cursor + 1 + text.length()
                || KeepOwn.isOwnWord(last.text, last.locale)) return null;
        final List<PrevWordRecorrect.Cand> a = usable(last), b = usable(now);
        final PairTable t = TorroLia.pairTable(last.locale);
        if (a == null || a.size() < 2 || b == null || t == null) return null;
        sChecks++;
        final PrevWordRecorrect.Gains g = gains(t, NextWord.loadedRules(last.locale));
        final String[] pw = prevWords(last.ctx);
        final String[] words = {last.text, text};
        final PairCounts pc = pairCounts(last.locale);
        String[] r = PrevWordRecorrect.chooseJoint(a, b, grand(pw), pw[0], g, DUR_MIN, DUR_CAP, last.dur);
        if (r != null && PairLock.breaks(pc, t, pw[0], words, r)) r = null;
        if (r == null && pc != null) {
            @SuppressWarnings("unchecked")
            final List<PrevWordRecorrect.Cand>[] limbs = new List[] {a, b};
            r = PairLock.choose(pc, t, words, limbs, grand(pw), pw[0], (c, x, y) -> cost(c, x, y, g));
        }
        if (r == null || ownChanged(words, r, last.locale)) return null;
        sFires++;
        return new String[] {caseLike(r[0], last.text), caseLike(r[1], text)};
    }

    /**
     * A rewrite of the three words before the cursor, when it beats the pair rewrite
     * {@code joint} (null when none); {@code before} must end with the three words.
     */
    public static synchronized Triple decideTriple(String text, int cursor, String[] joint,
            CharSequence before) {
        final Word f = sFirst, m = sBefore, n = sPrev;
        if (f == null || m == null || n == null || text == null || before == null
                || !text.equals(n.text) || n.cursor != cursor
                || m.cursor != f.cursor + 1 + m.text.length() || cursor != m.cursor + 1 + text.length()
                || !before.toString().endsWith(f.text + " " + m.text + " " + text)
                || !f.auto || !n.auto || !m.auto && m.dur != 0   // a tapped middle word stays anyway
                || oursKept(f) || oursKept(m) || oursKept(n)) return null;
        final List<PrevWordRecorrect.Cand> a = usable(f), b = usable(m), c = usable(n);
        final PairTable t = TorroLia.pairTable(f.locale);
        if (a == null || a.size() < 2 || b == null || c == null || t == null) return null;
        sChecks++;
        final PrevWordRecorrect.Gains g = gains(t, NextWord.loadedRules(f.locale));
        final String[] pw = prevWords(f.ctx);
        final String[] words = {f.text, m.text, text};
        final double[] score = new double[1];
        // The durations go in as for chooseJoint (fastest, cap, actual), here the first word's. A
        // tapped middle word (kept across the tap) has no duration and needs the wider margin.
        String[] r = TripleRecheck.choose(a, b, c, grand(pw), pw[0], g, DUR_MIN, DUR_CAP, f.dur, score,
                m.dur == 0 ? TripleRecheck.TYPED_MID_MARGIN_X : TripleRecheck.MARGIN_X);
        // triple preferred over the plain pair only when it gains more
        if (r != null && joint != null
                && TripleRecheck.pairGain(a, b, c, joint[0], joint[1], grand(pw), pw[0], g) >= score[0]) return null;
        if (r != null && PairLock.breaks(pairCounts(f.locale), t, pw[0], words, r)) r = null;
        final PhraseTable phrases = PhraseTable.installed();
        if (r == null && joint == null && phrases != null && LangRules.on("swipe.phrases", lang(f))) {
            @SuppressWarnings("unchecked")
            final List<PrevWordRecorrect.Cand>[] lists = new List[] {a, b, c};
            r = PhraseRecheck.choose(phrases, words, lists, grand(pw), pw[0], (x, p1, p2) -> cost(x, p1, p2, g));
        }
        if (r == null || ownChanged(words, r, f.locale)) return null;
        sFires++;
        return new Triple(caseLike(r[0], f.text), caseLike(r[1], m.text), caseLike(r[2], text),
                f.text, m.text, text, f.ctx);
    }

    /** Sets (or clears) the strip's two-word offer for {@code last} and the word just swiped. */
    public static synchronized void decidePhrase(Word last, String text, int cursor) {
        sPhrase = null;
        final Word now = sPrev;
        if (last == null || now == null || text == null || !text.equals(now.text) || now.cursor != cursor
                || cursor != last.cursor + 1 + text.length()
                || !LangRules.on("swipe.phrase_slot", lang(last))) return;
        final PairTable t = TorroLia.pairTable(last.locale);
        if (t == null) return;
        final String[] pw = prevWords(last.ctx);
        final String[] r = PrevWordRecorrect.phraseSlot(usable(last), usable(now), grand(pw), pw[0],
                gains(t, NextWord.loadedRules(last.locale)));
        if (r != null) {
            sPhrase = new Phrase(caseLike(r[0], last.text), caseLike(r[1], text), last.text, text, cursor);
        }
    }

    public static synchronized Phrase phrase() { return sPhrase; }

    public static synchronized void dropPhrase() { sPhrase = null; }

    /** Remembers that the pair rewrite replaced {@code last} and the word after it. */
    public static synchronized void fixed(Word last, String repPrev, String repNow) {
        if (last != null && sPrev != null) sFix = new Fix(last, sPrev, repPrev, repNow);
    }

    /**
     * The user replaced the last word by {@code text}: the word before it, its form on screen,
     * and whether a stored rewrite of it must be reverted. Null when the words moved.
     */
    public static synchronized Late late(String text, int cursor) {
        final Word a = sBefore, p = sPrev;
        if (a == null || p == null || text == null || p.cursor != a.cursor + 1 + p.text.length()) return null;
        final Fix f = sFix;
        final Fix fix = f != null && f.prev == a && f.now == p ? f : null;
        final String tail = fix != null ? fix.repPrev : a.text;
        // a replacement shifts the cursor by its length difference
        if (cursor != a.cursor + tail.length() - a.text.length() + 1 + text.length()) return null;
        if (text.equals(fix != null ? fix.repNow : p.text)) return null;
        return new Late(a, tail, fix != null && !fix.repPrev.equals(a.text));
    }

    /** After late(): the last word is now {@code text}, chosen by hand; the fix is gone. */
    public static synchronized void lateDone(String text, int cursor, boolean reverted) {
        final Word a = sBefore;
        sPrev = new Word(text, false, a != null ? a.locale : null, cursor, null, null, 0);
        sFix = null;
        if (reverted) sReverts++;
    }

    /** {word one back, word two back}, each "<s>" at a sentence start and null when absent. */
    public static String[] prevWords(NgramContext ctx) {
        return new String[] {prev(ctx, 1), prev(ctx, 2)};
    }

    private static String prev(NgramContext c, int n) {
        if (c == null || c.getPrevWordCount() < n) return null;
        if (c.isNthPrevWordBeginningOfSentence(n)) return "<s>";
        final CharSequence w = c.getNthPrevWord(n);
        return w == null || w.length() == 0 ? null : w.toString();
    }

    /** {@code word} in the case of {@code like}: all capitals or a capital first letter. */
    public static String caseLike(String word, String like) {
        return word == null || word.isEmpty() || like == null ? word : FormNextRules.caseLike(word, like);
    }

    // No context reaches across a sentence start.
    private static String grand(String[] pw) {
        return "<s>".equals(pw[0]) ? null : pw[1];
    }

    private static String lang(Word w) {
        return w.locale == null ? null : w.locale.getLanguage();
    }

    /** The word's candidates without the blocked runners-up; null without a slate. */
    private static List<PrevWordRecorrect.Cand> usable(Word w) {
        if (w.cands == null) return null;
        final List<PrevWordRecorrect.Cand> out = new ArrayList<>(w.cands.size());
        for (PrevWordRecorrect.Cand c : w.cands) {
            if (out.isEmpty() || !MyWords.isBlocked(c.word)) out.add(c);
        }
        return out;
    }

    /** Whether the rewrite changes one of the user's own words. */
    private static boolean ownChanged(String[] words, String[] rep, Locale l) {
        for (int i = 0; i < words.length; i++) {
            if (!rep[i].equalsIgnoreCase(words[i]) && KeepOwn.isOwnWord(words[i], l)) return true;
        }
        return false;
    }

    /** The corpus pair counts, when the language locks pairs. */
    private static PairCounts pairCounts(Locale l) {
        return l != null && LangRules.on("swipe.pair_lock", l.getLanguage()) ? PairCounts.installed() : null;
    }

    private static PrevWordRecorrect.Gains gains(PairTable t, NextWordRules nw) {
        return (l, h, w) -> ContextGain.gain(t, nw, l, h, w);
    }

    private static PrevWordRecorrect.PairFacts facts(PairTable t, NextWordRules nw) {
        return new PrevWordRecorrect.PairFacts() {
            @Override
            public boolean common(String w) {
                return nw != null && nw.isCommon(w.toLowerCase(Locale.ROOT));
            }
            @Override
            public boolean listed(String bucket, String prev, String now) {
                // Root locale keeps lowercasing independent of the user's locale.
                final String p = prev.toLowerCase(Locale.ROOT);
                return (bucket != null && t.tripleOrNull(bucket.toLowerCase(Locale.ROOT), p, now) != null)
                        || t.pairOrNull(p, now) != null;
            }
        };
    }

    /**
     * A candidate's single-word cost after {@code far} and {@code near}, lower being better: its
     * decoder cost less its context score, weighted by CTX_WEIGHT.
     */
    private static double cost(PrevWordRecorrect.Cand c, String far, String near, PrevWordRecorrect.Gains g) {
        return PrevWordRecorrect.SHAPE_WEIGHT * c.cost - PrevWordRecorrect.CTX_WEIGHT
                * (c.freqByte + (near == null ? 0 : g.gain(far, near, c.word))) / PrevWordRecorrect.BYTES_PER_NAT;
    }
}
