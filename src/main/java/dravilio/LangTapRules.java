package dravilio;

import java.util.List;

/**
 * The spelling-reading, floor and outweigh rules as one generic layer: the mechanism lives
 * here, the
 * per-language values (margin, floor, ratio, topN) live in the
 * {@link LangRows} Row, and the scores come in through the Lm/Sp ports.
 */
public final class LangTapRules {

    /** One scored candidate. */
    public static final class Cand {
        public final String word;

        /**
         * Near score; the hooks compare it with nearCut.
         */
        public final double ns;

        public final double score;

        /**
         * Dictionary byte; floor() and outweigh() compare it with a byte value, not with an index.
         */
        public final int dictByte;

        /** Whether the word comes from the main dictionary. */
        public final boolean main;

        public Cand(String w, double near, double score,
                    int dictByte, boolean main) {
            this.word = w;
            this.ns = near;
            this.score = score;
            this.dictByte = dictByte;
            this.main = main;
        }
    }

    public interface Lm {
        /** Language-model score of the spelled form. */
        double lm(String spelled);
    }

    /**
     * A NaN score makes row14 skip that candidate. For the typed word it makes row14 return STOCK.
     */
    public interface Sp {
        /** Spell score of the spelled form; NaN = no opinion. */
        double sp(String spelled);
    }

    /** Accent folder used to compare readings. */
    public interface Fold {
        String fold(String word);
    }

    /** Leave the current pick untouched. */
    public static final int KEEP = -1;

    /** The hook does not apply; the stock behaviour stands. */
    public static final int STOCK = -2;

    /**
     * Spelling reading. With {@code typedInDict} the typed word is
     * scored and a candidate must beat it by more than the row's margin;
     * otherwise the best near candidate is taken. The result is then
     * moved to the best-LM word sharing its folded reading.
     *
     * @return index into cands, {@link #KEEP} or {@link #STOCK}
     */
    public static int row14(String typed, boolean typedInDict, List<Cand> cands,
                            LangRows.Row row, float nearCut,
                            Lm lm, Sp sp, Fold fold) {
        // KEEP and STOCK are negative, so a non-negative result is always an index into cands.
        if (typed == null || typed.isEmpty() || cands == null || cands.isEmpty()) {
            return STOCK;
        }
        String typedFold = fold.fold(typed);
        // Only the first topN candidates compete as alternatives. The accent scan and spelling()
        // look at the whole list.
        int N = Math.min(row.topN, cands.size());
        // The typed reading's LM value; accent twins of it may raise it.
        double typedLm = typedInDict ? lm.lm(typed) : Double.NEGATIVE_INFINITY;
        if (LangRules.on("tap.accent_reading", row.lang)) {
            for (Cand e : cands) {
                // Case-only variants and multi-word entries never raise the typed word's LM value.
                if (e.main && e.word.indexOf(' ') < 0
                        && !e.word.equalsIgnoreCase(typed)
                        && fold.fold(e.word).equals(typedFold)) {
                    typedLm = Math.max(typedLm, lm.lm(e.word));
                }
            }
        }
        if (typedInDict) {
            double typedSpell = sp.sp(typed);
            if (Double.isNaN(typedSpell)) {
                return STOCK;
            }
            double typedScore = typedSpell + typedLm;
            double bestGain = row.margin;
            int idx = -1;
            for (int i = 0; i < N; i++) {
                Cand e = cands.get(i);
                // Candidates that share the typed word's folded reading do not compete here;
                // spelling() handles them afterwards.
                if (!e.main || e.word.indexOf(' ') >= 0
                        || fold.fold(e.word).equals(typedFold)) {
                    continue;
                }
                double spell = sp.sp(e.word);
                if (Double.isNaN(spell)) {
                    continue;
                }
                // This is the candidate's gain over the typed word, and it must strictly exceed
                // the margin and every earlier gain. For example, spell -3 and LM -5 give
                // typedScore = -8. A candidate with spell -2 and LM -4 gains 2, which passes a
                // margin of 1.5 but not a margin of 2.
                double gain = spell + lm.lm(e.word) - typedScore;
                if (gain > bestGain) {
                    idx = i;
                    bestGain = gain;
                }
            }
            // Nothing beat the margin, so the typed word is the start point. If spelling() finds
            // no better reading it returns -1, which equals KEEP.
            if (idx == -1) {
                return spelling(typed, -1, cands, lm, fold);
            }
            return spelling(typed, idx, cands, lm, fold);
        }
        // If the top candidate is below the near cut, the hook defers to the stock pick.
        if (cands.get(0).ns < nearCut) {
            return STOCK;
        }
        int c = -1;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < N; i++) {
            Cand e = cands.get(i);
            if (e.ns < nearCut || e.word.indexOf(' ') >= 0) {
                continue;
            }
            double spell = sp.sp(e.word);
            if (Double.isNaN(spell)) {
                continue;
            }
            double score = spell + lm.lm(e.word);
            if (score > bestScore) {
                c = i;
                bestScore = score;
            }
        }
        // The top candidate stays unless another one outscores it.
        int pick = 0;
        // Index 0 can only be displaced by another candidate. If index 0 has no spell opinion, any
        // scored candidate replaces it.
        if (c > 0) {
            double topSpell = sp.sp(cands.get(0).word);
            if (Double.isNaN(topSpell)
                    || bestScore > topSpell + lm.lm(cands.get(0).word)) {
                pick = c;
            }
        }
        return spelling(typed, pick, cands, lm, fold);
    }

    /**
     * Moves the pick to the main-dictionary word with the same folded
     * reading and the highest LM score; case-only variants are skipped.
     */
    static int spelling(String typed, int c, List<Cand> cands,
                        Lm lm, Fold fold) {
        // c == -1 starts from the typed word itself.
        String start = c == -1 ? typed : cands.get(c).word;
        String startFold = fold.fold(start);
        double bestLm = lm.lm(start);
        int best = c;
        for (int i = 0; i < cands.size(); i++) {
            if (i == c) {
                continue;
            }
            Cand e = cands.get(i);
            if (!e.main || !fold.fold(e.word).equals(startFold)) {
                continue;
            }
            // Case-only variants of the start word are skipped. For example, "Rome" is skipped
            // when starting from "rome".
            if (e.word.equalsIgnoreCase(start) && !e.word.equals(start)) {
                continue;
            }
            double candLm = lm.lm(e.word);
            // A strictly higher LM is required, so ties keep the current pick.
            if (candLm > bestLm) {
                best = i;
                bestLm = candLm;
            }
        }
        return best;
    }

    /**
     * Floor: at or above the row's floor, the first main word
     * whose dictByte exceeds typedByte by at least the floor gap replaces
     * it; below the floor, the first near word other than the typed one.
     *
     * @return index into cands, {@link #KEEP} or {@link #STOCK}
     */
    public static int floor(String typed, int typedByte, List<Cand> cands,
                            LangRows.Row row, float nearCut) {
        if (typed == null || typed.isEmpty() || cands == null || cands.isEmpty()) {
            return STOCK;
        }
        if (typedByte < 0) {
            return STOCK;
        }
        // typedByte is compared with the floor and subtracted from dictByte, so it acts as a byte
        // value here.
        if (typedByte >= row.floor) {
            double gap = floorGap(row);
            // A gap of zero or less, including a forced one, disables replacement and yields KEEP.
            if (gap > 0.0) {
                for (int i = 0; i < cands.size(); i++) {
                    Cand e = cands.get(i);
                    if (!e.main || e.word.equalsIgnoreCase(typed)
                            || e.word.indexOf(' ') >= 0) {
                        continue;
                    }
                    // For example, with typedByte 120 and gap 30, a dictByte of 150 qualifies and
                    // 149 does not.
                    if (e.dictByte - typedByte >= gap
                            && e.ns >= nearCut) {
                        return i;
                    }
                }
            }
            return KEEP;
        }
        // Only the first candidate that is not the typed word is tried. If it misses the near cut,
        // the loop stops with KEEP.
        for (int i = 0; i < cands.size(); i++) {
            Cand e = cands.get(i);
            if (e.word.equalsIgnoreCase(typed)) {
                continue;
            }
            if (e.ns >= nearCut) {
                return i;
            }
            break;
        }
        return KEEP;
    }

    /**
     * The floor gap: {@code -Dours.floorgap.<lang>=<value>} overrides
     * the row's margin.
     */
    static double floorGap(LangRows.Row row) {
        // The property is read on every call. A value that does not parse falls back to the
        // margin.
        String force = System.getProperty("ours.floorgap." + row.lang);
        if (force != null) {
            try {
                return Double.parseDouble(force);
            } catch (NumberFormatException ignored) {
                // fall back to the row's margin
            }
        }
        return row.margin;
    }

    /**
     * Outweigh: the first candidate that is not the typed word
     * replaces the stock pick when its dictByte, score and near score
     * clear the row's floor, ratio and the near cut.
     *
     * @return index into cands, {@link #KEEP} or {@link #STOCK}
     */
    public static int outweigh(String typed, int typedByte, double typedScore,
                               List<Cand> cands, LangRows.Row row,
                               float nearCut) {
        if (typed == null || typed.isEmpty() || cands == null || cands.isEmpty()) {
            return STOCK;
        }
        if (typedByte < 0) {
            return STOCK;
        }
        int alt = -1;
        for (int i = 0; i < cands.size(); i++) {
            if (!cands.get(i).word.equalsIgnoreCase(typed)) {
                alt = i;
                break;
            }
        }
        if (alt < 0) {
            return KEEP;
        }
        Cand e = cands.get(alt);
        // typedByte is used as a byte value here. For example, with typedByte 80, floor 40,
        // ratio 1.2 and typedScore 10, the candidate needs dictByte ≥ 120, score ≥ 12 and
        // ns ≥ nearCut.
        if (e.dictByte - typedByte >= row.floor
                && e.score >= row.ratio * typedScore
                && e.ns >= nearCut) {
            return alt;
        }
        return KEEP;
    }

    private LangTapRules() {
    }
}
