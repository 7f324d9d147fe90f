/*
 * Tests the recheck of swiped words once the next word is known, using the shipped English tables.
 * It covers a final recheck that swaps a word for its runner-up, a joint rewrite of a word pair
 * with its late revert, and the armed undo state. Recorrect is used statically, so each test
 * starts from a forgotten history and a disarmed undo.
 */
package com.android.inputmethod.latin.ours;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.latin.NgramContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

/** Swiped words rechecked on the shipped English tables (nextword/nwp-en, torrolia/ctx-en). */
@RunWith(RobolectricTestRunner.class)
public class RecorrectTest {
    private static final NgramContext NONE = NgramContext.getEmptyPrevWordsContext(2);

    @Before
    public void setUp() throws InterruptedException {
        // The context pair table loads in the background on first use.
        for (int i = 0; i < 80 && TorroLia.pairTable(Locale.ENGLISH) == null; i++) Thread.sleep(25);
        Recorrect.forget();
        Recorrect.disarm();
    }

    /** Swipes "hood", whose runner-up is "good", as the first word, ending at 4. */
    private static Recorrect.Word swipeHood() {
        // The slate lists the decoder's candidates for the swipe ending at 500, with "hood" first;
        // record then commits "hood" as the swiped word.
        Recorrect.slate(500, Arrays.asList(new PrevWordRecorrect.Cand("hood", 150, 1.0),
                new PrevWordRecorrect.Cand("good", 150, 1.1)));
        Recorrect.record("hood", true, 0, 500, NONE, 4, Locale.ENGLISH);
        return Recorrect.last();
    }

    @Test
    public void finalRecheckTakesTheCandidateTheNextWordWants() {
        final Recorrect.Word hood = swipeHood();
        // With "morning" typed next, the recheck picks "good" and points back at the recorded
        // "hood".
        final Recorrect.Recheck r = Recorrect.decideFinal("morning", 12);
        assertEquals("good", r.k);
        assertEquals(hood, r.prev);

        // a blocked candidate is not offered
        OursCe.ensure(RuntimeEnvironment.getApplication());
        Personalisation.setLevel(Personalisation.MYWORDS);
        final EditorInfo field = new EditorInfo();
        field.inputType = InputType.TYPE_CLASS_TEXT;
        Privacy.onStartInput(field);
        // Blocking needs the MyWords level and a plain text field, both set just above; a blocked
        // runner-up yields no recheck.
        assertTrue(MyWords.block("good"));
        swipeHood();
        assertNull(Recorrect.decideFinal("morning", 12));
        MyWords.unblock("good");

        // words the user kept by undoing a fix stay as they are
        swipeHood();
        // An undo followed by keeping the word marks it as the user's choice, so no recheck is
        // offered for it.
        Recorrect.undone();
        Recorrect.kept();
        assertNull(Recorrect.decideFinal("morning", 12));
    }

    @Test
    public void jointRewritesThePairAndLateRevertsIt() {
        swipeHood();
        Recorrect.slate(1500, Arrays.asList(new PrevWordRecorrect.Cand("morning", 150, 1.0)));
        final Recorrect.Word hood = Recorrect.record("morning", true, 1000, 1500, NONE, 12, Locale.ENGLISH);
        final String[] joint = Recorrect.decideJoint(hood, "morning", 12);
        assertArrayEquals(new String[] {"good", "morning"}, joint);
        // Records that "hood" now shows as "good", which late reports as the on-screen word.
        Recorrect.fixed(hood, joint[0], joint[1]);

        // the user picks another word for "morning": "good" goes back to "hood"
        final Recorrect.Late late = Recorrect.late("evening", 12);
        assertEquals(hood, late.prev);
        assertEquals("good", late.screenPrev);
        assertTrue(late.revert);
    }

    @Test
    public void armedUndoCarriesTheOriginalsAndHoldsTheNextCommit() {
        Recorrect.arm(new Recorrect.Armed("hood", "morning", "good", "morning", NONE, 12));
        final Recorrect.Armed a = Recorrect.armed();
        assertEquals("hood morning", a.origPrev + a.oursOrigSep + a.origNow);
        assertNull(a.origFirst);
        Recorrect.disarm();
        // An undo while disarmed still holds the next commit; disarming again releases the hold
        // and leaves nothing armed.
        Recorrect.undone();
        assertTrue(Recorrect.held());
        Recorrect.disarm();
        assertFalse(Recorrect.held());
        assertNull(Recorrect.armed());
    }
}
