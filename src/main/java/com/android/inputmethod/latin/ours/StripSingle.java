/*
 * Reworks the first few suggestion-strip entries for English typing. Case copies of an earlier
 * entry are moved to the end while a distinct word remains below them. Then, when slot 2 (or slot
 * 1 with no inline word) holds a multi-word split whose joined letters differ noticeably from what
 * was typed, the typed letters are matched against a length-bucketed dictionary using a
 * keyboard-aware edit distance. The best single word takes that slot and the split moves to the
 * fourth position. The dictionary is loaded lazily once and kept in static arrays shared by all
 * callers.
 */
package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.SuggestedWords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class StripSingle {

    /**
     * Checked on each place call; while it is false the list is left untouched.
     */
    public static volatile boolean ENABLED = true;

    /**
     * Typed phrases shorter than this never get a single-word replacement.
     */
    static final int MIN_LEN = 6;
    /**
     * Weight of the stored frequency in closest's score, applied after dividing the value by 255.
     */
    static final double FREQ_W = 1.5;
    /**
     * Bound for splitToReplace: a split whose joined letters cost at most 0.7 from the typed word
     * is kept.
     */
    static final double KEEP_SPLIT = 0.7;
    /**
     * The edit-cost cap in closest is the larger of 0.3 per typed letter and CAP_MIN: 1.8 for six
     * letters, 3.0 for ten, and 1.5 for anything up to five.
     */
    static final double CAP_PER_LETTER = 0.3;
    static final double CAP_MIN = 1.5;

    /**
     * Key centres in key widths: letters in a row sit one unit apart, and each row is shifted
     * right by its ROW_START, so 'a' lands at (0.5, 1) and 'z' at (1.5, 2).
     */
    private static final String[] ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final double[] ROW_START = {0.0, 0.5, 1.5};
    private static final double[] KX = new double[26], KY = new double[26];
    static {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < ROWS[r].length(); c++) {
                // Indexed by letter minus 'a'; the three rows hold all 26 letters once, so every
                // entry is set.
                KX[ROWS[r].charAt(c) - 'a'] = ROW_START[r] + c;
                KY[ROWS[r].charAt(c) - 'a'] = r;
            }
        }
    }

    private StripSingle() {}

    /** Key-centre distance in key widths. */
    private static double kd(char a, char b) {
        // Anything outside a-z is placed 9 key widths away, beyond the 1.2 and 2.3 thresholds used
        // here, so it never counts as a near key.
        if (a < 'a' || a > 'z' || b < 'a' || b > 'z') {
            return 9.0;
        }
        return Math.hypot(KX[a - 'a'] - KX[b - 'a'], KY[a - 'a'] - KY[b - 'a']);
    }

    /**
     * Substitution cost by key distance: 0.7 for neighbours under 1.2 (for example 'a' and 's' at
     * 1.0, or 'q' and 'a' at about 1.12), 1.3 under 2.3, and 2.0 beyond.
     */
    private static double sub(char x, char y) {
        if (x == y) {
            return 0.0;
        }
        final double d = kd(x, y);
        return d < 1.2 ? 0.7 : (d < 2.3 ? 1.3 : 2.0);
    }

    /** Damerau-Levenshtein with key distances; returns 99 once a whole row exceeds bound. */
    static double cost(String a, String b, double bound) {
        final int n = a.length(), m = b.length();
        // Three rolling rows: p2 is row i-2 for transpositions, p is row i-1, and c is the row
        // being filled. The a side is the typed text and b the candidate.
        double[] p2 = new double[m + 1], p = new double[m + 1], c = new double[m + 1];
        for (int i = 0; i <= n; i++) {
            double min = 99;
            for (int j = 0; j <= m; j++) {
                // The origin cell is 0; the rest of row 0 is reachable only by insertions, giving
                // 1.3 per candidate letter.
                if (i == 0 && j == 0) { c[j] = 0; min = 0; continue; }
                double best = 99;
                if (i > 0) {
                    // Dropping a typed letter costs 0.6 instead of 1.0 when it repeats the
                    // previous typed letter or lies within 1.2 key widths of the candidate letter
                    // in this column.
                    final boolean repeat = i > 1 && a.charAt(i - 1) == a.charAt(i - 2);
                    final boolean missed = j > 0 && kd(a.charAt(i - 1), b.charAt(j - 1)) < 1.2;
                    best = Math.min(best, p[j] + ((repeat || missed) ? 0.6 : 1.0));
                }
                // Inserting a candidate letter that the typed text lacks costs a flat 1.3.
                if (j > 0) best = Math.min(best, c[j - 1] + 1.3);
                if (i > 0 && j > 0) best = Math.min(best, p[j - 1] + sub(a.charAt(i - 1), b.charAt(j - 1)));
                // Adjacent swap: 'teh' against 'the' reaches 0.8 here, from the matching 't' cell
                // two rows back.
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    best = Math.min(best, p2[j - 2] + 0.8);
                }
                c[j] = best;
                if (best < min) min = best;
            }
            // Callers treat any result above their bound as a miss, so the 99 sentinel needs no
            // separate check.
            if (min > bound) return 99;
            // Rotates the rows without allocating; the old i-2 array becomes the next row and is
            // fully overwritten.
            final double[] t = p2; p2 = p; p = c; c = t;
        }
        // After the final rotation p holds row n, so p[m] is the full distance; for an empty typed
        // string this is m times 1.3.
        return p[m];
    }

    /**
     * Dictionary words bucketed by length 1 to 39, with letter masks and frequency values in
     * parallel arrays at the same indices. sByLen doubles as the loaded flag.
     */
    private static String[][] sByLen;

    private static int[][] sByLenMask;
    private static short[][] sByLenVal;

    /**
     * Loads once under the class lock. A null word list returns false and leaves everything unset,
     * so the next call tries again.
     */
    private static synchronized boolean load(final Locale locale) {
        if (sByLen != null) return true;
        final String[] all = TorroLia.openKeys(locale);
        if (all == null) return false;
        // Two passes: the first counts each usable length so each bucket is allocated exactly,
        // then the counters are reset and reused as fill positions.
        final int[] n = new int[40];
        for (final String w : all) {
            if (w.length() < 40 && letters(w)) n[w.length()]++;
        }
        final String[][] by = new String[40][];
        final short[][] val = new short[40][];
        final int[][] msk = new int[40][];
        for (int i = 0; i < 40; i++) {
            by[i] = new String[n[i]];
            val[i] = new short[n[i]];
            msk[i] = new int[n[i]];
            n[i] = 0;
        }
        for (final String w : all) {
            if (w.length() >= 40 || !letters(w)) continue;
            final int L = w.length();
            msk[L][n[L]] = mask(w);
            by[L][n[L]] = w;
            // Negative frequency values are stored as 0, so they never improve a candidate's
            // score.
            val[L][n[L]] = (short) Math.max(0, TorroLia.openByte(locale, w));
            n[L]++;
        }
        sByLenVal = val;
        sByLenMask = msk;
        // Assigned last because this is the field load tests for completion.
        sByLen = by;
        return true;
    }

    private static int mask(final String w) {
        int m = 0;
        // One bit per letter present, ignoring repeats: 'abba' sets bits 0 and 1. Only a-z input
        // gives meaningful bits.
        for (int i = 0; i < w.length(); i++) m |= 1 << (w.charAt(i) - 'a');
        return m;
    }

    private static boolean letters(final String w) {
        for (int i = 0; i < w.length(); i++) {
            final char c = w.charAt(i);
            if (c < 'a' || c > 'z') return false;
        }
        // An empty string is rejected as well.
        return !w.isEmpty();
    }

    /** Best dictionary word for {@code key}; lowercase a-z only. */
    static String closest(final String key) {
        // Requires a successful load, because the buckets are read without a null check.
        final double bound = Math.max(CAP_MIN, key.length() * CAP_PER_LETTER);
        final int[] kc = new int[26], cc = new int[26];
        for (int i = 0; i < key.length(); i++) kc[key.charAt(i) - 'a']++;
        // Only words within two letters of the key's length are scanned, clamped to the bucket
        // range 1..39.
        final int lenLo = Math.max(1, key.length() - 2), lenHi = Math.min(39, key.length() + 2);
        // Letter-set and letter-count gates skip words that cannot fall within bound.
        final int maxDiff = (int) Math.floor(bound / 0.6);
        final int km = mask(key);
        String best = null;
        double bestS = Double.MAX_VALUE;
        for (int L = lenLo; L <= lenHi; L++) {
            final String[] words = sByLen[L];
            final short[] vals = sByLenVal[L];
            final int[] msk = sByLenMask[L];
            for (int w = 0; w < words.length; w++) {
                // Distinct letters that only the word has, or only the key has, are checked on
                // masks before the costlier count comparison.
                if (Integer.bitCount(msk[w] & ~km) > maxDiff
                        || Integer.bitCount(~msk[w] & km) > maxDiff) continue;
                final String t = words[w];
                Arrays.fill(cc, 0);
                for (int i = 0; i < L; i++) cc[t.charAt(i) - 'a']++;
                // over counts letters the word has beyond the key; missing counts letters the key
                // has beyond the word.
                int over = 0, missing = 0;
                for (int i = 0; i < 26; i++) {
                    final int d = cc[i] - kc[i];
                    if (d > 0) over += d; else missing -= d;
                }
                if (Math.max(over, missing) > maxDiff) continue;
                final double fix = cost(key, t, bound);
                if (fix > bound) continue;
                // Lower is better: a distance of 0.7 with stored value 255 scores 0.7 - 1.5 =
                // -0.8, beating an exact match of value 0, which scores 0.
                final double s = fix - vals[w] * FREQ_W / 255.0;
                // Equal scores go to the alphabetically earlier word, so the result does not
                // depend on bucket order. Null comes back when no word is within bound.
                if (s < bestS || (s == bestS && t.compareTo(best) < 0)) {
                    bestS = s; best = t;
                }
            }
        }
        return best;
    }

    /** True when the phrase contains a space and, joined, is further than
     *  KEEP_SPLIT from {@code word}. */
    static boolean splitToReplace(final String phrase, final String word) {
        if (phrase.indexOf(' ') < 0) return false;
        final String joined = phrase.replace(" ", "");
        // The typed word is the a side, so dropping typed letters is cheap. 'andthe' against 'and
        // the' costs 0 and the split is kept, while 'end the' cannot stay within 0.7 and is
        // replaced.
        return cost(word, joined.toLowerCase(Locale.ENGLISH), KEEP_SPLIT) > KEEP_SPLIT;
    }

    /** Reorders case copies, then may replace a split phrase with the closest single word. */
    public static void place(final ArrayList<SuggestedWords.SuggestedWordInfo> out, final String phrase,
            final boolean gesture, final boolean inlinePresent, final Locale locale) {
        if (!ENABLED || out == null) return;
        // Always runs — independent of the single-replacement candidate.
        caseCopies(out, inlinePresent);
        single(out, phrase, gesture, inlinePresent, locale);
    }

    /** Moves a top-slot case copy of an earlier item to the end while a
     *  non-copy remains further down. */
    static void caseCopies(final ArrayList<SuggestedWords.SuggestedWordInfo> out, final boolean inlinePresent) {
        // Only slots 1 and 2 are examined (slot 2 alone with an inline word); slot 0 never moves.
        // After a move the same slot is rechecked, because a new item has shifted into it.
        int slot = inlinePresent ? 2 : 1;
        for (int moved = 0; slot < 3 && slot < out.size() && moved < out.size(); ) {
            final String w = out.get(slot).mWord;
            boolean dup = false;
            for (int i = 0; i < slot && !dup; i++) dup = out.get(i).mWord.equalsIgnoreCase(w);
            if (!dup) { slot++; continue; }
            boolean keep = false;
            // A move happens only if some item below is not a case copy of anything above this
            // slot; otherwise the loop stops.
            for (int i = slot + 1; i < out.size() && !keep; i++) {
                final String later = out.get(i).mWord;
                boolean seen = false;
                for (int j = 0; j < slot && !seen; j++)
                    seen = out.get(j).mWord.equalsIgnoreCase(later);
                keep = !seen;
            }
            if (!keep) break;
            // moved bounds the number of moves by the list size
            out.add(out.remove(slot));
            moved++;
        }
    }

    static void single(final ArrayList<SuggestedWords.SuggestedWordInfo> out, String phrase, final boolean gesture,
            final boolean inlinePresent, final Locale locale) {
        // The reads of out.get(1) and out.get(2) below rely on at least three entries.
        if (phrase == null || gesture || out == null || out.size() < 3
                || locale == null || !"en".equals(locale.getLanguage())
                || phrase.length() < MIN_LEN) {
            return;
        }
        final boolean cap = Character.isUpperCase(phrase.charAt(0));
        // Only a leading capital is tolerated: it is lowered for matching and restored on the
        // result. Any other character outside a-z ends the step.
        if (cap) phrase = Character.toLowerCase(phrase.charAt(0)) + phrase.substring(1);
        if (!letters(phrase)) return;
        // Slot 1 is used only when no inline word is shown.
        final boolean firstSplit = splitToReplace(out.get(1).mWord, phrase);
        // Slot 2 is preferred when both slots hold a replaceable split.
        final int slot = splitToReplace(out.get(2).mWord, phrase) ? 2
                : (firstSplit && !inlinePresent) ? 1 : -1;
        // The dictionary is loaded only after a replaceable slot has been found.
        if (slot < 0 || !load(locale)) return;
        String single = closest(phrase);
        if (single == null) return;
        if (cap) single = Character.toUpperCase(single.charAt(0)) + single.substring(1);
        // Already among the first three: leave the list as it is.
        for (int i = 0; i < 3; i++) {
            if (out.get(i).mWord.equalsIgnoreCase(single)) return;
        }
        // The split's entry is kept so its score and source carry over to the new word, and so the
        // entry itself can be reinserted.
        final SuggestedWords.SuggestedWordInfo phraseInfo = out.get(slot);
        // A copy of the word lower in the list is removed so it does not appear twice; only the
        // first match goes.
        for (int i = 3; i < out.size(); i++) {
            if (out.get(i).mWord.equalsIgnoreCase(single)) { out.remove(i); break; }
        }
        // With [x, y, 'end the', z], slot 2 takes the single word and the list becomes [x, y,
        // word, 'end the', z].
        out.set(slot, new SuggestedWords.SuggestedWordInfo(
                single, "", phraseInfo.mScore, 1,
                phraseInfo.mSourceDict, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
                SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
        // The replaced phrase goes back in at the fourth position.
        out.add(Math.min(out.size(), 3), phraseInfo);
    }
}
