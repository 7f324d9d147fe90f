/*
 * Keeps a second-language main dictionary open next to the primary one, plus a personal dictionary
 * for that language when allowed, and feeds their frequencies and suggestions to Languages.
 * refresh picks the second language from the current subtype's "OursSecondLanguage" extra value
 * or, failing that, from the enabled keyboards and system languages, and reopens dictionaries only
 * when the pair changes. forHost sets the pair directly and makes every later refresh return at
 * once. All state lives in volatile static fields that are rewritten under the class lock, while
 * readers such as secondSuggestions and nextDict copy a field once and use that copy.
 */
package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.content.res.Resources;
import android.os.LocaleList;
import android.util.Log;
import android.view.inputmethod.InputMethodSubtype;

import com.android.inputmethod.latin.AssetFileAddress;
import com.android.inputmethod.latin.BinaryDictionaryGetter;
import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.ExpandableBinaryDictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.ReadOnlyBinaryDictionary;
import com.android.inputmethod.latin.RichInputMethodManager;
import com.android.inputmethod.latin.RichInputMethodSubtype;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.UserBinaryDictionary;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;
import com.android.inputmethod.latin.utils.ScriptUtils;
import com.android.inputmethod.latin.utils.SubtypeLocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import torrolia.AutoPair;

public final class LanguagesDicts {

    private static final String TAG = "OursLanguages";

    private static volatile Locale sPrimary;
    private static volatile Locale sSecond;
    private static volatile Dictionary sSecondMain;
    private static volatile Dictionary sSecondUser;
    /**
     * Set only by forHost and never cleared in this class, so after the first forHost call refresh
     * does nothing.
     */
    private static volatile boolean sHostForced;

    /**
     * The subtype object and enabled list seen by the last full refresh, compared by identity so
     * an unchanged pair skips all dictionary work.
     */
    private static volatile Object sSubtypeSeen;
    private static volatile Object sEnabledSeen;

    private LanguagesDicts() {}

    /**
     * When the same main dictionary is passed again, only the personal dictionary is dropped and
     * closed; a different one goes through close, which also closes the old main. The passed
     * dictionary is closed by a later close call here.
     */
    public static synchronized void forHost(final Locale first, final Locale second,
                                            final Dictionary secondMain) {
        sHostForced = true;
        if (sSecondMain != secondMain) {
            close(first);
        } else if (sSecondUser != null) {
            final Dictionary user = sSecondUser;
            sSecondUser = null;
            user.close();
        }
        sPrimary = first;
        sSecond = second;
        sSecondMain = secondMain;
        // This frequency function uses the main dictionary alone, unlike the one built in refresh,
        // which also consults the personal dictionary.
        Languages.set(first, second, secondMain == null ? null : secondMain::getFrequency);

        if (secondMain != null) {
            Languages.secondMainFreq(secondMain::getFrequency);
        }
    }

    /**
     * Any Throwable while reading the subtype or the enabled list ends the call without touching
     * state.
     */
    public static void refresh(final Locale primary) {
        if (sHostForced) {
            return;
        }
        final RichInputMethodSubtype subtype;
        final List<InputMethodSubtype> enabled;
        final String code;
        try {
            final RichInputMethodManager rim = RichInputMethodManager.getInstance();
            subtype = rim.getCurrentSubtype();
            enabled = rim.getMyEnabledInputMethodSubtypeList(true);
            GaDialect.entry(subtype.getRawSubtype(), enabled);
            // Identity checks: a new subtype or list object, or a different non-null primary,
            // forces the full path below.
            if (subtype == sSubtypeSeen && enabled == sEnabledSeen
                    && (primary == null || primary.equals(sPrimary))) {
                userLater();
                return;
            }
            // An explicit choice on the subtype wins; an empty value counts as unset and falls
            // back to autoSecond, which needs a primary locale.
            String picked = subtype.getRawSubtype().containsExtraValueKey("OursSecondLanguage")
                    ? subtype.getExtraValueOf("OursSecondLanguage") : null;
            if ((picked == null || picked.isEmpty()) && primary != null) {
                picked = autoSecond(primary, enabled);
            }
            code = picked;
        } catch (final Throwable notReady) {
            return;
        }
        synchronized (LanguagesDicts.class) {
            sSubtypeSeen = subtype;
            sEnabledSeen = enabled;
            final Locale previous = sPrimary;
            sPrimary = primary;
            // No code, or a second language equal to the primary, leaves only the primary active.
            final Locale second = (code == null || code.isEmpty()) ? null : new Locale(code);
            if (second == null || second.equals(primary)) {
                close(primary);
                return;
            }
            // The same pair is already open, so the dictionary is kept rather than reopened.
            if (second.equals(sSecond) && sSecondMain != null && java.util.Objects.equals(primary, previous)) {
                userLater();
                return;
            }
            close(primary);
            sSecond = second;
            final Dictionary main = open(second);
            sSecondMain = main;
            Languages.set(primary, second,
                    main == null ? null : (s -> Math.max(main.getFrequency(s), userFreq(sSecondUser, s))));
            if (main != null) {
                Languages.secondMainFreq(main::getFrequency);
            }
            // Next-word models are warmed for both languages only when a second dictionary really
            // opened.
            if (main != null && primary != null) {
                NextWord.warm(primary);
                NextWord.warm(second);
                Languages.lm(NextWord.lm(primary), NextWord.lm(second));
            }
            userLater();
            Log.i(TAG, "second language " + second + (main == null ? ": no dictionary" : ": on"));
            if (main != null) {
                TorroLia.prepareLexicon(second);
            }
            if (main != null && TorroLia.context() != null) {
                foldsLater(second);
            }
        }
    }

    /**
     * Builds, on its own thread, a map from each folded spelling to the second-language words that
     * fold to it; words whose fold equals the word itself are left out.
     */
    private static void foldsLater(final Locale second) {
        new Thread(() -> {
            try {
                final HashMap<String, List<String>> folds = new HashMap<>();
                for (final String word : LangTap.openWords(second)) {
                    final String folded = Languages.fold(word);
                    if (!folded.equals(word)) {
                        folds.computeIfAbsent(folded, k -> new ArrayList<>(1)).add(word);
                    }
                }

                // The thread may finish after a language switch, so the map is installed only if
                // the language it was built for is still the current second one; a
                // RuntimeException leaves no forms installed.
                if (second.equals(Languages.second()) && !folds.isEmpty()) {
                    Languages.secondForms(folds::get);
                }
            } catch (final RuntimeException failed) {

            }
        }, "OursLangFolds").start();
    }

    /**
     * Fields are cleared before the dictionaries are closed, so later reads of them see null;
     * Languages is reset to the primary alone only when a main dictionary was open.
     */
    private static void close(final Locale primary) {
        final Dictionary main = sSecondMain;
        final Dictionary user = sSecondUser;
        sSecondMain = null;
        sSecondUser = null;
        sSecond = null;
        if (main != null) {

            Languages.set(primary, null, null);
            Languages.lm(null, null);
            main.close();
        }
        if (user != null) {
            user.close();
        }
    }

    /**
     * Returns null with fewer than two enabled subtypes. Subtypes that carry the
     * "OursSecondLanguage" extra are not counted as keyboards. AutoPair.second chooses from the
     * keyboard and system languages, limited by two tests passed in: the candidate's script must
     * match the primary's, and a dictionary file must exist for it, which needs a context.
     */
    private static String autoSecond(final Locale primary,
                                     final List<InputMethodSubtype> enabled) {
        if (enabled == null || enabled.size() < 2) {
            return null;
        }
        final List<String> keyboards = new ArrayList<>(enabled.size());
        for (final InputMethodSubtype s : enabled) {
            if (s.containsExtraValueKey("OursSecondLanguage")) {
                continue;
            }
            keyboards.add(SubtypeLocaleUtils.getSubtypeLocale(s).getLanguage());
        }
        final List<String> phone = new ArrayList<>();
        final LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) {
            phone.add(locales.get(i).getLanguage());
        }
        final int script = ScriptUtils.getScriptFromSpellCheckerLocale(primary);
        final String picked = AutoPair.second(primary.getLanguage(), keyboards, phone,
                lang -> ScriptUtils.getScriptFromSpellCheckerLocale(new Locale(lang)) == script,
                lang -> {
                    final Context context = TorroLia.context();
                    final ArrayList<AssetFileAddress> files = context == null ? null
                            : BinaryDictionaryGetter.getDictionaryFiles(
                                    new Locale(lang), context, false);
                    return files != null && !files.isEmpty();
                });
        Log.i(TAG, "auto pair: keyboards " + keyboards + ", phone languages " + phone + " -> "
                + picked);
        return picked;
    }

    /**
     * Reloads an already open expandable personal dictionary, or else opens one for the current
     * second language. The unlocked checks are a quick exit; the fields are read again under the
     * lock because another thread may have closed or opened dictionaries in between. Nothing
     * happens while oursNoPersonal is true.
     */
    private static void userLater() {
        final Dictionary user = sSecondUser;
        if (user instanceof ExpandableBinaryDictionary && !oursNoPersonal()) {
            ((ExpandableBinaryDictionary) user).reloadDictionaryIfRequired();
            return;
        }
        if (sSecondMain == null || sSecondUser != null || oursNoPersonal()) {
            return;
        }
        synchronized (LanguagesDicts.class) {
            final Dictionary main = sSecondMain;
            final Locale second = sSecond;
            if (main == null || second == null || sSecondUser != null) {
                return;
            }
            final Dictionary opened = openUser(second);
            Log.i(TAG, "personal dictionary " + second
                    + (opened == null ? ": not opened" : ": open"));
            if (opened == null) {
                return;
            }
            sSecondUser = opened;
        }
    }

    /**
     * Personal data is off in password fields, in incognito mode, or while OursCe is not ready.
     */
    private static boolean oursNoPersonal() {
        return Privacy.password() || Privacy.incognito() || !OursCe.ready();
    }

    /**
     * Opens under the "ours2nd." name prefix; any Throwable is logged and yields null, so the
     * second language then runs on its main dictionary alone.
     */
    private static Dictionary openUser(final Locale second) {
        final Context context = TorroLia.context();
        if (context == null) {
            Log.w(TAG, "no context for the personal dictionary");
            return null;
        }
        try {

            return UserBinaryDictionary.getDictionary(
                    context, second, null, "ours2nd.", null);
        } catch (final Throwable unavailable) {
            Log.w(TAG, "no personal dictionary for " + second, unavailable);
            return null;
        }
    }

    /**
     * Returns -1 for a null dictionary, a null word or a word the personal dictionary does not
     * hold; otherwise its highest exact-match frequency, raised to at least Languages.EVIDENCE_MIN
     * so a stored word counts even at a low frequency.
     */
    private static int userFreq(final Dictionary user, final String word) {
        if (user == null || word == null || !user.isValidWord(word)) {
            return -1;
        }
        return Math.max(Languages.EVIDENCE_MIN, user.getMaxFrequencyOfExactMatches(word));
    }

    /**
     * Tries the locale's dictionary files in order and returns the first valid one, closing each
     * that fails; no context, no file list or no valid file gives null.
     */
    private static Dictionary open(final Locale second) {
        final Context context = TorroLia.context();
        if (context == null) {
            return null;
        }
        final ArrayList<AssetFileAddress> files =
                BinaryDictionaryGetter.getDictionaryFiles(second, context, false);
        if (files == null) {
            return null;
        }
        final Locale locale = second;
        for (final AssetFileAddress address : files) {
            final ReadOnlyBinaryDictionary dict = new ReadOnlyBinaryDictionary(
                    address.mFilename, address.mOffset, address.mLength, false, locale, "main");
            if (dict.isValidDictionary()) {
                return dict;
            }
            dict.close();
        }
        return null;
    }

    /**
     * Returns false without calling Languages for predictions, empty lists, or while Languages is
     * inactive. Otherwise the locale of the first non-emoji entry whose source dictionary has a
     * locale is passed, possibly null, to Languages.stripLanguage. With autocorrection pending and
     * more than one entry, the search starts at index 1 instead of 0.
     */
    public static boolean stripShown(final SuggestedWords shown) {
        if (!Languages.active() || shown == null || shown.isEmpty() || shown.isPrediction()) {
            return false;
        }
        final int first = shown.mWillAutoCorrect && shown.size() > 1 ? 1 : 0;
        Locale dominant = null;
        for (int i = first; i < shown.size() && dominant == null; i++) {
            final Dictionary source = shown.getInfo(i).mSourceDict;
            if (source != null && source.mLocale != null
                    && !com.android.inputmethod.latin.ours.EmojiSuggest
                            .isEmoji(shown.getInfo(i).mWord)) {

                dominant = source.mLocale;
            }
        }
        return Languages.stripLanguage(dominant);
    }

    /**
     * Swaps in the second-language dictionary when Languages labels the main dictionary's locale
     * with the second language; only language codes are compared, so en_US and en_GB match.
     * Otherwise main comes back unchanged.
     */
    public static Dictionary nextDict(final Dictionary main) {
        final Dictionary second = sSecondMain;
        if (main == null || second == null || second.mLocale == null
                || !Languages.active()) {
            return main;
        }
        final Locale labelled = Languages.labelLocale(main.mLocale);
        return labelled != null && labelled.getLanguage().equals(second.mLocale.getLanguage())
                ? second : main;
    }


    static Dictionary secondMain() {
        return sSecondMain;
    }


    static void primaryMain(final Dictionary first) {
        if (first != null) {
            Languages.primaryFreq(first::getFrequency);
        }
    }

    /**
     * Returns null when no second dictionary is open. Personal suggestions are appended after the
     * main ones without removing duplicates, and both calls share inOutLanguageWeight, so the
     * personal call sees any value the main call wrote into it.
     */
    public static java.util.ArrayList<SuggestedWordInfo> secondSuggestions(
            final ComposedData composed, final NgramContext prevWords,
            final long proximityInfoHandle, final SettingsValuesForSuggestion values,
            final int sessionId, final float[] inOutLanguageWeight,
            final float languageWeightCorrectionFactor) {
        final Dictionary main = sSecondMain;
        final Dictionary user = oursNoPersonal() ? null : sSecondUser;
        if (main == null) {
            return null;
        }
        final ArrayList<SuggestedWordInfo> us = main.getSuggestions(composed, prevWords,
                proximityInfoHandle, values, sessionId, languageWeightCorrectionFactor,
                inOutLanguageWeight);
        if (user != null) {
            final ArrayList<SuggestedWordInfo> mine = user.getSuggestions(composed, prevWords,
                    proximityInfoHandle, values, sessionId, languageWeightCorrectionFactor,
                    inOutLanguageWeight);
            if (mine != null && !mine.isEmpty()) {
                if (us == null) {
                    return mine;
                }
                us.addAll(mine);
            }
        }
        return us;
    }
}
