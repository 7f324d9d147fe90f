package com.android.inputmethod.latin.ours;

import java.util.Arrays;

/** Adaptive word-strip update delay, based on recent durations. */
public final class StripDelay {
    private StripDelay() {}

    private static final int N = 8;
    private static final int[] sMs = new int[N]; // ring of recent durations
    private static int sNext;
    private static int sCount;

    public static int FAST_MS = 80;
    public static int FAST_DELAY;

    private static final int MIN_SEEN = 3;

    public static synchronized void took(final long ms) {
        // Clamped before the cast, so any long fits in an int.
        sMs[sNext] = (int) Math.max(0, Math.min(10000, ms)); // clamp to 0..10000
        sNext = (sNext + 1) % N;
        if (sCount < N) sCount++;
    }

    /** Returns {@code defaultDelay}, capped at {@link #FAST_DELAY} when the median recent duration is at most {@link #FAST_MS}. */
    public static synchronized int delay(final int defaultDelay) {
        if (sCount < MIN_SEEN) return defaultDelay; // too few samples yet
        // Before the ring wraps, the first sCount slots are exactly the ones written since the
        // last reset, so old values left in the array are never read.
        final int[] a = Arrays.copyOf(sMs, sCount);
        Arrays.sort(a);
        // The lower median: index 3 of 8 samples, index 1 of 3. Until FAST_DELAY is assigned it is
        // 0, so a fast median then yields min(defaultDelay, 0).
        return a[(sCount - 1) / 2] <= FAST_MS ? Math.min(defaultDelay, FAST_DELAY) : defaultDelay;
    }

    static synchronized void reset() {
        sCount = 0;
        sNext = 0;
    }
}
