package com.android.inputmethod.latin.spellcheck;

import android.service.textservice.SpellCheckerService;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.DictionaryFacilitator;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.Suggest;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.WordComposer;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;
import com.android.inputmethod.latin.utils.SubtypeLocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The spell checker that other apps' text fields ask (res/xml/spellchecker.xml): a session checks
 * each word against its locale's dictionary, accepts the words of the language paired with it
 * ({@link Languages#spellOther}), and offers the keyboard's suggestions ({@link Suggest}) for the
 * others. Editions turns it on and off with the keyboard.
 */
public final class AndroidSpellCheckerService extends SpellCheckerService {
    /** Each locale's dictionaries, opened at the first session that asks. */
    private final HashMap<Locale, DictionaryFacilitator> mDictionaries = new HashMap<>();

    @Override
    public Session createSession() {
        return new AndroidSpellCheckerSession(this);
    }

    @Override
    public void onDestroy() {
        synchronized (mDictionaries) {
            for (final DictionaryFacilitator d : mDictionaries.values()) d.closeDictionaries();
            mDictionaries.clear();
        }
        super.onDestroy();
    }

    DictionaryFacilitator dictionaries(final Locale locale) {
        synchronized (mDictionaries) {
            DictionaryFacilitator d = mDictionaries.get(locale);
            if (d == null) {
                d = new DictionaryFacilitator();
                d.openForSpelling(getApplicationContext(), locale);
                mDictionaries.put(locale, d);
            }
            return d;
        }
    }

    /** The keyboard on screen, else the letters' layout as wide as the screen: where a word's
     *  letters lie, for the suggestions' proximity. */
    Keyboard keyboard() {
        final Keyboard shown = KeyboardSwitcher.getInstance().getKeyboard();
        return shown != null ? shown : new Keyboard(new KeyboardId(true),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDimensionPixelSize(R.dimen.config_keyboard_height),
                Keyboard.QWERTY);
    }

    /** One text field's session, in the locale it asked for. */
    static final class AndroidSpellCheckerSession extends Session {
        private final AndroidSpellCheckerService mService;
        private Locale mLocale;

        AndroidSpellCheckerSession(final AndroidSpellCheckerService service) {
            mService = service;
        }

        @Override
        public void onCreate() {
            mLocale = SubtypeLocaleUtils.localeOf(getLocale());
        }

        @Override
        public SuggestionsInfo onGetSuggestions(final TextInfo textInfo,
                final int suggestionsLimit) {
            final String word = textInfo.getText();
            if (known(word)) {
                return new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY,
                        new String[0]);
            }
            final SuggestedWords[] got = new SuggestedWords[1];
            final DictionaryFacilitator dictionaries = mService.dictionaries(mLocale);
            final Keyboard keyboard = mService.keyboard();
            new Suggest(dictionaries).getSuggestedWords(composer(word, keyboard),
                    NgramContext.getEmptyPrevWordsContext(1), keyboard,
                    new SettingsValuesForSuggestion(true), true, 1, -1, words -> got[0] = words);
            final ArrayList<String> offered = new ArrayList<>();
            // Slot 0 is the word as it was written.
            for (int i = 1; got[0] != null && i < got[0].size()
                    && offered.size() < suggestionsLimit; i++) {
                offered.add(got[0].getWord(i));
            }
            return new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
                    | (got[0] != null && got[0].mWillAutoCorrect
                            ? SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS : 0),
                    offered.toArray(new String[0]));
        }

        /** In the locale's dictionary or the paired language's; a word with no letter is let be. */
        private boolean known(final String word) {
            if (word == null || !word.codePoints().anyMatch(Character::isLetter)) return true;
            if (mService.dictionaries(mLocale).isValidWord(word)) return true;
            final Locale other = Languages.spellOther(mLocale);
            return other != null && mService.dictionaries(other).isValidWord(word);
        }

        /** The word as if typed on the keyboard: each letter at its key's centre. */
        private static WordComposer composer(final String word, final Keyboard keyboard) {
            final WordComposer composer = new WordComposer();
            for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
                final int c = word.codePointAt(i);
                final Key key = keyboard.getKey(Character.toLowerCase(c));
                composer.applyProcessedEvent(Event.createSoftwareKeypressEvent(c, 0,
                        key == null ? -1 : key.getX() + key.getWidth() / 2,
                        key == null ? -1 : key.getY() + key.getHeight() / 2, false));
            }
            return composer;
        }
    }
}
