package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nextword.NextWordRules;

import torrolia.ContextGain;
import torrolia.PairTable;

import dravilio.ArticleRules;
import dravilio.LangRules;
import dravilio.TapRecorrectRules;

/**
 * Rechecks a tapped word once the words around it are known, and returns
 * a replacement when the context reads better with another candidate.
 */
public final class TapRecorrect {

    public static final class Word {
        final String text, typed;              // shown, typed
        final boolean typedValid, auto;
        final List<TapRecorrectRules.Cand> cands;  // slate copy
        final NgramContext ctx;
        final int cursor;
        final Locale locale;
        Word(String t, String ty, boolean tv, boolean a,
                List<TapRecorrectRules.Cand> c, NgramContext x, int cur, Locale l) {
            text = t; typed = ty; typedValid = tv; auto = a; cands = c; ctx = x; cursor = cur; locale = l;
        }
        public String text() { return text; }
        public NgramContext ctx() { return ctx; }
    }

    /** Result of late(). */
    public static final class Late {
        public final Word prev;
        public final String screenPrev;
        public final boolean revert;
        Late(Word p, String sp, boolean r) {
            prev = p; screenPrev = sp; revert = r;
        }
    }

    private static final class Slate {
        final String typed;
        final List<TapRecorrectRules.Cand> cands;
        Slate(String t, List<TapRecorrectRules.Cand> c) { typed = t; cands = c; }
    }

    /** A replacement made on the word before the last one. */
    private static final class Fix {
        final Word prev, now;
        final String rep;
        Fix(Word p, Word n, String r) { prev = p; now = n; rep = r; }
    }

    public static final class Recheck {
        public final Word prev;
        public final String k;
        Recheck(Word p, String r) { prev = p; k = r; }
    }

    private static volatile Slate sSlate;
    private static Word sPrev, sBefore, sKeptA, sKeptB;
    private static Fix sFix;
    private static int sChecks, sFires;

    private TapRecorrect() {}

    /** Remembers that {@code was} was replaced by {@code now}. */
    public static synchronized void fixed(Word was, String now) {
        if (was != null && sPrev != null) sFix = new Fix(was, sPrev, now);
    }

    /** The user kept the last words as they are; leave them alone. */
    public static synchronized void kept() {
        sKeptA = sBefore; sKeptB = sPrev; sFix = null;
    }

    private static boolean oursKept(Word w) {
        // Identity, not equality: a new Word with the same text is not kept.
        return w != null && (w == sKeptA || w == sKeptB);
    }

    public static synchronized boolean isKept(Word w) {
        return oursKept(w);
    }

    /**
     * Checks whether the word before the last one can still be handled,
     * given the word at the caret and the expected cursor position.
     */
    public static synchronized Late late(String screenCaretWord, int expectCursor) {
        Word a = sBefore, p = sPrev;
        if (a == null || p == null || screenCaretWord == null) return null;
        // Cursors mark word ends, so the last word must follow one space later: the word before
        // ending at 10, "cat" ends at 14.
        if (p.cursor != a.cursor + 1 + p.text.length()) return null;
        Fix f = sFix;
        Fix fix = (f != null && f.prev == a && f.now == p) ? f : null;
        String tail = fix != null ? fix.rep : a.text;
        // a replacement shifts the cursor by its length difference
        if (expectCursor != a.cursor + tail.length() - a.text.length()
                + 1 + screenCaretWord.length()) return null;
        if (screenCaretWord.equals(p.text)) return null;
        // Revert only when a stored replacement really changed the text.
        return new Late(a, tail, fix != null && !fix.rep.equals(a.text));
    }

    public static synchronized void lateDone(String nowText, int cursor) {
        Word a = sBefore;
        // The rebuilt word has no candidates, is not auto and counts typed as shown, so the space
        // recheck in decide() skips it.
        sPrev = new Word(nowText, nowText, true, false, null, null, cursor,
                a != null ? a.locale : null);
        sFix = null;
    }

    /** Cache the best single-word suggestions for the word being typed. */
    public static void slate(String typed,
            ArrayList<SuggestedWords.SuggestedWordInfo> suggestions) {
        if (typed == null || suggestions == null) return;
        // Code points, so a surrogate pair counts as one letter.
        int tl = typed.codePointCount(0, typed.length());
        ArrayList<SuggestedWords.SuggestedWordInfo> s = new ArrayList<>();
        for (SuggestedWords.SuggestedWordInfo si : suggestions) {
            if (si.mWord.indexOf(' ') < 0) s.add(si);  // phrases aren't words
        }
        // Best score first; the stable sort keeps the incoming order on ties.
        s.sort((x, y) -> Integer.compare(y.mScore, x.mScore));
        List<TapRecorrectRules.Cand> c = new ArrayList<>();
        for (SuggestedWords.SuggestedWordInfo si : s) {
            if (c.size() >= 30) break;
            c.add(new TapRecorrectRules.Cand(si.mWord, TapRecorrectRules.eFolds(si.mScore, tl)));
        }
        // Not synchronized; the volatile field hands readers a whole Slate.
        sSlate = new Slate(typed, c);
    }

    public static synchronized Word last() { return sPrev; }

    public static synchronized void forget() {
        sPrev = null; sBefore = null;
        sKeptA = null; sKeptB = null; sFix = null;
        LangRecheck.forget();
    }

    /**
     * A space was just chosen; record the word that just landed and return
     * the word recorded before it. Resets the kept guard for new words.
     */
    public static synchronized Word record(String textNow, String typed, boolean typedValid,
            boolean auto, NgramContext chosenCtx, int cursorNow, Locale locale) {
        sBefore = sPrev;
        sFix = null;
        // The kept guard survives only while the word moving back is one of the kept ones.
        if (sPrev != sKeptA && sPrev != sKeptB) { sKeptA = null; sKeptB = null; }
        Slate s = sSlate;
        List<TapRecorrectRules.Cand> cands = null;  // first ten, then the pick
        // The slate counts only if it was built for this exact typed string.
        if (s != null && typed != null && s.typed.equals(typed) && textNow != null) {
            cands = new ArrayList<>(11);
            TapRecorrectRules.Cand pk = null;
            boolean snap = false;
            for (int i = 0; i < s.cands.size(); i++) {
                TapRecorrectRules.Cand c = s.cands.get(i);
                // If several candidates match up to case, the last one wins.
                if (c.word.equalsIgnoreCase(textNow)) pk = c;
                if (i < 10) cands.add(c);
            }
            // no pick, but the committed word is the typed one up to case
            if (pk == null && !typedValid && textNow.equalsIgnoreCase(typed) && typed.length() >= 4) {
                snap = true;
            }
            if (pk != null || snap) {
                // A pick past the first ten becomes the eleventh entry, hence capacity 11.
                if (!snap && !cands.contains(pk)) cands.add(pk);  // past the first ten
            }
            else cands = null;
        }
        sPrev = new Word(textNow, typed, typedValid, auto, cands, chosenCtx,
                cursorNow, locale);
        return sBefore;
    }

    public static synchronized Recheck decide(String nextWord, int cursor,
            double confidence) {
        Word w = sPrev;
        if (w == null || nextWord == null) return null;
        String fix = decide(w, nextWord, cursor, confidence);
        return fix != null ? new Recheck(w, fix) : null;
    }

    /** Recheck of the last word at the end of a sentence. */
    public static synchronized Recheck decide(int cursor) {
        Word w = sPrev;
        // The sentence-end form check runs first and does not need an auto word or candidates.
        if (w != null && !oursKept(w) && !KeepOwn.isOwnWord(w.text, w.locale)) {
            String fix = LangFormNext.decideEnd(w, cursor);
            if (fix != null && !fix.equals(w.text)) {
                sFires++;
                return new Recheck(w, fix);
            }
        }
        if (w == null || !w.auto || w.cands == null || w.cands.size() < 2 || oursKept(w)
                || cursor != w.cursor) return null;
        torrolia.SentenceEnd end = torrolia.SentenceEnd.of(w.locale);
        PairTable t = TorroLia.pairTable(w.locale);
        if (end == null || t == null || !recheckOn(w.locale)) return null;
        sChecks++;
        String[] pw = Recorrect.prevWords(w.ctx);
        // the sentence end stands in for the next word
        String fix = TapRecorrectRules.choose(w.text, w.typed, w.typedValid,
            w.cands, pw[0], "</s>",
            (pv, h, nx) -> {
                // The sentence-end sentinel is scored by the sentence end, every other next word
                // by the pair table.
                if ("</s>".equals(nx)) {
                    return end.gain(h);
                }
                return ContextGain.gain(t, NextWord.loadedRules(w.locale), pv, h, nx);
            },
            PrevWordRecorrect.FINAL_MARGIN_X);
        if (fix == null) return null;
        sFires++;
        return new Recheck(w, Recorrect.caseLike(fix, w.text));
    }

    public static synchronized String decide(Word w, String nextWord, int cursorNow) {
        return decide(w, nextWord, cursorNow, 1.0);
    }

    /**
     * One space has landed since {@code w} was chosen: either the
     * article before it, or {@code w} itself. Return the
     * replacement string, or null to say nothing.
     */
    public static synchronized String decide(Word w, String nextWord,
            int cursorNow, double eaBoost) {
        Word p = sPrev;
        // Checked before the null test; oursKept returns false for null.
        if (oursKept(w)) return null;
        if (w != null && KeepOwn.isOwnWord(w.text, w.locale)) return null;
        // a word committed exactly as typed and kept by chat rules stays
        if (w != null && w.text != null && w.text.equals(w.typed)
                && LangTap.chatKept(w.locale, w.text)) return null;
        // Article fixes go first, then word forms, both ahead of the auto and candidate checks
        // below.
        String art = article(w, p, nextWord, cursorNow);
        if (art != null) { sFires++; return art; }
        String form = LangFormNext.decide(w, nextWord, cursorNow);
        if (form != null) { sFires++; return form; }
        if (w == null || p == null || !w.auto) return null;
        boolean multi = w.cands != null && w.cands.size() >= 2;
        if (cursorNow != w.cursor + 1 + nextWord.length()) return null;
        PairTable t = TorroLia.pairTable(w.locale);
        if (t == null || !recheckOn(w.locale)) return null;
        sChecks++;
        String[] pw = Recorrect.prevWords(w.ctx);
        if (!multi) {
            // no second candidate: only the surrounding words can say it was wrong
            return island(w, pw, nextWord, t);
        }
        final NextWordRules nw = NextWord.loadedRules(w.locale);
        TapRecorrectRules.PairFacts facts = new TapRecorrectRules.PairFacts() {
            @Override
            public boolean listed(String pw, String h, String nx) {
                // Root locale keeps lowercasing independent of the user's locale, e.g. the Turkish
                // dotted I.
                String hl = h.toLowerCase(Locale.ROOT);
                return (pw != null && t.tripleOrNull(pw.toLowerCase(Locale.ROOT), hl, nx) != null)
                        || t.pairOrNull(hl, nx) != null;
            }
            @Override
            public boolean common(String word) {
                return nw != null && nw.isCommon(word.toLowerCase(Locale.ROOT));
            }
            @Override
            public boolean twinOn() { return LangRules.on("tap.prev_twin", w.locale.getLanguage()); }
            @Override
            public double twinGain(String pw, String h, String nx) {
                return ContextGain.gain(t, null, pw, h, nx);
            }
        };
        String fix = TapRecorrectRules.choose(w.text, w.typed, w.typedValid,
            w.cands, pw[0], nextWord,
            (pv, h, nx) -> ContextGain.gain(t, nw, pv, h, nx),
            eaBoost, facts);
        // When the candidates decide nothing, fall back to the island check.
        if (fix == null) return island(w, pw, nextWord, t);
        sFires++;
        return Recorrect.caseLike(fix, w.text);
    }

    /** One wrong word inside an attested island. */
    private static String island(Word w, String[] pw, String nextWord, PairTable t) {
        String fix = TapRecorrectRules.island(w.text, pw[1], pw[0], nextWord,
            new TapRecorrectRules.Attest() {
                @Override
                public Integer pair(String a, String b) { return t.pairOrNull(a, b); }
                @Override
                public Integer triple(String a, String b, String c) {
                    return t.tripleOrNull(a, b, c); }
                @Override
                public int openByte(String k) { return TorroLia.openByte(w.locale, k); }
                @Override
                public boolean shortToken(String k) { return TorroLia.oursShortToken(w.locale, k); }
            });
        if (fix == null) return null;
        sFires++;
        return Recorrect.caseLike(fix, w.text);
    }

    /**
     * Fix a short article {@code w} from the word {@code nextWord} that
     * follows it.
     */
    static String article(Word w, Word p, String nextWord, int cursorNow) {
        if (w == null || p == null || !w.auto || w.text == null
                || w.text.length() > 2 || nextWord == null) return null;
        if (cursorNow != w.cursor + 1 + nextWord.length()) return null;
        if (w.locale == null
                || !LangRules.on("grammar.article", w.locale.getLanguage())
                || !Languages.englishNow()) return null;
        PairTable t = TorroLia.pairTable(w.locale);
        if (t == null) return null;
        return ArticleRules.fix(t::pairOrNull, w.text, nextWord);
    }

    /** Whether the previous-word recheck runs for this locale. */
    public static boolean recheckOn(Locale l) {
        String lang = (l == null) ? null : l.getLanguage();
        if (!LangRules.on("tap.prev_word_recorrect", lang)) return false;
        // With tap.context on, the recheck runs only while English is active.
        return !LangRules.on("tap.context", lang) || Languages.englishNow();
    }

    public static synchronized String status() {
        return "taps checked " + sChecks + ", fixed " + sFires;
    }
}
