package com.android.inputmethod.latin;

import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import java.util.ArrayList;
import java.util.Locale;

/** A source of words: a main dictionary, the personal one, or a fixed source named below. */
public abstract class Dictionary {
    /** Words offered again from what was written before (kind 9). */
    public static final Dictionary DICTIONARY_RESUMED = new Fixed("resumed");
    /** Words the code itself supplies, such as emoji. */
    public static final Dictionary DICTIONARY_HARDCODED = new Fixed("hardcoded");
    /** Expansions of the user's shortcuts. */
    public static final Dictionary DICTIONARY_USER_SHORTCUT = new Fixed("shortcut");

    /** The kind of source; callers compare it with "main" and "user". */
    public final String mDictType;
    /** The language of the words, null for a source that has none. */
    public final Locale mLocale;

    protected Dictionary(final String dictType, final Locale locale) {
        mDictType = dictType;
        mLocale = locale;
    }

    /**
     * The words that fit the typed input (or, with no input, follow the previous words).
     * @param proximityInfoHandle the keyboard's handle, {@code ProximityInfo.getNativeProximityInfo()}
     * @param weightForLocale multiplies every score
     * @param inOutWeightOfLangModelVsSpatialModel one slot, -1 when not supplied
     */
    public abstract ArrayList<SuggestedWordInfo> getSuggestions(ComposedData composedData,
            NgramContext ngramContext, long proximityInfoHandle,
            SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId,
            float weightForLocale, float[] inOutWeightOfLangModelVsSpatialModel);

    /** The word's frequency, -1 when it is absent. */
    public int getFrequency(final String word) {
        return -1;
    }

    /** The highest frequency among the entries that match the word, -1 when none does. */
    public int getMaxFrequencyOfExactMatches(final String word) {
        return getFrequency(word);
    }

    public boolean isValidWord(final String word) {
        return getFrequency(word) != -1;
    }

    public void close() {
    }

    /** A source that only names where a suggestion came from: it holds no words. */
    private static final class Fixed extends Dictionary {
        Fixed(final String dictType) {
            super(dictType, null);
        }

        @Override
        public ArrayList<SuggestedWordInfo> getSuggestions(final ComposedData composedData,
                final NgramContext ngramContext, final long proximityInfoHandle,
                final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
                final float weightForLocale, final float[] inOutWeightOfLangModelVsSpatialModel) {
            return new ArrayList<>();
        }
    }
}
