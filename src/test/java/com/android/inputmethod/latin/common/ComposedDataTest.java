/*
 * Checks that copying a typed word's code points into a buffer drops trailing apostrophes, counts
 * an emoji as one code point, and returns -1 when the word does not fit.
 */
package com.android.inputmethod.latin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ComposedDataTest {

    private static int copy(String typed, int[] out) {
        return new ComposedData(new InputPointers(4), false, typed)
                .copyCodePointsExceptTrailingSingleQuotesAndReturnCodePointCount(out);
    }

    @Test
    public void copiesCodePointsWithoutTrailingQuotes() {
        int[] out = new int[4];
        assertEquals(3, copy("a😀b''", out));
        // Only three slots are written, so the fourth keeps the array's initial zero.
        assertArrayEquals(new int[] {'a', 0x1F600, 'b', 0}, out);
        // An inner apostrophe stays; a word longer than the buffer gives -1.
        assertEquals(4, copy("it's'", Arrays.copyOf(out, 4)));
        assertEquals(-1, copy("cannot", out));
    }
}
