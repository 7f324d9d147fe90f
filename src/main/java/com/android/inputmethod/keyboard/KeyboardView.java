/*
 * Draws each key of the current keyboard as an inset rectangle, coloured by kind and shift state,
 * with its label centred, and sizes itself to the keyboard's occupied width and height. Touches
 * are split by pointer id: each finger gets its own PointerTracker, made on first use and kept
 * until a new keyboard is set. The space bar's label follows the bar locale set while a word is
 * typed. The label last drawn is remembered so that setBarLocale can skip a redraw when the text
 * would be the same.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.android.inputmethod.latin.RichInputMethodManager;
import com.android.inputmethod.latin.ours.Languages;

import java.util.Locale;

/**
 * Draws the keyboard's keys as plain rectangles with their labels and hands each finger's
 * touches to a {@link PointerTracker}.
 */
public class KeyboardView extends View {
    private static final int BACKGROUND = Color.rgb(0x26, 0x2a, 0x2e);
    private static final int KEY = Color.rgb(0x4a, 0x50, 0x56);
    private static final int FUNCTION_KEY = Color.rgb(0x36, 0x3b, 0x40);
    private static final int SHIFT_ON = Color.rgb(0x8a, 0x94, 0x9e);
    private static final int CAPS_LOCKED = Color.rgb(0x2f, 0x6f, 0xb8);

    private final PointerTracker.Listener mListener;
    private final SparseArray<PointerTracker> mTrackers = new SparseArray<>();
    private final Paint mKeyPaint = new Paint();
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mRect = new Rect();
    private Keyboard mKeyboard;
    private Locale mBarLocale;
    private String mSpaceLabelDrawn;

    public KeyboardView(final Context context, final PointerTracker.Listener listener) {
        super(context);
        mListener = listener;
        mLabelPaint.setColor(Color.WHITE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setKeyboard(final Keyboard keyboard) {
        mKeyboard = keyboard;
        // Trackers go with the old keyboard; the next touch of each pointer id makes a fresh one.
        mTrackers.clear();
        // The new keyboard may have a different height, for example with a number row, so the view
        // is measured again.
        requestLayout();
        invalidate();
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (mKeyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The measure specs are ignored: the view always takes the keyboard's own size.
        setMeasuredDimension(mKeyboard.mOccupiedWidth, mKeyboard.mOccupiedHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        final Keyboard keyboard = mKeyboard;
        if (keyboard == null) return;
        final boolean shifted = KeyboardSwitcher.getInstance().isShifted();
        // With a common key width of 108 px the gap is 6 px on each side; keys narrower than 32 px
        // still get 1 px.
        final int gap = Math.max(1, keyboard.mMostCommonKeyWidth / 16);
        mLabelPaint.setTextSize(keyboard.mMostCommonKeyHeight * 0.42f);
        for (final Key key : keyboard.getSortedKeys()) {
            final int code = key.getCode();
            mRect.set(key.getHitBox());
            mRect.inset(gap, gap);
            // Code -1 is shift: caps lock takes precedence over any other shift state. Letters,
            // digits and space are light, while every other code, including the comma and period,
            // gets the darker function colour.
            mKeyPaint.setColor(code == -1 && KeyboardSwitcher.getInstance().isCapsLocked()
                    ? CAPS_LOCKED : code == -1 && shifted ? SHIFT_ON
                    : Character.isLetterOrDigit(code) || code == ' ' ? KEY : FUNCTION_KEY);
            canvas.drawRect(mRect, mKeyPaint);
            // Drawing the space label stores it for setBarLocale's comparison. Letters are
            // upper-cased in any shift state, using Locale.ROOT.
            final String label = code == ' ' ? (mSpaceLabelDrawn = spaceLabel())
                    : shifted && Character.isLetter(code) ? key.getLabel().toUpperCase(Locale.ROOT)
                    : key.getLabel();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // until the glyphs sit centred on the key.
            canvas.drawText(label, mRect.exactCenterX(),
                    mRect.exactCenterY() - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2,
                    mLabelPaint);
        }
    }

    /**
     * The space bar's label: the language being typed as its code ("EN", "DE"), the bar's
     * language while a word is typed, else the pair's label (the subtype's language alone).
     */
    public String spaceLabel() {
        final Locale bar = mBarLocale;
        // With no word being typed, the label comes from the current subtype's locale.
        return Languages.code(bar != null ? bar : Languages.labelLocale(
                RichInputMethodManager.getInstance().getCurrentSubtypeLocale()));
    }

    /**
     * The language the bar shows for the word being typed ({@link Languages#barLocale}), null
     * when none is typed; the view is redrawn when the label changes, or when asked to.
     */
    public void setBarLocale(final Locale bar, final boolean redraw) {
        mBarLocale = bar;
        // When the label would be unchanged and no redraw is asked for, nothing is invalidated.
        if (redraw || !spaceLabel().equals(mSpaceLabelDrawn)) invalidate();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent me) {
        final Keyboard keyboard = mKeyboard;
        if (keyboard == null) return false;
        final int action = me.getActionMasked();
        final int index = me.getActionIndex();
        final int id = me.getPointerId(index);
        final int time = (int) me.getEventTime();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // Only the pointer named by the action index went down; the other fingers keep their
            // trackers.
            tracker(id).onDown(keyboard, (int) me.getX(index), (int) me.getY(index), time);
            break;
        case MotionEvent.ACTION_MOVE:
            for (int p = 0; p < me.getPointerCount(); p++) {
                final PointerTracker tracker = tracker(me.getPointerId(p));
                // Batched samples are replayed oldest first, before the current point, so a stroke
                // keeps every point and its time.
                for (int h = 0; h < me.getHistorySize(); h++) {
                    tracker.onMove((int) me.getHistoricalX(p, h), (int) me.getHistoricalY(p, h),
                            (int) me.getHistoricalEventTime(h));
                }
                tracker.onMove((int) me.getX(p), (int) me.getY(p), time);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            tracker(id).onUp((int) me.getX(index), (int) me.getY(index), time);
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel has no single pointer, so every tracker is cancelled and its timers stop.
            for (int i = 0; i < mTrackers.size(); i++) mTrackers.valueAt(i).onCancel();
            break;
        default:
            break;
        }
        // Returning true keeps the following moves and ups of the gesture coming to this view.
        return true;
    }

    private PointerTracker tracker(final int pointerId) {
        PointerTracker tracker = mTrackers.get(pointerId);
        if (tracker == null) {
            tracker = new PointerTracker(pointerId, mListener);
            mTrackers.put(pointerId, tracker);
        }
        return tracker;
    }
}
