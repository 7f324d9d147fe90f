package com.android.inputmethod.event;

import com.android.inputmethod.latin.settings.SettingsValues;

/** One input being handled, and what handling it did. */
public final class InputTransaction {
    public final SettingsValues mSettingsValues;
    public final Event mEvent;
    /** {@code SystemClock.uptimeMillis()} when the input came. */
    public final long mTimestamp;
    /** 0 when no special space state holds. */
    public final int mSpaceState;
    public final int mShiftState;
    private boolean mDidAffectContents;

    public InputTransaction(final SettingsValues settingsValues, final Event event,
            final long timestamp, final int spaceState, final int shiftState) {
        mSettingsValues = settingsValues;
        mEvent = event;
        mTimestamp = timestamp;
        mSpaceState = spaceState;
        mShiftState = shiftState;
    }

    /** The editor's text changed. */
    public void setDidAffectContents() {
        mDidAffectContents = true;
    }

    public boolean didAffectContents() {
        return mDidAffectContents;
    }
}
