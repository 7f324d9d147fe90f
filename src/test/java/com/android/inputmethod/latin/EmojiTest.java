package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.inputmethod.keyboard.EmojiPanel;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.ours.EmojiDial;
import com.android.inputmethod.latin.ours.EmojiSuggest;
import com.android.inputmethod.latin.ours.Personalisation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Emoji as the keyboard offers them: on the strip after words and smileys, and on the panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final String MOON = "\uD83C\uDF19";
    private static final String SMILE = "\uD83D\uDE0A";
    private static final String SLIGHT_SMILE = "\uD83D\uDE42";
    private static final String COOL = "\uD83D\uDE0E";
    private static final String FIRE = "\uD83D\uDD25";
    private static final String GRIN = "\uD83D\uDE03";
    private static final String HEART = "\u2764\uFE0F";

    /** The emoji tables load in the background. */
    private static Typist typist() throws Exception {
        final Typist typist = new Typist(TEXT);
        for (int i = 0; i < 200 && (ReflectionHelpers.getStaticField(EmojiSuggest.class, "sCommon")
                == null || ReflectionHelpers.getStaticField(EmojiSuggest.class, "sSmileys")
                == null); i++) {
            Thread.sleep(25);
        }
        return typist;
    }

    @Test
    public void anEmojiAfterAWordFollowsItOrTakesItsPlaceAndIsOfferedAgain() throws Exception {
        final Typist typist = typist();
        // The phrase's emoji does not stand for "night": the word stays as typed before it.
        typist.type("good night");
        assertTrue(typist.strip(), typist.pick(MOON));
        assertEquals("good night" + MOON, typist.text());
        // The same emoji again, for as long as the text ends with it.
        assertTrue(typist.strip(), typist.pick(MOON));
        assertEquals("good night" + MOON + MOON, typist.text());
        // An emoji that stands for the word takes its place, typed or committed.
        typist.type(" happy");
        assertTrue(typist.strip(), typist.pick(SMILE));
        assertEquals("good night" + MOON + MOON + " " + SMILE, typist.text());
        typist.type(" happy ");
        assertTrue(typist.strip(), typist.pick(SMILE));
        assertEquals("good night" + MOON + MOON + " " + SMILE + " " + SMILE, typist.text());
    }

    @Test
    public void aTypedSmileyIsOfferedAsItsEmojiAndItsLetterIsNotCorrected() throws Exception {
        final Typist typist = typist();
        typist.type("so ");
        typist.tap(Typist.keyFor(Keyboard.CODE_SYMBOLS));
        typist.type(":)");
        assertTrue(typist.strip(), typist.pick(SLIGHT_SMILE));
        assertEquals("so " + SLIGHT_SMILE, typist.text());
        // "B" alone would become "Be"; the ")" that makes it a smiley keeps it.
        typist.tap(Typist.keyFor(Keyboard.CODE_SYMBOLS));
        typist.type(" B");
        typist.tap(Typist.keyFor(Keyboard.CODE_SYMBOLS));
        typist.type(")");
        assertEquals("so " + SLIGHT_SMILE + " B)", typist.text());
        assertTrue(typist.strip(), typist.pick(COOL));
        assertEquals("so " + SLIGHT_SMILE + " " + COOL, typist.text());
    }

    @Test
    public void theEmojiKeyOpensThePanelAndItsPicksAreKeptAsRecentOnlyWhileLearning()
            throws Exception {
        for (final boolean learning : new boolean[] {false, true}) {
            if (learning) assertTrue(Personalisation.turnOn());
            Typist typist = typist();
            typist.type("haha");
            typist.tap(Typist.keyFor(-11));
            assertEquals(View.GONE, KeyboardSwitcher.getInstance().getKeyboardView().getVisibility());
            find(typist.inputView, HEART).performClick();
            final double dial = EmojiDial.value();
            find(typist.inputView, FIRE).performClick();
            typist.idle(150);
            assertEquals("haha" + FIRE, typist.text());
            // The pick counts once on the emoji dial, which reads 1.0 while learning is off.
            assertEquals(learning ? 1 : 0, EmojiDial.value() - dial, 0.25);
            find(typist.inputView, EmojiPanel.LETTERS).performClick();
            assertEquals(View.VISIBLE, KeyboardSwitcher.getInstance().getKeyboardView().getVisibility());
            // A new keyboard opens its panel on the recents page, which the pick is on.
            typist.close();
            typist = typist();
            typist.tap(Typist.keyFor(-11));
            assertEquals(learning, find(typist.inputView, FIRE) != null);
            assertEquals(learning, find(typist.inputView, GRIN) == null);
            typist.close();
        }
    }

    @Test
    public void aGestureWordStaysOffTheStripWhereItsEmojiShows() throws Exception {
        final Typist typist = typist();
        Typist.awaitLexicon();
        typist.type("I ");
        assertTrue(typist.swipe("love"));
        assertEquals("I love", typist.text());
        assertFalse(typist.strip(), typist.strip().startsWith("love"));
        assertTrue(typist.strip(), typist.strip().endsWith(HEART));
    }

    /** The visible view showing the text, or null. */
    private static TextView find(final View view, final String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            final TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
