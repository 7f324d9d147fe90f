package com.android.inputmethod.latin;

import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.makedict.ProbabilityInfo;
import com.android.inputmethod.latin.makedict.WordProperty;
import com.android.inputmethod.latin.ours.VeldaRia;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import veldaria.DictV2;

/**
 * A dictionary searched by the Java typing engine {@link VeldaRia}: read-only from a slice of a
 * file, or updatable in memory (then it starts empty and nothing is written back to the file).
 */
public class BinaryDictionary extends Dictionary {
    private final String mFilename;
    private final long mOffset;
    private final long mLength;
    /** Null when the file could not be opened, the engine is off, or after close(). */
    volatile VeldaRia mVeldaRia;
    /** The words of a walk by getNextWordProperty, taken when the walk starts. */
    private ArrayList<WordProperty> mWalk;

    public BinaryDictionary(final String filename, final long offset, final long length,
            final boolean useFullEditDistance, final Locale locale, final String dictType,
            final boolean isUpdatable) {
        super(dictType, locale);
        mFilename = filename;
        mOffset = offset;
        mLength = length;
        mVeldaRia = isUpdatable ? newMemory() : VeldaRia.open(filename, offset, length);
    }

    final VeldaRia newMemory() {
        final HashMap<String, String> header = new HashMap<>();
        header.put("locale", mLocale == null ? "" : mLocale.toString());
        header.put("dictionary", mDictType + ":" + header.get("locale"));
        return VeldaRia.memory(header);
    }

    public boolean isValidDictionary() {
        return mVeldaRia != null;
    }

    @Override
    public ArrayList<SuggestedWordInfo> getSuggestions(final ComposedData composedData,
            final NgramContext ngramContext, final long proximityInfoHandle,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final float weightForLocale, final float[] inOutWeightOfLangModelVsSpatialModel) {
        final VeldaRia v = mVeldaRia;
        return v == null ? null : v.getSuggestions(this, composedData, ngramContext,
                proximityInfoHandle, settingsValuesForSuggestion, weightForLocale,
                inOutWeightOfLangModelVsSpatialModel);
    }

    @Override
    public int getFrequency(final String word) {
        final VeldaRia v = mVeldaRia;
        return v == null ? -1 : v.getFrequency(word);
    }

    @Override
    public int getMaxFrequencyOfExactMatches(final String word) {
        final VeldaRia v = mVeldaRia;
        return v == null ? -1 : v.getMaxFrequencyOfExactMatches(word);
    }

    /** The result of one step of a walk over the words. */
    public static class GetNextWordPropertyResult {
        /** Null when the dictionary holds no word. */
        public final WordProperty mWordProperty;
        /** The token of the next word, 0 after the last one. */
        public final int mNextToken;

        public GetNextWordPropertyResult(final WordProperty wordProperty, final int nextToken) {
            mWordProperty = wordProperty;
            mNextToken = nextToken;
        }
    }

    /** Walks the words: token 0 starts the walk, and the next token is 0 after the last word. */
    public synchronized GetNextWordPropertyResult getNextWordProperty(final int token) {
        final VeldaRia v = mVeldaRia;
        if (token == 0) {
            final ArrayList<WordProperty> walk = new ArrayList<>();
            final DictV2.WordVisitor add = (word, probability, flags) -> walk.add(new WordProperty(
                    word, new ProbabilityInfo(probability), null, DictV2.isNotAWord(flags),
                    DictV2.isOffensive(flags)));
            if (v != null && v.mem() != null) {
                v.mem().dict().forEachWord(add);
            } else if (v != null) {
                VeldaRia.forEachWord(mFilename, mOffset, mLength, add);
            }
            mWalk = walk;
        }
        final ArrayList<WordProperty> walk = mWalk;
        if (walk == null || token >= walk.size()) {
            return new GetNextWordPropertyResult(null, 0);
        }
        return new GetNextWordPropertyResult(walk.get(token), token + 1 < walk.size() ? token + 1 : 0);
    }

    @Override
    public void close() {
        mVeldaRia = null;
    }
}
