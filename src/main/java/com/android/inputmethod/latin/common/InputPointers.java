package com.android.inputmethod.latin.common;

import java.util.Arrays;

/**
 * The touch points of a word in keyboard pixels, one per typed code point (or many along a
 * gesture). The arrays may be longer than {@link #getPointerSize()}.
 */
public final class InputPointers {
    private int mSize;
    private int[] mXCoordinates;
    private int[] mYCoordinates;
    private int[] mPointerIds;
    private int[] mTimes;

    public InputPointers(final int capacity) {
        final int n = Math.max(1, capacity);
        mXCoordinates = new int[n];
        mYCoordinates = new int[n];
        mPointerIds = new int[n];
        mTimes = new int[n];
    }

    /** @param time milliseconds */
    public void addPointer(final int x, final int y, final int pointerId, final int time) {
        if (mSize == mXCoordinates.length) {
            final int n = mSize * 2;
            mXCoordinates = Arrays.copyOf(mXCoordinates, n);
            mYCoordinates = Arrays.copyOf(mYCoordinates, n);
            mPointerIds = Arrays.copyOf(mPointerIds, n);
            mTimes = Arrays.copyOf(mTimes, n);
        }
        mXCoordinates[mSize] = x;
        mYCoordinates[mSize] = y;
        mPointerIds[mSize] = pointerId;
        mTimes[mSize] = time;
        mSize++;
    }

    public int getPointerSize() {
        return mSize;
    }

    public int[] getXCoordinates() {
        return mXCoordinates;
    }

    public int[] getYCoordinates() {
        return mYCoordinates;
    }

    public int[] getPointerIds() {
        return mPointerIds;
    }

    public int[] getTimes() {
        return mTimes;
    }
}
