package torrolia;

import java.util.Locale;

/** A positive bonus from a seen three-word phrase's count; never a penalty. */
public final class PhraseBonus {

    /** Weight of the phrase bonus. */
    public static final double W = 0.75;

    private PhraseBonus() {
    }

    /** {@code W * (1 + ln(count / 3000))} for a seen phrase; 0 when any word is null, either of
     *  the first two words is {@code <s>}, or the phrase is unseen. */
    public static double bonus(PhraseTable table, String w0, String w1, String w2) {
        if (table == null || w0 == null || w1 == null || w2 == null
                || "<s>".equals(w1) || "<s>".equals(w0)) {
            return 0;
        }
        int seen = table.count(low(w0), low(w1), low(w2));
        // Decoded counts are at least MIN, so the log is never negative. A count of 3000 gives
        // 0.75, and about 8155 gives 1.5.
        return seen <= 0 ? 0 : W * (1 + Math.log(seen / (double) PairCounts.MIN));
    }

    static String low(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
