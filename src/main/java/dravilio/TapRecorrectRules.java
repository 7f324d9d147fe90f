package dravilio;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Chooses a recorrection for a tapped word among its view-ranked candidates (incumbent first);
 *  this only re-ranks them. */
public final class TapRecorrectRules {
    private TapRecorrectRules() {}

    /** A candidate as the chooser sees it: the word and its top-view score. */
    public static final class Cand {
        public final String word;
        public final double score;
        public Cand(String word, double score) { this.word = word; this.score = score; }
    }

    /** Word-vs-word relations used by the apostrophe swap classes. */
    public interface PairFacts {
        /** common(word): whether the word is common enough to take part in an apostrophe swap. */
        boolean common(String word);

        /** listed(context, word, next): is this swap in the shipped fix list? */
        boolean listed(String context, String word, String next);

        /** twinGain(context, word, next): the twin's attestation count; NaN if absent. */
        default double twinGain(String context, String word, String next) { return Double.NaN; }

        /** twinOn(): master switch for the twin class. */
        default boolean twinOn() { return true; }
    }

    public static final double MARGIN = 2.0;           // efolds a different word must out-rate the typed one
    public static final double MARGIN_TYPED = 4.0;     // efolds a candidate must out-rate the unchanged typed word
    public static final double COST_PER_EFOLD = 0.08;
    public static final double GAIN_PER_EFOLD = 12.0;
    public static final double RIGHT_WEIGHT = 1.0;     // weight on the right-context gain trend

    public static final int TOP_N = 10;
    public static final int NONWORD_MIN = 4;           // shorter strings are too often intended
    public static final double NONWORD_MARGIN = 3.0;   // efolds the pick must clear
    public static final double NONWORD_BEHIND = 2.0;   // only candidates within this much of the max view score

    public static final int ISLAND_FLOOR = -12;        // minimum attestation on each side of a neighbour
    public static final int ISLAND_GAP = 30;           // a neighbour's open byte must beat the island's by this
    public static final int ISLAND_MARGIN = 12;        // the best neighbour must lead the runner-up by this
    public static final int ISLAND_MAX = 3;            // longest token treated as an island

    /**
     * @param shown   the word as it stands in the text
     * @param typed   the literal typed word
     * @param gains   per-candidate context gain given (previous, word, next)
     * @param weight  scales the margin a candidate must clear
     */
    public static String choose(String shown, String typed, boolean strict, List<Cand> cands,
                                String prevRaw, String nextRaw, Gains gains) {
        // A weight of 1.0 keeps the margins at MARGIN and MARGIN_TYPED as declared.
        return choose(shown, typed, strict, cands, prevRaw, nextRaw, gains, 1.0);
    }

    public static String choose(String shown, String typed, boolean strict, List<Cand> cands,
                                String prevRaw, String nextRaw, Gains gains, double weight) {
        // With no pair facts the listed class is off. The twin class stays on and falls back to
        // the context gain.
        return choose(shown, typed, strict, cands, prevRaw, nextRaw, gains, weight, null);
    }

    public static String choose(String shown, String typed, boolean strict, List<Cand> cands,
                                String prevRaw, String nextRaw, Gains gains, double weight, PairFacts pairs) {
        // With fewer than two candidates there is nothing to switch to, so there is no
        // recorrection.
        if (shown == null || nextRaw == null || cands == null || cands.size() < 2) return null;
        String cur = shown.toLowerCase(Locale.ENGLISH);
        String orig = typed == null ? "" : typed.toLowerCase(Locale.ENGLISH);
        boolean shownAsTyped = cur.equals(orig);
        if (shownAsTyped && !strict) {   // an unchanged, non-strict word only gets the non-word check
            return nonWord(orig, cands, prevRaw, nextRaw.toLowerCase(Locale.ENGLISH), gains);
        }
        Double curScore = null;
        // The shown word's view score comes from its first case-insensitive match; later
        // duplicates are ignored.
        for (Cand c : cands) if (c.word.toLowerCase(Locale.ENGLISH).equals(cur)) { curScore = c.score; break; }
        if (curScore == null) return null;          // the shown word is not among the candidates
        String next = nextRaw.toLowerCase(Locale.ENGLISH);
        int dTyped = gains.gain(prevRaw, cur, next);
        double margin = MARGIN * weight;
        if (shownAsTyped) {
            margin = MARGIN_TYPED * weight;
        }
        // Common word pairs not already on the fix list may swap to a listed apostrophe form.
        boolean honorificGate = pairs != null && shownAsTyped && pairs.common(cur) && pairs.common(next)
            && !pairs.listed(prevRaw, cur, next);
        String best = null;
        // A pick must score strictly above the margin: at weight 1, above 4 for an unchanged word
        // and above 2 for a changed one.
        double bestScore = margin;
        String top = null;   // the first candidate that is a different single word
        for (Cand c : cands) { // candidates arrive view-ranked, incumbent first
            String w = c.word.toLowerCase(Locale.ENGLISH);
            if (w.equals(cur) || w.indexOf(' ') >= 0) continue; // skip the token and multi-token transforms
            top = w;
            break;
        }
        for (Cand c : cands) {
            String w = c.word.toLowerCase(Locale.ENGLISH);
            if (w.equals(cur)) continue;
            if (w.indexOf(' ') >= 0) continue;         // a multi-word candidate is never a one-touch swap
            if (UkSpelling.twins(w, cur)) continue;    // spelling variants of the same word never compete
            // Only the highest-ranked different single word can take the listed path, and its
            // apostrophe may not be its first character.
            boolean listed = honorificGate && w.equals(top) && w.indexOf('\'') > 0
                && pairs.listed(prevRaw, w, next);
            boolean twin = shownAsTyped && !Double.isNaN(TWIN_EFOLDS) && (pairs == null || pairs.twinOn())
                && twin(cur, w);
            // an unchanged word may only move to a listed form, a twin, or a one-key slip
            if (shownAsTyped && !listed && !twin && !TapContextRules.oneKeySlip(cur, w)) continue;
            int dN = gains.gain(prevRaw, w, next);
            // Gains count 12 per efold, so a candidate at 60 against the shown word's 24 trends
            // 3.0 efolds to the right.
            double dRight = (dN - dTyped) / GAIN_PER_EFOLD;   // right-context trend in efolds
            if (twin && !listed && !TapContextRules.oneKeySlip(cur, w)) {
                // Apostrophe twin: it must out-attest its bare form by TWIN_EFOLDS.
                double rN = pairs != null ? pairs.twinGain(prevRaw, w, next) : Double.NaN;
                double rT = pairs != null ? pairs.twinGain(prevRaw, cur, next) : Double.NaN;
                // If either twin count is missing, rN takes the candidate's context gain and
                // dRight stays the context trend.
                if (Double.isNaN(rN) || Double.isNaN(rT)) { rN = dN; } // no twin counts: use the context gain
                else dRight = (rN - rT) / GAIN_PER_EFOLD;
                if (dRight <= 0 || rN <= 0) continue;
                if (dRight < TWIN_EFOLDS) continue;      // the bare word stands
                // Adding the margin means any twin past the threshold beats the starting
                // bestScore, so it only competes with other candidates. Twin counts 48 apart give
                // dRight 4 and s of 4 plus the margin.
                double s = dRight + margin;
                if (s > bestScore) { bestScore = s; best = c.word; }
                continue;
            }
            if (dRight <= 0) continue; // most other candidates lose here
            double s;
            if (listed && !TapContextRules.oneKeySlip(cur, w)) {
                s = dRight * RIGHT_WEIGHT;           // listed swap: right context decides alone
            } else {
                double dSgt = c.score - curScore;    // top-view trend within the candidate set
                // Example: dRight 1.5 plus a view lead of 1.0 gives 2.5. That clears MARGIN for a
                // changed word but not MARGIN_TYPED for an unchanged one.
                s = dRight * RIGHT_WEIGHT + dSgt;
            }
            // Ties keep the earlier, higher-ranked candidate.
            if (s > bestScore) { bestScore = s; best = c.word; }
        }
        return best;
    }

    /** Is {@code p} an apostrophe twin of {@code t}: {@code t} with apostrophes added, the first
     *  one not leading? */
    static boolean twin(String t, String p) {
        // Example: "don't" is a twin of "dont", but "'dont" is not, and neither is anything whose
        // bare form already has an apostrophe.
        return p.indexOf('\'') > 0 && t.indexOf('\'') < 0 && p.replace("'", "").equals(t);
    }

    /** Minimum efolds a twin must out-attest its bare form by; NaN disables the twin class. */
    public static volatile double TWIN_EFOLDS = 3.0;

    /**
     * This flags a run of three identical characters, or a string of length 4 or more alternating
     * two different characters. "hah" is too short to count.
     */
    static boolean drawnOut(String s) {
        for (int k = 2; k < s.length(); k++)   // ardooour
            if (s.charAt(k) == s.charAt(k - 1) && s.charAt(k) == s.charAt(k - 2)) return true;
        if (s.length() < 4 || s.charAt(0) == s.charAt(1)) return false;
        for (int k = 2; k < s.length(); k++)   // hahaha (ABAB)
            if (s.charAt(k) != s.charAt(k - 2)) return false;
        return true;
    }

    static String nonWord(String orig, List<Cand> cands, String prevRaw, String nextRaw, Gains gains) {
        // Strings that are short or drawn out are left as typed.
        if (orig.length() < NONWORD_MIN || cands.isEmpty() || drawnOut(orig)) return null;
        int dT = gains.gain(prevRaw, orig, nextRaw);
        double maxScore = Double.NEGATIVE_INFINITY;
        // The original counts toward this maximum when it is a single-word candidate, so any
        // candidate behind it pays for the gap.
        for (Cand c : cands) if (c.word.indexOf(' ') < 0) maxScore = Math.max(maxScore, c.score);
        double best = NONWORD_MARGIN;
        String pick = null;
        for (Cand c : cands) {
            String w = c.word.toLowerCase(Locale.ENGLISH);
            if (w.indexOf(' ') >= 0 || w.equals(orig)) continue;
            int dN = gains.gain(prevRaw, w, nextRaw);
            if (dN <= 0) continue;
            if (maxScore - c.score > NONWORD_BEHIND) continue; // implausible as the writer's intent
            // Example: dN 72 against dT 24 is 4 efolds. Being 0.5 behind the best view score
            // leaves 3.5, which clears NONWORD_MARGIN.
            double m = (dN - dT) / GAIN_PER_EFOLD - (maxScore - c.score);
            if (m > best) { best = m; pick = c.word; }
        }
        return pick;
    }

    /** Left-context attestation of {@code w}: the triple when the word before {@code prev} is known,
     *  else the pair. */
    private static Integer left(Attest att, String before, String prev, String w) {
        // A missing triple falls back to the pair, so null means neither is attested.
        Integer va = before == null ? null : att.triple(before, prev, w);
        if (va != null) return va;
        return att.pair(prev, w);
    }

    /** All strings one edit away: any inserted letter, and for longer strings a deletion, a
     *  neighbouring-key substitution, or an adjacent transposition. */
    static Set<String> oneAway(String s) {
        // The set drops duplicates, such as the same deletion from a doubled letter. Each
        // neighbour is therefore scored once in island and cannot be its own runner-up.
        Set<String> out = new LinkedHashSet<>();
        for (int k = 0; k <= s.length(); k++)       // insertions
            for (char ch = 'a'; ch <= 'z'; ch++) out.add(s.substring(0, k) + ch + s.substring(k));
        // A one-letter string gets only insertions.
        if (s.length() > 1) {
            for (int k = 0; k < s.length(); k++) out.add(s.substring(0, k) + s.substring(k + 1));   // deletions
            for (int k = 0; k < s.length(); k++)    // substitutions by a neighbouring key
                for (char ch = 'a'; ch <= 'z'; ch++)
                    if (TapContextRules.adjacentKeys(s.charAt(k), ch))
                        out.add(s.substring(0, k) + ch + s.substring(k + 1));
            for (int k = 0; k + 1 < s.length(); k++)   // adjacent transpositions
                if (s.charAt(k) != s.charAt(k + 1))
                    out.add(s.substring(0, k) + s.charAt(k + 1) + s.charAt(k) + s.substring(k + 2));
        }
        out.remove(s);
        return out;
    }

    /** Island repair: a short lowercase token attested on neither side is replaced by the one-edit
     *  neighbour that is attested on both sides (each at least ISLAND_FLOOR), clearly more common
     *  (ISLAND_GAP), and ahead of any other such neighbour by ISLAND_MARGIN. */
    public static String island(String word, String before, String prev, String next, Attest attest) {
        // A sentence-start marker as prev leaves no left context to check.
        if (word == null || prev == null || next == null || attest == null || "<s>".equals(prev)
            || word.isEmpty() || word.length() > ISLAND_MAX) return null;
        for (int k = 0; k < word.length(); k++)
            if (word.charAt(k) < 'a' || word.charAt(k) > 'z') return null;
        // The single-letter words a and i are always left alone.
        if (word.equals("a") || word.equals("i")) return null;
        // part of a contraction, either with the previous word or within itself
        if (attest.openByte(prev.toLowerCase(Locale.ENGLISH) + "'" + word) >= 0) return null;
        for (int k = 1; k < word.length(); k++)
            if (attest.openByte(word.substring(0, k) + "'" + word.substring(k)) >= 0) return null;
        if (attest.shortToken(word)) return null;
        String n = next.toLowerCase(Locale.ENGLISH);
        // Any attestation of the token itself, on either side, means it is not an island.
        if (left(attest, before, prev, word) != null || attest.triple(prev, word, n) != null
            || attest.pair(word, n) != null) return null;
        // An unknown token (negative openByte) skips the gap check, so any known neighbour may
        // replace it.
        int own = attest.openByte(word);
        String best = null;
        int bestSum = Integer.MIN_VALUE, second = Integer.MIN_VALUE;
        for (String alt : oneAway(word)) {
            int ob = attest.openByte(alt);
            // Example: own 100 and a neighbour at 125 differ by 25, short of ISLAND_GAP, so the
            // neighbour is skipped.
            if (ob < 0 || (own >= 0 && ob - own < ISLAND_GAP)) continue;
            Integer l = left(attest, before, prev, alt);
            Integer r = attest.triple(prev, alt, n);
            if (l == null || r == null || l < ISLAND_FLOOR || r < ISLAND_FLOOR) continue;
            int sum = l + r;
            // A sum equal to the best becomes the runner-up, so a tie fails the margin and yields
            // null.
            if (sum > bestSum) { second = bestSum; best = alt; bestSum = sum; }
            else if (sum > second) second = sum;
        }
        // A lone qualifying neighbour needs no margin. Sums of 40 and 30 are only 10 apart and
        // fall short.
        if (best != null && (second == Integer.MIN_VALUE || bestSum - second >= ISLAND_MARGIN)) return best;
        return null;
    }

    public static double eFolds(int raw, int level) {
        // The factor is computed in float before widening. Raw 80000 at level 0 gives about 1.12.
        return (double) raw * (level * TapContextRules.PER_INPUT + TapContextRules.LANG_WEIGHT) / 80000.0;
    }

    public interface Attest {
        int openByte(String w);
        Integer pair(String a, String b);
        boolean shortToken(String t);
        Integer triple(String p, String a, String n);
    }

    public interface Gains {
        int gain(String prevRaw, String w, String nextRaw);
    }
}
