package torrolia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Extra matcher entries for known words: variants with the letter at a sharp corner of the key
    path dropped, and recorded misspellings mapped to their word. An entry's name is the word,
    then SEP, then the skip count or TYPO. */
public final class SkipTurn {
    /**
     * Constants for skip and misspelling variants; not instantiable.
     */
    private SkipTurn() {}

    public static final double TURN = 120.0;      // a turn sharper than this many degrees is a corner
    static final char SEP = 1;             // separates the word from the variant tag in entry names
    static final char TYPO = 't';          // variant tag of a recorded misspelling
    /** Penalty of a skip variant. */
    public static final double PEN = 7.0;
    /** Penalty of a misspelling variant. */
    public static final double TYPO_PEN = 5.0;
    public static final int MIN_FREQ = 80;
    public static final int MIN_LEN = 4;
    public static final int MAX_R = 3;

    /** Drop the letter at the {@code skip}-th interior corner sharper than TURN, or null when there
        is none or a letter has no key. */
    public static String drop(SwipeRules.Layout l, String w, int skip) {
        int corners = 0;
        for (int i = 1; i < w.length() - 1; i++) {
            int a = idx(l, w.charAt(i - 1)),
                b = idx(l, w.charAt(i)),
                c = idx(l, w.charAt(i + 1));
            // A letter with no key ends the scan with null, even when an earlier corner was found.
            if (a < 0 || b < 0 || c < 0) return null;
            // Row offsets are stretched by ROW, so vertical moves weigh more than horizontal ones
            // in the angle.
            double ux = l.x[b] - l.x[a], uy = (l.y[b] - l.y[a]) * ROW,
                   vx = l.x[c] - l.x[b], vy = (l.y[c] - l.y[b]) * ROW,
                   nrm = Math.hypot(ux, uy) * Math.hypot(vx, vy);
            // A repeated letter gives a zero-length segment with no direction, so it neither
            // counts as a corner nor ends the scan.
            if (nrm == 0) continue;
            // The turn is the angle between the incoming and outgoing segments: 0 means straight
            // on and 180 means doubling back. The cosine is clamped to [-1, 1] so rounding cannot
            // push acos to NaN.
            double turn = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                    (ux * vx + uy * vy) / nrm))));
            // Corners are counted from 1, so a skip of 0 or less never matches. The first and last
            // letters are never dropped because the loop covers interior letters only.
            if (turn > TURN && ++corners == skip)
                return w.substring(0, i) + w.substring(i + 1);
        }
        return null;
    }

    /** Vertical scale applied to key rows in the turn test. */
    static final double ROW = 1.45;

    /** Layout index of {@code c}, or -1. */
    static int idx(SwipeRules.Layout l, char c) {
        for (int i = 0; i < l.keys.length; i++) if (l.keys[i] == c) return i;
        return -1;
    }

    /** Skip variants of all words as a matcher of their own, or null when there are none. */
    public static SwipeRules build(SwipeRules inner, SwipeRules.Layout layout) {
        return build(inner, layout, true, null);
    }

    /** {@code misspell} maps a misspelling to its word; each becomes an entry at the word's
        frequency unless its keys collapse to the word's own key. Returns null when no entry
        was made. */
    public static SwipeRules build(SwipeRules inner, SwipeRules.Layout layout, boolean addSkips,
                                   Map<String, String> misspell) {
        List<Object[]> variants = new ArrayList<>();
        if (misspell != null && !misspell.isEmpty()) {
            Map<String, Integer> pos = new HashMap<>();
            // putIfAbsent keeps the first index of a word listed more than once, so its
            // misspellings use that entry's key and frequency.
            for (int i = 0, n = inner.size(); i < n; i++) pos.putIfAbsent(inner.wordOf(i), i);
            for (Map.Entry<String, String> e : misspell.entrySet()) {
                Integer i = pos.get(e.getValue());
                if (i == null) continue;
                String seam = keys(e.getKey());
                if (seam == null || seam.length() < 2 || SwipeRules.collapse(seam).equals(inner.keyOf(i)))
                    continue;   // not plain letters, too short, or the word's own key
                // Row layout is {entry name, key letters, frequency}, the same shape addSkips
                // produces.
                variants.add(new Object[]{e.getValue() + SEP + TYPO, seam, inner.freqOf(i)});
            }
        }
        if (addSkips) addSkips(inner, layout, variants);
        if (variants.isEmpty()) return null;
        return new SwipeRules(variants, inner.p, layout);
    }

    /** The lowercase letters of {@code seam} with apostrophes dropped, or null on any other character. */
    static String keys(String seam) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < seam.length(); i++) {
            char c = seam.charAt(i);
            if (c >= 'a' && c <= 'z') sb.append(c);
            else if (c != '\'') return null;
        }
        return sb.toString();
    }

    /** Penalty of a synthesized entry: TYPO_PEN for misspellings, else PEN. */
    public static double pen(String w) {
        int i = w.indexOf(SEP);
        // Skip tags are digits and never equal TYPO, so they get PEN. A name without SEP also gets
        // PEN.
        return i >= 0 && i + 1 < w.length() && w.charAt(i + 1) == TYPO ? TYPO_PEN : PEN;
    }

    /** Up to MAX_R skip variants for each word with at least MIN_FREQ frequency and MIN_LEN keys. */
    static void addSkips(SwipeRules inner, SwipeRules.Layout layout, List<Object[]> variants) {
        for (int i = 0, n = inner.size(); i < n; i++) {
            int f = inner.freqOf(i);
            if (f < MIN_FREQ) continue;
            String k = inner.keyOf(i);
            if (k.length() < MIN_LEN) continue;
            String w = inner.wordOf(i);
            for (int s = 1; s <= MAX_R; s++) {
                // Corners are taken from the key sequence, not the word, and the variant's path is
                // that key with one letter dropped.
                String v = drop(layout, k, s);
                // If skip s finds no corner, or a letter has no key, skip s + 1 cannot succeed
                // either, so stop.
                if (v == null) break;
                // The name is word, SEP, then the skip number as digits, for example word SEP "2"
                // for the second corner.
                variants.add(new Object[]{w + SEP + s, v, f});
            }
        }
    }

    /** The word a (synthesized) entry belongs to. */
    public static String word(String w) {
        int i = w.indexOf(SEP);
        // A plain word without SEP comes back unchanged.
        return i < 0 ? w : w.substring(0, i);
    }

    /** A candidate for {@code word} carrying the parent candidate's scores. */
    public static SwipeRules.Cand cand(String word, SwipeRules.Cand parent) {
        // The variant keeps the parent's geometric, total and frequency scores, so it ranks as the
        // parent did.
        return new SwipeRules.Cand(word, parent.geo, parent.total, parent.freq);
    }
}
