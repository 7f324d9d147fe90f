package veldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class JTypingTest {
    private static final String MAIN_EN = "src/main/res/raw/main_en.dict";
    private static DictV2 sDict;
    private static JProximity sKeys;

    @BeforeClass
    public static void open() throws Exception {
        sDict = DictV2.open(MAIN_EN, 0, new File(MAIN_EN).length());
        sKeys = JProximity.get(qwerty());
    }

    // Keys of 100 x 150 px, rows shifted by half a key, the space bar below; each 50 x 75 cell of
    // the grid lists the keys less than a key width away.
    private static long qwerty() {
        String[] rows = {"qwertyuiop", "asdfghjkl", "zxcvbnm", " "};
        int[] x = new int[27], y = new int[27], w = new int[27], h = new int[27], code = new int[27];
        int n = 0;
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < rows[r].length(); i++, n++) {
                x[n] = r * 50 + i * 100 + (r == 3 ? 100 : 0);
                y[n] = r * 150;
                w[n] = r == 3 ? 500 : 100;
                h[n] = 150;
                code[n] = rows[r].charAt(i);
            }
        }
        int[] near = new int[20 * 8 * 16];
        for (int cell = 0; cell < 160; cell++) {
            int cx = cell % 20 * 50 + 25, cy = cell / 20 * 75 + 37;
            for (int k = 0, slot = cell * 16; k < n; k++) {
                int dx = Math.max(0, Math.max(x[k] - cx, cx - x[k] - w[k]));
                int dy = Math.max(0, Math.max(y[k] - cy, cy - y[k] - h[k]));
                if (dx * dx + dy * dy < 100 * 100) near[slot++] = code[k];
            }
        }
        return JProximity.create(1000, 600, 20, 8, 100, 150, near, n, x, y, w, h, code, null, null, null);
    }

    // The word typed at its keys' centres; moved[i] = {x, y, code} replaces tap i.
    private static ArrayList<JTyping.Result> type(String word, boolean block, int[]... moved) {
        int[] cps = new int[48], xs = new int[48], ys = new int[48];
        java.util.Arrays.fill(cps, -1);
        for (int i = 0; i < word.length(); i++) {
            int k = sKeys.keyIndexOf(word.charAt(i));
            cps[i] = word.charAt(i);
            xs[i] = sKeys.centerX[k];
            ys[i] = sKeys.centerY[k];
            if (i < moved.length && moved[i] != null) {
                xs[i] = moved[i][0];
                ys[i] = moved[i][1];
                cps[i] = moved[i][2];
            }
        }
        return new JTyping(sDict).getSuggestions(sKeys, cps, xs, ys, word.length(), -1, -1, -1, -1f, block, 1f);
    }

    private static boolean has(ArrayList<JTyping.Result> rs, String word) {
        return rs.stream().anyMatch(r -> r.word.equals(word));
    }

    @Test
    public void misspeltOrMistouchedWordGivesTheIntendedWordFirst() {
        JTyping.Result r = type("helo", true).get(0);
        assertEquals("hello", r.word);
        assertEquals(JTyping.KIND_CORRECTION, r.kind);
        assertTrue(r.confidence > 1000000);
        // The 'e' tap lands on the left edge of 'e', inside 'w'.
        assertEquals("hello", type("hello", true, null, new int[]{190, 75, 'w'}).get(0).word);
    }

    @Test
    public void wordsTypedWithoutSpaceComeBackAsTwoWords() {
        JTyping.Result r = type("ofthe", true).get(0);
        assertEquals("of the", r.word);
        assertEquals(2, r.spaceIndex);
        assertTrue(r.confidence <= 1000000);
    }

    @Test
    public void predictionsFollowTheBigramsOfTheWordBefore() {
        int[] thank = {sDict.getWordId("thank", false), -1, -1};
        JTyping.Result r = JTyping.predictions(sDict, thank, 1, false).get(0);
        assertEquals("you", r.word);
        assertEquals(JTyping.KIND_PREDICTION, r.kind);
    }

    @Test
    public void offensiveWordIsLeftOutWhenBlocking() {
        assertFalse(has(type("damn", true), "damn"));
        assertEquals("damn", type("damn", false).get(0).word);
    }
}
