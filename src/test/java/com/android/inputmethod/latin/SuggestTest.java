/*
 * Drives Suggest over a DictionaryFacilitator loaded for US English. It feeds presses on a fixed
 * 1000x400 QWERTY keyboard and reads back the list the strip would show. Before each test, open
 * loads the tap tables, puts a stub provider behind the user dictionary and resets the
 * dictionaries. suggest builds a WordComposer from presses at each key's centre and captures the
 * SuggestedWords handed to its callback. The tests cover autocorrection, next-word prediction, a
 * word from the user dictionary, and a word learned and then unlearned through the user history.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.UserDictionary;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.LangTap;
import com.android.inputmethod.latin.ours.OursCe;
import com.android.inputmethod.latin.ours.Personalisation;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import history.BufferedRankStep;
import stubs.UserDictionaryProvider;

@RunWith(RobolectricTestRunner.class)
public class SuggestTest {
    private static final Keyboard KEYBOARD = new Keyboard(new KeyboardId(true), 1000, 400, Keyboard.QWERTY);
    private static final NgramContext NO_CONTEXT = NgramContext.getEmptyPrevWordsContext(1);
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh facilitator, which
     * Suggest shares.
     */
    private final DictionaryFacilitator mFacilitator = new DictionaryFacilitator();
    private final Suggest mSuggest = new Suggest(mFacilitator);

    @Before
    public void open() {
        // As LatinIME does first: the per-language tap tables read through the app.
        LangTap.init(mApp);
        // Puts the stub behind UserDictionary.AUTHORITY, so UserDictionary.Words.addWord writes
        // into it.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        mFacilitator.resetDictionaries(mApp, Locale.US);
    }

    // The letters pressed at their keys' centres, then the strip's list.
    private SuggestedWords suggest(String letters, NgramContext ctx) {
        WordComposer composer = new WordComposer();
        for (char ch : letters.toCharArray()) {
            Key k = KEYBOARD.getKey(ch);
            // Each press goes through processEvent and then applyProcessedEvent. A key at x 0 with
            // width 100 is pressed at x 50.
            composer.applyProcessedEvent(composer.processEvent(Event.createSoftwareKeypressEvent(
                    ch, 0, k.getX() + k.getWidth() / 2, k.getY() + k.getHeight() / 2, false)));
        }
        // A one-element array lets the lambda store its result. out[0] is read right after the
        // call, so it stays null if the callback has not run by then.
        SuggestedWords[] out = new SuggestedWords[1];
        mSuggest.getSuggestedWords(composer, ctx, KEYBOARD, new SettingsValuesForSuggestion(true), true, 1, -1,
                words -> out[0] = words);
        return out[0];
    }

    private static ArrayList<String> words(SuggestedWords s) {
        ArrayList<String> words = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) words.add(s.getWord(i));
        return words;
    }

    @Test
    public void aMisspeltWordIsAutoCorrectedAndAValidWordIsNot() {
        SuggestedWords s = suggest("helo", NO_CONTEXT);
        // The typed word comes first and the correction second, and only the misspelling is marked
        // for autocorrection.
        assertEquals(Arrays.asList("helo", "hello"), words(s).subList(0, 2));
        assertTrue(s.mWillAutoCorrect);
        s = suggest("hello", NO_CONTEXT);
        assertTrue(s.mTypedWordValid);
        assertFalse(s.mWillAutoCorrect);
    }

    @Test
    public void afterACommittedWordThePredictionsComeFromTheNextWordTable() {
        // No letters, with "good" as the previous word, gives predictions for the next word.
        SuggestedWords s = suggest("", new NgramContext(new NgramContext.WordInfo("good")));
        assertTrue(s.isPrediction());
        // The dictionary's own bigrams of "good" are only morning and night.
        assertEquals(Arrays.asList("morning", "night", "luck", "idea", "job"), words(s));
    }

    @Test
    public void aWordAddedToTheUserDictionaryIsSuggested() {
        // Added with frequency 250 and no shortcut, in the locale the dictionaries were reset to.
        UserDictionary.Words.addWord(mApp, "zorbly", 250, null, Locale.US);
        assertTrue(words(suggest("zorbl", NO_CONTEXT)).contains("zorbly"));
    }

    @Test
    public void aWordLearnedAndThenUnlearnedIsGone() {
        // The ranked history, which takes words back (plain mode only offers them to my words).
        OursCe.ensure(mApp);
        Personalisation.setLevel("mywords");
        History.setPersonalized(true);
        BufferedRankStep.PLAIN = false;
        Personalisation.setPicked(true);
        Personalisation.beginLearn();
        // The word is added twice before the check that it counts as valid.
        mFacilitator.addToUserHistory("zorbly");
        mFacilitator.addToUserHistory("zorbly");
        assertTrue(suggest("zorbly", NO_CONTEXT).mTypedWordValid);
        mFacilitator.unlearnFromUserHistory("zorbly", NO_CONTEXT, 0, 3);
        // After the unlearn call, the same letters no longer make a valid typed word.
        assertFalse(suggest("zorbly", NO_CONTEXT).mTypedWordValid);
    }
}
