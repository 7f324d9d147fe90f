package com.android.inputmethod.latin.utils;

import java.util.Locale;

public final class BinaryDictionaryUtils {
    private BinaryDictionaryUtils() {}

    /** A suggestion's score at which it is auto-committed with full confidence. */
    private static final int FULL_SCORE = 1000000;

    /**
     * How well a suggestion fits what was typed, from 0 to 1: its share of a full score, scaled
     * down by the edits that turn the typed word into it (one edit in five letters keeps 4/5).
     */
    public static float calcNormalizedScore(final String before, final String after,
            final int score) {
        final int length = Math.max(before.length(), after.length());
        if (length == 0 || score <= 0) {
            return 0f;
        }
        final float similarity = 1f - (float) editDistance(before.toLowerCase(Locale.ROOT),
                after.toLowerCase(Locale.ROOT)) / length;
        return similarity * Math.min(1f, (float) score / FULL_SCORE);
    }

    private static int editDistance(final String a, final String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int change = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(prev[j - 1] + change, Math.min(prev[j], cur[j - 1]) + 1);
            }
            final int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }
}
