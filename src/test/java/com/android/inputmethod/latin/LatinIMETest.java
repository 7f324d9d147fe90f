package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.Personalisation;
import com.android.inputmethod.latin.ours.Recorrect;
import com.android.inputmethod.latin.ours.TapRecorrect;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import history.BufferedRankStep;

/** The keyboard as it runs: LatinIME on an editor field, its keys touched. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class LatinIMETest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    @Test
    public void typedWordsAreAutoCorrectedAndStripPicksCommitted() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("helo ");
        assertEquals("hello ", typist.text());
        typist.type("worl");
        assertTrue(typist.strip(), typist.pick("world"));
        assertEquals("hello world ", typist.text());
        // A word takes the casing the dictionary gives it: ordinary words keep their lower case.
        typist.type("daddy went west to paris ");
        assertEquals("hello world daddy went west to Paris ", typist.text());
    }

    /** The keyboard on a text field, switched to the subtype of that locale. */
    private static Typist typist(final String locale) throws Exception {
        final Typist typist = new Typist(TEXT);
        assertTrue(typist.subtype(locale));
        return typist;
    }

    @Test
    public void pinyinIsComposedConvertedAndPickedInSimplifiedAndTraditional() throws Exception {
        final Typist typist = new Typist(TEXT);
        for (final String[] run : new String[][] {{"zh_CN", "中国", "时", "中国是，西安"},
                {"zh_TW", "中國", "時", "中國是，西安"}}) {
            assertTrue(typist.subtype(run[0]));
            // Nothing of English (its predictions at the start) stays on the strip.
            assertEquals("", typist.strip());
            final int start = typist.text().length();
            typist.type("zhongguo");
            assertEquals("zhong guo", typist.text().substring(start));
            assertTrue(typist.strip(), typist.strip().startsWith(run[1] + " | 中 | "));
            typist.type(" shi");
            // The second candidate picked; the apostrophe keeps xi and an apart.
            assertEquals(run[2] + " | 是 | 事", typist.strip());
            assertTrue(typist.pick("是"));
            typist.type(",xi'an ");
            assertEquals(run[3], typist.text().substring(start));
        }
        typist.close();
    }

    @Test
    public void kanaIsShownAsHiraganaAndConvertedToKanjiOrKatakana() throws Exception {
        final Typist typist = typist("ja_JP");
        typist.type("konnnichiha");
        assertEquals("こんにちは", typist.text());
        assertEquals("こんにちは | 今日は | 紺にちは", typist.strip());
        assertTrue(typist.pick("今日は"));
        // In a reading '-' is ー and '.' is 。; space takes the top candidate.
        typist.type(",ra-men. ");
        assertEquals("今日は、ラーメン。", typist.text());
        typist.close();
    }

    @Test
    public void deleteTakesAReadingLetterAndAWordlessReadingGoesAsTyped() throws Exception {
        final Typist typist = typist("zh_CN");
        typist.type("nihaox");
        typist.tap(Typist.keyFor(-5));
        assertEquals("ni hao", typist.text());
        assertEquals("你好 | 你 | 呢", typist.strip());
        typist.type(" qqq");
        // No word here reads q...: the reading stands as its own candidate and is committed so.
        assertEquals("你好qqq", typist.text());
        assertEquals("qqq", typist.strip());
        // Another key commits the top candidate first.
        typist.type(".");
        assertEquals("你好qqq。", typist.text());
        typist.close();
    }

    @Test
    public void backspaceTakesALetterOfTheWordAndShiftCapitalisesTheNext() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("hellp");
        typist.tap(Typist.keyFor(-5));
        assertEquals("hell", typist.text());
        typist.type("o ");
        typist.tap(Typist.keyFor(-1));
        typist.type("ok");
        assertEquals("hello Ok", typist.text());
        // Shift again soon after a shifted letter is a new one-letter shift, not caps lock.
        typist.type(" ");
        typist.tap(Typist.keyFor(-1));
        typist.type("c");
        typist.tap(Typist.keyFor(-1));
        typist.type("d so");
        assertEquals("hello OK CD so", typist.text());
    }

    @Test
    public void aPasswordFieldLearnsNothing() throws Exception {
        assertTrue(Personalisation.turnOn());
        for (final int inputType : new int[] {TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, TEXT}) {
            final Typist typist = new Typist(inputType);
            // Every word goes to the ranked history, not only the rare ones.
            BufferedRankStep.PLAIN = false;
            typist.type("hello hello ");
            assertEquals(inputType == TEXT, History.prob(Locale.US, "hello") >= 0);
        }
    }

    @Test
    public void symbolsPageCapsLockAndHeldKeys() throws Exception {
        final Typist typist = new Typist(TEXT);
        // ! and ' are on the symbols page: the typist goes there and back by its key.
        typist.type("hi! it's ");
        assertEquals("hi! it's ", typist.text());
        typist.tap(Typist.keyNamed("shift"));
        typist.tap(Typist.keyNamed("shift"));
        typist.type("so so");
        assertEquals("hi! it's SO SO", typist.text());
        typist.holdDelete(3);
        assertEquals("hi! it's SO", typist.text());
        final int picker = PickerShadow.sShown;
        typist.hold(Typist.keyNamed("space"), 1000);
        assertEquals(picker + 1, PickerShadow.sShown);
        assertEquals("hi! it's SO", typist.text());
    }

    @Test
    public void aHeldStripWordOpensItsPanelUntilTheStripChanges() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("worl");
        assertTrue(typist.slot(2, true));
        // The panel holds the word, then what can be done to it (My words' entry while learning).
        assertTrue(typist.strip(), typist.strip()
                .matches("world( \\| .*world.* \\| Wrong)?( \\| Don't suggest)?"));
        typist.type("d");
        assertEquals("world | worlds | word", typist.strip());
    }

    // Re-correction on the commit path.

    /** The re-correction state outlives a field; each test starts without an earlier one's. */
    @Before
    public void forgetEarlierWords() {
        Recorrect.forget();
        TapRecorrect.forget();
    }

    private static void del(final Typist typist) {
        typist.tap(Typist.keyFor(-5));
    }

    @Test
    public void aTappedArticleIsFixedAtTheNextWordAndOneDeleteGivesItBack() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("there is an few ");
        assertEquals("there is a few ", typist.text());
        del(typist);
        assertEquals("there is an few ", typist.text());
        // Nothing is armed now: the next delete takes the space and resumes the word.
        del(typist);
        assertEquals("there is an few", typist.text());
        assertTrue(typist.strip(), typist.strip().startsWith("few"));
    }

    @Test
    public void aPickOverAResumedWordReDecidesTheWordBefore() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("an lpt ");
        assertEquals("an lpt ", typist.text());
        del(typist);
        assertTrue(typist.strip(), typist.pick("lot"));
        assertEquals("a lot ", typist.text());
    }

    @Test
    public void aSentenceEndRechecksTheWordAndSwapsACapitalisedTwin() throws Exception {
        final Typist typist = new Typist(TEXT);
        // A swiped "to" is rechecked at the sentence end.
        Typist.awaitLexicon();
        for (final String word : new String[] {"it", "is", "too", "much"}) typist.swipe(word);
        typist.type(". ");
        for (final String word : new String[] {"me", "too"}) typist.swipe(word);
        typist.type(". ");
        assertEquals("it is too much. me too. ", typist.text());
        typist.type("in the Us. ");
        assertEquals("it is too much. me too. in the US. ", typist.text());
    }

    @Test
    public void deletedTextComesBackFromTheUndoChipAndGoesAgainOnRedo() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("good morning ");
        typist.field.setSelection(0, 5);
        typist.ime.onUpdateSelection(13, 13, 0, 5, -1, -1);
        del(typist);
        assertEquals("morning ", typist.text());
        assertTrue(typist.strip(), typist.pick("Undo"));
        assertEquals("good morning ", typist.text());
        assertTrue(typist.strip(), typist.pick("Redo"));
        assertEquals("morning ", typist.text());
        // A held delete over two words, into the word before them.
        typist.select(8, 8);
        typist.type("to you ");
        typist.holdDelete(9);
        assertEquals("mornin", typist.text());
        assertTrue(typist.strip(), typist.pick("Undo"));
        assertEquals("morning to you ", typist.text());
    }

    @Test
    public void aResumedWordOffersWhatWasTypedAndTheSplitWordComesBack() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("helo ");
        del(typist);
        assertEquals("hello", typist.text());
        assertTrue(typist.strip(), typist.strip().contains("helo"));
        typist.type(" thankyou ");
        assertEquals("hello thank you ", typist.text());
        del(typist);
        assertTrue(typist.strip(), typist.pick("thankyou"));
        assertEquals("hello thankyou", typist.text());
    }

    @Test
    public void swipedWordsAreReDecidedByThePairAndTheSentenceEnd() throws Exception {
        final Typist typist = new Typist(TEXT);
        for (final String word : new String[] {"it", "is", "too", "much"}) {
            assertTrue(typist.swipe(word));
            typist.type(" ");
        }
        assertEquals("it is too much ", typist.text());
        assertTrue(typist.swipe("me"));
        typist.type(" ");
        assertTrue(typist.swipe("too"));
        typist.type(".");
        assertEquals("it is too much me too.", typist.text());
    }
}
