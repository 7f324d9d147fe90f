package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.android.inputmethod.latin.ours.ThaiInput;
import com.android.inputmethod.latin.ours.TorroLia;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyboard in other languages: each subtype's layout, dictionary and word rules. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    /** The keyboard on a field, switched to the subtype of method.xml with this locale. */
    static Typist on(final String locale) throws Exception {
        final Typist typist = new Typist(InputType.TYPE_CLASS_TEXT);
        assertTrue(typist.subtype(locale));
        return typist;
    }

    @Test
    public void russianWordsWithYoMeetTheirPlainEntries() throws Exception {
        final Typist typist = on("ru_RU");
        typist.type("ещё ");
        assertEquals("ещё ", typist.text());
        typist.type("ешё ");
        assertEquals("ещё еще ", typist.text());
    }

    @Test
    public void koreanJamoAreShownAsSyllables() throws Exception {
        final Typist typist = on("ko_KR");
        typist.type("ㅎㅏㄴㄱㅜㄱ");
        assertEquals("한국", typist.text());
        assertTrue(typist.strip(), typist.strip().contains("한국어"));
        typist.type(" ");
        assertEquals("한국 ", typist.text());
        assertTrue(typist.strip(), typist.strip().startsWith("사람"));
    }

    @Test
    public void aThaiRunsLastWordGivesTheNextWords() throws Exception {
        final Typist typist = on("th_TH");
        for (int i = 0; i < 100 && ThaiInput.startOfLastWord(new Locale("th"), "ฉันรัก") == 0; i++) {
            Thread.sleep(20);
        }
        typist.type("ฉันรักคุณ");
        assertTrue(typist.strip(), typist.pick("ฉันรักคุณ"));
        assertEquals("ฉันรักคุณ ", typist.text());
        assertTrue(typist.strip(), typist.strip().startsWith("มาก"));
    }

    @Test
    public void portugueseTapsAreDecidedOnTheWordsAround() throws Exception {
        // The dictionary ranks "esta" first; the open list and "ela está" make "está" win.
        final Typist typist = on("pt_PT");
        typist.type("ela esra ");
        assertEquals("ela está ", typist.text());
    }

    @Test
    public void anIrishWordGivesWayToOneFarLikelier() throws Exception {
        // "mas" is a word, but "más" is far likelier at a sentence start; "madra" is commoner,
        // but not by enough.
        final Typist typist = on("ga_IE");
        typist.type("mas ");
        assertEquals("más ", typist.text());
        // "an áit" outweighs "ar", the commoner word.
        typist.type("chuig an ait ");
        assertEquals("más chuig an áit ", typist.text());
    }

    // The word rules change a word once the word after it is typed.

    @Test
    public void irishWordsTakeTheMutationOrElisionOfTheWordBefore() throws Exception {
        final Typist typist = on("ga_IE");
        // Ulster reads "ar an" eclipsis as lenition; "fear" after "an" takes none.
        typist.type("ar an bord agus mo athair agus an fear agus ");
        assertEquals("ar an bhord agus m'athair agus an fear agus ", typist.text());
    }

    @Test
    public void aFrenchWordIsRespelledFromTheNextWord() throws Exception {
        final Typist typist = on("fr_FR");
        // A sound-alike, then a form with an accent.
        typist.type("il et grand je suis sur que ");
        assertEquals("il est grand je suis sûr que ", typist.text());
    }

    @Test
    public void anItalianAccentIsRestoredFromTheWordsAround() throws Exception {
        final Typist typist = on("it_IT");
        typist.type("lui e bello ");
        assertEquals("lui è bello ", typist.text());
    }

    @Test
    public void aDutchStrokeGetsTheDoubleTheNextWordAsksFor() throws Exception {
        final Typist typist = on("nl_NL");
        for (int i = 0; i < 100 && TorroLia.oursLexiconStatus().contains("loading"); i++) {
            Thread.sleep(50);
        }
        for (final String word : new String[] {"twee", "kopen", "koffie"}) {
            assertTrue(typist.swipe(word));
        }
        typist.type(" ");
        assertEquals("twee koppen koffie ", typist.text());
    }
}
