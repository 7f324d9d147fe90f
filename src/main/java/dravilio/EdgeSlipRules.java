package dravilio;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pure policy for edge slips: geometry tests near key and field edges, restoring
 * code points lost to a slip, and choosing a repaired word for a slipped token.
 */
public final class EdgeSlipRules {
    private EdgeSlipRules() {}

    /** Master switch for the rules in this class. */
    public static volatile boolean ENABLED = true;
    /** Default band fraction for {@link #upperPart(float, float, float)}. */
    public static double PERIOD_Y = 0.40;
    public static double ABOVE_Y = 0.40;
    /** When set, {@link #restoreAbove} always defers to {@link #restore}. */
    public static boolean ABOVE_RETYPE_GUARD = false;
    /** Edge band as a fraction of the size passed to {@link #nearEdge}. */
    public static double EDGE_X = 0.45;

    /** Score margin a repair needs over a typed word that is neither known nor learned. */
    public static double MARGIN = 2.0;

    public static final int BACKSPACE = 0, SHIFT = 1, PERIOD = 2;

    /** Minimum byte of an exact repair over a known or learned typed word. */
    public static int SAFE_BYTE = 100;

    /** Minimum byte of any candidate. */
    public static int JOIN_BYTE = 60;

    /** Score margin of an exact repair over a known or learned typed word. */
    public static double MARGIN_WORDS = 6.0;
    public static double NORM_MIN = 0.20;

    /** Score margin of the period path over a known or learned typed word. */
    public static double MARGIN_PERIOD = 3.0;

    /** True when {@code x} lies within the first {@link #PERIOD_Y} fraction of [left, right]. */
    public static boolean upperPart(float x, float left, float right) {
        return upperPart(x, left, right, PERIOD_Y);
    }

    /** True when {@code x} lies within the first {@code y} fraction of [left, right]. */
    public static boolean upperPart(float x, float left, float right, double y) {
        // Empty or reversed bounds and points outside them never match.
        if (!ENABLED || right <= left || x < left || x > right) return false;
        float width = right - left;
        // For example left 0, right 100, y 0.40: x up to 40 is true, and 41 is false.
        return x - left <= y * width;
    }

    /** Like {@link #restore}, but a backspace without the retype guard reinserts both
     *  code points without checking what follows. */
    public static String restoreAbove(int intended, String context, int next,
            int closing, int opening, Locale locale) {
        // Unlike restore, this path reinserts even when the text after the boundary already starts
        // with the closing code point.
        if (intended == BACKSPACE && !ABOVE_RETYPE_GUARD) {
            if (context == null || opening <= 0 || closing <= 0) return null;
            int length = context.codePointCount(0, context.length());
            if (next < 0 || next > length) return null;
            // next counts code points; converting it to a char offset keeps surrogate pairs whole.
            int boundary = context.offsetByCodePoints(0, next);
            return new StringBuilder(context.substring(0, boundary))
                    .appendCodePoint(closing)
                    .appendCodePoint(opening)
                    .append(context.substring(boundary))
                    .toString();
        }
        return restore(intended, context, next, closing, opening, locale);
    }

    /** True when {@code x} is within [left, right] and within {@link #EDGE_X} times
     *  {@code margin} of the chosen edge. */
    public static boolean nearEdge(float x, float left, float right, boolean leftEdge,
                                   float margin) {
        if (!ENABLED || margin <= 0f || x < left || x > right) return false;
        double distance = leftEdge ? x - left : right - x;
        // For example margin 20 with EDGE_X 0.45 accepts points at most 9 from the chosen edge.
        return distance <= EDGE_X * margin;
    }

    /** Rebuilds {@code context} around code-point position {@code next} for the given
     *  {@code intended} key, or returns null when the slip cannot be undone. */
    public static String restore(int intended, String context, int next,
                                 int closing, int opening, Locale locale) {
        // A missing opening code point means nothing can be restored, whatever the intended key.
        if (context == null || opening <= 0) return null;
        int length = context.codePointCount(0, context.length());
        if (next < 0 || next > length) return null;
        int boundary = context.offsetByCodePoints(0, next);
        String before = context.substring(0, boundary);
        String after = context.substring(boundary);
        StringBuilder out = new StringBuilder(before);
        switch (intended) {
            case BACKSPACE:
                if (closing <= 0) return null;
                // Already followed by the code point to restore: nothing to undo.
                if (!after.isEmpty() && after.codePointAt(0) == closing) return null;
                out.appendCodePoint(closing).appendCodePoint(opening).append(after);
                break;
            case SHIFT:
                if (after.isEmpty()) {
                    // At the very start of the text there is nothing to insert the opening code
                    // point after.
                    if (next == 0) return null;
                    out.appendCodePoint(opening);
                    break;
                }
                int capitalized = after.codePointAt(0);
                // Only a capital the shift produced is lowered again.
                if (!Character.isUpperCase(capitalized)) return null;
                if (next == 0) return null;
                // For example context "fooBar", next 3, opening ' ': the result is "foo bar". Only
                // the first code point after the boundary is lowered.
                out.appendCodePoint(opening)
                        .append(after.substring(0, Character.charCount(capitalized))
                                .toLowerCase(locale == null ? Locale.ROOT : locale))
                        .append(after.substring(Character.charCount(capitalized)));
                break;
            case PERIOD:
                // Only at the end of non-empty text.
                if (next != length || length < 1) return null;
                out.appendCodePoint(opening);
                break;
            default:
                return null;
        }
        return out.toString();
    }

    private static int dictByte(LowSepRules.Words scorer, String word) {
        int value = scorer.byteOf(word);
        // A negative byte, meaning not in the dictionary, scores as 0.
        return value < 0 ? 0 : value;
    }

    /** Conservative dictionary-based repair choice for a slipped token. */
    public static LowSepRules.Pick choose(LowSepRules.Words scorer, TapContextRules.Gains gains,
                                          String typed, String accepted,
                                          List<LowSepRules.Cand> candidates,
                                          String before, String after, Locale locale) {
        return choose(scorer, gains, typed, accepted, candidates, before, after, locale, false);
    }

    /** Period path: the only candidate is {@code eosAccepted} itself, and it must match exactly. */
    public static LowSepRules.Pick choosePeriod(LowSepRules.Words scorer, TapContextRules.Gains gains,
                                                String typed, String eosAccepted,
                                                String before, String after,
                                                Locale locale) {
        if (eosAccepted == null || eosAccepted.isEmpty()) return null;
        // The candidate's second field is the last char of eosAccepted, narrowed to a char.
        int eos = eosAccepted.codePointBefore(eosAccepted.length());
        return choose(scorer, gains, typed, eosAccepted,
                Collections.singletonList(new LowSepRules.Cand(eosAccepted, (char) eos, 1.0)),
                before, after, locale, true);
    }

    private static LowSepRules.Pick choose(LowSepRules.Words scorer, TapContextRules.Gains gains,
                                           String typed, String accepted,
                                           List<LowSepRules.Cand> candidates,
                                           String before, String after, Locale locale,
                                           boolean period) {
        if (!ENABLED || typed == null || accepted == null || candidates == null || candidates.isEmpty()) return null;
        String rawTyped = typed.toLowerCase(locale);
        String repaired = accepted.toLowerCase(locale);
        if (!LowSepRules.letters(rawTyped) || !LowSepRules.letters(repaired) || repaired.length() < 2) {
            return null;
        }
        // A learned typed word blocks the period path outright, before any scoring.
        if (period && scorer.learned(typed)) return null;

        // When the right context is missing or the boundary marker, the left context is also left
        // out of the gain.
        boolean resolved = after != null && !"<s>".equals(after);
        String useBefore = resolved ? before : null;
        // neutral is 0 only when the typed word is not in the dictionary and is learned in neither
        // its typed nor its lowercase form.
        int neutral = scorer.byteOf(rawTyped) < 0
                && !scorer.learned(typed) && !scorer.learned(rawTyped) ? 0 : 1;
        double typedScore = TapContextRules.ctxScore(
                new int[]{dictByte(scorer, rawTyped)},
                new int[]{TapContextRules.gain(gains, useBefore, after, rawTyped)});
        LowSepRules.Pick best = null;
        for (LowSepRules.Cand candidate : candidates) {
            if (candidate == null || candidate.word == null || candidate.word.indexOf(' ') >= 0) continue;
            String token = candidate.word.toLowerCase(locale);
            if (!LowSepRules.letters(token) || token.length() < 2 || token.equals(rawTyped)) continue;
            int byteCost = scorer.byteOf(token);
            // The JOIN_BYTE floor applies to every candidate, exact ones included.
            if (byteCost < JOIN_BYTE) continue;
            boolean exact = token.equals(repaired);
            if (!exact) {
                // The period path accepts only the exact accepted word.
                if (period) continue;
                // Outside the period path, a candidate that is not the accepted word also needs a
                // norm of at least NORM_MIN.
                if (candidate.norm < NORM_MIN) continue;
            }
            double score = TapContextRules.ctxScore(new int[]{byteCost},
                    new int[]{TapContextRules.gain(gains, useBefore, after, token)});
            double advantage = score - typedScore;
            boolean clears;
            if (neutral == 0) {
                // The advantage must strictly exceed the margin; equal does not clear.
                clears = advantage > MARGIN;
            } else {
                // A known or learned typed word yields only to an exact, common enough repair.
                clears = exact && byteCost >= SAFE_BYTE
                        && advantage > (period ? MARGIN_PERIOD : MARGIN_WORDS) && !scorer.capOnly(token);
            }
            if (!clears) continue;
            LowSepRules.Pick pick = new LowSepRules.Pick(candidate.word, advantage, exact, candidate.norm);
            // Among clearing picks, LowSepRules.better decides the winner.
            if (best == null || LowSepRules.better(pick, best)) best = pick;
        }
        return best;
    }
}
