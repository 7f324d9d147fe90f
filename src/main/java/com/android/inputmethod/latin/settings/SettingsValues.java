package com.android.inputmethod.latin.settings;

import android.content.SharedPreferences;

import com.android.inputmethod.latin.InputAttributes;
import com.android.inputmethod.latin.ours.KeyboardOptions;

/** The settings for the current field, read once when the field starts (Settings.loadSettings). */
public class SettingsValues {
    public static final String PREF_AUTO_CAP = "pref_key_auto_cap";
    public static final String PREF_AUTO_CORRECTION = "pref_key_auto_correction";
    public static final String PREF_BLOCK_OFFENSIVE = "pref_key_block_offensive";
    public static final String PREF_GESTURE_INPUT = "gesture_input";

    public final SpacingAndPunctuations mSpacingAndPunctuations = new SpacingAndPunctuations();
    /** May be null when no field is known. */
    public final InputAttributes mInputAttributes;
    public final boolean mAutoCap;
    public final boolean mAutoCorrectionEnabledPerUserSettings;
    public final boolean mBlockPotentiallyOffensive;
    /** The build offers gesture typing and the user's switch is on. */
    public final boolean mGestureInputEnabled;
    /** The keyboard view draws no floating preview of the gesture word. */
    public final boolean mGestureFloatingPreviewTextEnabled = false;
    /** The strip leaves out the typed word while a gesture word is shown (EmojiSuggest.typedWordHidden). */
    public final boolean mShouldShowLxxSuggestionUi = true;
    /** The user's number-row switch; KeyboardOptions.hasNumberRow adds the layout-set rule. */
    public final boolean mNumberRow;

    /** @param prefs the default preferences as seen through OursCe.personal */
    public SettingsValues(final SharedPreferences prefs, final boolean gestureInBuild,
            final InputAttributes inputAttributes) {
        mInputAttributes = inputAttributes;
        mAutoCap = prefs.getBoolean(PREF_AUTO_CAP, true);
        mAutoCorrectionEnabledPerUserSettings = prefs.getBoolean(PREF_AUTO_CORRECTION, true);
        mBlockPotentiallyOffensive = prefs.getBoolean(PREF_BLOCK_OFFENSIVE, true);
        mGestureInputEnabled = gestureInBuild && prefs.getBoolean(PREF_GESTURE_INPUT, true);
        mNumberRow = prefs.getBoolean(KeyboardOptions.PREF_NUMBER_ROW, false);
    }
}
