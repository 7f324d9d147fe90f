package com.android.inputmethod.latin.ours;

import java.util.Iterator;
import java.util.List;

import torrolia.PhraseTable;

/**
 * Re-checks a three-word phrase: one word may be swapped for another of its
 * candidates when the swapped phrase is far better attested in the phrase table
 * and costs little more as a single word.
 */
public final class PhraseRecheck {

    /**
     * The single-word cost of a candidate after two previous words, lower being better; a swap is
     * judged by how much it adds over the typed word.
     */
    public interface Cost { double of(PrevWordRecorrect.Cand c, String prev1, String prev2); }

    // candidates looked at per word
    public static final int N = 8;
    // the score a swap must beat
    public static final double MARGIN = 1.5;
    // the most single-word cost a swap may add
    public static final double MAX_COST = 2.0;
    // how many times more common the swapped phrase must be
    public static final double RATIO = 30;
    // weight of the log support ratio in the score
    public static final double WEIGHT = 0.5;

    private PhraseRecheck() {}

    /**
     * Returns the triple with one word swapped to the candidate whose phrase
     * support most clearly beats the typed phrase's, at a bounded extra
     * single-word cost; null when nothing clears the bar.
     *
     * @param cand      the three words' ranked single-word candidates
     * @param leftOfL2  the word two before the phrase
     * @param leftOfL1  the word just before the phrase
     */
    public static String[] choose(PhraseTable table, String[] w,
                                  List<PrevWordRecorrect.Cand>[] cand,
                                  String leftOfL2, String leftOfL1, Cost cost) {
        // Only a full triple with a candidate list for each word is considered.
        if (table == null || w == null || w.length != 3
                || cand == null || cand.length != 3) return null;
        // A phrase with a straight or curly apostrophe in any word is never rechecked.
        for (String s : w)
            if (s == null || s.indexOf('\'') >= 0 || s.indexOf('\u2019') >= 0) return null;
        final int supW = table.count(w[0], w[1], w[2]);
        String[] best = null;
        // Starting at MARGIN means a swap must score above 1.5, not merely above zero.
        double bestScore = MARGIN;

        for (int i = 0; i < 3; i++) {
            final List<PrevWordRecorrect.Cand> ci = cand[i];
            if (ci == null || ci.size() < 2) continue;
            // the two words before word i, for costing
            final String p1 = i >= 2 ? w[0] : (i == 1 ? leftOfL1 : leftOfL2);
            final String p2 = i >= 2 ? w[1] : (i == 1 ? w[0] : leftOfL1);
            PrevWordRecorrect.Cand own = null;
            for (PrevWordRecorrect.Cand c : ci)
                if (c.word.equalsIgnoreCase(w[i])) { own = c; break; }
            if (own == null) continue; // the word is not among its own candidates
            final double wCost = cost.of(own, p1, p2);
            // Only the first N candidates are tried as replacements.
            final int limit = Math.min(N, ci.size());

            for (int j = 0; j < limit; j++) {
                final PrevWordRecorrect.Cand alt = ci.get(j);
                if (alt.word.equalsIgnoreCase(w[i])) continue;
                if (alt.word.indexOf('\'') >= 0 || alt.word.indexOf('\u2019') >= 0) continue;
                // The clone keeps w intact for the remaining candidates.
                final String[] nw = w.clone();
                nw[i] = alt.word;
                final int supA = table.count(nw[0], nw[1], nw[2]);
                // the swapped phrase must be well attested and far more common
                // than the typed one
                if (supA < 3000 || supA < (supW + 1) * RATIO) continue;
                final double aCost = cost.of(alt, p1, p2);
                if (aCost - wCost > MAX_COST) continue;
                // Example: supW=200, supA=6030, cost rise 0.5 gives 0.5*ln(6031/201) - 0.5, about
                // 1.2, which fails the 1.5 bar.
                final double score = WEIGHT
                        * (Math.log(supA + 1.0) - Math.log(supW + 1.0))
                        - (aCost - wCost);
                // All three positions compete and only the single best swap is returned; on a tie
                // the earlier one stays.
                if (score > bestScore) { bestScore = score; best = nw; }
            }
        }
        return best;
    }
}
