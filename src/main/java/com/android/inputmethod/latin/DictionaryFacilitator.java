package com.android.inputmethod.latin;

import android.content.Context;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.ours.ContactNames;
import com.android.inputmethod.latin.ours.Diagnostics;
import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.ours.LanguagesDicts;
import com.android.inputmethod.latin.ours.NextWord;
import com.android.inputmethod.latin.ours.TapContext;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;
import com.android.inputmethod.latin.utils.SuggestionResults;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import dravilio.LangRules;
import dravilio.YoRules;

import hangul.HangulDict;

/**
 * The dictionaries of the keyboard's language: the main dictionary, the word history
 * ({@link History}) and the user's personal dictionary. Lookups run through all three.
 */
public class DictionaryFacilitator {
    /** At most this many suggestions are kept from one lookup. */
    private static final int MAX_SUGGESTIONS = 18;

    private volatile Locale mLocale;
    /** Null when the language has no main dictionary. */
    private volatile Dictionary mMain;
    private volatile ExpandableBinaryDictionary mHistory;
    private volatile ExpandableBinaryDictionary mUser;
    /** The contacts' names, while the keyboard may read contacts. */
    private volatile ContactsBinaryDictionary mContacts;
    /** The {@link History#version()} the history dictionary was filled at. */
    private volatile int mHistoryVersion;

    /** The language of the dictionaries; null before {@link #resetDictionaries}. */
    public Locale getLocale() {
        return mLocale;
    }

    public Dictionary getMainDictionary() {
        return mMain;
    }

    /**
     * Opens the dictionaries of the locale, unless they are open with a main dictionary already,
     * then lets {@link LanguagesDicts} pair a second language with it. LatinIME calls it when the
     * input view starts.
     */
    public void resetDictionaries(final Context context, final Locale locale) {
        if (!locale.equals(mLocale) || mMain == null) {
            closeDictionaries();
            final Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            final Dictionary main = openMain(app, locale);
            // The history's words are what History offers, read again whenever its version moves.
            final ExpandableBinaryDictionary history = new ExpandableBinaryDictionary(locale, "history") {
                @Override
                protected void loadDictionaryContent() {
                    for (final Map.Entry<String, Integer> e : History.offered(mLocale).entrySet()) {
                        addUnigramEntry(e.getKey(), Math.max(0, Math.min(255, e.getValue())),
                                false, false, -1);
                    }
                }
            };
            History.attach(history, app);
            NextWord.init(app);
            mUser = UserBinaryDictionary.getDictionary(app, locale, null, "", null);
            mHistory = history;
            mMain = main;
            mLocale = locale;
            YoRules.ENABLED = LangRules.on("spelling.yo_plain", locale.getLanguage());
            Diagnostics.sMainDictAvailable = main != null;
            if (main != null) {
                History.oursMainReady(locale, main);
                History.oursRelevel(locale, main);
            }
        }
        // The contacts are read once the keyboard may read them, and let go when it may not.
        final boolean contacts = ContactsBinaryDictionary.allowed(context);
        if (contacts && mContacts == null) {
            mContacts = new ContactsBinaryDictionary(context, locale);
        } else if (!contacts && mContacts != null) {
            mContacts.close();
            mContacts = null;
        }
        LanguagesDicts.refresh(locale);
    }

    /**
     * Opens the locale's main dictionary alone, for the spell checker: no history is kept and the
     * keyboard's languages stay as they are.
     */
    public void openForSpelling(final Context context, final Locale locale) {
        mMain = openMain(context, locale);
        mLocale = locale;
    }

    /** The locale's main dictionary, null when it has none. */
    private static Dictionary openMain(final Context app, final Locale locale) {
        for (final AssetFileAddress a : BinaryDictionaryGetter.getDictionaryFiles(locale, app, false)) {
            final ReadOnlyBinaryDictionary d = new ReadOnlyBinaryDictionary(
                    a.mFilename, a.mOffset, a.mLength, false, locale, "main");
            if (d.isValidDictionary()) {
                return d;
            }
            d.close();
        }
        return null;
    }

    /** The open dictionaries, the history and personal ones brought up to date first. */
    private ArrayList<Dictionary> dictionaries() {
        final ArrayList<Dictionary> dicts = new ArrayList<>(3);
        final Dictionary main = mMain;
        final ExpandableBinaryDictionary history = mHistory;
        final ExpandableBinaryDictionary user = mUser;
        if (main != null) {
            dicts.add(main);
        }
        if (history != null) {
            final int version = History.version();
            if (version != mHistoryVersion) {
                mHistoryVersion = version;
                history.setNeedsToReload();
            }
            history.reloadDictionaryIfRequired();
            dicts.add(history);
        }
        if (user != null) {
            user.reloadDictionaryIfRequired();
            dicts.add(user);
        }
        final ExpandableBinaryDictionary contacts = mContacts;
        if (contacts != null) {
            contacts.reloadDictionaryIfRequired();
            dicts.add(contacts);
        }
        return dicts;
    }

    /** Whether a dictionary, or the second language's, holds the word as written or in lower case. */
    public boolean isValidWord(final String word) {
        final Locale locale = mLocale;
        if (locale == null || word == null || word.isEmpty()) {
            return false;
        }
        if (Languages.secondHas(word)) {
            return true;
        }
        final String key = YoRules.plain(HangulDict.keys(locale, word));
        final String lower = key.toLowerCase(locale);
        for (final Dictionary d : dictionaries()) {
            if (d.isValidWord(key) || d.isValidWord(lower)) {
                return true;
            }
        }
        return false;
    }

    /** The first dictionary that holds the word as written or in lower case, else null. */
    public Dictionary dictionaryOf(final String word) {
        final Locale locale = mLocale;
        if (locale == null || word == null || word.isEmpty()) {
            return null;
        }
        final String key = YoRules.plain(HangulDict.keys(locale, word));
        final String lower = key.toLowerCase(locale);
        for (final Dictionary d : dictionaries()) {
            if (d.isValidWord(key) || d.isValidWord(lower)) {
                return d;
            }
        }
        return null;
    }

    /**
     * The words of every dictionary for the typed input (each through
     * {@link TapContext#suggestions}), best score first; typed input also gets the touch-score
     * and missing-space words of {@link TapContext}.
     */
    public SuggestionResults getSuggestionResults(final ComposedData composedData,
            final NgramContext ngramContext, final Keyboard keyboard,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final int inputStyle) {
        final Locale locale = mLocale;
        final Dictionary main = mMain;
        final ComposedData hangul = HangulDict.keys(locale, composedData);
        final ComposedData composed = YoRules.hasYo(hangul.mTypedWord) ? new ComposedData(
                hangul.mInputPointers, hangul.mIsBatchMode, YoRules.plain(hangul.mTypedWord)) : hangul;
        final NgramContext context = HangulDict.keys(locale, ngramContext);
        final long proximity = keyboard.getProximityInfo().getNativeProximityInfo();
        final SuggestionResults results = new SuggestionResults(MAX_SUGGESTIONS,
                ngramContext.isBeginningOfSentenceContext(), false);
        final float[] weight = {-1f};
        for (final Dictionary d : dictionaries()) {
            final ArrayList<SuggestedWordInfo> got = TapContext.suggestions(d, d.mDictType,
                    composed, context, locale, proximity, settingsValuesForSuggestion, sessionId,
                    1f, weight);
            if (got != null) {
                results.addAll(got);
            }
        }
        if (!composed.mIsBatchMode) {
            TapContext.addTouchScore(results, composed, context, main, locale);
            TapContext.addSpaceSlip(results, composed, context, main, locale, false);
        }
        ContactNames.respell(results);
        return HangulDict.text(locale, results, MAX_SUGGESTIONS);
    }

    /**
     * A committed word: the history learns it. InputLogic calls it unless
     * {@code History.noLearning(editorInfo)}.
     */
    public void addToUserHistory(final String word) {
        final Dictionary main = mMain;
        final int frequency = main == null || word == null ? -1 : Math.max(main.getFrequency(word),
                main.getFrequency(word.toLowerCase(main.mLocale)));
        History.learn(mHistory, word, frequency);
    }

    /**
     * A committed word was taken back.
     * @param eventType 1, 2 or 3 unlearn it (see {@link History#unlearn})
     */
    public void unlearnFromUserHistory(final String word, final NgramContext ngramContext,
            final long timestampInSeconds, final int eventType) {
        History.unlearn(mHistory, word, eventType);
    }

    /** Writes the history's changes; LatinIME calls it when the input finishes. */
    public void flushUserHistory() {
        History.close(mHistory);
    }

    public void closeDictionaries() {
        final Dictionary main = mMain;
        final ExpandableBinaryDictionary history = mHistory;
        final ExpandableBinaryDictionary user = mUser;
        final ExpandableBinaryDictionary contacts = mContacts;
        mMain = null;
        mHistory = null;
        mUser = null;
        mContacts = null;
        mLocale = null;
        History.close(history);
        for (final Dictionary d : new Dictionary[] {main, history, user, contacts}) {
            if (d != null) {
                d.close();
            }
        }
    }
}
