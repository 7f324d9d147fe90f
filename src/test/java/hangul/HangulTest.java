/*
 * Tests the Hangul round trip and its pass-through rules. decompose splits syllables into the jamo
 * keys typed, and compose builds them back. HangulDict.keys decomposes only for the Korean locale,
 * and text that is not Hangul comes through both ways unchanged.
 */
package hangul;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class HangulTest {

    @Test
    public void syllablesSplitIntoTheJamoTypedAndComposeBack() {
        // Compound vowel (왜, 의) and compound finals (닭, 값) split into single keys.
        assertEquals("ㅇㅗㅐㄷㅏㄹㄱㅇㅡㅣ ㄱㅏㅂㅅ", Hangul.decompose("왜닭의 값"));
        // The samples mix spaces, punctuation and bare jamo, so compose must rebuild syllables and
        // leave everything else as it is.
        for (String text : new String[] {"한국어 키보드", "닭이 달기 각사 넋", "ㅋㅋ 왜요?"}) {
            assertEquals(text, Hangul.compose(Hangul.decompose(text)));
        }
        assertEquals("ㄱㅏㅂㅅ", HangulDict.keys(Locale.KOREAN, "값"));
    }

    @Test
    public void otherTextPassesThrough() {
        String other = "Don't café, naïve 😀 ok";
        assertEquals(other, Hangul.decompose(other));
        assertEquals(other, Hangul.compose(other));
        // With an English locale the Hangul word comes back as it was given.
        assertEquals("값", HangulDict.keys(Locale.ENGLISH, "값"));
    }
}
