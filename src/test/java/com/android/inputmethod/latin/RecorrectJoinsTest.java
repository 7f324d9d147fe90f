package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Re-correction as it runs on the commit path: LatinIME on an editor field, its keys touched. */
@RunWith(RobolectricTestRunner.class)
public class RecorrectJoinsTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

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
        del(typist);
        assertEquals("there is an few", typist.text());
        System.out.println("STRIP " + typist.strip());
    }

    @Test
    public void explore() throws Exception {
        final Typist typist = new Typist(TEXT);
        for (String t : new String[] {"made in the Us. ", "i work in It. ", "the Us is big. "}) {
            typist.type(t.substring(0, t.length() - 2));
            System.out.println("S " + typist.strip() + " end=" + torrolia.SentenceEnd.of(java.util.Locale.US) + " " + com.android.inputmethod.latin.ours.TapRecorrect.status());
            typist.type(t.substring(t.length() - 2));
            System.out.println("T " + typist.text() + com.android.inputmethod.latin.ours.TapRecorrect.status());
        }
    }
}
