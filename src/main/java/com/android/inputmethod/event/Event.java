package com.android.inputmethod.event;

import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;

/**
 * One input: a key press or a picked suggestion. A letter key carries its code point and key
 * code 0; a functional key (negative code: -1 shift, -5 delete, -11 emoji) carries its code in
 * {@link #mKeyCode} and no code point.
 */
public final class Event {
    public static final int NOT_A_CODE_POINT = -1;

    public final int mCodePoint;
    public final int mKeyCode;
    /** Keyboard pixels; -1 when the event has no touch point. */
    public final int mX;
    public final int mY;
    public final boolean mIsKeyRepeat;
    /** The picked suggestion, null for a key press. */
    public final SuggestedWordInfo mSuggestedWordInfo;

    private Event(final int codePoint, final int keyCode, final int x,
            final int y, final boolean isKeyRepeat, final SuggestedWordInfo suggestedWordInfo) {
        mCodePoint = codePoint;
        mKeyCode = keyCode;
        mX = x;
        mY = y;
        mIsKeyRepeat = isKeyRepeat;
        mSuggestedWordInfo = suggestedWordInfo;
    }

    public static Event createSoftwareKeypressEvent(final int codePoint, final int keyCode,
            final int x, final int y, final boolean isKeyRepeat) {
        return new Event(codePoint, keyCode, x, y, isKeyRepeat, null);
    }

    public static Event createSuggestionPickedEvent(final SuggestedWordInfo suggestedWordInfo) {
        return new Event(NOT_A_CODE_POINT, 0, -1, -1, false,
                suggestedWordInfo);
    }

    public boolean isFunctionalKeyEvent() {
        return mKeyCode < 0;
    }
}
