package dravilio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Decides whether two typed fragments should be committed as one joined word. */
public final class JoinRules {
    private JoinRules() {}

    /**
     * Volatile, so a change takes effect on the next join or joinNext from any thread.
     */
    public static volatile boolean ENABLED = true;

    /** horizontal reach of a lost tap, in key widths */
    public static double LOST_X = 1.0;
    /** vertical reach of a lost tap, scaled by the row height over 165 */
    public static double LOST_Y = 45.0;

    public interface Words {
        int byteOf(String word);
        boolean open(String word);
        /** whether the two words are known together as a pair */
        boolean pairKnown(String a, String b);
        /** whether the user has learned this exact word */
        boolean learned(String word);
        /** whether the word is known only in capitalised form */
        default boolean capOnly(String word) { return false; }
    }

    /** Returns the keys whose position lies within LOST_X key widths of the tap,
     *  or "" when the tap lies too far below the row. */
    public static String lostLetters(float x, float y, String keyOrder,
                                     float[] keyXs, float kw, float keyRowTop, float rowH) {
        // The distance is measured downward from the row top, so a tap above the row always
        // passes. Example: with rowH 330 the reach is 90. keyXs must have at least as many entries
        // as keyOrder has characters.
        if (y - keyRowTop > LOST_Y * rowH / 165f) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyOrder.length(); i++) {
            if (Math.abs(keyXs[i] - x) <= LOST_X * kw) sb.append(keyOrder.charAt(i));
        }
        return sb.toString();
    }

    /**
     * ASCII a–z only, so null, empty, capitals and accented letters all fail; callers lowercase
     * first.
     */
    static boolean letters(String w) {
        if (w == null || w.isEmpty()) return false;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (c < 'a' || c > 'z') {
                return false;
            }
        }
        return true;
    }

    /** a joined word must reach at least this byte value */
    public static int JOIN_BYTE = 60;

    /** margin the joined reading needs over the two-word reading */
    public static double MARGIN;

    /** margin needed when the two words are already known together as a pair */
    public static double MARGIN_PAIR = 8.0;

    /** margin needed when the following word is scored as well */
    public static double NEXT_MARGIN = 4.0;

    /** byte value a joined word needs when both fragments are known words */
    public static int SAFE_BYTE = 100;

    /**
     * Unknown words, which have a negative byte value, score as 0.
     */
    private static int byteShown(Words words, String word) {
        int b = words.byteOf(word);
        return b < 0 ? 0 : b;
    }

    /**
     * sJ is the joined score and sAB the two-word score. e1 carries the unseen flag from readings.
     * bA and bB stay negative for a fragment that is no known word.
     */
    public static final class Reading {
        public final String word;
        public final char lost;
        public final int b;
        public final double sJ;
        public final double sAB;
        public final boolean e1;
        public final boolean pair;
        public int bA;
        public int bB;
        public int lenA;
        public int lenB;
        public int gAB;
        /** best score of the two-word reading, also with unknown single letters replaced */
        public double sAlt;
        public boolean cap;

        Reading(String word, char lost, int b, double jointScore,
                double scoredPair, boolean e1, boolean pair) {
            this.word = word;
            this.lost = lost;
            this.b = b;
            this.sJ = jointScore;
            this.sAB = scoredPair;
            this.e1 = e1;
            this.pair = pair;
        }

        /**
         * Positive when the joined reading scores higher than the two-word reading.
         */
        public double margin() {
            return sJ - sAB;
        }

        /** word:lost:byte:margin:e1:pair:bA:bB:gAB:altMargin:cap */
        @Override
        public String toString() {
            return word + ":" + (lost == 0 ? "-" : String.valueOf(lost))
                    + ":" + b + ":" + String.format(java.util.Locale.ROOT, "%.2f", margin())
                    + ":" + (e1 ? 1 : 0) + ":" + (pair ? 1 : 0)
                    + ":" + bA + ":" + bB + ":" + gAB
                    + ":" + String.format(java.util.Locale.ROOT, "%.2f", sJ - sAlt)
                    + ":" + (cap ? 1 : 0);
        }
    }

    /** every candidate joined word for the fragments {@code wordA} and {@code wordB};
     *  {@code inserts} are the keys that may have been lost between them, and
     *  {@code wordC} and {@code wordD} form the two-word reading. */
    public static List<Reading> readings(Words words, TapContextRules.Gains gains,
                                         String wordA, String wordB, String wordC,
                                         String wordD, String inserts, String beforePrev,
                                         String prev) {
        // Any null fragment gives an empty list, not null.
        ArrayList<Reading> out = new ArrayList<Reading>();
        if (wordA == null || wordB == null || wordC == null || wordD == null) return out;
        String a = wordA.toLowerCase(java.util.Locale.ENGLISH);
        String b = wordB.toLowerCase(java.util.Locale.ENGLISH);
        String c = wordC.toLowerCase(java.util.Locale.ENGLISH);
        String d = wordD.toLowerCase(java.util.Locale.ENGLISH);
        if (!letters(a) || !letters(b) || c.indexOf(' ') >= 0 || d.indexOf(' ') >= 0) {
            return out;
        }
        // a contraction at least as frequent as the joined spelling keeps the split
        int contraction = words.byteOf(a + "'" + b);
        if (contraction >= 0 && contraction >= words.byteOf(a + b)) return out;
        // a single letter forming a known contraction with the previous word stays apart
        if (a.length() == 1 && prev != null
                && words.byteOf(prev.toLowerCase(java.util.Locale.ENGLISH) + "'" + a) >= 0) {
            return out;
        }
        // two single letters after an unknown single-letter word stay apart
        if (a.length() == 1 && b.length() == 1 && prev != null && prev.length() == 1
                && Character.isLetter(prev.charAt(0))
                && words.byteOf(prev.toLowerCase(java.util.Locale.ENGLISH)) < 0) {
            return out;
        }
        // At a sentence start ("<s>" or no prev), beforePrev is not used as context.
        String wordBeforeA = prev == null || "<s>".equals(prev) ? null : beforePrev;
        // && binds before ||, so a fragment counts as unseen when it is unknown and learned in
        // neither its typed nor its lowercased form.
        boolean unseen = words.byteOf(a) < 0 && !words.learned(wordA) && !words.learned(a)
                || words.byteOf(b) < 0 && !words.learned(wordB) && !words.learned(b);
        boolean split = words.pairKnown(c, d);
        // The two-word reading is scored on wordC and wordD, which need not equal the fragments.
        double pairScore = TapContextRules.ctxScore(
                new int[] {byteShown(words, c), byteShown(words, d)},
                new int[] {TapContextRules.gain(gains, wordBeforeA, prev, c),
                        TapContextRules.gain(gains, prev, c, d)});
        // the two-word reading with unknown single letters replaced by an adjacent key
        String oneC = oneLetterWord(words, c);
        String oneD = oneLetterWord(words, d);
        double rescuedScore = TapContextRules.ctxScore(
                new int[] {byteShown(words, oneC), byteShown(words, oneD)},
                new int[] {TapContextRules.gain(gains, wordBeforeA, prev, oneC),
                        TapContextRules.gain(gains, prev, oneC, oneD)});
        String keys = inserts == null ? "" : inserts;
        // A key repeated in inserts yields a repeated reading.
        for (int i = -1; i < keys.length(); i++) {
            // i = -1 joins the fragments directly; otherwise one key is inserted between them
            String cand = i < 0 ? a + b : a + keys.charAt(i) + b;
            int bv = words.byteOf(cand);
            // Only known open words are offered.
            if (bv < 0 || !words.open(cand)) continue;
            // The joined word gets one byte and one gain, while the two-word reading gets two of
            // each.
            double single = TapContextRules.ctxScore(new int[] {bv},
                    new int[] {TapContextRules.gain(gains, wordBeforeA, prev, cand)});
            Reading r = new Reading(cand, i < 0 ? '\0' : keys.charAt(i),
                    bv, single, pairScore, unseen, split);
            r.bA = words.byteOf(a);
            r.bB = words.byteOf(b);
            r.lenA = a.length();
            r.lenB = b.length();
            r.gAB = TapContextRules.gain(gains, prev, c, d);
            // joinNext compares against the better of the plain and the rescued two-word reading.
            r.sAlt = Math.max(pairScore, rescuedScore);
            r.cap = words.capOnly(cand);
            out.add(r);
        }
        return out;
    }

    /** An unknown single letter becomes the most frequent letter on an adjacent key. */
    static String oneLetterWord(Words words, String word) {
        if (word.length() != 1 || words.byteOf(word) >= 0) return word;
        String best = word;
        int bestByte = -1;
        for (char key = 'a'; key <= 'z'; key++) {
            if (!TapContextRules.adjacentKeys(word.charAt(0), key)) continue;
            int bv = words.byteOf(String.valueOf(key));
            if (bv > bestByte) {
                bestByte = bv;
                best = String.valueOf(key);
            }
        }
        return best;
    }

    /**
     * A one-letter fragment is decided with the following word, so join declines and joinNext
     * applies.
     */
    public static boolean needsNext(String wordA, String wordB) {
        return wordA != null && wordB != null
                && (wordA.length() == 1 || wordB.length() == 1);
    }

    public static String joinNext(Words words, TapContextRules.Gains gains,
                                  String wordA, String wordB, String wordC, String wordD,
                                  String inserts, String beforePrev, String prev, String rawNext) {
        if (!ENABLED || rawNext == null || rawNext.isEmpty()) return null;
        String next = rawNext.toLowerCase(java.util.Locale.ENGLISH);
        if (!letters(next)) return null;
        // An unknown single letter gives no usable next-word context.
        if (next.length() == 1 && words.byteOf(next) < 0) return null;
        // wordC and wordD must be non-null here, because they are lowercased before readings
        // checks them.
        String lostD = oneLetterWord(words, wordD.toLowerCase(java.util.Locale.ENGLISH));
        String lostC = oneLetterWord(words, wordC.toLowerCase(java.util.Locale.ENGLISH));
        // the joined reading is scored together with the word that follows
        Reading best = null;
        double bestMargin = 0.0;
        for (Reading r : readings(words, gains, wordA, wordB, wordC, wordD,
                inserts, beforePrev, prev)) {
            if (!passes(r)) continue;
            // Worked margin: sJ - sAlt = 2.0 with next-word gains 60 against 12 gives 2.0 + 48 /
            // 12.0 = 6.0, which beats NEXT_MARGIN 4.0.
            double m = r.sJ - r.sAlt
                    + (TapContextRules.gain(gains, prev, r.word, next)
                    - TapContextRules.gain(gains, lostC, lostD, next)) / TapRecorrectRules.GAIN_PER_EFOLD;
            if (m > NEXT_MARGIN && (best == null || m > bestMargin)) {
                best = r;
                bestMargin = m;
            }
        }
        return best == null ? null : best.word;
    }

    /** @param inserts the keys that may have been lost between the two fragments
     *  @param prev the word before the fragments
     *  @return the joined word to commit, or null to commit the letters as typed */
    public static String join(Words words, TapContextRules.Gains gains,
                              String wordA, String wordB, String wordC, String wordD,
                              String inserts, String beforePrev, String prev) {
        if (!ENABLED || needsNext(wordA, wordB)) return null;
        Reading best = null;
        for (Reading r : readings(words, gains, wordA, wordB, wordC, wordD,
                inserts, beforePrev, prev)) {
            if (passes(r)) {
                // On equal margins the earlier reading wins, so a direct join wins over an
                // inserted key.
                if (best == null || r.margin() > best.margin()) best = r;
            }
        }
        return best == null ? null : best.word;
    }

    /**
     * Example: "to" + "day" has two known fragments, so "today" needs byte 100 rather than 60.
     * MARGIN is 0.0 unless it is set.
     */
    public static boolean passes(Reading r) {
        if (r.b < JOIN_BYTE) return false;
        // a fragment of two or more letters that is no known word
        boolean wholeFragment = (r.lenA >= 2 && r.bA < 0) || (r.lenB >= 2 && r.bB < 0);
        if (!wholeFragment && r.b < SAFE_BYTE) return false;
        // a capitalised-only word without a lost key needs an unknown fragment
        if (!wholeFragment && r.cap && r.lost == 0) {
            return false;
        }
        // A known pair is only joined when a fragment is unseen and the margin exceeds 8.0.
        return r.pair ? r.e1 && r.margin() > MARGIN_PAIR
                      : r.margin() > MARGIN;
    }
}
