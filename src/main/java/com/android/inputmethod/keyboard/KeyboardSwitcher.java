package com.android.inputmethod.keyboard;

import android.content.Context;

import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.RichInputMethodManager;
import com.android.inputmethod.latin.RichInputMethodSubtype;
import com.android.inputmethod.latin.ours.Conversion;
import com.android.inputmethod.latin.ours.KeyboardOptions;
import com.android.inputmethod.latin.settings.SettingsValues;

/**
 * The keyboard on screen: builds the alphabet layout that the current subtype names for the
 * keyboard view, or the symbols page, and keeps the shift state.
 */
public final class KeyboardSwitcher {
    /** Shift states; a word's caps mode is the state its first letter was typed in. */
    public static final int SHIFT_NONE = 0;
    /** Shift pressed: the next letter is upper case. */
    public static final int SHIFT_MANUAL = 1;
    /** Shifted by the editor's caps mode, at the start of a sentence. */
    public static final int SHIFT_AUTO = 2;
    /** Caps lock, by shift tapped twice: every letter is upper case until shift is tapped again. */
    public static final int SHIFT_LOCKED = 3;
    /** Shift tapped again within this time locks the caps. */
    private static final long DOUBLE_TAP_MS = 400;

    private static final String LAYOUT_SET = "qwerty";
    private static final String NUMBER_ROW = "1234567890";
    /** The rows of each layout set a subtype can name; an unknown name gets qwerty. */
    private static final java.util.HashMap<String, String[]> LAYOUTS = new java.util.HashMap<>();
    static {
        LAYOUTS.put(LAYOUT_SET, Keyboard.QWERTY);
        LAYOUTS.put("cyrillic", Keyboard.CYRILLIC);
        LAYOUTS.put("thai", Keyboard.THAI);
        LAYOUTS.put("korean", Keyboard.KOREAN);
    }

    private static final KeyboardSwitcher sInstance = new KeyboardSwitcher();

    private KeyboardView mView;
    private Keyboard mKeyboard;
    /** The letters page of the current layout. */
    private Keyboard mAlphabet;
    private int mShiftState = SHIFT_NONE;
    private long mLastShiftTap = Long.MIN_VALUE / 2;
    private int mWidth;
    private int mHeight;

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
     * Builds the alphabet keyboard of the current subtype's layout set, as wide as the screen,
     * with the number row on top when the user asked for it.
     */
    public void loadKeyboard(final Context context, final SettingsValues settingsValues) {
        final RichInputMethodSubtype subtype = RichInputMethodManager.getInstance()
                .getCurrentSubtype();
        final String layoutSet = subtype == null || !LAYOUTS.containsKey(
                subtype.getKeyboardLayoutSetName()) ? LAYOUT_SET : subtype.getKeyboardLayoutSetName();
        // A phonetic conversion's letters have the keys it reads.
        String[] rows = Conversion.on() ? Keyboard.CONVERSION : LAYOUTS.get(layoutSet);
        // The inline conversion keyboard has its digit keys (the digit mode's) on the letters.
        final boolean numberRow = Conversion.inline()
                || KeyboardOptions.hasNumberRow(settingsValues.mNumberRow, layoutSet);
        if (numberRow) {
            final String[] withNumbers = new String[rows.length + 1];
            withNumbers[0] = NUMBER_ROW;
            System.arraycopy(rows, 0, withNumbers, 1, rows.length);
            rows = withNumbers;
        }
        final int height = KeyboardOptions.keyboardHeight(context.getResources()
                .getDimensionPixelSize(R.dimen.config_keyboard_height), numberRow);
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        mHeight = height;
        mKeyboard = new Keyboard(new KeyboardId(true), mWidth, height, rows);
        mAlphabet = mKeyboard;
        mShiftState = SHIFT_NONE;
        mLastShiftTap = Long.MIN_VALUE / 2;
        if (mView != null) mView.setKeyboard(mKeyboard);
    }

    /** The symbols page's key: from the letters to the symbols page, and back. */
    public void onSymbolsKey() {
        if (mKeyboard == null) return;
        mKeyboard = mKeyboard != mAlphabet ? mAlphabet
                : new Keyboard(new KeyboardId(false), mWidth, mHeight, Keyboard.SYMBOLS);
        if (mView != null) mView.setKeyboard(mKeyboard);
    }

    public boolean isCapsLocked() {
        return mShiftState == SHIFT_LOCKED;
    }

    public int getShiftState() {
        return mShiftState;
    }

    public boolean isShifted() {
        return mShiftState != SHIFT_NONE;
    }

    /**
     * The shift key turns the shift on for one letter, or off again; tapped twice in a row it
     * locks the caps.
     */
    public void onShiftKey(final long now) {
        final boolean twice = mShiftState != SHIFT_LOCKED && now - mLastShiftTap < DOUBLE_TAP_MS;
        mLastShiftTap = now;
        setShiftState(twice ? SHIFT_LOCKED : mShiftState == SHIFT_NONE ? SHIFT_MANUAL : SHIFT_NONE);
    }

    /** After a letter the shift is spent, unless the caps are locked. */
    public void onLetter() {
        mLastShiftTap = Long.MIN_VALUE / 2;
        if (mShiftState != SHIFT_LOCKED) setShiftState(SHIFT_NONE);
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
