package com.android.inputmethod.latin;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.gfeat.SplitGuard;
import com.android.inputmethod.latin.ours.CaseForms;
import com.android.inputmethod.latin.ours.EdgeSlip;
import com.android.inputmethod.latin.ours.EmojiSuggest;
import com.android.inputmethod.latin.ours.FullNameCaps;
import com.android.inputmethod.latin.ours.KeepOwn;
import com.android.inputmethod.latin.ours.LangTap;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.ours.LanguagesDicts;
import com.android.inputmethod.latin.ours.MyWords;
import com.android.inputmethod.latin.ours.NextWord;
import com.android.inputmethod.latin.ours.Shortcuts;
import com.android.inputmethod.latin.ours.StripSingle;
import com.android.inputmethod.latin.ours.TapContext;
import com.android.inputmethod.latin.ours.TouchScore;
import com.android.inputmethod.latin.ours.TapContextOther;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;
import com.android.inputmethod.latin.utils.BinaryDictionaryUtils;
import com.android.inputmethod.latin.utils.SuggestionResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import dravilio.LangRows;
import dravilio.UkSpelling;
import hangul.HangulDict;

/** Makes the suggestion strip's list from the word being composed, or from the words before it. */
public final class Suggest {
    /** Takes the list; it is called before getSuggestedWords returns. */
    public interface Callback {
        void onGetSuggestedWords(SuggestedWords suggestedWords);
    }

    /** The kind of the typed word in slot 0. */
    private static final int KIND_TYPED = 0;
    /** The kind of a fix a rule puts first. */
    private static final int KIND_CORRECTION = 3;

    private final DictionaryFacilitator mDictionaryFacilitator;

    public Suggest(final DictionaryFacilitator dictionaryFacilitator) {
        mDictionaryFacilitator = dictionaryFacilitator;
    }

    /**
     * Typed input gives the typed word in slot 0, then the dictionaries' words in the case it was
     * typed in, best first. A word that no dictionary holds is auto-corrected to slot 1 when that
     * fits what was typed by more than the modest bar ({@link BinaryDictionaryUtils#calcNormalizedScore}).
     * With nothing typed the list is the next words after {@code ngramContext}.
     * @param inputStyle 1 typing, 3 a gesture
     * @param sequenceNumber unused: the callback runs at once
     */
    public void getSuggestedWords(final WordComposer wordComposer, final NgramContext ngramContext,
            final Keyboard keyboard, final SettingsValuesForSuggestion settingsValuesForSuggestion,
            final boolean isCorrectionEnabled, final int inputStyle, final int sequenceNumber,
            final Callback callback) {
        final String typed = wordComposer.getTypedWord();
        final Locale locale = mDictionaryFacilitator.getLocale();
        if (typed.isEmpty()) {
            final ArrayList<SuggestedWordInfo> next =
                    predictions(ngramContext, keyboard, settingsValuesForSuggestion);
            MyWords.filter(next, null);
            FullNameCaps.stripCase(next, ngramContext, locale);
            EmojiSuggest.place(next, ngramContext, null, mDictionaryFacilitator.getLocale(),
                    inputStyle);
            callback.onGetSuggestedWords(new SuggestedWords(next, false, false, true));
            return;
        }
        final ArrayList<SuggestedWordInfo> list = new ArrayList<>();
        list.add(new SuggestedWordInfo(typed, "", Integer.MAX_VALUE, KIND_TYPED, null,
                SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE));
        final HashSet<String> seen = new HashSet<>();
        seen.add(typed);
        // The words as the dictionaries gave them, before they took the typed word's case.
        final HashMap<String, String> given = new HashMap<>();
        // The dictionaries' score of the typed word itself, whose entry slot 0 stands for.
        Integer typedGiven = null;
        for (final SuggestedWordInfo info : mDictionaryFacilitator.getSuggestionResults(
                new ComposedData(wordComposer.getInputPointers(), wordComposer.isBatchMode(), typed),
                ngramContext, keyboard, settingsValuesForSuggestion, 0, inputStyle)) {
            // A learned all-caps form shows in lower case until caps lock has confirmed it.
            final String word = Shortcuts.withCase(typed, info.mSourceDict != null
                    && "history".equals(info.mSourceDict.mDictType)
                    ? CaseForms.mapForm(info.mWord, true) : info.mWord);
            if (seen.add(word)) {
                given.put(word, info.mWord);
                list.add(word.equals(info.mWord) ? info : new SuggestedWordInfo(word,
                        info.mPrevWordsContext, info.mScore, info.mKindAndFlags, info.mSourceDict,
                        info.mIndexOfTouchPointOfSecondWord, info.mAutoCommitFirstWordConfidence));
            } else if (typedGiven == null && word.equals(typed)) {
                typedGiven = info.mScore;
            }
        }
        if (OursShortcutsGlue.matches(typed)) {
            OursShortcutsGlue.place(list, typed);
        }
        MyWords.filter(list, typed);
        FullNameCaps.stripCase(list, ngramContext, locale);
        final boolean typedWordValid = mDictionaryFacilitator.isValidWord(typed);
        final float threshold = LangTap.threshold(locale, LangRows.MODEST, typed);
        boolean willAutoCorrect = !typedWordValid && list.size() > 1
                && BinaryDictionaryUtils.calcNormalizedScore(typed, list.get(1).mWord,
                        list.get(1).mScore) > threshold;
        if (list.size() > 1) {
            // The language's tap rules, then the touch positions, may overrule the bar.
            final SuggestedWordInfo decided = LangTap.decide(typed,
                    mDictionaryFacilitator.dictionaryOf(typed),
                    typedGiven != null ? typedGiven : typedScore(list, typed),
                    list.subList(1, list.size()), ngramContext, locale, threshold,
                    c -> BinaryDictionaryUtils.calcNormalizedScore(typed, c.mWord, c.mScore));
            if (decided == LangTap.KEEP) {
                willAutoCorrect = false;
            } else if (decided != null) {
                willAutoCorrect = toSlotOne(list, decided.mWord);
            }
            // Irish: a word the words before make far likelier than the typed one.
            final SuggestedWordInfo other = TapContextOther.pick(typed,
                    mDictionaryFacilitator.getMainDictionary(), wordComposer.oursCapitalizedMode(),
                    list.subList(1, list.size()), ngramContext, locale);
            if (other != null) {
                willAutoCorrect = toSlotOne(list, other.mWord);
            }
            // The touch score's verdict on slot 1 decides; unless it takes slot 1, the touches re-rank.
            final Boolean touch = TouchScore.autoCorrect(typed,
                    given.getOrDefault(list.get(1).mWord, list.get(1).mWord));
            if (touch != null) willAutoCorrect = touch;
            // (A word only the second language has is not re-ranked by the first one's words.)
            final int rerank = Boolean.TRUE.equals(touch) || Languages.onlySecondHas(typed) ? -2
                    : TapContext.touchRerank(typed,
                    list.subList(1, list.size()), willAutoCorrect, ngramContext, locale,
                    typedWordValid);
            if (rerank >= 0) {
                willAutoCorrect = toSlotOne(list, list.get(1 + rerank).mWord);
            } else if (rerank == -1) {
                willAutoCorrect = false;
            }
        }
        final String missed = TapContext.missedExtra(typed, ngramContext, locale, willAutoCorrect);
        if (missed != null) {
            willAutoCorrect = toSlotOne(list, missed);
        }
        // A tap that slipped onto delete, shift or the period's neighbour, or digits for letters.
        final String slip = EdgeSlip.pick(typed, wordComposer.getInputPointers(), ngramContext,
                locale, keyboard);
        if (slip != null && !slip.equals(typed)) {
            willAutoCorrect = toSlotOne(list, slip);
        }
        // On UK-first locales the UK twin of the word in slot 1 takes its place (UkSpelling).
        final String uk = list.size() < 2 ? null : UkSpelling.ukTwin(locale, list.get(1).mWord);
        if (uk != null && mDictionaryFacilitator.isValidWord(uk)) {
            toSlotOne(list, uk);
        }
        // The user's own typed word is not corrected away.
        final boolean mayCorrect = list.size() < 2
                || KeepOwn.guard(typed, list.subList(1, list.size()), locale);
        willAutoCorrect &= isCorrectionEnabled && list.size() > 1 && mayCorrect
                && SplitGuard.allowAutoCorrect(typed, list.get(1).mWord);
        EdgeSlip.placePeriod(list, typed, willAutoCorrect);
        StripSingle.place(list, typed, false, willAutoCorrect, locale);
        EmojiSuggest.place(list, ngramContext, typed, locale, inputStyle);
        callback.onGetSuggestedWords(new SuggestedWords(list, typedWordValid, willAutoCorrect, false));
    }

    /** The engine's score of the typed word among the words, 0 when none gave it. */
    private static int typedScore(final ArrayList<SuggestedWordInfo> list, final String typed) {
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).mWord.equalsIgnoreCase(typed)) return list.get(i).mScore;
        }
        return 0;
    }

    /** Puts the word in slot 1, after the typed word, taking it from further down if it is there. */
    private static boolean toSlotOne(final ArrayList<SuggestedWordInfo> list, final String word) {
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).mWord.equals(word)) {
                list.add(1, list.remove(i));
                return true;
            }
        }
        list.add(1, new SuggestedWordInfo(word, "", Integer.MAX_VALUE, KIND_CORRECTION, null,
                SuggestedWordInfo.NOT_AN_INDEX, SuggestedWordInfo.NOT_A_CONFIDENCE));
        return true;
    }

    /**
     * The next-word table's words ({@link NextWord}) for the dictionary {@link LanguagesDicts}
     * picks, or that dictionary's own predictions when the language has no table.
     */
    private ArrayList<SuggestedWordInfo> predictions(final NgramContext ngramContext,
            final Keyboard keyboard, final SettingsValuesForSuggestion settingsValuesForSuggestion) {
        final Dictionary main = LanguagesDicts.nextDict(mDictionaryFacilitator.getMainDictionary());
        if (main == null) {
            return new ArrayList<>();
        }
        final ArrayList<SuggestedWordInfo> next = NextWord.suggestions(ngramContext, main.mLocale, main);
        if (next != null) {
            return next;
        }
        final ArrayList<SuggestedWordInfo> words = main.getSuggestions(
                new ComposedData(new InputPointers(1), false, ""),
                HangulDict.keys(main.mLocale, ngramContext),
                keyboard == null ? 0 : keyboard.getProximityInfo().getNativeProximityInfo(),
                settingsValuesForSuggestion, 0, 1f, null);
        if (words == null || !HangulDict.on(main.mLocale)) {
            return words == null ? new ArrayList<>() : words;
        }
        // Korean: the words come keyed by jamo and show as syllables.
        final SuggestionResults results = new SuggestionResults(words.size(), false, false);
        results.addAll(words);
        return new ArrayList<>(HangulDict.text(main.mLocale, results, words.size()));
    }
}
