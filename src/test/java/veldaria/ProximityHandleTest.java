package veldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;

import org.junit.Test;

import java.util.Arrays;

public class ProximityHandleTest {

    @Test
    public void aKeyboardsHandleGivesTheNearestKeysOfATouchFirst() {
        // 1000 x 400: letter keys are 100 x 100; g spans x 450-550 on the row y 100-200.
        Keyboard kb = new Keyboard(new KeyboardId(true), 1000, 400, Keyboard.QWERTY);
        JProximity p = JProximity.get(kb.getProximityInfo().getNativeProximityInfo());
        int[] out = new int[16];
        // Near the right edge of g: g, then h beside it, then v below it.
        p.proximities('g', 540, 150, "de", out, 0);
        assertArrayEquals(new int[] {'g', 'h', 'v'}, Arrays.copyOf(out, 3));
        assertTrue(p.hasSpaceProximity(500, 390));
    }
}
