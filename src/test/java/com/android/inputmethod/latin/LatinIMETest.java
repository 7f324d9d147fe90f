package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.android.inputmethod.latin.ours.History;
import com.android.inputmethod.latin.ours.Personalisation;

import java.util.Locale;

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
        assertEquals("world", typist.strip());
        typist.type("d");
        assertEquals("world | word | would", typist.strip());
    }
}
