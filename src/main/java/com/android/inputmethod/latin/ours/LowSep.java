package com.android.inputmethod.latin.ours;

import android.graphics.Rect;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.common.InputPointers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dravilio.LangRules;
import dravilio.LowSepRules;

/**
 * Mends the space between two tapped words when a tap near the space bar went to the wrong
 * side of it. The letters a space tap may have stood for are the bottom-row keys just above it
 * ({@link TapJoin#lost}). The space stood for one of them inside one word ("com on" to
 * "common"), or it traded places with the letter tap beside it, so that letter belongs to the
 * other word ("ca nbe" to "can be", "then ile" to "the nile"); and, once nothing is composing,
 * the space swallowed a letter at the end of the word before it ("fro " to "from ").
 * The touches are decoded again with the letter in place, and LowSepRules judges the words
 * in context.
 *
 * Can be turned off per language (tap.low_sep, tap.low_sep_tail).
 */
public final class LowSep {

    /** Kill switch. */
    public static volatile boolean ENABLED = true;

    /** Candidates requested from the decoder. */
    private static final int TOP = 5;

    /** A rewrite of the text before the cursor: {@code oldTail} becomes {@code newTail}. */
    public static final class Fix {
        public final String oldTail, newTail;
        /** The words and their separator before and after; an empty repB means one word. */
        public final String origA, origB, repA, repB, origSep, repSep;
        Fix(String origA, String origSep, String origB, String repA, String repSep, String repB) {
            this.origA = origA; this.origSep = origSep; this.origB = origB;
            this.repA = repA; this.repSep = repSep; this.repB = repB;
            oldTail = origA + origSep + origB;
            newTail = repA + repSep + repB;
        }
    }

    // the last typed word and its touches, one per letter
    private static String sTyped;
    private static int[] sXs, sYs;

    private LowSep() { }

    public static synchronized void forget() {
        sTyped = null; sXs = null; sYs = null;
    }

    /** Remembers the touches of the word just typed, for the next decide or tail. */
    public static synchronized void noteWord(String typedWord, InputPointers point) {
        sTyped = null;
        if (typedWord == null || point == null || Privacy.password()) return;
        final int n = typedWord.length();
        // Only words without surrogate pairs, with a touch per letter.
        if (n == 0 || typedWord.codePointCount(0, n) != n || point.getPointerSize() < n) return;
        sXs = java.util.Arrays.copyOf(point.getXCoordinates(), n);
        sYs = java.util.Arrays.copyOf(point.getYCoordinates(), n);
        sTyped = typedWord;
    }

    /** The noted touches of {@code typed}: {xs, ys}, or null. */
    private static synchronized int[][] taps(String typed) {
        return typed != null && typed.equals(sTyped) ? new int[][] {sXs, sYs} : null;
    }

    /**
     * The word {@code a}, the separator, and the word just typed (typed {@code typedB}, shown
     * {@code textB}, touched at {@code pointsB}), mended when the space between them was a
     * letter, or traded places with the letter beside it. {@code before} holds at least the two
     * words and their separator. Null when nothing is to be done.
     */
    public static Fix decide(TapRecorrect.Word a, String typedB, String textB, int cursor,
            InputPointers pointsB, CharSequence before, NgramContext ctxB, Locale loc, Keyboard kbd) {
        if (!ENABLED || a == null || a.typed == null || a.text == null || typedB == null || textB == null
                || pointsB == null || before == null || loc == null || kbd == null) return null;
        if (!LangRules.on("tap.low_sep", loc.getLanguage()) || Privacy.fixBlocked()
                || TapRecorrect.isKept(a) || cursor != a.cursor + 1 + textB.length()) return null;
        final String shown = before.toString();
        final int at = shown.length() - textB.length() - 1;
        if (at < a.text.length() || !shown.endsWith(textB)
                || !shown.startsWith(a.text, at - a.text.length())) return null;
        final String sep = shown.substring(at, at + 1);
        // the space between the words, as TapJoin measured it
        final String lost = TapJoin.lost(true);
        final int[][] ta = taps(a.typed);
        final int nb = typedB.length();
        if (lost.isEmpty() || ta == null || nb == 0 || typedB.codePointCount(0, nb) != nb
                || pointsB.getPointerSize() < nb) return null;
        final int[] bx = pointsB.getXCoordinates(), by = pointsB.getYCoordinates();
        final String[] pw = Recorrect.prevWords(a.ctx);
        final LowSepRules.Words words = TapContext.lowSepWords(loc);
        final char corrected = sep.charAt(0);
        final String ta0 = a.typed, low = lost.toLowerCase(loc);
        Fix best = null;
        double margin = 0;

        // The space stood for a letter of the word: A, the letter, B as one word.
        if (LowSepRules.worthDecoding(LowSepRules.MID, corrected, pw[0])) {
            final List<LowSepRules.Cand> cs = new ArrayList<>();
            for (int i = 0; i < low.length(); i++) {
                final char l = low.charAt(i);
                final int[] c = centre(kbd, l);
                if (c == null) continue;
                final int[][] t = join(ta[0], ta[1], 0, ta0.length(), c, bx, by, 0, nb);
                cs.addAll(TapContext.lowSepDecode(loc, t[0], t[1], ta0 + l + typedB, l, a.ctx, kbd, TOP));
            }
            final LowSepRules.Pick p = LowSepRules.choose(words, TapContext.lowSepGains(loc),
                    LowSepRules.MID, corrected, ta0, typedB, a.text, textB, low, cs, pw[1], pw[0], loc);
            if (p != null) {
                best = new Fix(a.text, sep, textB, Recorrect.caseLike(p.word, a.text), "", "");
                margin = p.margin;
            }
        }
        // The last letter of A leads B. Only for A committed as typed.
        final int na = ta0.length();
        final char lastA = Character.toLowerCase(ta0.charAt(na - 1));
        if (na >= 2 && a.text.equals(ta0) && low.indexOf(lastA) >= 0
                && LowSepRules.worthDecoding(LowSepRules.LEAD, corrected, pw[0])) {
            final String stem = ta0.substring(0, na - 1);
            final int[][] t = join(ta[0], ta[1], na - 1, na, null, bx, by, 0, nb);
            final LowSepRules.Pick p = LowSepRules.choose(words, TapContext.lowSepGains(loc),
                    LowSepRules.LEAD, corrected, stem, typedB, stem, textB, String.valueOf(lastA),
                    TapContext.lowSepDecode(loc, t[0], t[1], lastA + typedB, lastA, ctxB, kbd, TOP),
                    pw[1], pw[0], loc);
            if (p != null && (best == null || p.margin > margin)) {
                best = new Fix(a.text, sep, textB, stem, sep, p.word);
                margin = p.margin;
            }
        }
        // The first letter of B ends A.
        final char firstB = Character.toLowerCase(typedB.charAt(0));
        if (nb >= 2 && a.text.equals(ta0) && low.indexOf(firstB) >= 0
                && LowSepRules.worthDecoding(LowSepRules.TAIL, corrected, pw[0])) {
            final String stem = ta0 + typedB.charAt(0);
            final int[][] t = join(bx, by, 1, nb, null, null, null, 0, 0);
            final LowSepRules.Pick p = LowSepRules.choose(words, TapContext.lowSepGains(loc),
                    LowSepRules.TAIL, corrected, stem, typedB, stem, textB, String.valueOf(firstB),
                    TapContext.lowSepDecode(loc, t[0], t[1], typedB.substring(1), firstB, ctxB, kbd, TOP),
                    pw[1], pw[0], loc);
            if (p != null && (best == null || p.margin > margin)) {
                best = new Fix(a.text, sep, textB, stem, sep, p.word);
            }
        }
        if (best == null || MyWords.blockedAny(best.repA, best.repB)) return null;
        return best;
    }

    /**
     * The word {@code a} and the space after it, with the letter that space swallowed put back
     * at the word's end. {@code before} holds at least the word and its space. A word already
     * ending in that letter comes back unchanged. Null when nothing is to be done.
     */
    public static Fix tail(TapRecorrect.Word a, int cursor, CharSequence before, Locale loc, Keyboard kbd) {
        if (!ENABLED || a == null || a.typed == null || a.text == null || before == null
                || loc == null || kbd == null) return null;
        if (!LangRules.on("tap.low_sep_tail", loc.getLanguage()) || Privacy.fixBlocked()
                || TapRecorrect.isKept(a) || cursor != a.cursor + 1
                || !before.toString().endsWith(a.text + " ")) return null;
        // the space just typed, as TapJoin measured it
        final String lost = TapJoin.lost(false).toLowerCase(loc);
        final int[][] ta = taps(a.typed);
        if (lost.isEmpty() || ta == null) return null;
        final List<LowSepRules.Cand> cs = new ArrayList<>();
        for (int i = 0; i < lost.length(); i++) {
            final char l = lost.charAt(i);
            final int[] c = centre(kbd, l);
            if (c == null) continue;
            final int[][] t = join(ta[0], ta[1], 0, a.typed.length(), c, null, null, 0, 0);
            cs.addAll(TapContext.lowSepDecode(loc, t[0], t[1], a.typed + l, l, a.ctx, kbd, TOP));
        }
        final String[] pw = Recorrect.prevWords(a.ctx);
        final LowSepRules.Pick p = LowSepRules.chooseTail(TapContext.lowSepWords(loc),
                TapContext.lowSepGains(loc), a.typed, a.text, lost, cs, pw[1], pw[0], loc, false);
        if (p == null) return null;
        final String rep = p.word.equals(a.text) ? a.text : Recorrect.caseLike(p.word, a.text);
        if (MyWords.blockedAny(rep, null)) return null;
        return new Fix(a.text, " ", "", rep, " ", "");
    }

    /**
     * Touches {@code from..to} of the first word, then the point {@code mid} when given, then
     * {@code from2..to2} of the second: {xs, ys}.
     */
    private static int[][] join(int[] xs, int[] ys, int from, int to, int[] mid,
            int[] xs2, int[] ys2, int from2, int to2) {
        final int n = to - from + (mid != null ? 1 : 0) + to2 - from2;
        final int[] nx = new int[n], ny = new int[n];
        int j = 0;
        for (int i = from; i < to; i++, j++) { nx[j] = xs[i]; ny[j] = ys[i]; }
        if (mid != null) { nx[j] = mid[0]; ny[j] = mid[1]; j++; }
        for (int i = from2; i < to2; i++, j++) { nx[j] = xs2[i]; ny[j] = ys2[i]; }
        return new int[][] {nx, ny};
    }

    /** The centre of the letter's key, where the space tap stood in for it. */
    private static int[] centre(Keyboard kbd, char letter) {
        final Key k = kbd.getKey(letter);
        if (k == null) return null;
        final Rect r = k.getHitBox();
        return new int[] {(r.left + r.right) / 2, (r.top + r.bottom) / 2};
    }
}
