package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.view.textservice.SuggestionsInfo;

import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.ours.Languages;
import com.android.inputmethod.latin.ours.TorroLia;
import com.android.inputmethod.latin.spellcheck.SpellAsk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keyboard's languages: the subtypes of method.xml, a pair on one keyboard, UK spelling. */
@RunWith(RobolectricTestRunner.class)
public class TwoLanguagesTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /** Subtypes of method.xml, by locale and an extra value. */
    static final String EN_US = "en_US", EN_US_DE = "en_US:OursSecondLanguage=de",
            DE_DE = "de_DE", EN_GB = "en_GB";

    /** The system's current subtype, as if the user had chosen it. */
    static InputMethodSubtype choose(final String named) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final InputMethodInfo info = RichInputMethodManagerTest.register(app);
        final String[] n = named.split(":");
        for (int i = 0; i < info.getSubtypeCount(); i++) {
            final InputMethodSubtype subtype = info.getSubtypeAt(i);
            if (subtype.getLocale().equals(n[0]) && (n.length > 1
                    ? subtype.getExtraValue().contains(n[1])
                    : !subtype.getExtraValue().contains("OursSecondLanguage"))) {
                shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .setCurrentInputMethodSubtype(subtype);
                return subtype;
            }
        }
        throw new AssertionError("method.xml has no subtype " + named);
    }

    private static String spaceBar() {
        return KeyboardSwitcher.getInstance().getKeyboardView().spaceLabel();
    }

    @Test
    public void germanWordsTurnTheNextWordsAndTheSpaceBarToGerman() throws Exception {
        choose(EN_US_DE);
        final Typist typist = new Typist(TEXT);
        assertTrue(Languages.active());
        assertEquals("EN", spaceBar());
        typist.type("ich habe ");
        assertEquals("ich habe ", typist.text());
        assertTrue(typist.strip(), typist.strip().startsWith("einen"));
        assertEquals("DE", spaceBar());
    }

    @Test
    public void strokesDecodeInBothLanguages() throws Exception {
        choose(EN_US_DE);
        final Typist typist = new Typist(TEXT);
        for (int i = 0; i < 100 && !TorroLia.oursLexiconStatus().matches("de \\d+ words, en \\d+ words"); i++) {
            Thread.sleep(50);
        }
        for (final String word : new String[] {"the", "ich", "habe"}) {
            assertTrue(typist.swipe(word));
            typist.type(" ");
        }
        assertEquals("the ich habe ", typist.text());
    }

    @Test
    public void theSpellCheckerAcceptsThePairedLanguagesWords() throws Exception {
        choose(EN_US_DE);
        new Typist(TEXT);
        final SuggestionsInfo[] de = SpellAsk.ask("de_DE", "house", "hund", "xqzt");
        assertEquals(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, de[0].getSuggestionsAttributes());
        assertEquals(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, de[1].getSuggestionsAttributes());
        assertTrue((de[2].getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0);
    }

    @Test
    public void theSystemSwitchesToGerman() throws Exception {
        choose(EN_US);
        final Typist typist = new Typist(TEXT);
        assertEquals("EN", spaceBar());
        typist.ime.onCurrentInputMethodSubtypeChanged(choose(DE_DE));
        typist.idle(200);
        assertEquals("DE", spaceBar());
        typist.type("hnud ");
        assertEquals("hund ", typist.text());
    }

    @Test
    public void ukSpellingComesFirstOnEnGb() throws Exception {
        choose(EN_GB);
        final Typist typist = new Typist(TEXT);
        typist.type("licen");
        assertTrue(typist.strip(), typist.strip().startsWith("licen | licence | license"));
    }
}
