package com.android.inputmethod.latin.ours;

import java.util.List;

import dravilio.UkSpelling;

/**
 * Rechecks a three-word choice: enumerates top-{@value #FIRST_N} first ×
 * top-{@value #MID_N} second × top-{@value #NOW_N} third candidates and
 * returns the best-scoring alternative triple, if any beats the original.
 */
public final class TripleRecheck {
	/** Default cost margin scale used by {@link #choose}. */
	public static final double MARGIN_X = 2;

    public static final double TYPED_MID_MARGIN_X = 2.5;

	/** top-N candidates enumerated for the third slot. */
	public static final int NOW_N = 5;

    /** top‑N candidates enumerated for the second slot. */
    public static final int MID_N = 10;

    /** top‑N for first slot. */
    public static final int FIRST_N = 5;

	/** Whether {@link #choose} applies the link-score guard. */
	public static final boolean SHAPE_GUARD = true;

	private TripleRecheck() {}

	/**
	 * Frequency plus trigram gains for a candidate triple in the (pp, prev)
	 * context, scaled by 1/12.
	 */
	static double ctx3(PrevWordRecorrect.Cand a, PrevWordRecorrect.Cand b, PrevWordRecorrect.Cand c,
			String pp, String prev, PrevWordRecorrect.Gains g) {
		double tri1 = (prev == null) ? 0 : g.gain(pp, prev, a.word);
		double tri2 = g.gain(prev, a.word, b.word);
		double tri3 = g.gain(a.word, b.word, c.word);
		return (a.freqByte + tri1 + b.freqByte + tri2 + c.freqByte + tri3) / PrevWordRecorrect.BYTES_PER_NAT;
	}

	/**
	 * The trigram gains linking {@code pp} and a triple, without any frequency
	 * input, scaled by 1/12.
	 */
	static double links(String a, String b, String c, String pp, PrevWordRecorrect.Gains g) {
		return (g.gain(pp, a, b) + g.gain(a, b, c)) / PrevWordRecorrect.BYTES_PER_NAT;
	}

	/**
	 * Return the best-net alternative triple for (first, second, third) in the
	 * given (pp, prev) context, or {@code null} if the original scores best
	 * (or no candidates had enough depth).
	 *
	 * @return array of 3 strings, or {@code null} if no winner beat the original.
	 */
    public static String[] choose(
            List<PrevWordRecorrect.Cand> a,
            List<PrevWordRecorrect.Cand> b,
            List<PrevWordRecorrect.Cand> c,
			String pp, String prev, PrevWordRecorrect.Gains g,
			double baseTripleCost, double baseB, double bestSub, double[] outSubDelta) {
        return choose(a, b, c, pp, prev, g, baseTripleCost, baseB, bestSub, outSubDelta, MARGIN_X);
    }

    /** As above, with an explicit margin scale. */
    public static String[] choose(
            List<PrevWordRecorrect.Cand> a,
            List<PrevWordRecorrect.Cand> b,
            List<PrevWordRecorrect.Cand> c,
            String pp, String prev, PrevWordRecorrect.Gains g,
            double baseTripleCost, double baseB, double bestSub, double[] outSubDelta, double marginFree) {
        if (a == null || a.size() < 2 || b == null || b.isEmpty() || c == null || c.isEmpty()) {
			return null;
		}
        PrevWordRecorrect.Cand a0 = a.get(0), b0 = b.get(0), c0 = c.get(0);
        double noise = Math.max(baseB - baseTripleCost, 150.0);
        double ratio = (baseB - bestSub) / noise;
        double typedBonus = (0.5 + 0.25 * Math.max(0.0, ratio - 1.0)) * marginFree;
        double orig = ctx3(a0, b0, c0, pp, prev, g);
        double origLink = SHAPE_GUARD ? links(a0.word, b0.word, c0.word, prev, g) : 0;

        String[] best = null;
        double bestScore = typedBonus;
		double lambda = PrevWordRecorrect.JOINT_WEIGHT;
        for (int ai = 1; ai < Math.min(a.size(), FIRST_N); ai++) {
            PrevWordRecorrect.Cand ca = a.get(ai);
            if (ca.word.equalsIgnoreCase(a0.word) || UkSpelling.twins(ca.word, a0.word)) {
                continue;
            }
            for (int bi = 0; bi < Math.min(b.size(), MID_N); bi++) {
                PrevWordRecorrect.Cand cb = b.get(bi);
                if (bi > 0 && (cb.word.equalsIgnoreCase(b0.word) || UkSpelling.twins(cb.word, b0.word))) {
                    continue;
                }
                for (int ci = 0; ci < Math.min(c.size(), NOW_N); ci++) {
                    PrevWordRecorrect.Cand cc = c.get(ci);
                    if (ci > 0 && (cc.word.equalsIgnoreCase(c0.word) || UkSpelling.twins(cc.word, c0.word))) {
                        continue;
                    }
                    double subCostDelta = PrevWordRecorrect.SHAPE_WEIGHT * (ca.cost - a0.cost
                                                 + (cb.cost - b0.cost)
                                                 + (cc.cost - c0.cost));
                    if (subCostDelta > 0 && lambda * (links(ca.word, cb.word, cc.word, prev, g) - origLink) <= subCostDelta + typedBonus) {
                        continue;
                    }
                    double s = lambda * (ctx3(ca, cb, cc, pp, prev, g) - orig) - subCostDelta;
					if (s > bestScore) {
						bestScore = s;
						best = new String[] { ca.word, cb.word, cc.word };
					}
				}
			}
		}
		if (outSubDelta != null) outSubDelta[0] = bestScore;
		return best;
	}

	/**
	 * Net gain of replacing the second and third words with {@code ua} and
	 * {@code ub}, keeping the first: context score difference minus the extra
	 * cost. Returns 0 if either is not among the candidates.
	 */
    public static double pairGain(List<PrevWordRecorrect.Cand> a, List<PrevWordRecorrect.Cand> b, List<PrevWordRecorrect.Cand> c,
                                  String ua, String ub, String pp, String prev, PrevWordRecorrect.Gains g) {
		PrevWordRecorrect.Cand origA = a.get(0), origB = b.get(0), origC = c.get(0);
        PrevWordRecorrect.Cand cand2 = null, cand3 = null;
        for (PrevWordRecorrect.Cand x : b) {
			if (x.word.equals(ua)) { cand2 = x; break; }
		}
        for (PrevWordRecorrect.Cand x : c) {
			if (x.word.equals(ub)) { cand3 = x; break; }
		}
		if (cand2 == null || cand3 == null) return 0;
        double orig = ctx3(origA, origB, origC, pp, prev, g);
        double candScore = ctx3(origA, cand2, cand3, pp, prev, g);
        return PrevWordRecorrect.JOINT_WEIGHT * (candScore - orig) - PrevWordRecorrect.SHAPE_WEIGHT * (
                (cand2.cost - origB.cost) + (cand3.cost - origC.cost));
	}
}
