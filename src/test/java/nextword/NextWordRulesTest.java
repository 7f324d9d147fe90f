/*
 * Tests NextWordRules and its Flat format. A Writer's sections read back through Flat by name, and
 * the binary searches over words and int keys are checked. The shipped English table must match
 * what the builder makes of its text source. Listed continuations must outrank unlisted ones, and
 * a save to text must load back to the same predictions. Most tests load nwp-en.bin through
 * shipped(), so they depend on the asset files being reachable from the working directory.
 */
package nextword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import torrolia.ContextGain;

public class NextWordRulesTest {

    /**
     * A relative path, resolved against the working directory, so the tests must run where this
     * path exists.
     */
    private static final String DIR = "src/main/assets/nextword/";

    /**
     * Reads the whole binary into a fresh buffer on each call, so no two tests share one
     * NextWordRules.
     */
    private static NextWordRules shipped() throws IOException {
        return new NextWordRules(new NextWordRules.Flat(
                ByteBuffer.wrap(Files.readAllBytes(Paths.get(DIR + "nwp-en.bin")))));
    }

    @Test
    public void writerBytesReadBackThroughFlat() throws IOException {
        // The empty string is kept as a fourth word, so the search loop below must also find a
        // zero-length entry.
        List<String> words = Arrays.asList("pear", "apple", "fig", "");
        // The values include a negative, one past 16 bits, a char of 0xFFFF and Long.MIN_VALUE.
        // longs is given a limit of 2 below its three values, and that limit is read back.
        NextWordRules.Flat.Writer w = new NextWordRules.Flat.Writer()
                .words("p.w", words)
                .column("c", new int[] { -5, 70000, 3 })
                .column("small", new int[] { 1000, 1300 })
                .ints("i", new int[] { -3, 0, 9 })
                .chars("h", new char[] { 'a', 0xFFFF })
                .longs("l", new long[] { Long.MIN_VALUE, 7, 8 }, 2);
        NextWordRules.Flat f = new NextWordRules.Flat(ByteBuffer.wrap(w.toBytes()));
        NextWordRules.Flat.Words fw = f.words("p.w");
        assertEquals(4, fw.size());
        assertEquals("fig", fw.get(2));
        // Writing words "p.w" also creates a companion section "p.w.o", which has() must find.
        assertTrue(f.has("p.w.o"));
        assertEquals(70000, f.column("c").get(1));
        assertEquals(-5, f.column("c").get(0));
        assertEquals(1300, f.column("small").get(1));
        assertEquals(-3, f.ints("i").get(0));
        assertEquals(0xFFFF, f.chars("h").get(1));
        assertEquals(2, f.longs("l").limit());
        assertEquals(Long.MIN_VALUE, f.longs("l").get(0));

        // order(words) gives a column that search walks in sorted order; the loop checks that
        // order.get on search's result gives each word's id back.
        NextWordRules.Flat.Column order = new NextWordRules.Flat.Writer()
                .column("o", NextWordRules.Flat.Writer.order(words)).toFlat().column("o");
        for (int id = 0; id < words.size(); id++)
            assertEquals(id, order.get(NextWordRules.search(fw, order, words.get(id))));
        // "banana" falls between the stored words and "zz" after all of them; both must give a
        // negative result.
        assertTrue(NextWordRules.search(fw, order, "banana") < 0);
        assertTrue(NextWordRules.search(fw, order, "zz") < 0);
        NextWordRules.Flat.Words sorted = new NextWordRules.Flat.Writer()
                .words("s", Arrays.asList("a", "b", "c")).toFlat().words("s");
        // With a null order the words are searched as stored, so they must already be sorted: "c"
        // is at index 2, and "bb", between "b" and "c", is absent.
        assertEquals(2, NextWordRules.search(sorted, (IntBuffer) null, "c"));
        assertTrue(NextWordRules.search(sorted, (IntBuffer) null, "bb") < 0);
        // Signed order: a key with the top bit set sorts first.
        IntBuffer keys = IntBuffer.wrap(new int[] { 0x80000001, 5, 0x10000 });
        assertEquals(0, NextWordRules.search(keys, 0x80000001));
        assertEquals(2, NextWordRules.search(keys, 0x10000));
        assertTrue(NextWordRules.search(keys, 6) < 0);

        // A name never written, including an ".o" companion that ints does not create, must throw
        // IOException rather than return an empty view.
        for (String missing : new String[] { "x", "i.o" }) {
            try {
                f.ints(missing);
                fail(missing);
            } catch (IOException expected) {
            }
        }
        try {
            // A buffer that does not start with the expected header must be refused.
            new NextWordRules.Flat(ByteBuffer.wrap("SSP1....".getBytes(StandardCharsets.US_ASCII)));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void shippedTablePredictsListedWordsInOrder() throws IOException {
        // The shipped binary is what the builder makes of the text beside it.
        try (InputStream in = new FileInputStream(DIR + "nwp-en.tsv")) {
            assertArrayEquals(NextWordRules.table(in).toBytes(),
                    Files.readAllBytes(Paths.get(DIR + "nwp-en.bin")));
        }
        NextWordRules r = shipped();
        // The context is given as "The", yet the predictions come back in lower case, in the
        // listed order.
        assertEquals(Arrays.asList("world", "year", "day", "week", "time"), r.predict(null, "of", "The", 5));
        assertEquals(Arrays.asList("i", "the", "it"), r.predict(null, null, "<s>", 3));
        // A three-word context, starting at the sentence mark, still puts "you" first.
        assertEquals("you", r.predict("<s>", "how", "are", 8).get(0));
        // An unknown word falls back to the common words.
        assertEquals(Arrays.asList("the", "of"), r.predict(null, null, "zebra", 2));

        // A gap table lifts a candidate that w1 sits well before: "of [the] year".
        r.setGap(new GapTriples(new ByteArrayInputStream(
                "of year\t10\tthe:10\n".getBytes(StandardCharsets.UTF_8))));
        // Without a gap table "world" led after "of the"; the single gap row for "of … year" with
        // "the" between moves "year" to the front.
        assertEquals("year", r.predict(null, "of", "the", 5).get(0));
    }

    @Test
    public void listedContinuationOutranksUnlisted() throws IOException {
        NextWordRules r = shipped();
        // Each pair compares a listed continuation with an unlisted one through logProb, lists,
        // contextGainBytes (positive versus negative) and ContextGain.gain.
        assertTrue(r.logProb("of", "the", "world") > r.logProb("of", "the", "is"));
        assertTrue(r.logProb(null, "the", "first") > r.logProb(null, "the", "is"));
        assertTrue(r.lists("of", "the", "world"));
        assertFalse(r.lists(null, "the", "is"));
        assertTrue(r.contextGainBytes("of", "the", "world") > 0);
        assertTrue(r.contextGainBytes("of", "the", "is") < 0);
        assertTrue(ContextGain.gain(null, r, "of", "the", "world")
                > ContextGain.gain(null, r, "of", "the", "is"));
        // "the" is one of the fallback common words; "world" is not.
        assertTrue(r.isCommon("the"));
        assertFalse(r.isCommon("world"));
    }

    @Test
    public void savedTextReadsBackToSamePredictions() throws IOException {
        NextWordRules r = shipped();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // save writes a text form, and the stream constructor parses it back. The contexts
        // compared cover the sentence start, a listed pair, a start-mark context and an unknown
        // word.
        r.save(out);
        NextWordRules back = new NextWordRules(new ByteArrayInputStream(out.toByteArray()));
        for (String[] c : new String[][] { { null, "<s>" }, { "of", "the" }, { "<s>", "i" }, { null, "zebra" } })
            assertEquals(r.predict(null, c[0], c[1], 8), back.predict(null, c[0], c[1], 8));
        // A delta of 0 demands the exact same log probability after the round trip.
        assertEquals(r.logProb("in", "the", "world"), back.logProb("in", "the", "world"), 0);
    }
}
