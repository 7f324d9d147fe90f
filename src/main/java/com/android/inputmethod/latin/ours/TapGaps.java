package com.android.inputmethod.latin.ours;

import java.util.Arrays;
import java.util.Locale;

import dravilio.LangRules;

/** Recent gaps between taps, for the usual pace of typing. */
public final class TapGaps {
    private TapGaps() {}

    public static int now() {
        // The int cast wraps after about 24.8 days, but differences between two nearby values
        // still come out right with int subtraction.
        return (int) (System.nanoTime() / 1_000_000);
    }

    private static final int N = 64;
    private static final int MIN_SEEN = 16;
    private static final int[] sGaps = new int[N];
    private static int sNext;
    private static int sCount;
    private static int sLastIndex = -1;
    private static int sLastTime;

    // Gaps this long or longer are not recorded.
    static final int GAP_MS = 2000;

    // A gap below BIN[b] times the usual gap gets the factor MUL[b].
    static final double[] BIN = {0.25, 0.40, 0.55, 0.85};
    static final float[] MUL = {0.2f, 0.4f, 0.7f, 0.9f};

    public static synchronized void tap(int index, int timeMs) {
        // Only consecutive indices record a gap. Index 0, a skipped index or a repeated index
        // records nothing, but it still becomes the new reference.
        if (index > 0 && index == sLastIndex + 1) {
            int gap = timeMs - sLastTime;
            if (gap > 0 && gap < GAP_MS) {
                // A ring of the last N gaps; once full, the oldest entry is overwritten.
                sGaps[sNext] = gap;
                sNext = (sNext + 1) % N;
                if (sCount < N) ++sCount;
            }
        }
        sLastIndex = index;
        sLastTime = timeMs;
    }

    public static int usual() {
        int[] g;
        synchronized (TapGaps.class) {
            if (sCount < MIN_SEEN) return -1;
            // Before the ring wraps, the first sCount slots are the filled ones. The copy is taken
            // under the lock and sorted outside it.
            g = Arrays.copyOf(sGaps, sCount);
        }
        Arrays.sort(g);
        // For an even count this is the upper middle value: with 16 gaps, g[8].
        return g[g.length / 2];
    }

    // Per-position factors from how fast the next tap came compared with the
    // usual gap. Null when too few gaps were seen, the language is off, or no
    // gap was fast enough to get a factor.
    public static float[] swapMul(int[] t0, int n, Locale loc) {
        if (t0 == null || n < 2 || loc == null
                || !LangRules.on("tap.swap_gap", loc.getLanguage())) return null;
        int usual = usual();
        if (usual <= 0) return null;
        float[] mul = new float[n];
        boolean any = false;
        for (int s = 0; s < n; ++s) {
            mul[s] = 1f;
            if (s + 1 >= n) continue;
            int gap = t0[s + 1] - t0[s];
            // A pair of zero times carries no timing, so that position keeps 1.
            if (gap <= 0 || (t0[s] == 0 && t0[s + 1] == 0)) continue;
            double r = (double) gap / usual;
            // The first bin the ratio falls under sets the factor. With usual 200 and gap 60, r is
            // 0.3, which gives 0.4. The last position always stays 1.
            for (int b = 0; b < BIN.length; ++b) {
                if (r < BIN[b]) { mul[s] = MUL[b]; any = true; break; }
            }
        }
        return any ? mul : null;
    }

    /**
     * sLastTime is kept; with sLastIndex at -1, the next tap cannot record a gap anyway.
     */
    static synchronized void reset() { sCount = 0; sNext = 0; sLastIndex = -1; }
}
