package dravilio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Words a tap sequence may have meant with an extra tap, a missed letter or
 *  two swapped taps: alignment, scoring, choice and dictionary search.
 *  Depends on TouchRerankRules (KX, KY, tapCost, letters). */
public final class MissedExtraRules {

    /** Most taps a found word may leave without a letter. */
    public static final int MAX_EXTRA = 2;

    /** Most letters of a found word that may have no tap of their own. */
    public static final int MAX_MISSED = 1;

    /** Most matched taps whose typed letter differs from the word's letter. */
    public static final int MAX_SUBS = 1;

    /** search() needs at least this many taps. */
    public static final int MIN_TYPED = 4;

    /** Shortest word considered. */
    public static final int MIN_LETTERS = 2;

    /** Most extra taps plus missed letters per found word. */
    public static final int MAX_EDITS = 2;

    /** Step budget for one search() walk. */
    public static final int MAX_STEPS = 20000;

    /** A tap within this distance of a key's centre is near it. */
    public static final double RADIUS = 1.2;

    /** Cost of a stray tap or a missed letter that lies near its neighbours. */
    public static final double NEAR = 1.5;

    /** Most words search() returns. */
    public static final int MAX_FOUND = 48;

    /** Walks costing more than this are dropped. */
    public static final double COST_MAX = 11.0;

    /** Highest tapCost a matched letter may have in search(). */
    public static final double MATCH_MAX = 4.5;

    public static final double KEPT_KEEP = 8.0;

    /** Margin the typed word gets in choose() when longer than three letters. */
    public static final double NEW_WORD_KEEP = 8.0;

    /** Margin the typed word gets in choose() at three letters or fewer. */
    public static final double SHORT_NEW_WORD_KEEP = 14.0;

    /** Margin the typed word gets in choose() when its letters are odd. */
    public static final double ODD_KEEP = 6.0;

    /** Trigrams seen fewer times than this in the key list make a word odd. */
    public static final int ODD_MAX = 3;

    private MissedExtraRules() {}

    /** One tap within radius of key (x, y)? Edge/space "keys" excluded. */
    static boolean near(char key, double x, double y) {
        // Only a..z have key centres; any other key returns false before it is used as an index
        // into KX and KY.
        if (key < 'a' || key > 'z') return false;
        double dx = x - TouchRerankRules.KX[key - 'a'];
        double dy = y - TouchRerankRules.KY[key - 'a'];
        // The distance test includes the edge: a tap exactly RADIUS from the centre counts as
        // near.
        return Math.sqrt(dx * dx + dy * dy) <= RADIUS;
    }

    /** Align a's letters to the taps at minimal cost: a match costs its
     *  tapCost, a letter with no tap or a tap with no letter costs 1.5 when
     *  it lies near its neighbours (or repeats a neighbouring letter) and 4
     *  otherwise, two swapped taps cost 1 plus both tapCosts. Returns
     *  {cost, skip, stray, swap}. */
    public static double[] align(String a, double[] x, double[] y) {
        // dp[i][j] is the lowest cost of aligning the first i letters with the first j taps;
        // dp[0][0] stays 0.
        int n = a.length(), t = x.length;
        double[][] dp = new double[n + 1][t + 1];
        byte[][] from = new byte[n + 1][t + 1];
        for (int i = 0; i <= n; i++)
            for (int j = 0; j <= t; j++) {
                if (i == 0 && j == 0) continue;
                // Every cell other than [0][0] has at least a skip or a stray move, so best always
                // ends up finite.
                double best = 1e9;
                byte move = 0;
                if (i > 0 && j > 0) {
                    double c = dp[i - 1][j - 1]
                            + TouchRerankRules.tapCost(a.charAt(i - 1), x[j - 1], y[j - 1]);
                    // Strict comparisons make ties go to the earlier move: match, then skip, then
                    // stray, then swap.
                    if (c < best) { best = c; move = 1; }
                }
                if (i > 0) {                   // word letter with no tap
                    char lost = a.charAt(i - 1);
                    // A missed letter is cheap when the next or the previous tap lies near it, or
                    // when the word doubles that letter.
                    boolean seam = j < t && near(lost, x[j], y[j])
                            || j > 0 && near(lost, x[j - 1], y[j - 1])
                            || i < n && a.charAt(i) == lost
                            || i >= 2 && a.charAt(i - 2) == lost;
                    double c = dp[i - 1][j] + (seam ? NEAR : 4.0);
                    if (c < best) { best = c; move = 2; }
                }
                if (j > 0) {                   // stray tap
                    // A stray tap is cheap when it is the very first tap, or when it lies near the
                    // letter before or after it in the word.
                    boolean whole = i == 0 && j == 1
                            || i - 1 >= 0 && i - 1 < n
                                && near(a.charAt(i - 1), x[j - 1], y[j - 1])
                            || i < n && near(a.charAt(i), x[j - 1], y[j - 1]);
                    double c = dp[i][j - 1] + (whole ? NEAR : 4.0);
                    if (c < best) { best = c; move = 3; }
                }
                // A swap crosses the taps, so letter i-1 is scored on tap j-2 and letter i-2 on
                // tap j-1, plus 1.
                if (i > 1 && j > 1) {          // swapped adjacent key pair
                    double c = dp[i - 2][j - 2]
                            + TouchRerankRules.tapCost(a.charAt(i - 1), x[j - 2], y[j - 2])
                            + TouchRerankRules.tapCost(a.charAt(i - 2), x[j - 1], y[j - 1]) + 1.0;
                    if (c < best) { best = c; move = 4; }
                }
                dp[i][j] = best;
                from[i][j] = move;
            }
        int skip = 0, stray = 0, swap = 0;
        int i = n, j = t;
        // Only [0][0] keeps move 0, and the loop stops there, so the last branch always undoes a
        // swap.
        while (i > 0 || j > 0) {
            if (from[i][j] == 1) { i--; j--; }
            else if (from[i][j] == 2) { skip++; i--; }
            else if (from[i][j] == 3) { stray++; j--; }
            else { swap++; i -= 2; j -= 2; }
        }
        // The counts come back as doubles so that cost and counts fit in one array.
        return new double[]{dp[n][t], skip, stray, swap};
    }

    /** Score one candidate: openByte and gain inputs minus the alignment cost,
     *  with a price on every skip, stray and swap; the kept reading gets a
     *  bonus. */
    public static double score(String text, double[] x, double[] y,
                               int openByte, int gain, boolean kept) {
        double[] al = align(TouchRerankRules.letters(text), x, y);
        // Worked numbers: openByte 255 adds 23.33 and gain 12 adds 1.01; any negative openByte
        // takes a further 1.74 off.
        return -al[0] + openByte * 23.33 / 255.0 - (openByte < 0 ? 1.74 : 0.0)
                + gain * 1.01 / TapRecorrectRules.GAIN_PER_EFOLD
                - al[1] * 1.48 - al[2] * 4.26 - al[3] * 5.07
                + (kept ? 4.65 : 0.0);
    }

    /** Words one deletion (words longer than two letters only) or one
     *  inserted letter after a letter away from the given word. */
    public static List<String> neighbours(String word) {
        // The linked set drops repeats in first-seen order: deleting either l of "all" gives "al"
        // once.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int i = 0; i < word.length() && word.length() > 2; i++)
            set.add(word.substring(0, i) + word.substring(i + 1));
        // Insertions start at i = 1, so no letter is ever added before the first one.
        for (int i = 1; i <= word.length(); i++)
            for (char c = 'a'; c <= 'z'; c++)
                set.add(word.substring(0, i) + c + word.substring(i));
        set.remove(word);
        return new ArrayList<>(set);
    }

    /** Index of the candidate that beats the typed word, or -1. A candidate
     *  needs at least two letters, a non-negative openByte, must not extend the
     *  typed word and must need a skip or stray to align; the typed word
     *  scores as kept plus a margin. */
    public static int choose(String typed, int openByte, int gain, boolean disabled,
                             String[] cands, int[] openBytes, int[] gains,
                             double[] x, double[] y, boolean odd) {
        if (disabled) return -1;
        double keep = score(typed, x, y, openByte, gain, true);
        if (!disabled)
            keep += typed.length() <= 3 ? SHORT_NEW_WORD_KEEP : odd ? ODD_KEEP : NEW_WORD_KEEP;
        int best = -1;
        // The best < 0 test lets the first candidate in even when its score is negative.
        double bestScore = 0.0;
        for (int k = 0; k < cands.length; k++) {
            // startsWith also rejects the typed word itself, as well as any word that only extends
            // it.
            if (cands[k].length() < MIN_LETTERS || openBytes[k] < 0 || cands[k].startsWith(typed)) continue;
            double[] al = align(TouchRerankRules.letters(cands[k]), x, y);
            // A candidate that aligns with matches and swaps alone has no missed letter or extra
            // tap, so it is left out.
            if (al[1] + al[2] == 0.0) continue;
            double s = score(cands[k], x, y, openBytes[k], gains[k], false);
            if (best < 0 || s > bestScore) { best = k; bestScore = s; }
        }
        // The comparison is strict: on a tie the typed word stays.
        if (best >= 0 && bestScore > keep) return best;
        return -1;
    }

    /** Letter index (0..25) at position i of the word padded with a boundary
     *  symbol (26) on each side. */
    private static int letterIndex(String s, int i) {
        // Padded positions run 0..length+1. For "cat" they give 26, 2, 0, 19, 26.
        if (i == 0 || i == s.length() + 1) return 26;
        return s.charAt(i - 1) - 'a';
    }

    /** Packed trigram index (base 27) starting at padded position i. */
    private static int tripleIndex(String key, int i) {
        // Indices fall in 0..19682. For "cat" at i = 0 the index is (26*27 + 2)*27 + 0 = 19008.
        return (letterIndex(key, i) * 27 + letterIndex(key, i + 1)) * 27
                + letterIndex(key, i + 2);
    }

    /** Trigram counts and the key array they were built from. */
    private static String[] sTriKeys;
    private static int[] sTri;

    private static synchronized int[] triples(String[] sKeys) {
        // The cache is matched by array identity: a different array with equal contents rebuilds
        // it, and in-place edits to the cached array are not seen.
        if (sKeys == sTriKeys && sTri != null) return sTri;
        int[] t = new int[27 * 27 * 27];
        for (String k : sKeys) {
            // Empty keys and keys with any character outside a..z are left out, since letterIndex
            // would index outside the table.
            boolean plain = k.length() > 0;
            for (int i = 0; i < k.length() && plain; i++) {
                char ch = k.charAt(i);
                plain = ch >= 'a' && ch <= 'z';
            }
            if (!plain) continue;
            for (int i = 0; i < k.length(); i++) t[tripleIndex(k, i)]++;
        }
        sTriKeys = sKeys;
        return sTri = t;
    }

    /** Is the letter COMBINATION unseen (trigram count < {@link #ODD_MAX})?
     *  False without a key set. */
    public static boolean oddLetters(String word, String[] sKeys) {
        if (sKeys == null) return false;
        // A letter tripled in a row is never treated as odd.
        for (int i = 0; i + 2 < word.length(); i++)
            if (word.charAt(i) == word.charAt(i + 1)
                    && word.charAt(i) == word.charAt(i + 2)) return false;
        // The word must hold only a..z, or tripleIndex falls outside the table. An empty word
        // finds no trigram and is not odd.
        int[] t = triples(sKeys);
        for (int i = 0; i < word.length(); i++)
            if (t[tripleIndex(word, i)] < ODD_MAX) return true;
        return false;
    }

    /** Words from the sorted key list that the taps may have meant with a
     *  stray tap or a missed letter, cheapest first. Empty unless the typed
     *  word has one letter per tap and MIN_TYPED..24 taps. */
    public static List<String> search(String[] idxKeys, String anchor,
                                      double[] x, double[] y) {
        List<String> result = new ArrayList<>();
        // Each tap must have one anchor letter. 24 taps bound the walk, and buf holds n+2 letters,
        // enough for the one missed letter allowed.
        if (idxKeys == null || anchor == null || anchor.length() != x.length
                || x.length < MIN_TYPED || x.length > 24) return result;
        HashMap<String, Double> found = new HashMap<>();
        // steps is a one-slot array so that every level of the recursion spends one shared budget.
        walk(idxKeys, anchor, x, y, new char[x.length + 2], 0,
                0, idxKeys.length, 0, 0, 0, 0, 0.0, found, new int[]{MAX_STEPS});
        ArrayList<Map.Entry<String, Double>> list = new ArrayList<>(found.entrySet());
        // Lowest cost first; words with equal costs come out in HashMap order.
        list.sort((p, q) -> Double.compare(p.getValue(), q.getValue()));
        for (int i = 0; i < list.size() && i < MAX_FOUND; i++)
            result.add(list.get(i).getKey());
        return result;
    }

    /** End of the block of keys sharing {@code ch} at position {@code i}. */
    private static int blockEnd(String[] sKeys, int lo, int hi, int i, char ch) {
        while (lo < hi) {
            // Upper-bound search, so the block must be sorted. Every key in lo..hi must be longer
            // than i; walk keeps this by passing over the key equal to the prefix.
            int mid = (lo + hi) >>> 1;
            if (sKeys[mid].charAt(i) <= ch) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    /** Depth-first walk over the sorted keys in lo..hi, which share
     *  buf[0..depth) as prefix. Each step matches a letter to the next tap,
     *  drops a tap as stray, or takes a letter with no tap (skip). Finished
     *  words that used a stray or skip go into found at their lowest cost. */
    private static void walk(String[] sKeys, String anchor, double[] x, double[] y,
                             char[] buf, int depth, int lo, int hi,
                             int tap, int stray, int skip, int subs, double cost,
                             HashMap<String, Double> found, int[] steps) {
        if (cost > COST_MAX || lo >= hi) return;
        // Once the budget runs out, every later call returns at once and found keeps only what was
        // reached.
        if (--steps[0] < 0) return;
        int n = x.length;
        int next = lo;
        // A key equal to the prefix sorts first in its block.
        if (sKeys[lo].length() == depth) {
            // A word counts only when every tap is used and at least one stray or skip was taken;
            // exact readings are not returned.
            if (tap == n && depth >= MIN_LETTERS && stray + skip > 0) {
                Double old = found.get(sKeys[lo]);
                // The same word can be reached along several paths, and the cheapest cost is kept.
                if (old == null || cost < old) found.put(sKeys[lo], cost);
            }
            next = lo + 1;
        }
        // A stray consumes a tap but leaves the prefix and the lo..hi block unchanged.
        if (tap < n && stray < MAX_EXTRA && stray + skip < MAX_EDITS) {
            // stray tap: cheap on the first tap or near the previous letter
            boolean nearby = tap == 0 || depth > 0 && near(buf[depth - 1], x[tap], y[tap]);
            walk(sKeys, anchor, x, y, buf, depth, lo, hi,
                    tap + 1, stray + 1, skip, subs, cost + (nearby ? NEAR : 4.0), found, steps);
        }
        if (depth >= buf.length) return;
        // A missed first letter is never allowed, and depth > 0 also keeps buf[depth - 1] in range
        // below.
        boolean canSkip = depth > 0 && skip < MAX_MISSED && stray + skip < MAX_EDITS;
        // With MAX_EDITS 2 and MAX_MISSED 1, a word may take two strays, one stray and one skip,
        // or a single skip.
        while (next < hi) {
            char ch = sKeys[next].charAt(depth);
            int e = blockEnd(sKeys, next, hi, depth, ch);
            // Blocks starting with a character outside a..z are skipped whole, so such words are
            // never found.
            if (ch >= 'a' && ch <= 'z') {
                buf[depth] = ch;
                if (tap < n) {
                    double c = TouchRerankRules.tapCost(ch, x[tap], y[tap]);
                    // subs counts matched letters that differ from the typed anchor letter at that
                    // tap.
                    int s = subs + (ch == anchor.charAt(tap) ? 0 : 1);
                    if (c <= MATCH_MAX && s <= MAX_SUBS)
                        walk(sKeys, anchor, x, y, buf, depth + 1, next, e,
                                tap + 1, stray, skip, s, cost + c, found, steps);
                }
                if (canSkip) {
                    // missed letter: cheap when near a neighbouring tap or doubled
                    boolean nearby = tap > 0 && near(ch, x[tap - 1], y[tap - 1])
                            || tap < n && near(ch, x[tap], y[tap])
                            || buf[depth - 1] == ch;
                    walk(sKeys, anchor, x, y, buf, depth + 1, next, e,
                            tap, stray, skip + 1, subs, cost + (nearby ? NEAR : 4.0), found, steps);
                }
            }
            next = e;
        }
    }
}
