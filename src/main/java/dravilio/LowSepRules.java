/*
 * Decides whether a tap that fell in the band just below a key row should become a different word
 * that glues neighbouring text together. It uses the Words dictionary port and context gains
 * scored through TapContextRules. worthDecoding gates the work, and lostLetters and deep place the
 * tap and collect the keys it may have been meant for. choose and chooseTail filter the candidate
 * list, score each survivor against the words as typed, and keep the best one by better. The
 * public static fields are tunables read by all these methods, and ENABLED turns the whole layer
 * off.
 */
package dravilio;

import java.util.List;
import java.util.Locale;

/**
 * Low-band separator corrections: a tap that lands low on a key may have
 * been meant for the separator below it, so a candidate that glues the
 * words together replaces the stock words only when it clears the
 * context-score margin.
 */
public final class LowSepRules {

    /**
     * These are the dictionary queries the choosers rely on. A non-negative byteOf result is also
     * used as the known-word test.
     */
    public interface Words {
        /** Dictionary byte of a lowercased word; negative when absent. */
        int byteOf(String word);

        boolean learned(String word);

        boolean pairKnown(String prev, String word);

        boolean capOnly(String word);
    }

    /** Tap positions passed to {@link #choose}. */
    public static final int MID = 0;

    public static final int LEAD = 1;

    public static final int TAIL = 2;

    /**
     * Horizontal reach used by lostLetters, as a multiple of each key's width.
     */
    public static double LOST_X = 1.0;

    /**
     * LOST_Y and DEEP_Y are depths for a 165-pixel key; lostLetters and deep scale them by
     * keyPx/165.
     */
    public static double LOST_Y = 45.0;

    public static double NORM_MIN = 0.2;

    public static double DEEP_Y = 75.0;

    public static boolean TAIL_EXACT = true;

    public static boolean TAIL_KEEP = true;

    /**
     * Minimum dictionary byte for any candidate in either chooser. SAFE_BYTE and TAIL_SAFE_BYTE
     * are stricter floors that apply when the stock words are already known.
     */
    public static int JOIN_BYTE = 60;

    public static int SAFE_BYTE = 100;

    /**
     * Score margins a candidate must exceed over the stock words. MARGIN is the loosest case, and
     * MARGIN_WORDS applies when both words are known or both taps are single characters. The TAIL_
     * pair plays the same roles in chooseTail.
     */
    public static double MARGIN = 2.0;

    public static double MARGIN_WORDS = 6.0;

    public static int TAIL_SAFE_BYTE = 100;

    public static double TAIL_MARGIN = 1.0;

    public static double TAIL_MARGIN_WORDS = 2.0;

    /**
     * Volatile, so a change made from another thread is seen by the next call.
     */
    public static volatile boolean ENABLED = true;

    private LowSepRules() {
    }

    /**
     * Whether decoding can change anything: it needs context, or a
     * mid-row tap corrected to a space.
     */
    public static boolean worthDecoding(int tapRow, char corrected, String ctx) {
        if (!ENABLED) {
            return false;
        }
        // Context alone is enough. Without it, only a mid-row tap that was already turned into a
        // space is worth decoding.
        return (ctx != null && !ctx.isEmpty())
                || (tapRow == MID && corrected == ' ');
    }

    public static final class Cand {
        public final String word;

        /**
         * Lost letter behind this candidate; the '\0' character means none.
         */
        public final char lost;

        public final double norm;

        public Cand(String word, char lost, double norm) {
            this.word = word;
            this.lost = lost;
            this.norm = norm;
        }
    }

    public static final class Pick {
        public final String word;

        public final double margin;

        /**
         * True when the candidate was glued from the neighbouring words; better ranks these first.
         */
        public final boolean exact;

        public final double norm;

        Pick(String word, double margin, boolean exact, double norm) {
            this.word = word;
            this.margin = margin;
            this.exact = exact;
            this.norm = norm;
        }

        @Override
        public String toString() {
            // Formatting in Locale.ROOT keeps a dot as the decimal separator, giving for example
            // "word:2.50:x" for a glued pick.
            return word + ":" + String.format(Locale.ROOT, "%.2f", margin)
                    + (exact ? ":x" : "");
        }
    }

    static boolean letters(String word) {
        if (word == null || word.isEmpty()) {
            return false;
        }
        int i = 0;
        while (i < word.length()) {
            int cp = word.codePointAt(i);
            // Accepts letters, the ASCII apostrophe, U+2019 and the hyphen. The loop walks code
            // points, so letters outside the BMP are tested whole.
            if (!Character.isLetter(cp) && cp != '\''
                    && cp != 0x2019 && cp != '-') {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    /** {@link #lostLetters} with the default band depth {@link #LOST_Y}. */
    public static String lostLetters(float x, float y,
                                     int[] keys, float[] centers,
                                     float[] widths, float rowY,
                                     float keyPx) {
        return lostLetters(x, y, keys, centers, widths, rowY, keyPx, LOST_Y);
    }

    /** Whether the tap lies between the LOST_Y and DEEP_Y bands below the row. */
    public static boolean deep(float y, float rowY, float keyPx) {
        double d = y - rowY;
        // Example with keyPx 330: the band runs from just over 90 pixels to 150 pixels below rowY.
        return d > LOST_Y * keyPx / 165.0 && d <= DEEP_Y * keyPx / 165.0;
    }

    /**
     * Keys whose centres lie within reach of x, when y is inside the low
     * band below the row; empty otherwise.
     */
    public static String lostLetters(float x, float y,
                                     int[] keys, float[] centers,
                                     float[] widths, float rowY,
                                     float keyPx, double latinPx) {
        // Returns an empty string for taps above the row or deeper than latinPx scaled by
        // keyPx/165. keys, centers and widths are read as parallel arrays sharing one index per
        // key.
        if (y < rowY || y - rowY > latinPx * keyPx / 165.0) {
            return "";
        }
        StringBuilder lost = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            // Example: with LOST_X 1.0, a key 40 wide centred at 100 is collected for any x from
            // 60 to 140.
            if (Math.abs(centers[i] - x) <= LOST_X * widths[i]) {
                lost.appendCodePoint(keys[i]);
            }
        }
        return lost.toString();
    }

    public static Pick choose(Words words, TapContextRules.Gains gains,
                              int repairedTapRow, char corrected,
                              String tappedSep,
                              String prev, String tap, String after,
                              String lost, List<Cand> cands, String prev2,
                              String prev1, Locale locale) {
        // Same as the full overload, with mainOriented false.
        return choose(words, gains, repairedTapRow, corrected, tappedSep,
                prev, tap, after, lost, cands, prev2, prev1, locale, false);
    }

    /**
     * Ranks the candidates that repair a low separator tap; returns the
     * best one that beats the stock words' context score, or null.
     */
    public static Pick choose(Words words, TapContextRules.Gains gains,
                              int tapRow, char corrected,
                              String tappedSep,
                              String prev, String tap, String after,
                              String lost, List<Cand> cands, String prev2,
                              String prev1, Locale locale,
                              boolean mainOriented) {
        if (!ENABLED || cands == null || cands.isEmpty() || prev == null
                || after == null || tap == null) {
            return null;
        }
        String pv = prev.toLowerCase(locale);
        String tv = tap.toLowerCase(locale);
        String av = after.toLowerCase(locale);
        String stem;
        // For a mid-row tap the stem is the tapped separator text; otherwise it is the tapped word
        // itself.
        if (tapRow == MID) {
            stem = tappedSep == null ? null : tappedSep.toLowerCase(locale);
        } else {
            stem = tv;
        }
        if (stem == null || !letters(stem) || !letters(pv) || !letters(av)
                || !letters(tv)) {
            return null;
        }
        // With no prev1, or at sentence start "<s>", the earlier context is left out of every gain.
        if (prev1 == null || "<s>".equals(prev1)) {
            prev2 = null;
        }
        // A LEAD tap always counts its stem as learned. Otherwise both the raw and the lowercased
        // forms are checked.
        boolean stemLearned = tapRow == LEAD || words.byteOf(stem) >= 0
                || words.learned(tappedSep) || words.learned(stem);
        boolean prevLearned = words.byteOf(pv) >= 0
                || words.learned(prev) || words.learned(pv);
        boolean pairLearned = stemLearned && prevLearned;
        // Only words of two or more characters can count as unknown.
        boolean hasUnknown = (stem.length() >= 2 && !stemLearned)
                || (pv.length() >= 2 && !prevLearned);
        boolean charTaps = tapRow == MID && stem.length() == 1
                && pv.length() == 1;
        // Two single-character taps after a known previous word never produce a pick.
        if (charTaps && prevLearned) {
            return null;
        }
        double stockScore;
        // For a mid tap the stock score covers both the tapped and after words with their gains;
        // otherwise it covers only the after word. Each candidate below is scored in the matching
        // slot.
        if (tapRow == MID) {
            stockScore = TapContextRules.ctxScore(
                    new int[] { shownByte(words, tv), shownByte(words, av) },
                    new int[] { TapContextRules.gain(gains, prev2, prev1, tv),
                            TapContextRules.gain(gains, prev1, tv, av) });
        } else {
            stockScore = TapContextRules.ctxScore(
                    new int[] { shownByte(words, av) },
                    new int[] { TapContextRules.gain(gains, prev1, tv, av) });
        }
        boolean pairSeen = tapRow == MID && words.pairKnown(tv, av);
        // When the mid tap became a space, the apostrophe-joined form is looked up. A candidate
        // whose byte does not exceed that form's byte is dropped, so 120 against 110 or 120 drops
        // the candidate.
        String tappedApostrophe = tapRow == MID && corrected == ' '
                ? stem + "'" + pv : null;
        int tappedByteFirst = tappedApostrophe == null
                ? -1 : words.byteOf(tappedApostrophe);

        String marks = lost == null ? "" : lost.toLowerCase(locale);
        Pick best = null;
        for (Cand c : cands) {
            if (c == null || c.word == null || c.word.indexOf(' ') >= 0) {
                continue;
            }
            String w = c.word.toLowerCase(locale);
            if (!letters(w) || w.length() < 2
                    || w.equals(tv) || w.equals(av)) {
                continue;
            }
            int b = words.byteOf(w);
            if (b < JOIN_BYTE || (tappedByteFirst >= 0 && tappedByteFirst >= b)) {
                continue;
            }
            // Glued: the candidate is the words joined directly (after a
            // space correction) or through one of the lost letters.
            boolean glued;
            if (tapRow == MID) {
                glued = corrected == ' ' && w.equals(stem + pv);
                for (int j = 0; j < marks.length() && !glued; j++) {
                    if (w.equals(stem + marks.charAt(j) + pv)) {
                        glued = true;
                    }
                }
            } else {
                glued = false;
                for (int j = 0; j < marks.length() && !glued; j++) {
                    if (w.equals(marks.charAt(j) + pv)) {
                        glued = true;
                    }
                }
            }
            // A candidate that is not glued must carry a lost letter and a norm of at least
            // NORM_MIN, and must not come from two single-character taps.
            if (!glued) {
                if (c.lost == '\0') {
                    continue;
                }
                if (c.norm < NORM_MIN || charTaps) {
                    continue;
                }
            }
            // In main-oriented mode, a lost-letter candidate survives only when it is glued and
            // the pair is not already learned.
            if (mainOriented && c.lost != '\0' && (!glued || pairLearned)) {
                continue;
            }
            double s = tapRow == MID
                    ? TapContextRules.ctxScore(new int[] { b },
                            new int[] { TapContextRules.gain(gains, prev2, prev1, w) })
                    : TapContextRules.ctxScore(new int[] { b },
                            new int[] { TapContextRules.gain(gains, prev1, tv, w) });
            // Example: a candidate score of 9.5 against a stock score of 3.0 gives a margin of
            // 6.5, which clears MARGIN_WORDS 6.0. A score of 8.0 gives 5.0, which clears only the
            // plain MARGIN 2.0.
            double margin = s - stockScore;
            // For a known pair the candidate must be glued, the pair unseen, the byte at least
            // SAFE_BYTE, the margin above MARGIN_WORDS and the word not capOnly. Single-character
            // taps need the same byte, margin and capOnly tests. Otherwise only a margin above
            // MARGIN is needed. In every case a capOnly word also needs an unknown word or a lost
            // letter.
            boolean pass = (pairLearned
                    ? glued && !pairSeen && b >= SAFE_BYTE
                    && !(margin <= MARGIN_WORDS) && !words.capOnly(w)
                    : charTaps
                    ? b >= SAFE_BYTE && !(margin <= MARGIN_WORDS)
                    && !words.capOnly(w)
                    : !(margin <= MARGIN))
                    && (hasUnknown || c.lost != '\0' || !words.capOnly(w));
            if (!pass) {
                continue;
            }
            Pick p = new Pick(c.word, margin, glued, c.norm);
            // better is strict, so on a tie the earlier candidate in cands is kept.
            if (best == null || better(p, best)) {
                best = p;
            }
        }
        return best;
    }

    /**
     * Tail variant: the lost letters in {@code after} may belong at the
     * end of {@code prev} or {@code tap}.
     */
    public static Pick chooseTail(Words words, TapContextRules.Gains gains,
                                  String prev, String tap, String after,
                                  List<Cand> cands, String prev2,
                                  String prev1, Locale locale,
                                  boolean mainOriented) {
        if (!ENABLED || cands == null || prev == null
                || tap == null || after == null || after.isEmpty()) {
            return null;
        }
        String pv = prev.toLowerCase(locale);
        String tv = tap.toLowerCase(locale);
        if (!letters(pv) || !letters(tv)) {
            return null;
        }
        if (prev1 == null || "<s>".equals(prev1)) {
            prev2 = null;
        }
        boolean tapLearned = words.byteOf(tv) >= 0 || words.learned(tap)
                || words.learned(tv);
        // Only the tapped word is scored as the stock reading here.
        double stockScore = TapContextRules.ctxScore(
                new int[] { shownByte(words, tv) },
                new int[] { TapContextRules.gain(gains, prev2, prev1, tv) });
        String extra = after.toLowerCase(locale);
        // A known longer word whose last letter is among the lost ones is
        // kept as it is.
        if (TAIL_KEEP && !tv.equals(pv) && tv.length() > pv.length()
                && tapLearned) {
            // Example: with prev "th", tap "the" and after "e", the tap's last letter 'e' is among
            // the lost ones and prev does not end in it. So "the" is returned with margin 0 and
            // norm 1. Searching from prev's last index tests only its final character.
            char comp = tv.charAt(tv.length() - 1);
            if (extra.indexOf(comp) >= 0
                    && pv.indexOf(comp, Math.max(0, pv.length() - 1)) < 0) {
                return new Pick(tap, 0.0, true, 1.0);
            }
        }
        Pick best = null;
        for (Cand c : cands) {
            if (c == null || c.word == null || c.word.indexOf(' ') >= 0
                    || c.lost == '\0') {
                continue;
            }
            String w = c.word.toLowerCase(locale);
            if (!letters(w) || w.length() < 2 || w.equals(tv)
                    || w.equals(pv)) {
                continue;
            }
            int b = words.byteOf(w);
            if (b < JOIN_BYTE) {
                continue;
            }
            boolean glued = false;
            for (int j = 0; j < extra.length() && !glued; j++) {
                char mark = extra.charAt(j);
                // A candidate is glued when it equals prev or tap with one lost letter appended.
                glued = w.equals(pv + mark) || w.equals(tv + mark);
            }
            // With TAIL_EXACT on, which is the default, only glued candidates go on.
            if (!glued && (TAIL_EXACT || c.norm < NORM_MIN)) {
                continue;
            }
            if ((mainOriented && !glued) || words.capOnly(w)) {
                continue;
            }
            double s = TapContextRules.ctxScore(
                    new int[] { b },
                    new int[] { TapContextRules.gain(gains, prev2, prev1, w) });
            double margin = s - stockScore;
            // A known tap is replaced only by a glued word with a byte of at least TAIL_SAFE_BYTE
            // and a margin above TAIL_MARGIN_WORDS. An unknown tap needs only a margin above
            // TAIL_MARGIN.
            if (tapLearned ? !glued || b < TAIL_SAFE_BYTE
                    || margin <= TAIL_MARGIN_WORDS
                    : margin <= TAIL_MARGIN) {
                continue;
            }
            Pick p = new Pick(c.word, margin, glued, c.norm);
            if (best == null || better(p, best)) {
                best = p;
            }
        }
        return best;
    }

    static boolean better(Pick a, Pick b) {
        // Glued picks outrank the others. Among glued picks the larger margin wins; among the rest
        // the larger norm wins.
        if (a.exact != b.exact) {
            return a.exact;
        }
        if (a.exact) {
            return a.margin > b.margin;
        }
        return a.norm > b.norm;
    }

    private static int shownByte(Words w, String word) {
        int b = w.byteOf(word);
        // Absent words count as byte 0 rather than a negative value in the stock score.
        return b < 0 ? 0 : b;
    }
}
