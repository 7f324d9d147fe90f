/*
 * Opens the English main dictionary once for all tests and queries it with presses built by
 * WordComposer on a 1000 x 400 QWERTY keyboard. type() presses each letter at its key's centre
 * unless a position is given. look() wraps the composer's pointers and typed word in a
 * ComposedData and asks the dictionary for suggestions. The tests check the top word, its kind,
 * the commit confidence, the index where a second word starts, and that offensive words are
 * blocked; one test opens the German dictionary the same way.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import veldaria.JTyping;

/** Typing into the English main dictionary: key presses on a keyboard of 100 x 100 px letter keys. */
public class BinaryDictionaryTest {
    private static final String MAIN_EN = "src/main/res/raw/main_en.dict";
    private static final Keyboard KEYBOARD = new Keyboard(new KeyboardId(true), 1000, 400, Keyboard.QWERTY);
    private static final NgramContext NO_CONTEXT = NgramContext.getEmptyPrevWordsContext(1);
    private static ReadOnlyBinaryDictionary sMain;

    @BeforeClass
    public static void open() {
        // The dictionary is read from offset 0 for the file's whole length.
        sMain = new ReadOnlyBinaryDictionary(MAIN_EN, 0, new File(MAIN_EN).length(), false, Locale.ENGLISH, "main");
    }

    // The letters pressed at their keys' centres; at[i] = {x, y} moves press i.
    private static WordComposer type(String letters, int[]... at) {
        WordComposer composer = new WordComposer();
        for (int i = 0; i < letters.length(); i++) {
            Key k = KEYBOARD.getKey(letters.charAt(i));
            // at may be shorter than letters or hold null; either way that press stays at the
            // key's centre.
            boolean moved = i < at.length && at[i] != null;
            // The centre is x + width / 2 and y + height / 2: a 100 x 100 key at (100, 0) is
            // pressed at (150, 50).
            composer.applyProcessedEvent(composer.processEvent(Event.createSoftwareKeypressEvent(k.getCode(), 0,
                    moved ? at[i][0] : k.getX() + k.getWidth() / 2, moved ? at[i][1] : k.getY() + k.getHeight() / 2, false)));
        }
        return composer;
    }

    private static ArrayList<SuggestedWordInfo> look(WordComposer c, NgramContext ctx, boolean block) {
        return look(sMain, c, ctx, block);
    }

    private static ArrayList<SuggestedWordInfo> look(ReadOnlyBinaryDictionary d, WordComposer c, NgramContext ctx,
            boolean block) {
        // block goes into SettingsValuesForSuggestion and decides whether potentially offensive
        // words are dropped.
        return d.getSuggestions(new ComposedData(c.getInputPointers(), c.isBatchMode(), c.getTypedWord()), ctx,
                KEYBOARD.getProximityInfo().getNativeProximityInfo(), new SettingsValuesForSuggestion(block), 0, 1f, null);
    }

    private static boolean has(ArrayList<SuggestedWordInfo> got, String word) {
        return got.stream().anyMatch(s -> s.mWord.equals(word));
    }

    @Test
    public void misspeltOrMistouchedWordGivesTheIntendedWordFirst() {
        SuggestedWordInfo top = look(type("helo"), NO_CONTEXT, true).get(0);
        assertEquals("hello", top.mWord);
        assertEquals(JTyping.KIND_CORRECTION, top.getKind());
        // A confidence above 1,000,000 marks a single word read from all the taps that leads the
        // next result clearly enough to be committed at once.
        assertTrue(top.mAutoCommitFirstWordConfidence > 1000000);
        // 'w' pressed at its right edge, beside 'e'.
        assertEquals("hello", look(type("hwllo", null, new int[] {190, 50}), NO_CONTEXT, true).get(0).mWord);
    }

    @Test
    public void accentsAndApostrophesNeedNotBeTyped() {
        String de = "src/main/res/raw/main_de.dict";
        // "fur" must give "für", because matching compares letters without their diacritics.
        assertEquals("für", look(new ReadOnlyBinaryDictionary(de, 0, new File(de).length(), false, Locale.GERMAN,
                "main"), type("fur"), NO_CONTEXT, true).get(0).mWord);
        // "dont" must give "don't", since an apostrophe may be left out almost free.
        assertEquals("don't", look(type("dont"), NO_CONTEXT, true).get(0).mWord);
    }

    @Test
    public void aDeletedLetterTakesItsTouchPointAlong() {
        WordComposer c = type("hex");
        // The event with code -5 and no position removes the last letter, and the check is that
        // its touch point goes too: three pointers become two.
        c.applyProcessedEvent(Event.createSoftwareKeypressEvent(Event.NOT_A_CODE_POINT, -5, -1, -1, false));
        assertEquals("he", c.getTypedWord());
        assertEquals(2, c.getInputPointers().getPointerSize());
    }

    @Test
    public void wordsTypedWithoutSpaceComeBackAsTwoWords() {
        SuggestedWordInfo top = look(type("ofthe"), NO_CONTEXT, true).get(0);
        assertEquals("of the", top.mWord);
        // Index 2 is the tap where "the" starts, after the taps for 'o' and 'f'.
        assertEquals(2, top.mIndexOfTouchPointOfSecondWord);
    }

    @Test
    public void nothingTypedGivesTheBigramsOfTheWordBefore() {
        // With nothing typed and "thank" as the word before, the results are next-word
        // predictions.
        SuggestedWordInfo top = look(new WordComposer(), new NgramContext(new NgramContext.WordInfo("thank")), true).get(0);
        assertEquals("you", top.mWord);
        assertEquals(JTyping.KIND_PREDICTION, top.getKind());
    }

    @Test
    public void offensiveWordIsLeftOutWhenBlocking() {
        // With blocking on, "damn" must not appear anywhere in the list; with blocking off, the
        // same presses must give it first.
        assertFalse(has(look(type("damn"), NO_CONTEXT, true), "damn"));
        assertEquals("damn", look(type("damn"), NO_CONTEXT, false).get(0).mWord);
    }
}
