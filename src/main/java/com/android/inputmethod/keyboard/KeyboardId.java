package com.android.inputmethod.keyboard;

/** Which of the layouts a keyboard is. */
public final class KeyboardId {
    private final boolean mAlphabet;

    /** @param alphabet the letters layout of a script, rather than symbols */
    public KeyboardId(final boolean alphabet) {
        mAlphabet = alphabet;
    }

    public boolean isAlphabetKeyboard() {
        return mAlphabet;
    }
}
