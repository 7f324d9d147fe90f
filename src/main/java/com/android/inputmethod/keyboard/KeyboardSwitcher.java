package com.android.inputmethod.keyboard;

import android.content.Context;

import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.ours.Conversion;
import com.android.inputmethod.latin.ours.KeyboardOptions;
import com.android.inputmethod.latin.settings.SettingsValues;

/**
 * The keyboard on screen: builds the alphabet layout for the keyboard view and keeps the shift
 * state.
 */
public final class KeyboardSwitcher {
    /** Shift states; a word's caps mode is the state its first letter was typed in. */
    public static final int SHIFT_NONE = 0;
    /** Shift pressed: the next letter is upper case. */
    public static final int SHIFT_MANUAL = 1;
    /** Shifted by the editor's caps mode, at the start of a sentence. */
    public static final int SHIFT_AUTO = 2;

    private static final String LAYOUT_SET = "qwerty";
    private static final String NUMBER_ROW = "1234567890";

    private static final KeyboardSwitcher sInstance = new KeyboardSwitcher();

    private KeyboardView mView;
    private Keyboard mKeyboard;
    private int mShiftState = SHIFT_NONE;

    private KeyboardSwitcher() {}

    public static KeyboardSwitcher getInstance() {
        return sInstance;
    }

    public void setKeyboardView(final KeyboardView view) {
        mView = view;
        if (view != null && mKeyboard != null) view.setKeyboard(mKeyboard);
    }

    public KeyboardView getKeyboardView() {
        return mView;
    }

    /** The keyboard shown, null before the first field. */
    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Builds the alphabet keyboard, as wide as the screen, with the number row on top when the
     * user asked for it. Latin is the only script so far.
     */
    public void loadKeyboard(final Context context, final SettingsValues settingsValues) {
        String[] rows = Conversion.on() ? Keyboard.CONVERSION : Keyboard.QWERTY;
        // The inline conversion keyboard has its digit keys (the digit mode's) on the letters.
        final boolean numberRow = Conversion.inline()
                || KeyboardOptions.hasNumberRow(settingsValues.mNumberRow, LAYOUT_SET);
        if (numberRow) {
            final String[] withNumbers = new String[rows.length + 1];
            withNumbers[0] = NUMBER_ROW;
            System.arraycopy(rows, 0, withNumbers, 1, rows.length);
            rows = withNumbers;
        }
        final int height = KeyboardOptions.keyboardHeight(context.getResources()
                .getDimensionPixelSize(R.dimen.config_keyboard_height), numberRow);
        mKeyboard = new Keyboard(new KeyboardId(true),
                context.getResources().getDisplayMetrics().widthPixels, height, rows);
        mShiftState = SHIFT_NONE;
        if (mView != null) mView.setKeyboard(mKeyboard);
    }

    public int getShiftState() {
        return mShiftState;
    }

    public boolean isShifted() {
        return mShiftState != SHIFT_NONE;
    }

    /** The shift key turns the shift on for one letter, or off again. */
    public void onShiftKey() {
        setShiftState(mShiftState == SHIFT_NONE ? SHIFT_MANUAL : SHIFT_NONE);
    }

    /** After a letter the shift is spent. */
    public void onLetter() {
        setShiftState(SHIFT_NONE);
    }

    /** The editor's caps mode at the cursor: shifts at a sentence start, unshifts an automatic
     *  shift elsewhere; a shift the user pressed stays. */
    public void setAutoShift(final boolean capsMode) {
        if (capsMode && mShiftState == SHIFT_NONE) {
            setShiftState(SHIFT_AUTO);
        } else if (!capsMode && mShiftState == SHIFT_AUTO) {
            setShiftState(SHIFT_NONE);
        }
    }

    private void setShiftState(final int state) {
        if (state == mShiftState) return;
        mShiftState = state;
        if (mView != null) mView.invalidate();
    }
}
