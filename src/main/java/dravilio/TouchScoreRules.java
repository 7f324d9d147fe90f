package dravilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The touch-model scorer's rules: per-letter Gaussian tap costs, an edit DP
 * aligning taps to a word, and the choice between the typed word and its
 * candidates.
 */
public final class TouchScoreRules {
    private TouchScoreRules() {}

    public static final double GAIN_TO_BYTE = 1.03;
    public static final double BYTE_PER_EFOLD = 12.39;
    public static final double LM_WEIGHT = 0.5;
    public static final double SPLIT_COST = 0.0;
    public static final double SPACE_ROW = 3.0;   // spaces live below the rows
    public static final double SPACE_SD = 0.4;
    public static final double SPACE_MISSED = 1.5;
    public static final double INSERT = 4.6;      // phantom-letter insert
    public static final double APOSTROPHE_IN_WORD = INSERT;
    public static final double DELETE = 4.6;     // skipped tap
    public static final double SWAP = 4.0;       // transposition
    public static final double NOT_A_LETTER = 30.0;
    /** Margin a candidate must win by over the typed word. */
    public static final double CORRECT_BAR = 2.0;
    /** Penalty for a tap landing within PRECISE_R of another key's center. */
    public static volatile double PRECISE_PEN = 4.0;
    public static volatile double PRECISE_R = 0.25;
    /** LM score of a non-word: a flat -8.0, plus -3.0 per char. */
    public static final double NONWORD_KEEP = -8.0;
    public static final double NONWORD_KEEP_PER_LETTER = -3.0;

    static final String[] ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    static final double[] ROW_START = {0.0, 0.5, 1.5};

    /** With a known typed char: penalised when a letter is matched to a tap
     *  that typed a different non-space char. */
    static double carefulCost(double tx, double ty, char c, char prev) {
        if (prev == 0) return carefulCost(tx, ty, c);
        // The negated test also treats a NaN penalty as off; non-letters are never penalised.
        if (!(PRECISE_PEN > 0) || c < 'a' || c > 'z') return 0;
        // A tap recorded as a space, or as this very letter, agrees with the word and costs
        // nothing.
        if (prev == ' ' || prev == c) return 0;
        return PRECISE_PEN;
    }

    /** Charged only when a tap sits close to the center of a DIFFERENT key than the word letter's. */
    static double carefulCost(double tx, double ty, char c) {
        if (PRECISE_PEN <= 0 || c < 'a' || c > 'z') return 0;
        // Snap to the nearest key by rounding the row, then the column within that row's offset;
        // taps off the grid cost nothing.
        int row = (int) Math.round(ty);
        if (row < 0 || row > 2) return 0;
        int col = (int) Math.round(tx - ROW_START[row]);
        if (col < 0 || col >= ROWS[row].length()) return 0;
        // Example: a tap at (2.3, 1.1) lands on row 1, column round(1.8) = 2, key 'd' at x 2.5;
        // distance squared 0.05 is under 0.0625, so any word letter but 'd' pays.
        double dx = tx - (ROW_START[row] + col), dy = ty - row;
        return ROWS[row].charAt(col) != c
                && dx * dx + dy * dy < PRECISE_R * PRECISE_R ? PRECISE_PEN : 0;
    }

    static double keyX(int i) {
        for (int r = 0; r < 3; r++) {
            // Example: i = 6 ('g') is found in row 1 at 4, giving x 4.5.
            int k = ROWS[r].indexOf(i + 'a');
            if (k >= 0) return ROW_START[r] + k;
        }
        // Only reached for an index outside a to z.
        return 0;
    }

    static double keyY(int i) {
        for (int r = 0; r < 3; r++) if (ROWS[r].indexOf(i + 'a') >= 0) return r;
        return 0;
    }

    /** Per-letter Gaussian table: centers and inverse-covariance terms for tapCost. */
    public static final class Table {
        final double[] cx = new double[26], cy = new double[26];
        final double[] ixx = new double[26], ixy = new double[26], iyy = new double[26];
        final double[] halfLogDet = new double[26];

        /** Tab-separated lines "letter ox oy sxx sxy syy": offsets from the key
         *  center (key = 1.0) and covariance terms; empty and '#' lines are skipped.
         *  @throws IOException if any letter is missing */
        public static Table read(Reader reader) throws IOException {
            Table t = new Table();
            boolean[] seen = new boolean[26];
            BufferedReader in = new BufferedReader(reader);
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                String[] p = line.split("\t");
                // Only the field's first char counts; it must be a lowercase a to z and the line
                // needs six tab-separated fields, or an index exception escapes. A repeated letter
                // overwrites the earlier one.
                int i = p[0].charAt(0) - 'a';
                double ox = Double.parseDouble(p[1]), oy = Double.parseDouble(p[2]);
                double sxx = Double.parseDouble(p[3]), sxy = Double.parseDouble(p[4]),
                        syy = Double.parseDouble(p[5]);
                // The covariance must be positive definite: a zero det gives infinite terms and a
                // negative one a NaN log.
                double det = sxx * syy - sxy * sxy;
                t.cx[i] = keyX(i) + ox;
                t.cy[i] = keyY(i) + oy;
                // Inverse of the 2x2 matrix [[sxx, sxy], [sxy, syy]].
                t.ixx[i] = syy / det;
                t.ixy[i] = -sxy / det;
                t.iyy[i] = sxx / det;
                t.halfLogDet[i] = 0.5 * Math.log(det);
                seen[i] = true;
            }
            for (int i = 0; i < 26; i++) if (!seen[i])
                throw new IOException("touch table: a letter is missing");
            return t;
        }
    }

    /** Tap -> truth, nats: half the Mahalanobis distance (+ half log det). */
    public static double tapCost(Table t, double tx, double ty, char ch) {
        if (ch == ' ') {
            // Spaces are judged on height only. A tap at y 3.0 costs log 0.4, about -0.92, so
            // costs can go negative.
            double dy = (ty - SPACE_ROW) / SPACE_SD;
            return 0.5 * dy * dy + Math.log(SPACE_SD);
        }
        int tr = ch - 'a';
        if (tr < 0 || tr >= 26) return NOT_A_LETTER;
        double dx = tx - t.cx[tr], dy = ty - t.cy[tr];
        // Negative log of a 2D Gaussian, leaving out the constant log 2π term.
        return 0.5 * (t.ixx[tr] * dx * dx + 2 * t.ixy[tr] * dx * dy + t.iyy[tr] * dy * dy)
                + t.halfLogDet[tr];
    }

    /** Inserted apostrophes cost nothing here. */
    public static double touch(Table t, double[] txs, double[] tys, String word) {
        return touch(t, txs, tys, word, 0.0);
    }

    public static double touch(Table t, double[] txs, double[] tys,
                               String word, double apostrophe) {
        return touch(t, txs, tys, word, apostrophe, false);
    }

    public static double touch(Table t, double[] txs, double[] tys,
                               String word, double apostrophe, boolean careful) {
        return touch(t, txs, tys, word, apostrophe, careful, null);
    }

    /** Cost of a word char with no tap: a space, an apostrophe, or any other letter. */
    private static double insert(char c, double apostrophe) {
        if (c == ' ') return SPACE_MISSED;
        if (c == '\'') return apostrophe;
        return INSERT;
    }

    /** Edit DP over taps and word chars: delete a tap, insert a char,
     *  substitute (tap cost, plus careful cost), or swap two adjacent distinct chars. */
    public static double touch(Table t, double[] txs, double[] tys,
                               String word, double apostrophe, boolean careful, char[] prevChars) {
        // tys must be at least as long as txs, and prevChars too when given.
        int n = txs.length, m = word.length();
        double[][] cost = new double[n][m];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < m; j++) cost[i][j] = tapCost(t, txs[i], tys[i], word.charAt(j));
        double[][] dp = new double[n + 1][m + 1];
        // dp[i][j] is the least cost of aligning the first i taps with the first j chars; with no
        // taps the result is just the inserts.
        for (int i = 1; i <= n; i++) dp[i][0] = dp[i - 1][0] + DELETE;
        for (int j = 1; j <= m; j++) dp[0][j] = dp[0][j - 1] + insert(word.charAt(j - 1), apostrophe);
        for (int i = 1; i <= n; i++) for (int j = 1; j <= m; j++) {
            double best = dp[i - 1][j] + DELETE;
            best = Math.min(best, dp[i][j - 1] + insert(word.charAt(j - 1), apostrophe));
            best = Math.min(best, dp[i - 1][j - 1] + cost[i - 1][j - 1]
                    + (careful ? carefulCost(txs[i - 1], tys[i - 1], word.charAt(j - 1),
                                             prevChars == null ? 0 : prevChars[i - 1]) : 0));
            // A swap matches the last two taps crosswise to the last two chars; equal chars are
            // skipped since crossing them equals two substitutions.
            if (i > 1 && j > 1 && word.charAt(j - 1) != word.charAt(j - 2))
                best = Math.min(best, dp[i - 2][j - 2] + SWAP
                        + cost[i - 1][j - 2] + cost[i - 2][j - 1]);
            dp[i][j] = best;
        }
        return dp[n][m];
    }

    /** Sum of each member's LM plus the split cost per join. */
    public static double splitLm(int[] bytes, int[] gains) {
        // bytes[i] goes in as lm's raw byte and gains[i] as its gain; gains must be at least as
        // long as bytes.
        double s = SPLIT_COST * (bytes.length - 1);
        for (int i = 0; i < bytes.length; i++) s += lm(bytes[i], gains[i]);
        return s;
    }

    /** -1 keeps the typed word. */
    public static int choose(Table t, double[] txs, double[] tys, String word,
                             double wordLm, String[] cands, double[] candLm) {
        // Without gains, the typed word and every candidate are treated as having zero.
        return choose(t, txs, tys, word, wordLm, 0, cands, candLm, new int[cands.length]);
    }

    public static int choose(Table t, double[] txs, double[] tys, String word,
                             double wordLm, int wordGain, String[] cands, double[] candLm, int[] candGains) {
        return choose(t, txs, tys, word, wordLm, wordGain, cands, candLm, candGains, CORRECT_BAR, null);
    }

    public static int choose(Table t, double[] txs, double[] tys, String word,
                             double wordLm, int wordGain, String[] cands, double[] candLm,
                             int[] candGains, double correctBar, double[] outWithBest) {
        return choose(t, txs, tys, word, wordLm, wordGain, cands, candLm, candGains, correctBar, outWithBest, null);
    }

    /** A NaN wordLm marks a non-word. outWithBest, if given, receives the
     *  best index and its margin over the typed word. */
    public static int choose(Table t, double[] txs, double[] tys, String word,
                             double wordLm, int wordGain, String[] cands, double[] candLm,
                             int[] candGains, double correctBar, double[] outWithBest, char[] prevChars) {
        boolean known = !Double.isNaN(wordLm);
        // A non-word's LM falls with length: five letters give -23, weighted to -11.5.
        double lmShift = !known ? (word.length() * NONWORD_KEEP_PER_LETTER + NONWORD_KEEP)
                : wordLm;
        // The typed word is scored with free apostrophes and no careful cost.
        double base = -touch(t, txs, tys, word) + LM_WEIGHT * lmShift;
        double best = 0;
        int pick = -1;
        for (int k = 0; k < cands.length; k++) {
            // a candidate whose LM alone clears the bar gets free apostrophes
            boolean cand = known && ((candLm[k] - candGains[k] * GAIN_TO_BYTE / BYTE_PER_EFOLD
                    - (wordLm - wordGain * GAIN_TO_BYTE / BYTE_PER_EFOLD))
                    * LM_WEIGHT) > CORRECT_BAR;
            // Against a non-word, every candidate gets free apostrophes and no careful cost.
            double apostrophe = known && !cand ? APOSTROPHE_IN_WORD : 0;
            double s = -touch(t, txs, tys, cands[k], apostrophe, known, prevChars) + LM_WEIGHT * candLm[k];
            // The first candidate is always taken; equal scores go to the lexicographically larger
            // word.
            if (pick < 0 || s > best || (s == best && cands[k].compareTo(cands[pick]) > 0)) {
                best = s;
                pick = k;
            }
        }
        if (outWithBest != null) {
            outWithBest[0] = pick;
            // The margin is reported even when it misses the bar; with no candidates it is NaN and
            // the index -1.
            outWithBest[1] = pick >= 0 ? best - base : Double.NaN;
        }
        // The margin must strictly exceed the bar; a tie keeps the typed word.
        return pick >= 0 && best - base > correctBar ? pick : -1;
    }

    /** raw is a byte relative to 255, gain an added count. */
    public static double lm(int raw, int gain) {
        // Raw 255 with no gain scores 0; raw 230 gives -25 / 12.39, about -2.02; each 12 of gain
        // adds about one nat.
        return (raw - 255) / BYTE_PER_EFOLD + GAIN_TO_BYTE * gain / BYTE_PER_EFOLD;
    }
}
