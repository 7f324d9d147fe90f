/*
 * Long-press policy for the space key. The timeout is twice the key-press timer.
 */
package com.android.inputmethod.latin.ours;

/** Space long-press policy. */
public final class SpaceLongPress {
    public static final float STILL_TOLERANCE_KEY_WIDTHS = 0.25f;
    public static final int LONG_PRESS_FACTOR = 2;

    private SpaceLongPress() {}

    public static int timeout(final int keyPressTimerMillis) {
        return keyPressTimerMillis * LONG_PRESS_FACTOR;
    }

    /**
     * Moves count only beyond a quarter key width. A width of 100 needs more than 25, and a width
     * ≤0 never counts.
     */
    public static boolean movedPastStill(final int downX, final int moveX, final int keyWidth) {
        return keyWidth > 0
                && Math.abs(moveX - downX) > keyWidth * STILL_TOLERANCE_KEY_WIDTHS;
    }
}
