package nextword;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Skipped (gap) context: for a left and a right word, the words seen in
 * the gap between them and how often.
 * 
 * The table is built from lines of text into flat columns, or read from
 * such columns.
 */
public final class GapTriples {

	public static final int GAP_CANDS = 8;

	public static final double GAP_WEIGHT = 0.3;

    private Map<String, Integer> ids = new HashMap<>();
	private final ArrayList<String> vocab = new ArrayList<>();

	private NextWordRules.Flat.Words words;

    // Word indices in the alphabetical order of the words, for search.
    private NextWordRules.Flat.Column wordOrder;

	private IntBuffer keys;

	private NextWordRules.Flat.Column totals;

	private IntBuffer start;
	private CharBuffer word;
	private NextWordRules.Flat.Column count;

	private final ToIntFunction<String> key1;

	/**
	 * Assembles gap-separated trigrams into the file format.
     * @param stream lines of left right <TAB> total <TAB> word:count word:count ...
     * @param key1 numbers the right field, or null to number it as a word
     * @param out receives the columns
     * @param columnPrefix prefix of the column names; when null, the table is
     *   also read back from out
	 */
	GapTriples(InputStream stream, ToIntFunction<String> key1, NextWordRules.Flat.Writer out, String columnPrefix) throws IOException {
        this.key1 = key1;
		BufferedReader lines = new BufferedReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8), 1 << 16);
        // Per line: the key in the high half and the line number in the low half
        long[] keys = new long[1 << 16];
        int[] totals = new int[1 << 16];
        int[] keyEnd = new int[1 + (1 << 16)];
        char[] cands = new char[1 << 18];
        int[] candCounts = new int[1 << 18];

        String line;
        int n = 0; // lines kept
        int m = 0; // gap words kept
		while (null != (line = lines.readLine())) {
			if (line.isEmpty() || line.charAt(0) == '#') continue;

			int sep0 = line.indexOf('\t');
			int sep1 = line.indexOf('\t', 1 + sep0);
			int sep2 = line.indexOf(' ');
			// The first space must fall in the first field: it splits left from right, and the
			// right word may then contain spaces.
			if (sep0 < 0 || sep1 < 0 || sep2 < 0 || sep2 > sep0) continue;

            // Grows before line n is stored; keyEnd stays at least one longer than keys, so
            // keyEnd[n] after the loop always fits.
            if (2 + n > keys.length) {
                keys = Arrays.copyOf(keys, keys.length * 2);
                totals = Arrays.copyOf(totals, totals.length * 2);
                keyEnd = Arrays.copyOf(keyEnd, keyEnd.length * 2 + 1);
            }

     		// key = left word << 16 | right word (or its key1)
			String word = line.substring(1 + sep2, sep0);
			// The right word is numbered before the left. With key1, the right field never enters
			// the vocabulary, and values beyond 16 bits drop the line.
			int g = key1 == null ? wordId(word) : key1.applyAsInt(word);
            if (g < 0 || g > 0xffff) continue;
			keys[n] = (long)(g | wordId(line.substring(0, sep2)) << 16) << 32 | n;

			// A non-numeric total or count throws and ends the whole build.
			totals[n] = Integer.parseInt(line.substring(1 + sep0, sep1));

            // start of each label equals end of the previous
            keyEnd[n] = m;

            for (String wc : line.substring(1 + sep1).split(" ")) {
                // The count follows the last colon, so a word may contain colons; items with no
                // colon or an empty word, as from doubled spaces, are skipped.
                int sep = wc.lastIndexOf(':');
                if (sep <= 0) continue;
                if (m + 1 > cands.length) {
                    cands = Arrays.copyOf(cands, cands.length * 2);
                    candCounts = Arrays.copyOf(candCounts, candCounts.length * 2);
                }
				// wordId stays within 0..0xffff, so the cast keeps the whole id.
				cands[m] = (char)wordId(wc.substring(0, sep));
				candCounts[m] = Integer.parseInt(wc.substring(1 + sep));
				++m;
			}
			++n;
		}
        keyEnd[n] = m;

        long[] key_order = Arrays.copyOf(keys, n);
        // This orders lines by key, then by line number, so lines with equal keys keep their input
        // order.
        Arrays.sort(key_order);
        int[] key_ids = new int[n];
        int[] key_totals = new int[n];
        int[] key_start = new int[1 + n];
        char[] cand_word = new char[m];
        int[] cand_count = new int[m];

        int p = 0;
        for (int i = 0; i < n; ++i) {
            int g = (int)key_order[i];
            key_ids[i] = (int)(key_order[i] >>> 32);
            key_totals[i] = totals[g];
            key_start[i] = p;
            // The candidates of input line g lie from keyEnd[g] up to keyEnd[g + 1].
            for (int j = keyEnd[g]; j < keyEnd[g + 1]; ++j) {
                cand_word[p] = cands[j];
                cand_count[p] = candCounts[j];
                ++p;
            }
        }
        // key_start gets one more entry than the keys, so key i's candidates run from key_start[i]
        // to key_start[i + 1].
        key_start[n] = p;

		String prefix = columnPrefix == null ? "" : columnPrefix;
		out.words(prefix + "w", vocab)
            .column(prefix + "wo", NextWordRules.Flat.Writer.order(vocab))
            .ints(prefix + "k", key_ids)
			.column(prefix + "n", key_totals)
			.ints(prefix + "s", key_start)
			.chars(prefix + "e", cand_word)
            .column(prefix + "c", cand_count);

        // After this, wordId can no longer be called; the builder is one-shot.
        this.ids = null;
        this.vocab.clear();

        // With a prefix, the fields stay unset and this object only fills out.
        if (columnPrefix == null) read(out.toFlat(), "");
    }

	/** Reads a table written with the given column prefix. */
	public GapTriples(NextWordRules.Flat file, String columnPrefix) throws IOException {
        this.key1 = null;
        this.ids = null;
        read(file, columnPrefix);
	}

    public GapTriples(InputStream lines) throws IOException {
		this(lines, null);
	}

    private void read(NextWordRules.Flat file, String columnPrefix) throws IOException {
        words = file.words(columnPrefix + "w");
        wordOrder = file.column(columnPrefix + "wo");
		keys = file.ints(columnPrefix + "k");
        totals = file.column(columnPrefix + "n");
        start = file.ints(columnPrefix + "s");
        word = file.chars(columnPrefix + "e");
        count = file.column(columnPrefix + "c");
	}

	/** Builds the columns of the gap table from the lines. */
	public static NextWordRules.Flat.Writer table(InputStream lines) throws IOException {
		NextWordRules.Flat.Writer table = new NextWordRules.Flat.Writer();
		new GapTriples(lines, null, table, "");
		return table;
	}

	/**
	 * Assembles gap-separated trigrams into the file format, and reads.
     * @param lines left right <TAB> total <TAB> word:count word:count ...
     * @param key1 numbers the right field, or null to number it as a word
	 */
	GapTriples(InputStream lines, ToIntFunction<String> key1) throws IOException {
		this(lines, key1, new NextWordRules.Flat.Writer(), null);
    }

    private int wordId(String word) {
        Integer id = ids.get(word);
        if (id != null)
            return id;
        if (vocab.size() > 0xffff) throw new IllegalStateException("gap table has too many words");
        ids.put(word, vocab.size());
        vocab.add(word);
        return vocab.size() - 1;
    }

	private int find(String word) {
        int i = NextWordRules.search(words, wordOrder, word);
		return i < 0 ? -1 : wordOrder.get(i);
	}

	public Entry get(String word1, String word2) {
        if (word1 == null || word2 == null) return null;
        return get(word1, find(lower(word2)));
    }

	/** (package private for WordGroups, which can combine words into groups) */
	Entry get(String word1, int word2) {
        // word2 is a right-word id or a key1 value such as a pair number; a negative one, as from
        // an unknown pair, gives null.
        if (word1 == null || word2 < 0) return null;

		int w = find(lower(word1));
		if (w < 0) return null;
		w = NextWordRules.search(keys, w << 16 | word2);
		if (w < 0) return null;

        // The extra final entry of the start column keeps w + 1 in range.
        int i = start.get(w), n = start.get(w + 1) - i;
		String[] words = new String[n];
		int[] counts = new int[n];
        for (int j = 0; j < n; ++j) {
            words[j] = this.words.get(word.get(i + j));
            counts[j] = this.count.get(i + j);
        }
		return new Entry(totals.get(w), words, counts);
	}

	private static String lower(String word) {
		// Stored words are not lowercased, so left and right words in upper case in the input are
		// never found.
		return "<s>".equals(word) ? word : word.toLowerCase(Locale.ROOT);
	}

	public int contexts() {
		return keys.limit();
	}

	public static final class Entry {
		public final int n;
		public final String[] words;
        /** Count of words[i] */
		final int[] counts;

		Entry(int n, String[] words, int[] counts) {
			this.n = n;
			this.words = words;
			this.counts = counts;
		}

		/** Count of the word in the gap divided by n, or 0 if it was not seen. */
		public double p(String word) {
			for (int i = 0; i < words.length; ++i) {
				if (words[i].equals(word))
					return (double)counts[i] / n;
			}
			return 0;
		}
	}
}
