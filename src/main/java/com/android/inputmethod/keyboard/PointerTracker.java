package com.android.inputmethod.keyboard;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.ours.EdgeStart;
import com.android.inputmethod.latin.ours.PauseStartSwipe;
import com.android.inputmethod.latin.ours.SlideKeys;
import com.android.inputmethod.latin.ours.SpaceLongPress;
import com.android.inputmethod.latin.ours.TorleMex;
import com.android.inputmethod.latin.ours.TouchOffsets;
import com.android.inputmethod.latin.ours.TouchTapBridge;

import torlemex.MissedStroke;

/**
 * One finger on the keyboard view. A touch that stays near where it went down is a tap on the
 * key under the finger when it lifts; one that starts on a letter and travels further than most
 * of a key's width is a gesture stroke, whose points go to the listener when the finger lifts.
 * Delete held repeats; space held still opens the input-method picker.
 */
public final class PointerTracker {
    /** Where key presses and strokes go. */
    public interface Listener extends SlideKeys.Listener {
        /** A key tapped at (x, y), keyboard pixels, where the finger touched. */
        void onCodeInput(int code, int x, int y);

        /** A gesture stroke ended. */
        void onGestureInput(InputPointers stroke);

        /** A key held down repeats (delete). */
        void onRepeatKey(int code, int x, int y);

        /** Space held without moving. */
        void onLongPressSpace();
    }

    /** The key-press timer; space held twice as long is a long press. */
    static final int KEY_PRESS_TIMER_MS = 300;
    /** Delete held this long starts repeating, then repeats at each interval. */
    static final int REPEAT_START_MS = 400;
    static final int REPEAT_INTERVAL_MS = 50;

    private static final Handler sTimer = new Handler(Looper.getMainLooper());
    /** Fingers on the keyboard now. */
    private static int sPointersDown;

    /** A press that stays still this long before it moves has paused: it becomes a stroke only
     *  once it leaves the area around its key ({@link PauseStartSwipe}). */
    private static final int PAUSE_MS = KEY_PRESS_TIMER_MS;
    /** A stroke that starts this soon after a tap is flagged as after a tap. */
    private static final int AFTER_TAP_MS = 200;
    /** When the last tap lifted. */
    private static int sLastTapTime = Integer.MIN_VALUE;

    /** A stroke starts once the finger is this share of a key's width from where it went down. */
    private static final float GESTURE_START_KEYS = 0.75f;

    /** Why gestures are off, or null while they are on. */
    private static volatile String sGestureOff = "no keyboard shown yet";

    private final int mPointerId;
    private final Listener mListener;
    private Keyboard mKeyboard;
    private int mDownX;
    private int mDownY;
    private boolean mLetterDown;
    private InputPointers mStroke;
    private Key mDownKey;
    private boolean mDown;
    /** The press already acted while held (a repeated delete, a space long-press). */
    private boolean mHeldAction;
    private final Runnable mRepeat = this::repeat;
    private final Runnable mLongPress = this::longPress;
    private int mDownTime;
    /** Moved past the stroke's reach, or paused first and then left the area around the key. */
    private boolean mMoved;
    private boolean mPaused;
    private final SlideKeys mSlide = new SlideKeys();
    private final MissedStroke mMissed = new MissedStroke();

    public PointerTracker(final int pointerId, final Listener listener) {
        mPointerId = pointerId;
        mListener = listener;
    }

    /** How many fingers are on the keyboard. */
    public static int getPointerCount() {
        return sPointersDown;
    }

    private void repeat() {
        // The hold's first deletion is a plain one, the later ones repeats.
        if (mHeldAction) mListener.onRepeatKey(mDownKey.getCode(), mDownX, mDownY);
        else mListener.onCodeInput(mDownKey.getCode(), mDownX, mDownY);
        mHeldAction = true;
        sTimer.postDelayed(mRepeat, REPEAT_INTERVAL_MS);
    }

    private void longPress() {
        mHeldAction = true;
        mListener.onLongPressSpace();
    }

    /** The finger lifts or the press is cancelled: its timers stop. */
    private void release() {
        if (mDown) sPointersDown--;
        mDown = false;
        sTimer.removeCallbacks(mRepeat);
        sTimer.removeCallbacks(mLongPress);
    }

    /** Gestures on, or off for the reason given (shown on the diagnostics screen). */
    public static void setGestureOff(final String reason) {
        sGestureOff = reason;
    }

    /** "on", or "off" and why. */
    public static String oursGestureState() {
        final String off = sGestureOff;
        return off == null ? "on" : "off (" + off + ")";
    }

    public void onDown(final Keyboard keyboard, final int rawX, final int rawY, final int time) {
        mKeyboard = keyboard;
        // A touch beside every key starts on the nearest letter key.
        final long snap = EdgeStart.snap(keyboard, rawX, rawY, 0, 0);
        final int x = snap == EdgeStart.NONE ? rawX : rawX + (int) (snap >> 32);
        final int y = snap == EdgeStart.NONE ? rawY : rawY + (int) snap;
        mDownX = x;
        mDownY = y;
        mDownTime = time;
        mMoved = false;
        mPaused = false;
        final Key key = keyAt(keyboard, x, y);
        mLetterDown = key != null && Character.isLetter(key.getCode());
        mStroke = new InputPointers(64);
        mStroke.addPointer(x, y, mPointerId, time);
        release();
        mDown = true;
        sPointersDown++;
        mDownKey = key;
        mHeldAction = false;
        if (key != null && key.getCode() == -5) sTimer.postDelayed(mRepeat, REPEAT_START_MS);
        if (key != null && key.getCode() == ' ') {
            sTimer.postDelayed(mLongPress, SpaceLongPress.timeout(KEY_PRESS_TIMER_MS));
        }
        if (key != null) mSlide.onDown(key.getCode(), x, key.getWidth());
        mMissed.start(rawX, rawY, time, sPointersDown - 1);
        mMissed.down(x, y, key == null ? 0 : key.getCode(), time - (long) sLastTapTime,
                AFTER_TAP_MS);
    }

    public void onMove(final int x, final int y, final int time) {
        final Keyboard keyboard = mKeyboard;
        if (keyboard == null) return;
        if (mDownKey != null && SpaceLongPress.movedPastStill(mDownX, x, mDownKey.getWidth())) {
            sTimer.removeCallbacks(mLongPress);
        }
        final Key key = keyAt(keyboard, x, y);
        // A slide on space moves the cursor; nothing else happens while it does.
        if (key != null && mSlide.onMove(x, key.getCode(), false, sPointersDown > 1, mListener)
                != SlideKeys.NOT_SLIDING) {
            return;
        }
        final int kw = keyboard.mMostCommonKeyWidth;
        final int kh = keyboard.mMostCommonKeyHeight;
        if (!mMoved && time - mDownTime >= PAUSE_MS) mPaused = true;
        final boolean inPanel = mPaused && !PauseStartSwipe.leftPanel(x - mDownX, y - mDownY,
                kw, kh, kw, kh);
        if (mPaused ? !inPanel
                : Math.hypot(x - mDownX, y - mDownY) > GESTURE_START_KEYS * kw) {
            mMoved = true;
        }
        mStroke.addPointer(x, y, mPointerId, time);
        mMissed.move(x, y, time, sGestureOff != null, inPanel, sPointersDown,
                key != null && key.getHitBox().contains(x, y),
                mMoved && mLetterDown && sGestureOff == null);
    }

    public void onUp(final int x, final int y, final int time) {
        release();
        final Keyboard keyboard = mKeyboard;
        if (keyboard == null) return;
        mKeyboard = null;
        // A cursor slide types nothing.
        if (mSlide.onUp(mListener) || mHeldAction) {
            mMissed.reset();
            return;
        }
        if (isGesture(keyboard)) {
            mMissed.gesture();
            mMissed.reset();
            mStroke.addPointer(x, y, mPointerId, time);
            // The touch is staged for its own word: after the listener has committed the one
            // before.
            mListener.onGestureInput(mStroke);
            TouchOffsets.touched(keyboard, keyAt(keyboard, mDownX, mDownY), mDownX, mDownY,
                    TouchOffsets.SWIPE_START);
            TouchOffsets.touched(keyboard, keyAt(keyboard, x, y), x, y, TouchOffsets.SWIPE_END);
            return;
        }
        // The key under the finger, where the user's learned offset says the finger meant it.
        final int[] shift = TouchOffsets.shift(keyboard, x, y, TouchOffsets.TAP);
        Key key = keyAt(keyboard, x - shift[0], y - shift[1]);
        endStroke(keyboard);
        // Delete pressed and released elsewhere still deletes.
        final int away = mSlide.onUpAwayFromDelete(false);
        if (away == SlideKeys.SEND_NOTHING) return;
        if (away == SlideKeys.SEND_DELETE) key = keyboard.getKey(-5);
        if (key == null) return;
        sLastTapTime = time;
        key = TouchTapBridge.record(keyboard, key, x, y);
        mListener.onCodeInput(key.getCode(), x, y);
        TouchOffsets.touched(keyboard, key, x, y, TouchOffsets.TAP);
    }

    public void onCancel() {
        release();
        final Keyboard keyboard = mKeyboard;
        mKeyboard = null;
        mSlide.onCancel(mListener);
        mMissed.flag(MissedStroke.CANCELLED);
        if (keyboard != null) endStroke(keyboard);
        mMissed.reset();
    }

    /** A stroke that went far but was no gesture goes to the swipe log's misses. */
    private void endStroke(final Keyboard keyboard) {
        if (mMissed.missed(keyboard.mMostCommonKeyWidth)) {
            TorleMex.missed(mMissed, keyboard, mPointerId);
        }
        mMissed.reset();
    }

    /** A stroke from a letter that went far enough, while gestures are on. */
    private boolean isGesture(final Keyboard keyboard) {
        if (!mLetterDown || sGestureOff != null) return false;
        // After a pause, far enough is out of the area around the key.
        if (mPaused) return mMoved;
        final float reach = GESTURE_START_KEYS * keyboard.mMostCommonKeyWidth;
        final int[] xs = mStroke.getXCoordinates();
        final int[] ys = mStroke.getYCoordinates();
        for (int i = 1; i < mStroke.getPointerSize(); i++) {
            if (Math.hypot(xs[i] - mDownX, ys[i] - mDownY) > reach) return true;
        }
        return false;
    }

    /** The key whose area holds (x, y), else the nearest key; null on an empty keyboard. */
    public static Key keyAt(final Keyboard keyboard, final int x, final int y) {
        Key nearest = null;
        long best = Long.MAX_VALUE;
        for (final Key key : keyboard.getSortedKeys()) {
            final Rect r = key.getHitBox();
            if (r.contains(x, y)) return key;
            final long dx = Math.max(0, Math.max(r.left - x, x - r.right + 1));
            final long dy = Math.max(0, Math.max(r.top - y, y - r.bottom + 1));
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = key;
            }
        }
        return nearest;
    }
}
