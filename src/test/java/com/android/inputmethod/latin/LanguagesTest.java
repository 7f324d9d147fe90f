package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.inputmethod.latin.ours.ThaiInput;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keyboard in other languages: each subtype's layout, dictionary and word rules. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    /** The keyboard started on the subtype of method.xml with this locale. */
    static Typist on(final String locale) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final InputMethodInfo info = RichInputMethodManagerTest.register(app);
        for (int i = 0; i < info.getSubtypeCount(); i++) {
            if (info.getSubtypeAt(i).getLocale().equals(locale)) {
                shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .setCurrentInputMethodSubtype(info.getSubtypeAt(i));
            }
        }
        return new Typist(InputType.TYPE_CLASS_TEXT);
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
        // "mas" is a word, but "más" is far likelier (once the pair table has loaded).
        final Typist typist = on("ga_IE");
        typist.type("agus mas ");
        assertEquals("agus más ", typist.text());
    }
}
