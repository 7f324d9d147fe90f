package com.android.inputmethod.latin.ours;

import java.util.List;

import dravilio.UkSpelling;

/**
 * Re-ranks the previous word's candidates with bigram context: on its own
 * ({@link #chooseFinal}), jointly with the word after it ({@link #chooseJoint}),
 * or as a two-word phrase for the suggestion strip ({@link #phraseSlot}).
 * Context scores are frequency bytes plus bigram gains, turned into nats.
 */
public final class PrevWordRecorrect {

    public static final double SHAPE_WEIGHT = 1.0;
    public static final double MARGIN = 0.5;  // nats
    // candidate widths: the joint search's second word, and the phrase slot's two words
    public static final int NOW_N = 5, PS_PREV = 5, PS_NOW = 3;
    // the phrase slot's bar
    public static final double PS_MIN = -1;
    /**
     * BYTES_PER_NAT turns frequency-byte units into nats: a byte of 120 is 10 nats.
     */
    public static final double MIN_DUR_MS = 150, BYTES_PER_NAT = 12, PAUSE_SLOPE = 0.25;

    public interface PairFacts {
        boolean common(String w);
        boolean listed(String bucket, String prev, String now);
    }

    public static final class Cand {
        public final String word; public final int freqByte; public final double cost;
        /** @param f frequency byte @param c decoder cost; lower fits the touches better */
        public Cand(String w, int f, double c) { word = w; freqByte = f; cost = c; }
    }

    public interface Gains { int gain(String left, String head, String word); }

    /**
     * Picks a better pair for the previous word and the word after it, weighing
     * both words' bigram context against their decoder costs; null keeps the pair.
     * The margin grows with how much shorter than the cap the swipe took.
     */
    public static boolean JOINT_SHAPE_GUARD = true;   // a pair whose decoder costs rise must win on context by more than that rise
    public static double JOINT_MARGIN_X = 1.25;
    public static final double MAX_PREV_CTX_LOSS = 3.0; // left-context guard, in nats
    public static String[] chooseJoint(List<Cand> nowList, List<Cand> priorList,
            String grand, String prev, Gains gains, double dMin, double dCap, double actualDur) {
        if (nowList == null || nowList.isEmpty() || priorList == null || priorList.isEmpty()) return null;
        // Example: dCap=1000, dMin=400, actualDur=200 gives 800/600 = 1.33, so the margin is
        // 1.25*(0.5+0.25*0.33), about 0.73; any ratio of 1 or less leaves it at 0.625. The 150
        // floor keeps a near-zero dCap-dMin from inflating the ratio.
        final double ratio = (dCap - actualDur) / Math.max(dCap - dMin, MIN_DUR_MS);
        double margin = JOINT_MARGIN_X * (MARGIN + PAUSE_SLOPE * Math.max(0,
                ratio - 1.0));
        final Cand n0 = nowList.get(0), p0 = priorList.get(0);
        final double gN0 = prevCtx(n0, grand, prev, gains);
        final double gP0 = (p0.freqByte + gains.gain(prev, n0.word, p0.word)) / BYTES_PER_NAT;
        String[] best = null;
        double bestDelta = margin;   // a pair must clear the margin over the unchanged pair
        // The first word ranges over up to TOP_N (16) candidates, the second over up to NOW_N (5).
        final int N = Math.min(nowList.size(), TOP_N), P = Math.min(priorList.size(), NOW_N);
        for (int i = 0; i < N; i++) {
            final Cand nA = nowList.get(i);
            if (i > 0 && nA.word.equalsIgnoreCase(n0.word)) continue; // a case variant of the head
            if (UkSpelling.twins(nA.word, n0.word)) continue; // a spelling twin of the head
            final double gNA = prevCtx(nA, grand, prev, gains);
            // When JOINT_LEFT_CTX_ONLY is set, a candidate whose left bigram gain, frequency
            // removed, falls more than 3 nats below the head's is skipped.
            if (i > 0 && JOINT_LEFT_CTX_ONLY
                    && gNA - nA.freqByte / BYTES_PER_NAT - (gN0 - n0.freqByte / BYTES_PER_NAT)
                            < -MAX_PREV_CTX_LOSS) continue;
            for (int j = 0; j < P; j++) {
                // the first word must change
                if (i == 0) break;
                final Cand pB = priorList.get(j);
                if (j > 0 && pB.word.equalsIgnoreCase(p0.word)) continue;
                if (UkSpelling.twins(pB.word, p0.word)) continue;
                final double gPB = (pB.freqByte + gains.gain(prev, nA.word, pB.word)) / BYTES_PER_NAT;
                if (JOINT_SHAPE_GUARD) {
                    // shapeD sums both words' cost rises; contextD counts only the change in the
                    // pair's bigram gain, scaled by JOINT_WEIGHT.
                    final double shapeD = SHAPE_WEIGHT * ((nA.cost - n0.cost) + (pB.cost - p0.cost));
                    final double contextD = (gains.gain(prev, nA.word, pB.word)
                            - gains.gain(prev, n0.word, p0.word)) * JOINT_WEIGHT / BYTES_PER_NAT;
                    if (shapeD > 0 && contextD <= shapeD + margin) continue;
                }
                // Example: a context gain of 2.0 nats and a cost rise of 0.6 give 0.87*2.0 - 0.6 =
                // 1.14, which must exceed the margin.
                final double delta = JOINT_WEIGHT
                        * ((gNA + gPB) - (gN0 + gP0))
                        - SHAPE_WEIGHT * ((nA.cost - n0.cost) + (pB.cost - p0.cost));
                if (delta > bestDelta) { bestDelta = delta; best = new String[] {nA.word, pB.word}; }
            }
        }
        return best;
    }

    /**
     * The best pair that swaps the previous word for one of its runners-up, for the
     * phrase slot on the suggestion strip; null when none scores above PS_MIN.
     */
    public static String[] phraseSlot(List<Cand> nowList, List<Cand> priorList,
            String grand, String prev, Gains gains) {
        // At least two candidates are needed, since the head of nowList is never chosen.
        if (nowList == null || nowList.size() < 2 || priorList == null || priorList.isEmpty()) return null;
        final Cand n0 = nowList.get(0), p0 = priorList.get(0);
        final double gN0 = prevCtx(n0, grand, prev, gains);
        final double gP0 = (p0.freqByte + gains.gain(prev, n0.word, p0.word)) / BYTES_PER_NAT;
        String[] best = null;
        // A bar of -1 lets a pair scoring up to one nat below the unchanged pair still take the
        // slot.
        double bestDelta = PS_MIN;
        // The first word ranges over up to PS_PREV (5) candidates, the second over up to PS_NOW
        // (3).
        final int N = Math.min(nowList.size(), PS_PREV), P = Math.min(priorList.size(), PS_NOW);
        for (int i = 1; i < N; i++) {   // the head is skipped: the first word must change
            final Cand nA = nowList.get(i);
            if (nA.word.equalsIgnoreCase(n0.word)) continue;
            if (UkSpelling.twins(nA.word, n0.word)) continue;
            final double gNA = prevCtx(nA, grand, prev, gains);
            for (int j = 0; j < P; j++) {
                final Cand pB = priorList.get(j);
                if (j > 0 && pB.word.equalsIgnoreCase(p0.word)) continue;
                if (UkSpelling.twins(pB.word, p0.word)) continue;
                final double gPB = (pB.freqByte + gains.gain(prev, nA.word, pB.word)) / BYTES_PER_NAT;
                final double delta = JOINT_WEIGHT
                        * ((gNA + gPB) - (gN0 + gP0))
                        - SHAPE_WEIGHT * ((nA.cost - n0.cost) + (pB.cost - p0.cost));
                if (delta > bestDelta) { bestDelta = delta; best = new String[] {nA.word, pB.word}; }
            }
        }
        return best;
    }

    /**
     * Re-checks the previous word once the word after it (liveWord) is known:
     * returns a runner-up that fits both its left context and liveWord clearly
     * better than the head, or null to keep the head.
     */
    public static final int TOP_N = 16;
    public static final double COMMON_UNSEEN_MARGIN_X = 1.25;
    public static String chooseFinal(List<Cand> nowList, String liveWord, String grand, String prev,
            Gains gains, double dMin, double dCap, double actualDur) {
        return chooseFinal(nowList, liveWord, grand, prev, gains, dMin, dCap, actualDur, null);
    }
    public static String chooseFinal(List<Cand> nowList, String liveWord, String grand, String prev,
            Gains gains, double dMin, double dCap, double actualDur, PairFacts facts) {
        // With FINAL_RECHECK off, every call keeps the head.
        if (!FINAL_RECHECK) return null;
        if (nowList == null || nowList.size() < 2 || liveWord == null) return null;
        final Cand n0 = nowList.get(0);
        // the margin grows with how much shorter than the cap the swipe took
        final double ratio = dCap > dMin ? (dCap - actualDur) / Math.max(dCap - dMin, MIN_DUR_MS) : 1.0;
        final double margin = FINAL_MARGIN_X * (MARGIN + PAUSE_SLOPE * Math.max(0, ratio - 1.0));
        final double gN0 = prevCtx(n0, grand, prev, gains);
        final double gNow = gains.gain(prev, n0.word, liveWord) / BYTES_PER_NAT;
        // both words common but the head's pair with liveWord not listed
        final boolean headUnlisted = facts != null && facts.common(n0.word) && facts.common(liveWord)
                && !facts.listed(prev, n0.word, liveWord);
        String best = null;
        // The margin is already subtracted inside delta, so any positive delta wins.
        double bestDelta = 0;
        final int n = Math.min(nowList.size(), TOP_N);
        for (int i = 1; i < n; i++) {
            final Cand c = nowList.get(i);
            // case variants and spelling twins of the head are not alternatives
            if (c.word.equalsIgnoreCase(n0.word)) continue;
            if (UkSpelling.twins(c.word, n0.word)) continue;
            final double gC = prevCtx(c, grand, prev, gains);
            if (gC - c.freqByte / BYTES_PER_NAT - (gN0 - n0.freqByte / BYTES_PER_NAT) < -MAX_PREV_CTX_LOSS) continue; // same left-context guard as chooseJoint()
            final double gainC = gains.gain(prev, c.word, liveWord) / BYTES_PER_NAT;
            // a listed pair where the head's is not gets the smaller margin
            final boolean candListed = headUnlisted && facts.listed(prev, c.word, liveWord);
            // For such a pair the penalty drops from 3.0x to 1.25x the base margin: 0.625 instead
            // of 1.5 at base.
            final double penalty = candListed
                    ? COMMON_UNSEEN_MARGIN_X * margin / FINAL_MARGIN_X
                    : margin;
            // shape guard: a costlier candidate must win on context by more than its extra cost
            final double shapeD = SHAPE_WEIGHT * (c.cost - n0.cost);
            final double contextD = (gainC - gNow) * JOINT_WEIGHT;
            if (shapeD > 0 && contextD <= shapeD + penalty) continue;
            // Example: left gain 1.0, contextD 2.0, shapeD 0.3, penalty 1.5 gives 0.87 + 2.0 - 0.3
            // - 1.5 = 1.07, which wins.
            final double delta = JOINT_WEIGHT * (gC - gN0)
                    + contextD
                    - shapeD
                    - penalty;
            if (delta > bestDelta) { bestDelta = delta; best = c.word; }
        }
        return best;   // null keeps the head
    }

    /**
     * The word's left-context score: its frequency byte plus the bigram gain after
     * the two words before it, in nats. Without a previous word only the frequency counts.
     */
    private static double prevCtx(Cand c, String grand, String prev, Gains gains) {
        // Without a previous word, grand is not used.
        return (c.freqByte + (prev == null ? 0 : gains.gain(grand, prev, c.word))) / BYTES_PER_NAT;
    }

    public static final double CTX_WEIGHT = 0.25;
    public static boolean JOINT_LEFT_CTX_ONLY;

    public static double FINAL_MARGIN_X = 3.0;
    public static boolean FINAL_RECHECK = true;

    public static final double JOINT_WEIGHT = 0.87;

}
