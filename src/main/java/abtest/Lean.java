package abtest;

import java.util.Arrays;

/**
 * Setter decision logic, no Android imports.
 *
 *   MIN_VOTES     — per-edge vote floor before any move is considered.
 *   MIN_ARM_WORDS — live words both arms need before their correction
 *                   rates are compared.
 *   Z_MOVE        — advantage z to move off the default arm.
 *   Z_SNAP        — advantage z to move back onto the default arm.
 *   Z_BACK        — rate z for the forced snap-back to the default arm.
 *   STRIKE_Z      — extra z per strike for moves off the default arm.
 *   MAX_STRIKES   — strike ceiling.
 *   CAP           — counts saturate here.
 */
public final class Lean {

    public static final int MIN_VOTES   = 20;
    public static final int MIN_ARM_WORDS = 300;
    public static final double Z_MOVE   = 3.0;
    public static final double Z_BACK   = 2.0;
    public static final double Z_SNAP   = 2.0;
    // Each strike (a non-default arm snapped back for a worse correction
    // rate) raises the bar for moving off the default arm by STRIKE_Z.
    public static final double STRIKE_Z  = 1.0;
    public static final int    MAX_STRIKES = 3;
    static final int CAP = 1_000_000;

    public final int n;          // number of arms
    public final int dflt;       // default arm
    int cur;                     // current arm
    /**
     * Indexed by edge, 0 below and 1 above the current arm; both arrays are cleared whenever cur
     * changes, since the votes describe the old arm's neighbours.
     */
    final int[] winCounts = new int[2];   // wins per edge
    final int[] lossCounts = new int[2];  // losses per edge
    int moves;
    int strikes;                 // backfires of non-default arms, capped at 3

    public Lean(int arms, int defaultArm) {
        if (arms < 2 || defaultArm < 0 || defaultArm >= arms)
            throw new IllegalArgumentException("arms");
        n = arms; dflt = defaultArm; cur = defaultArm;
        armWords = new int[arms];
        armCorr = new int[arms];
    }

    /** Live words and corrections, tallied per arm so rates stay comparable. */
    final int[] armWords;
    final int[] armCorr;

    public int cur() { return cur; }
    public int moves() { return moves; }
    public int strikes() { return strikes; }
    public int wins(int edge) { return winCounts[edge]; }
    public int losses(int edge) { return lossCounts[edge]; }
    public int armWords(int arm) { return armWords[arm]; }
    public int armCorrections(int arm) { return armCorr[arm]; }

    /** The arm next to the current one on an edge (0 = below, 1 = above),
     *  or -1 when there is none. */
    public int neighbour(int edge) {
        // Any edge other than 0 means above; with n = 3 and cur = 2, edge 1 gives 3 and so -1.
        int t = cur + (edge == 0 ? -1 : 1);
        return (t < 0 || t >= n) ? -1 : t;
    }

    /** Apply one outcome with its weight to an edge. */
    public void vote(int edge, int outcome, int weight) {
        // Votes toward a missing neighbour are dropped, so no count builds on an edge that cannot
        // be taken; only the sign of outcome matters.
        if (outcome == 0 || weight <= 0 || neighbour(edge) < 0) return;
        if (outcome > 0) winCounts[edge] = Math.min(CAP, winCounts[edge] + weight);
        else lossCounts[edge] = Math.min(CAP, lossCounts[edge] + weight);
    }

    /** Dynamic bar: moving onto the default arm needs Z_SNAP; any other
     *  arm needs Z_MOVE plus STRIKE_Z per recorded strike. */
    double zFor(int edge) { return edge == dflt ? Z_SNAP : Z_MOVE + STRIKE_Z * strikes; }

    /**
     * Records live words and corrections for the current arm. A
     * non-default arm whose correction rate is worse than the default
     * arm's by a two-proportion z of at least Z_BACK (once both arms
     * have MIN_ARM_WORDS words) earns a strike and snaps back to the
     * default arm.
     */
    public boolean live(int armWordsInSpan, int corrections) {
        if (armWordsInSpan <= 0) return false;
        armWords[cur] = Math.min(CAP, armWords[cur] + armWordsInSpan);
        // Negative corrections count as zero and the total never exceeds the arm's word count, so
        // the rate stays within 0..1.
        armCorr[cur] = Math.min(armWords[cur],
                armCorr[cur] + Math.max(0, corrections));
        // The default arm only collects its tallies; it is never compared against itself.
        if (cur == dflt) return false;
        int donor = dflt;
        int nA = armWords[cur], nD = armWords[donor];
        if (nA < MIN_ARM_WORDS || nD < MIN_ARM_WORDS) return false;
        int xA = armCorr[cur], xD = armCorr[donor];
        // Pooled two-proportion z. Example: 40 corrections in 400 words against 20 in 400 gives p
        // = 0.075 and z ≈ 2.68, which reaches Z_BACK.
        double p = (xA + xD) / (double) (nA + nD);
        // The floor keeps the denominator nonzero when both arms have no corrections or correct
        // every word; the rates then match and z is 0.
        double var = Math.max(p * (1 - p), 1e-9);
        double z = ((double) xA / nA - (double) xD / nD)
                / Math.sqrt(var * (1.0 / nA + 1.0 / nD));
        // One-sided: only a higher correction rate on the current arm snaps back.
        if (z < Z_BACK) return false;
        // Capped at 3, so the bar off the default arm tops out at 6.
        strikes = Math.min(3, strikes + 1);
        // Unlike moveTo, this counts no move and keeps both arms' word tallies.
        cur = donor;
        winCounts[0] = winCounts[1] = 0;
        lossCounts[0] = lossCounts[1] = 0;
        return true;
    }

    /** Moves to a neighbour once its edge's votes clear that arm's bar. */
    public boolean decide() {
        // Edge 0 is tried first, so when both edges clear their bars the lower arm is taken.
        for (int e = 0; e < 2; e++) {
            int t = neighbour(e);
            if (t < 0) continue;
            int v = winCounts[e] + lossCounts[e];
            if (v < MIN_VOTES) continue;
            int net = winCounts[e] - lossCounts[e];
            // zFor gets the target arm. With 100 votes, reaching the default arm needs net 20 (60
            // wins, 40 losses); leaving it with no strikes needs net 30.
            if (net >= zFor(t) * Math.sqrt(v)) { moveTo(t); return true; }
        }
        return false;
    }

    void moveTo(int atArm) {
        cur = atArm;
        moves = Math.min(CAP, moves + 1);
        winCounts[0] = winCounts[1] = 0;
        lossCounts[0] = lossCounts[1] = 0;
        // A non-default arm restarts its tallies on each arrival, so live compares only words from
        // this stay.
        if (atArm != dflt) { armWords[atArm] = 0; armCorr[atArm] = 0; }
    }


    /** Back to the default arm with all counts and strikes zeroed. */
    public void reset() {
        cur = dflt;
        winCounts[0] = winCounts[1] = 0;
        lossCounts[0] = lossCounts[1] = 0;
        strikes = 0;
        moves = 0;
        Arrays.fill(armWords, 0);
        Arrays.fill(armCorr, 0);
    }

    // ---- persistence line: cur w0 l0 w1 l1 moves strikes, then the
    // ---- n arm word counts and the n arm correction counts ----
    public String toLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(cur).append(' ').append(winCounts[0]).append(' ').append(lossCounts[0])
          .append(' ').append(winCounts[1]).append(' ').append(lossCounts[1])
          .append(' ').append(moves).append(' ').append(strikes);
        for (int a = 0; a < n; a++)
            sb.append(' ').append(armWords[a]);
        for (int a = 0; a < n; a++)
            sb.append(' ').append(armCorr[a]);
        return sb.toString();
    }

    public boolean fromLine(String s) {
        // Reset first, so any rejected line leaves the zeroed state rather than a partial load.
        reset();
        if (s == null) return false;
        // A doubled space leaves an empty field, which fails parsing.
        String[] f = s.trim().split(" ");
        // 7 fixed fields plus n word and n correction counts; 13 fields for n = 3.
        if (f.length != 7 + 2 * n) return false;
        try {
            int[] v = new int[f.length];
            for (int i = 0; i < f.length; i++) {
                v[i] = Integer.parseInt(f[i]);
                if (v[i] < 0 || v[i] > CAP) { reset(); return false; }
            }
            if (v[0] >= n) { reset(); return false; }
            cur = v[0];
            winCounts[0] = v[1]; lossCounts[0] = v[2]; winCounts[1] = v[3];
            lossCounts[1] = v[4]; moves = v[5]; strikes = Math.min(3, v[6]);
            for (int a = 0; a < n; a++) {
                armWords[a] = v[7 + a];
                // Keeps corrections within the word count, as live does.
                armCorr[a] = Math.min(v[7 + a], v[7 + n + a]);
            }
        } catch (NumberFormatException e) { reset(); return false; }
        return true;
    }
}
