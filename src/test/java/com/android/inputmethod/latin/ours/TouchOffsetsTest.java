/*
 * Tests how per-key touch offsets are learned from taps placed a set fraction of a key width off
 * centre. Staged touches count only once their word is committed and matches. The store survives a
 * reload and is deleted by clear. The shift applied to a touch scales with the T1 test strength.
 * Each test starts with MyWords learning, a plain text field, and empty offset and test stores.
 */
package com.android.inputmethod.latin.ours;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TouchOffsetsTest {
    static {
        System.setProperty("ours.fixce.unlocked", "1");   // OursCe ready from the start
    }

    // Letter keys 100 px wide and 100 px tall.
    private final Keyboard mKb = new Keyboard(new KeyboardId(true), 1000, 400, Keyboard.QWERTY);
    /**
     * Files directory from OursCe, where touch_offsets.bin and the ABTests file are written.
     */
    private File mDir;

    @Before
    public void setUp() {
        // The first unlock, which resets the stores, is handled before the test sets them up.
        OursCe.ensure(RuntimeEnvironment.getApplication());
        Personalisation.setLevel(Personalisation.MYWORDS);
        mDir = OursCe.ceFilesDir(RuntimeEnvironment.getApplication());
        mDir.mkdirs();
        final EditorInfo field = new EditorInfo();
        field.inputType = InputType.TYPE_CLASS_TEXT;
        Privacy.onStartInput(field);
        TouchOffsets.setEnabled(true);
        TouchOffsets.clear();
        ABTests.clear();
    }

    /** Taps each letter of word dx key widths right of its key's centre. */
    private void tap(String word, double dx) {
        for (char c : word.toCharArray()) {
            final Key k = mKb.getKey(c);
            // x is the key's left edge plus (0.5 + dx) key widths, rounded: with dx 0.3 on a 100
            // px key that is 80 px in, 30 px right of centre; y is the key's vertical centre.
            TouchOffsets.touched(mKb, k, (int) Math.round(k.getX() + k.getWidth() * (0.5 + dx)),
                    k.getY() + k.getHeight() / 2, TouchOffsets.TAP);
        }
    }

    @Test
    public void committedTapsMoveTheirKeysAndStagedTouchesWaitForTheirWord() {
        tap("test", 0.3);
        TouchOffsets.committed("test");
        // Offsets are stored in key widths, not pixels; "test" has two t taps, hence the count
        // 2.0.
        assertEquals(0.3, TouchOffsets.map().tap['t' - 'a'][0], 1e-9);
        assertEquals(0, TouchOffsets.map().tap['t' - 'a'][1], 1e-9);
        assertTrue(TouchOffsets.describe(), TouchOffsets.describe().contains(
                "t taps: long x +0.30, y +0.00 (fading count 2.0), since 2"));

        // Dropped while staged, or taps that do not match the committed word: nothing learned.
        tap("test", -0.3);
        // Taps dropped before a commit teach nothing; the commit that follows finds no staged
        // taps.
        TouchOffsets.forgetPending();
        TouchOffsets.committed("test");
        // Five taps do not line up with the four letters of "test", so this commit teaches nothing
        // either.
        tap("tesst", -0.3);
        TouchOffsets.committed("test");
        assertEquals(2.0, TouchOffsets.map().tapCount['t' - 'a'], 1e-9);
    }

    @Test
    public void theStoreReadsBackAfterTheCeResetAndClearDeletesIt() {
        tap("kit", 0.2);
        TouchOffsets.committed("kit");
        TouchOffsets.save();
        // The reset reads the saved store back, so the values checked below come from the file.
        TouchOffsets.oursCeReset();
        assertEquals(1.0, TouchOffsets.map().tapCount['k' - 'a'], 1e-9);
        assertEquals(0.2, TouchOffsets.map().tap['k' - 'a'][0], 1e-9);

        TouchOffsets.clear();
        assertFalse(new File(mDir, "touch_offsets.bin").exists());
        assertEquals(0, TouchOffsets.map().tapCount['k' - 'a'], 0);
        assertEquals("", TouchOffsets.describe());
    }

    @Test
    public void theAppliedShiftScalesWithT1Strength() throws Exception {
        tap("were", 0.3);
        TouchOffsets.committed("were");
        final Key e = mKb.getKey('e');
        final int x = e.getX() + 80, y = e.getY() + 50;   // where this user's e lands
        // At full strength the learned 0.3 key widths on a 100 px key give a shift of 30 px in x
        // and none in y.
        assertArrayEquals(new int[] {30, 0}, TouchOffsets.shift(mKb, x, y, TouchOffsets.TAP));

        // The T1 arm 1 (share 0.5) as ABTests stores it.
        Files.write(new File(mDir, ABTests.FILE).toPath(),
                "abtests 1\nt1 1 1 0 0 0 0 0 0 0 0 0 0 0 0\n".getBytes(StandardCharsets.US_ASCII));
        ABTests.oursCeReset();
        assertEquals(0.5, ABTests.t1Strength(), 0);
        // At strength 0.5 the same offset gives 0.3 × 100 × 0.5 = 15 px.
        assertArrayEquals(new int[] {15, 0}, TouchOffsets.shift(mKb, x, y, TouchOffsets.TAP));
    }
}
