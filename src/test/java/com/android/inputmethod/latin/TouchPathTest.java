/*
 * Robolectric tests that drive the keyboard through Typist, which starts LatinIME on an EditText,
 * lays out its input view and dispatches MotionEvents at positions computed from key bounds. Each
 * test then checks the field's text, the suggestion strip, or a stroke caught by a PointerTracker
 * listener. Every test builds its own Typist, so each one starts from an empty field.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.InputType;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.PointerTracker;
import com.android.inputmethod.latin.common.InputPointers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The touch path as it runs: where on a key a finger lands, slides, and strokes off the keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class TouchPathTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    @Test
    public void theTouchScoreFollowsWhereTheKeyWasHit() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("i saw hid ");
        assertEquals("I saw hid ", typist.text());
        // d hit at its edge beside s: the touches and the words around make it "his".
        typist.type("i saw hi");
        // The offset is in key widths: x = key.getX() + width * (0.5 - 0.45), which is 5% of the
        // width in from d's left edge, at its vertical centre.
        typist.tap(Typist.keyNamed("d"), -0.45f, 0);
        typist.type(" ");
        // The first "hid", typed at key centres, stays as typed. Only the edge touch turns the
        // second one into "his".
        assertEquals("I saw hid I saw his ", typist.text());
    }

    @Test
    public void theTouchReRankTakesAChatWordOneKeyAwayWhereTheTouchScoreKeepsTheTyped()
            throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("so hry ");
        // "hry" is one key away from "hey", and the committed word is the one the re-rank prefers.
        assertEquals("so hey ", typist.text());
    }

    @Test
    public void aMissingSpaceIsSplitOnlyWhereTheTouchesAndPairsAllowIt() throws Exception {
        final Typist typist = new Typist(TEXT);
        typist.type("ofnthe pizza, i am goin ");
        // Here "ofnthe" is split into "of the", and "goin" is completed at the space.
        assertEquals("of the pizza, I am going ", typist.text());
    }

    @Test
    public void tapsThatSlipOntoEdgeKeysTypeTheLetterMeant() throws Exception {
        final Typist typist = new Typist(TEXT);
        // Shift's upper band, under a: its capital is the a meant.
        typist.type("th");
        // This lands at 0.6 of shift's width and 0.1 of its height from the top.
        typist.tap(Typist.keyNamed("shift"), 0.1f, -0.4f);
        typist.type("t ");
        // Delete at its wall beside m took the m: the word is mended at the space.
        typist.type("fro");
        // This lands at 0.1 of delete's width from its left edge.
        typist.tap(Typist.keyNamed("del"), -0.4f, 0);
        // Before the space, the tap has acted as a plain delete of the o.
        assertEquals("that fr", typist.text());
        typist.type(" ");
        assertEquals("that from ", typist.text());
        // The period's upper band, under m, types m; the word with its period goes on the strip.
        typist.type("fro");
        // This lands at 0.15 of the period key's height from its top, horizontally centred.
        typist.tap(Typist.keyNamed("."), 0, -0.35f);
        assertEquals("that from from", typist.text());
        // The strip text is the failure message, so a failing pick shows what the strip held.
        assertTrue(typist.strip(), typist.pick("fro."));
        assertEquals("that from fro. ", typist.text());
        // The emoji key's upper band, under x.
        typist.type("ne");
        // This lands at 0.8 of the width and 0.1 of the height.
        typist.tap(Typist.keyNamed("emoji"), 0.3f, -0.4f);
        typist.type("t ");
        assertEquals("that from fro. next ", typist.text());
    }

    @Test
    public void spaceSlidesTheCursorAndDeleteReleasedElsewhereDeletes() throws Exception {
        final Typist typist = new Typist(TEXT);
        // Nothing to move through: nothing happens.
        typist.slideSpace(-2);
        assertEquals("", typist.text());
        typist.type("hello world");
        // Moving five characters left from the end of "hello world" (offset 11) puts the cursor at
        // 6, before "world".
        typist.slideSpace(-5);
        typist.type("big ");
        assertEquals("hello big world", typist.text());
        // After "big " the cursor is at 10. Three to the right puts it at 13, after "wor".
        typist.slideSpace(3);
        // The press starts on delete, slides in five moves onto m and lifts there. The result is
        // still one deletion before the cursor (the r at 12), not an m.
        typist.press(Typist.keyNamed("del"), Typist.keyNamed("m"));
        assertEquals("hello big wold", typist.text());
        assertEquals(12, typist.field.getSelectionStart());
    }

    @Test
    public void aCaseCopyLeavesTheStripsFirstSlots() throws Exception {
        // This is committed before the Typist is built, so the keyboard starts with autocorrection
        // off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_auto_correction", false).commit();
        final Typist typist = new Typist(TEXT);
        typist.type("so i");
        // Typist.strip() joins slots with " | ", so this checks that the first two slots are not
        // the typed "i" followed by its capital.
        assertFalse(typist.strip(), typist.strip().startsWith("i | I"));
    }

    @Test
    public void aStrokeStartingBesideTheKeysStartsOnTheNearestLetter() throws Exception {
        // The Typist is built only so that KeyboardSwitcher holds a laid-out keyboard with key
        // positions.
        new Typist(TEXT);
        // A one-element array lets the anonymous listener hand back the stroke it receives.
        final InputPointers[] got = new InputPointers[1];
        final PointerTracker tracker = new PointerTracker(0, new PointerTracker.Listener() {
            @Override public void onCodeInput(int code, int x, int y) {}
            @Override public void onGestureInput(InputPointers stroke) { got[0] = stroke; }
            @Override public void onRepeatKey(int code, int x, int y) {}
            @Override public void onLongPressSpace() {}
            @Override public void onMoveCursorBySlide(int step) {}
            @Override public void onEndCursorSlide() {}
        });
        final Key a = Typist.keyNamed("a");
        final Key t = Typist.keyNamed("t");
        final int y = a.getY() + a.getHeight() / 2;
        // The finger goes down 12 pixels left of a's left edge, outside the key, at a's vertical
        // centre.
        tracker.onDown(KeyboardSwitcher.getInstance().getKeyboard(), a.getX() - 12, y, 0);
        tracker.onMove(t.getX(), t.getY() + 10, 30);
        tracker.onUp(t.getX() + 5, t.getY() + 10, 60);
        // The stroke's first x must have been moved at least a quarter of a's width into the key,
        // while its y stays unchanged.
        assertTrue(got[0].getXCoordinates()[0] >= a.getX() + a.getWidth() / 4);
        assertEquals(y, got[0].getYCoordinates()[0]);
    }
}
