/*
 * Finds where the last word of unspaced Thai text starts by scoring segmentations with word
 * frequencies. The constructor sorts the words and builds running count totals, so one word's
 * count, or the summed count of all words sharing a prefix, comes from binary searches.
 * startOfLastWord runs a lowest-cost pass over the text using wordCost, then lets the trailing
 * piece be an unfinished word priced by prefixCost.
 */
package melvalia;

import java.util.Arrays;

/**
 * Dictionary-driven word boundaries for Thai. Thai is written without spaces, so the last word is
 * found by running a cost segmenter over the text.
 */
public final class MelvaLia {

    static final int MAX_WORD = 30;
    static final double UNKNOWN = MAX_WORD;

    private final String[] mWords;
    /**
     * mCumulative[i+1] - mCumulative[i] is the count of mWords[i], and a difference over [lo, hi)
     * sums a sorted range of words.
     */
    private final long[] mCumulative;
    private final double mLnTotal;

    public MelvaLia(String[] words, long[] counts) {
        int n = words.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> words[a].compareTo(words[b]));
        mWords = new String[words.length];
        mCumulative = new long[words.length + 1];
        for (int i = 0; i < n; i++) {
            mWords[i] = words[idx[i]];
            mCumulative[i + 1] = mCumulative[i] + counts[idx[i]];
        }
        mLnTotal = Math.log(mCumulative[words.length]);
    }

    private int lower(String key) {
        int lo = 0, hi = mWords.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (mWords[mid].compareTo(key) < 0) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    double wordCost(String word) {
        int i = lower(word);
        if (i >= mWords.length || !mWords[i].equals(word)) return Double.NaN;
        // Cost is -ln(count/total): with a total of 1000 and a count of 10 it is ln 100, about
        // 4.6.
        return mLnTotal - Math.log(mCumulative[i + 1] - mCumulative[i]);
    }

    double prefixCost(String prefix) {
        int lo = lower(prefix), hi = lower(prefix + '\uFFFF');
        if (hi <= lo) return Double.NaN;
        return mLnTotal - Math.log(mCumulative[hi] - mCumulative[lo]);
    }

    /** Start index of the last Thai word in {@code text}. */
    public int startOfLastWord(CharSequence text) {
        String s = text.toString();
        int n = s.length();
        if (n == 0) return 0;
        double[] best = new double[n + 1];
        Arrays.fill(best, Double.POSITIVE_INFINITY);
        best[0] = 0;
        for (int end = 1; end <= n; end++) {
            for (int start = Math.max(0, end - MAX_WORD); start < end; start++) {
                if (best[start] == Double.POSITIVE_INFINITY) continue;
                double cost = wordCost(s.substring(start, end));
                if (Double.isNaN(cost)) {
                    // Only single characters may be unknown, at cost UNKNOWN, which keeps every
                    // position reachable.
                    if (end - start != 1) continue;
                    cost = UNKNOWN;
                }
                if (best[start] + cost < best[end]) best[end] = best[start] + cost;
            }
        }
        int start = n - 1;
        double score = Double.POSITIVE_INFINITY;
        for (int pos = Math.max(0, n - MAX_WORD); pos < n; pos++) {
            if (best[pos] == Double.POSITIVE_INFINITY) continue;
            double cost = prefixCost(s.substring(pos));
            // A tail that starts no dictionary word costs UNKNOWN per character.
            if (Double.isNaN(cost)) cost = UNKNOWN * (n - pos);
            if (best[pos] + cost < score) {
                score = best[pos] + cost;
                start = pos;
            }
        }
        return start;
    }
}
