/*
 * Carries one value, whether a dictionary lookup blocks potentially offensive words, fixed when
 * constructed and never changed.
 */
package com.android.inputmethod.latin.settings;

/** The settings a dictionary lookup needs. */
public final class SettingsValuesForSuggestion {
    public final boolean mBlockPotentiallyOffensive;

    public SettingsValuesForSuggestion(final boolean blockPotentiallyOffensive) {
        mBlockPotentiallyOffensive = blockPotentiallyOffensive;
    }
}
