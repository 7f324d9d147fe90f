/*
 * Loads the shipped English context table and swipe lexicon from their asset files and checks them
 * as the keyboard uses them. One test compares context gains of listed pairs and triples with an
 * unlisted pair. The other decodes straight-line swipe paths drawn over a QWERTY layout.
 */
package torrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nextword.NextWordRules;
import org.junit.Test;

/** The shipped English tables, read as the keyboard reads them. */
public class EnglishTablesTest {

    @Test
    public void contextTableRanksListedPairsAndTriplesAboveUnlisted() throws Exception {
        PairTable t;
        try (FileInputStream in = new FileInputStream("src/main/assets/torrolia/ctx-en.bin")) {
            t = new PairTable(in);
        }
        // "thank you" is a listed pair and "thank they" is not, so the unlisted one scores the
        // fixed unseen-pair gain and ranks below.
        assertTrue(ContextGain.gain(t, null, null, "thank", "you") > ContextGain.gain(t, null, null, "thank", "they"));
        assertEquals(ContextGain.UNSEEN_PAIR, ContextGain.gain(t, null, null, "thank", "they"));
        assertEquals(80, ContextGain.gain(t, null, "one", "of", "the"));
        assertEquals(Integer.valueOf(40), t.pairOrNull("<s>", "I"));
    }

    @Test
    public void lexiconDecodesAPathOverAWordsKeysToThatWord() throws Exception {
        NextWordRules.Flat flat = new NextWordRules.Flat(ByteBuffer.wrap(
                Files.readAllBytes(Paths.get("src/main/assets/torrolia/lex-en.bin"))));
        // A 1000 x 600 QWERTY board; key centres are then divided by the most common key width and
        // height, so neighbouring letter keys sit about one unit apart.
        Keyboard kb = new Keyboard(new KeyboardId(true), 1000, 600, Keyboard.QWERTY);
        double kw = kb.mMostCommonKeyWidth, kh = kb.mMostCommonKeyHeight;
        char[] keys = new char[26];
        double[] x = new double[26], y = new double[26];
        for (int i = 0; i < 26; i++) {
            Key k = kb.getKey('a' + i);
            keys[i] = (char) ('a' + i);
            x[i] = (k.getX() + k.getWidth() / 2.0) / kw;
            y[i] = (k.getY() + k.getHeight() / 2.0) / kh;
        }
        SwipeRules rules = new SwipeRules(flat, "", new SwipeRules.Params(), SwipeRules.qwerty())
                .withSameLetters(new SwipeRules.Layout(keys, x, y));
        for (String word : new String[] {"great", "people", "thanks"}) {
            List<double[]> path = new ArrayList<>();
            for (int i = 0; i + 1 < word.length(); i++) {
                int a = word.charAt(i) - 'a', b = word.charAt(i + 1) - 'a';
                // Eight points per letter pair, each an eighth further from key a's centre toward
                // key b's; b's own centre opens the next pair, and the last key's centre is added
                // alone, so "people" gives 5 x 8 + 1 = 41 points.
                for (int s = 0; s < 8; s++) path.add(new double[] {x[a] + (x[b] - x[a]) * s / 8,
                        y[a] + (y[b] - y[a]) * s / 8});
            }
            int last = word.charAt(word.length() - 1) - 'a';
            path.add(new double[] {x[last], y[last]});
            double[] px = new double[path.size()], py = new double[path.size()], ts = new double[path.size()];
            for (int i = 0; i < px.length; i++) {
                px[i] = path.get(i)[0];
                py[i] = path.get(i)[1];
                // Timestamps 15 apart, so the 41 points of "people" span 0 to 600.
                ts[i] = 15 * i;
            }
            // The test passes only when the swiped word is the first candidate; kh / kw is this
            // layout's key height-to-width ratio.
            assertEquals(word, rules.decode(px, py, ts, kh / kw, 5).get(0).word);
        }
    }
}
