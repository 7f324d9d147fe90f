package torrolia;

import java.util.List;
import java.util.function.Predicate;

/** Chooses the auto-made pair candidate to strike from a list of candidates. */
public final class AutoPair {
    private AutoPair() {
    }

    /**
     * Picks the candidate other than {@code committed} with the best rank in {@code order}, unranked ones last and
     * ties broken by position in {@code pairs}, that passes both tests.
     * @param committed  the candidate to skip
     * @param pairs      the candidates
     * @param order      ranked candidates, may be null
     * @param afterFits  first test a candidate must pass
     * @param beforeFits second test a candidate must pass
     * @return the chosen candidate, or {@code null} when none qualifies
     */
    public static String second(String committed, List<String> pairs, List<String> order,
                                Predicate<String> afterFits, Predicate<String> beforeFits) {
        // A null committed or null candidate list gives null without running either test.
        if (committed == null || pairs == null) {
            return null;
        }
        String pick = null;
        int best = Integer.MAX_VALUE;
        for (int idx = 0; idx < pairs.size(); idx++) {
            String extra = pairs.get(idx);
            if (extra == null || extra.isEmpty() || extra.equals(committed)) {
                continue;
            }
            int p = order == null ? -1 : order.indexOf(extra);
            // Sort key: a ranked candidate at rank 2 and list position 5 scores 2005, and an
            // unranked one at position 5 scores 1000005. Ties within a rank fall back to list
            // position.
            int size = (p < 0 ? 1_000_000 : p * 1000) + idx;
            // Both tests run only for a candidate whose key beats the current best.
            if (size < best && afterFits.test(extra) && beforeFits.test(extra)) {
                pick = extra;
                best = size;
            }
        }
        return pick;
    }
}
