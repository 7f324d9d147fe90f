package com.android.inputmethod.latin;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.ours.TapGaps;

import hangul.Hangul;

/**
 * The word being composed: its letters, and where they were touched (one point per tapped
 * letter, in keyboard pixels, timed by {@link TapGaps#now()}) or the points of a gesture.
 */
public final class WordComposer {
    private static final int KEYCODE_DELETE = -5;

    private final StringBuilder mTypedWord = new StringBuilder();
    private InputPointers mInputPointers = new InputPointers(48);
    private boolean mIsBatchMode;
    private int mCapitalizedMode;

    /** An event needs no combining here: it is applied as it comes. */
    public Event processEvent(final Event event) {
        return event;
    }

    /** A letter is appended with its touch point; delete takes the last letter back. */
    public void applyProcessedEvent(final Event event) {
        if (event.mKeyCode == KEYCODE_DELETE) {
            if (mIsBatchMode) {
                reset();
            } else if (mTypedWord.length() > 0) {
                mTypedWord.setLength(mTypedWord.offsetByCodePoints(mTypedWord.length(), -1));
                final InputPointers kept = new InputPointers(48);
                final int n = mTypedWord.codePointCount(0, mTypedWord.length());
                for (int i = 0; i < n; i++) {
                    kept.addPointer(mInputPointers.getXCoordinates()[i],
                            mInputPointers.getYCoordinates()[i], 0, mInputPointers.getTimes()[i]);
                }
                mInputPointers = kept;
            }
        } else if (event.mCodePoint != Event.NOT_A_CODE_POINT) {
            if (mIsBatchMode) {
                reset();
            }
            mTypedWord.appendCodePoint(event.mCodePoint);
            final int time = TapGaps.now();
            mInputPointers.addPointer(event.mX, event.mY, 0, time);
            // The pace of typing: the gap since the word's previous letter.
            TapGaps.tap(mInputPointers.getPointerSize() - 1, time);
        }
    }

    /** A gesture: its points replace the word's. */
    public void setBatchInputPointers(final InputPointers batchPointers) {
        mTypedWord.setLength(0);
        mInputPointers = batchPointers;
        mIsBatchMode = true;
    }

    /** The word the gesture was read as. */
    public void setBatchInputWord(final String word) {
        mTypedWord.setLength(0);
        mTypedWord.append(word);
    }

    public void setCapitalizedModeAtStartComposingTime(final int mode) {
        mCapitalizedMode = mode;
    }

    /** The caps mode given when composing started. */
    public int oursCapitalizedMode() {
        return mCapitalizedMode;
    }

    /** The word as shown: Korean jamo put together into syllables ({@link Hangul#compose}). */
    public String getTypedWord() {
        return Hangul.compose(mTypedWord.toString());
    }

    public InputPointers getInputPointers() {
        return mInputPointers;
    }

    public boolean isBatchMode() {
        return mIsBatchMode;
    }

    public boolean isComposingWord() {
        return mTypedWord.length() > 0;
    }

    public void reset() {
        mTypedWord.setLength(0);
        mInputPointers = new InputPointers(48);
        mIsBatchMode = false;
        mCapitalizedMode = 0;
    }
}
