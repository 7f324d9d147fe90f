package melvalia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MelvaLiaTest {

    private final MelvaLia mThai = new MelvaLia(
            new String[] {"\u0e44\u0e1b", "\u0e44\u0e2b\u0e19", "\u0e08\u0e30", "\u0e44\u0e01\u0e48"},
            new long[] {50, 30, 40, 5});

    @Test
    public void lastWordStartsAfterTheKnownWords() {
        // "จะไป" + "ไหน": the last word starts at 4.
        assertEquals(4, mThai.startOfLastWord("\u0e08\u0e30\u0e44\u0e1b\u0e44\u0e2b\u0e19"));
    }

    @Test
    public void aWordStillBeingTypedIsPricedByItsPrefix() {
        // "จะไป" + "ไห" (an unfinished "ไหน") keeps the unfinished piece as the last word.
        assertEquals(4, mThai.startOfLastWord("\u0e08\u0e30\u0e44\u0e1b\u0e44\u0e2b"));
        assertEquals(0, mThai.startOfLastWord(""));
    }
}
