/*
 * Stores one n-gram whose previous words are given nearest first, then checks that the same order
 * finds it and that an unrecorded pair gives -1.
 */
package veldaria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JMemDictTest {
    @Test
    public void ngramContextKeepsTheTypingOrder() {
        JMemDict m = new JMemDict(null);
        for (String w : new String[]{"x", "y", "z"}) m.addUnigram(w, 100, false, false);
        // "x y z": the previous words nearest first.
        m.addNgram(new String[]{"y", "x"}, 2, "z", 200);
        DictV2 d = m.dict();
        int x = d.getWordId("x", false), y = d.getWordId("y", false), z = d.getWordId("z", false);
        // The trailing 2 matches the two previous ids passed, as the 1 below matches one.
        assertEquals(200, d.probabilityInContext(z, new int[]{y, x}, 2));
        // "x" never came after "y".
        assertEquals(-1, d.probabilityInContext(x, new int[]{y}, 1));
    }
}
