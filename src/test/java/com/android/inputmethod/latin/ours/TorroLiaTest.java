/*
 * Checks the English tables reached through the TorroLia facade, the decoding of a synthetic swipe
 * across a word's keys, and the scoring tags and wrong-word file that Why keeps. Tables and the
 * decoder load on a background thread, so results are polled with a two-second limit before they
 * are asserted.
 */
package com.android.inputmethod.latin.ours;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.android.inputmethod.latin.common.InputPointers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torrolia.ContextGain;
import torrolia.PairTable;
import torrolia.SwipeRules;
import why.WhyRules;

@RunWith(RobolectricTestRunner.class)
public class TorroLiaTest {
    private static final Locale EN = Locale.ENGLISH;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        OursCe.ensure(app);
        LangTap.init(app);
        TorleMex.init(app);
    }

    /** The value once the loader thread has made it, or null after two seconds. */
    private static <T> T loaded(Supplier<T> get) throws InterruptedException {
        // A supplier still returning null after 80 polls of 25 ms makes this return null, so the
        // assertion that follows fails.
        for (int i = 0; i < 80 && get.get() == null; i++) Thread.sleep(25);
        return get.get();
    }

    @Test
    public void englishTablesThroughTheFacade() throws Exception {
        // Prepared with the lexicon, the pair table is there at its first call.
        TorroLia.prepareLexicon(EN);
        // The supplier returns an empty string as a non-null marker once the status mentions
        // words, which ends the wait.
        loaded(() -> TorroLia.oursLexiconStatus().contains("words") ? "" : null);
        PairTable t = TorroLia.pairTable(EN);
        // "the" after "of" must gain more context score than "they", which only holds when the
        // pair table carries real English pairs.
        assertTrue(ContextGain.gain(t, null, null, "of", "the") > ContextGain.gain(t, null, null, "of", "they"));
        assertEquals(255, TorroLia.openByte(EN, "You"));
        assertEquals(-1, TorroLia.openByte(EN, "zebra"));
        // Repeated calls must return the same instance.
        assertSame(TorroLia.openKeys(EN), TorroLia.openKeys(EN));
        assertTrue(TorroLia.openWords(EN).contains("people"));
        assertTrue(TorroLia.oursShortToken(EN, "pm"));
        assertFalse(TorroLia.oursShortToken(EN, "teh"));
    }

    @Test
    public void swipeOverAWordsKeysDecodesToIt() throws Exception {
        Keyboard kb = new Keyboard(new KeyboardId(true), 1000, 600, Keyboard.QWERTY);
        InputPointers p = new InputPointers(64);
        String word = "people";
        // Eight points per letter pair, each an eighth further from one key centre towards the
        // next, with integer division keeping coordinates whole. "people" gives 5 pairs, 40
        // points, plus the closing 'e', within the capacity of 64.
        for (int i = 0; i + 1 < word.length(); i++) {
            Key a = kb.getKey(word.charAt(i)), b = kb.getKey(word.charAt(i + 1));
            for (int s = 0; s < 8; s++) {
                // The last argument grows by 15 for each point already added, so the points are
                // evenly spaced.
                p.addPointer(a.getHitBox().centerX() + (b.getHitBox().centerX() - a.getHitBox().centerX()) * s / 8,
                        a.getHitBox().centerY() + (b.getHitBox().centerY() - a.getHitBox().centerY()) * s / 8,
                        0, 15 * p.getPointerSize());
            }
        }
        Key e = kb.getKey('e');
        p.addPointer(e.getHitBox().centerX(), e.getHitBox().centerY(), 0, 15 * p.getPointerSize());
        List<SwipeRules.Cand> c = loaded(() -> TorroLia.decodeSwipe(p, kb, EN, null));
        assertEquals(word, c.get(0).word);
    }

    @Test
    public void whyTagsAContextLiftAndKeepsAMissMarkedWrong() {
        // The tap for "tge" is scored, then rescored with "the" ranked above "tie"; the only tag
        // expected on "the" afterwards is CONTEXT.
        Why.tapScored("tge", "the", 400, 900);
        Why.tapRescored("tge", Arrays.asList(new SuggestedWordInfo("the", "", 900, 0, null, -1, -1),
                new SuggestedWordInfo("tie", "", 500, 0, null, -1, -1)));
        assertArrayEquals(new String[] {WhyRules.CONTEXT}, Why.tags("the"));
        assertTrue(Why.text("the").contains(WhyRules.plain(WhyRules.CONTEXT)));

        EditorInfo field = new EditorInfo();
        field.inputType = InputType.TYPE_CLASS_TEXT;
        Privacy.onStartInput(field);
        Personalisation.setLevel(Personalisation.MYWORDS);
        TorleMex.setOn(app, true);
        // Marking a word wrong needs a plain text field, the MyWords level and TorleMex switched
        // on, all set just above.
        assertTrue(Why.wrong(app, "the", "tge", null, "of", Arrays.asList("the", "tie")));
        File f = Why.flush(app);
        assertTrue(f.isFile());
        assertEquals(1, Why.count(app));
        // Clearing removes the flushed file and brings the count back to zero.
        Why.clear(app);
        assertFalse(f.exists());
        assertEquals(0, Why.count(app));
    }
}
