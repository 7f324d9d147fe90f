package com.android.inputmethod.latin.ours;

import android.content.Context;

/**
 * Compile-time developer hooks. All of them are switched off in this build.
 */
public final class DevProbe {
    /** Master switch for the developer hooks. */
    public static final boolean ENABLED = false;

    /** Per-run target script; null when unused. */
    public static final String RC = null;
    /** Swipe script; null when unused. */
    public static final String SW = null;
    /** Screenshot script; null when unused. */
    public static final String SHOTS = null;

    private DevProbe() {}

    /** Resolved lazily and cached. */
    private static volatile Boolean sPreview;

    /** Whether this build sets the ours_swipe_log_build resource flag. */
    static boolean preview(final Context context) {
        // Two threads may both resolve the flag. Both store the same result, so the race only
        // repeats the lookup.
        Boolean cached = sPreview;
        if (cached == null) {
            boolean flag = false;
            try {
                final int id = context.getResources().getIdentifier(
                        "ours_swipe_log_build", "bool", context.getPackageName());
                // An id of 0 means the package has no such resource, which counts as not a preview
                // build.
                flag = id != 0 && context.getResources().getBoolean(id);
            } catch (final RuntimeException ignored) {
                // resource unavailable: not a preview build
            }
            cached = flag;
            sPreview = cached;
        }
        return cached;
    }

    /** Always null in this build. */
    public static String rc() {
        return null;
    }

    private static volatile String sRc;

    /** No-op in this build. */
    public static void setRc(final String script) {
    }

    /** Always null in this build. */
    public static Context previewContext() {
        return null;
    }
}
