package hangul;

import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.utils.SuggestionResults;

import java.util.Locale;

/**
 * Korean dictionary lookups in jamo space.
 *
 * <p>{@link #keys} decomposes what is looked up into jamo, and {@link #text} composes the
 * suggestions back into syllables. Every entry point takes the {@link Locale} and does nothing
 * unless it is Korean.
 */
public final class HangulDict {
    private HangulDict() {
    }

    /** Whether this {@link Locale} is Korean. */
    public static boolean on(Locale locale) {
        // Only the language is checked, so every Korean region counts.
        return locale != null && "ko".equals(locale.getLanguage());
    }

    /** A typed string decomposed to jamo, or unchanged when not Korean or {@code null}. */
    public static String keys(Locale locale, String text) {
        // A null text is returned as is, not decomposed.
        return on(locale) && text != null ? Hangul.decompose(text) : text;
    }

    /** The typed word decomposed to jamo, with the input pointers and batch mode kept. */
    public static ComposedData keys(Locale locale, ComposedData data) {
        if (!on(locale)) {
            return data;
        }
        // Only the typed word changes. The same input pointer data and batch flag are passed on.
        return new ComposedData(data.mInputPointers, data.mIsBatchMode,
                Hangul.decompose(data.mTypedWord));
    }

    /** The previous words, decomposed. */
    public static NgramContext keys(Locale locale, NgramContext context) {
        if (!on(locale)) {
            return context;
        }
        // getNthPrevWord and isNthPrevWordBeginningOfSentence count from 1, hence i + 1.
        int n = context.getPrevWordCount();
        NgramContext.WordInfo[] prev = new NgramContext.WordInfo[n];
        for (int i = 0; i < n; i++) {
            final CharSequence word = context.getNthPrevWord(i + 1);
            // The beginning-of-sentence marker is checked first, so it is kept as the marker
            // rather than decomposed as a word.
            if (context.isNthPrevWordBeginningOfSentence(i + 1)) {
                prev[i] = NgramContext.WordInfo.BEGINNING_OF_SENTENCE_WORD_INFO;
            } else {
                prev[i] = word == null ? NgramContext.WordInfo.EMPTY_WORD_INFO
                        : new NgramContext.WordInfo(
                        Hangul.decompose(word));
            }
        }
        return new NgramContext(prev);
    }

    /** The results, every suggestion and raw suggestion composed to syllables. */
    public static SuggestionResults text(Locale locale, SuggestionResults results,
            int maxSuggestions) {
        if (!on(locale)) {
            return results;
        }
        // maxSuggestions comes from the caller. The sentence-start flag and the confidence flag
        // are copied over.
        SuggestionResults composed = new SuggestionResults(maxSuggestions,
                results.mIsBeginningOfSentence,
                results.mFirstSuggestionExceedsConfidenceThreshold);
        for (SuggestedWords.SuggestedWordInfo info : results) {
            composed.add(text(info));
        }
        // Raw suggestions are copied only when both objects carry a list. Otherwise they are
        // dropped from the result.
        if (results.mRawSuggestions != null && composed.mRawSuggestions != null) {
            for (SuggestedWords.SuggestedWordInfo info : results.mRawSuggestions) {
                composed.mRawSuggestions.add(text(info));
            }
        }
        return composed;
    }

    private static SuggestedWords.SuggestedWordInfo text(SuggestedWords.SuggestedWordInfo info) {
        // Only the word is recomposed. Score, flags, source dictionary and the other fields are
        // carried over unchanged.
        return new SuggestedWords.SuggestedWordInfo(Hangul.compose(info.mWord),
                info.mPrevWordsContext, info.mScore, info.mKindAndFlags, info.mSourceDict,
                info.mIndexOfTouchPointOfSecondWord, info.mAutoCommitFirstWordConfidence);
    }
}
