/*
 * Follows one touch from onDown through onMove to onUp or onCancel. A cursor slide can start only
 * on the space key and reports whole steps to the Listener. The state also records whether a touch
 * that began on delete saw a multi-touch move, and onUpAwayFromDelete uses that flag.
 */
package com.android.inputmethod.latin.ours;

/**
 * Space-slide cursor controller; also tracks whether a delete press repeated.
 */
public final class SlideKeys {
    public static final float CURSOR_SLIDE_START_RATIO_TO_KEY_WIDTH = 0.6f;
    public static final float CURSOR_STEP_RATIO_TO_KEY_WIDTH = 0.35f;

    private static final int MODE_NONE = 0;
    private static final int MODE_CURSOR = 1;
    private static final int MODE_NEVER = 2;

    /**
     * Starts as never, so calling onMove before onDown reports NOT_SLIDING.
     */
    private int mMode = MODE_NEVER;
    private int mDownCode = -1;
    private int mDownX;
    private float mKeyWidth;
    private int mStepsDone;
    private boolean mDeleteRepeated;
    private float mAnchorX;

    public void onDown(final int keyCode, final int downX, final int keyWidth) {
        mDownCode = keyCode;
        mDownX = downX;
        mKeyWidth = keyWidth;
        mStepsDone = 0;
        mDeleteRepeated = false;
        // 32: space key
        mMode = keyWidth <= 0 || keyCode != 32 ? MODE_NEVER : MODE_NONE;
    }

    public static final int NOT_SLIDING = 0;
    public static final int SLIDE_STARTED = 1;
    public static final int SLIDING = 2;

    /**
     * A multi-touch move marks a delete press as repeated even when no slide is possible. Once a
     * slide has started, masked and multi-touch moves are ignored.
     */
    public int onMove(final int x, final int currentKeyCode, final boolean masked,
            final boolean multiTouch, final Listener listener) {
        // -5: delete key
        if (multiTouch && mDownCode == -5) mDeleteRepeated = true;
        if (mMode == MODE_CURSOR) {
            moveCursorTo(x, listener);
            return SLIDING;
        }
        if (mMode == MODE_NEVER) return NOT_SLIDING;
        // Masking or a second finger before the threshold rules out a slide for the rest of the
        // touch.
        if (masked || multiTouch) {
            mMode = MODE_NEVER;
            return NOT_SLIDING;
        }
        final int dx = x - mDownX;
        if (currentKeyCode == 32) {
            if (Math.abs(dx) < mKeyWidth * CURSOR_SLIDE_START_RATIO_TO_KEY_WIDTH)
                return NOT_SLIDING;
            mMode = MODE_CURSOR;
            final float step = mKeyWidth * CURSOR_STEP_RATIO_TO_KEY_WIDTH;
            // The anchor sits one step behind x, so the first move emits exactly ±1. For example,
            // with width 100, step 35 and downX 200, x=261 gives dx 61 ≥ 60 and anchor 226, so the
            // target is 1.
            mAnchorX = dx > 0 ? x - step : x + step;
            moveCursorTo(x, listener);
            return SLIDE_STARTED;
        }

        // Leaving the space key before the threshold also ends any chance of a slide.
        mMode = MODE_NEVER;
        return NOT_SLIDING;
    }

    public static final int NOT_ON_DELETE = 0;
    public static final int SEND_DELETE = 1;
    public static final int SEND_NOTHING = 2;

    public int onUpAwayFromDelete(final boolean isInSlidingKeyInput) {
        if (mDownCode != -5) return NOT_ON_DELETE;
        // Returns SEND_NOTHING when the delete was repeated or a sliding key input is active.
        if (mDeleteRepeated || isInSlidingKeyInput) return SEND_NOTHING;
        return SEND_DELETE;
    }

    public boolean onUp(final Listener listener) {
        final int mode = mMode;
        mMode = MODE_NEVER;
        if (mode == MODE_CURSOR) listener.onEndCursorSlide();
        return mode == MODE_CURSOR;
    }

    public void onCancel(final Listener listener) {
        if (mMode == MODE_CURSOR) listener.onEndCursorSlide();
        mMode = MODE_NEVER;
    }

    private void moveCursorTo(final int x, final Listener listener) {
        final float step = mKeyWidth * CURSOR_STEP_RATIO_TO_KEY_WIDTH;
        // Floor keeps negative targets whole. With anchor 226, x=300 gives floor(74/35)=2, so the
        // listener gets +1 more.
        final int target = (int) Math.floor((x - mAnchorX) / step);
        if (target == mStepsDone) return;
        listener.onMoveCursorBySlide(target - mStepsDone);
        mStepsDone = target;
    }

    public interface Listener {
        void onMoveCursorBySlide(int step);

        void onEndCursorSlide();
    }
}
