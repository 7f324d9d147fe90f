package com.android.inputmethod.keyboard;

import android.graphics.Rect;

/** A key: a plain rectangle in keyboard pixels with its label and code. */
public class Key {
    private final String mLabel;
    private final int mCode;
    private final Rect mHitBox;

    /** @param code a letter's code point, or -1 shift, -5 delete, -11 emoji, 32 space, 10 enter */
    public Key(final String label, final int code, final int x, final int y, final int width,
            final int height) {
        mLabel = label;
        mCode = code;
        mHitBox = new Rect(x, y, x + width, y + height);
    }

    public String getLabel() {
        return mLabel;
    }

    public int getCode() {
        return mCode;
    }

    public int getX() {
        return mHitBox.left;
    }

    public int getY() {
        return mHitBox.top;
    }

    public int getWidth() {
        return mHitBox.width();
    }

    public int getHeight() {
        return mHitBox.height();
    }

    /** The area a touch hits this key in; right and bottom edges are outside. */
    public Rect getHitBox() {
        return mHitBox;
    }
}
