package nextword;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/**
 * Next-word rules: for a context of no, one or two words, the words seen after it and how
 * often. A word's probability mixes its share in the two-word row, the one-word row and the
 * row of the empty context (the common words), weighted 0.6, 0.3 and 0.1 over the rows the
 * table has.
 *
 * The rules are built from lines of text into flat columns, or read from such columns.
 */
public final class NextWordRules {

    private static final double W3 = 0.6, W2 = 0.3, W1 = 0.1;

    /** Context gains count this much per e-fold, the unit of the pair tables. */
    private static final double GAIN_PER_EFOLD = 12.0;

    private final Flat.Words words;
    // Word indices in the alphabetical order of the words, for search.
    private final Flat.Column wordOrder;
    // Sorted contexts: "" for the common words, "w1" or "w2 w1"
    private final Flat.Words contexts;
    private final Flat.Column totals;
    // Context i's words run from start[i] to start[i + 1].
    private final IntBuffer start;
    private final Flat.Column next;
    private final Flat.Column count;
    // Row of the empty context, or negative
    private final int common;

    private GapTriples gap;
    private WordGroups patterns;
    private Predicate<String> givenName;
    private BiPredicate<String, String> fullName;

    public NextWordRules(Flat file) throws IOException {
        words = file.words("w");
        wordOrder = file.column("wo");
        contexts = file.words("x");
        totals = file.column("n");
        start = file.ints("s");
        next = file.column("e");
        count = file.column("c");
        common = row("");
    }

    /**
     * Reads the text form, the analogue of GapTriples' lines: context <TAB> total <TAB>
     * word:count word:count ..., where the context is empty (the common words), one word or
     * two words joined by a space, "<s>" marking a sentence start.
     */
    public NextWordRules(InputStream lines) throws IOException {
        this(table(lines).toFlat());
    }

    /** Builds the columns of the rules from the lines of the text form. */
    public static Flat.Writer table(InputStream stream) throws IOException {
        BufferedReader lines = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8), 1 << 16);
        // A repeated context keeps its last line.
        TreeMap<String, String[]> rows = new TreeMap<>();
        String line;
        while (null != (line = lines.readLine())) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int sep0 = line.indexOf('\t');
            int sep1 = line.indexOf('\t', 1 + sep0);
            if (sep0 < 0 || sep1 < 0) continue;
            rows.put(line.substring(0, sep0),
                    new String[] { line.substring(1 + sep0, sep1), line.substring(1 + sep1) });
        }
        ArrayList<String> vocab = new ArrayList<>();
        Map<String, Integer> ids = new HashMap<>();
        int[] rowTotals = new int[rows.size()], rowStart = new int[1 + rows.size()];
        int[] e = new int[64], c = new int[64];
        int n = 0, m = 0;
        for (String[] row : rows.values()) {
            // A non-numeric total or count throws and ends the whole build.
            rowTotals[n] = Integer.parseInt(row[0]);
            rowStart[n++] = m;
            for (String wc : row[1].split(" ")) {
                // As in GapTriples, the count follows the last colon.
                int sep = wc.lastIndexOf(':');
                if (sep <= 0) continue;
                if (m == e.length) {
                    e = Arrays.copyOf(e, 2 * m);
                    c = Arrays.copyOf(c, 2 * m);
                }
                String w = wc.substring(0, sep);
                Integer id = ids.get(w);
                if (id == null) {
                    ids.put(w, id = vocab.size());
                    vocab.add(w);
                }
                e[m] = id;
                c[m++] = Integer.parseInt(wc.substring(1 + sep));
            }
        }
        rowStart[n] = m;
        return new Flat.Writer()
                .words("w", vocab)
                .column("wo", Flat.Writer.order(vocab))
                .words("x", new ArrayList<>(rows.keySet()))
                .column("n", rowTotals)
                .ints("s", rowStart)
                .column("e", Arrays.copyOf(e, m))
                .column("c", Arrays.copyOf(c, m));
    }

    /** Writes the rules in the text form the text constructor reads. */
    public void save(OutputStream out) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (int i = 0; i < contexts.size(); ++i) {
            w.write(contexts.get(i) + "\t" + totals.get(i) + "\t");
            for (int j = start.get(i); j < start.get(i + 1); ++j)
                w.write((j > start.get(i) ? " " : "") + words.get(next.get(j)) + ":" + count.get(j));
            w.write('\n');
        }
        w.flush();
    }

    public void setGap(GapTriples gap) {
        this.gap = gap;
    }

    public void setPatterns(WordGroups patterns) {
        this.patterns = patterns;
    }

    /** After a given name, predictions that complete a full name with it come first. */
    public void setFirstNames(Predicate<String> givenName, BiPredicate<String, String> fullName) {
        this.givenName = givenName;
        this.fullName = fullName;
    }

    /**
     * The likeliest words after w2 w1, best first. The first GAP_CANDS are re-scored by how
     * well w1 fits the gap between w2 and each of them, and by the pattern of w3, w2 and it.
     * @param w3 the third word back or "<s>", or null
     * @param w2 the word before the last or "<s>", or null
     * @param w1 the last word or "<s>"
     */
    public List<String> predict(String w3, String w2, String w1, int max) {
        String b = low(w1);
        int r2 = row(b), r3 = w2 == null || b == null ? -1 : row(low(w2) + " " + b);
        // Candidates in row order: the two-word row, the one-word row, the common words
        LinkedHashMap<Integer, Double> score = new LinkedHashMap<>();
        for (int r : new int[] { r3, r2, common }) {
            if (r < 0) continue;
            for (int j = start.get(r); j < start.get(r + 1); ++j)
                score.putIfAbsent(next.get(j), prob(r3, r2, next.get(j)));
        }
        ArrayList<Integer> ids = new ArrayList<>(score.keySet());
        ids.sort((x, y) -> Double.compare(score.get(y), score.get(x)));
        int top = Math.min(GapTriples.GAP_CANDS, ids.size());
        if (gap != null || patterns != null) {
            for (int i = 0; i < top; ++i) {
                String x = words.get(ids.get(i));
                GapTriples.Entry g = gap == null ? null : gap.get(w2, x);
                GapTriples.Entry p = patterns == null ? null : patterns.get(w3, w2, x);
                score.put(ids.get(i), score.get(ids.get(i))
                        + (g == null ? 0 : GapTriples.GAP_WEIGHT * g.p(b))
                        + (p == null ? 0 : WordGroups.PAT_WEIGHT * p.p(b)));
            }
            ids.subList(0, top).sort((x, y) -> Double.compare(score.get(y), score.get(x)));
        }
        ArrayList<String> out = new ArrayList<>();
        for (int id : ids) out.add(words.get(id));
        if (givenName != null && w1 != null && givenName.test(w1)) {
            // A stable sort: names first, each group in its order.
            out.sort((x, y) -> Boolean.compare(fullName.test(w1, y), fullName.test(w1, x)));
        }
        return out.subList(0, Math.min(max, out.size()));
    }

    /** Natural log of the probability of word after earlier last; either may be null. */
    public double logProb(String earlier, String last, String word) {
        String b = low(last);
        int r3 = earlier == null || b == null ? -1 : row(low(earlier) + " " + b);
        return Math.log(prob(r3, row(b), id(low(word))));
    }

    /** Natural log of the probability of the word with no context. */
    public double logProb1(String word) {
        return Math.log(prob(-1, -1, id(low(word))));
    }

    /** Whether the rules list nextWord after prev word or after word. */
    public boolean lists(String prev, String word, String nextWord) {
        String b = low(word);
        int w = id(low(nextWord));
        return share(prev == null || b == null ? -1 : row(low(prev) + " " + b), w) > 0
                || share(row(b), w) > 0;
    }

    /** How much prev word raise nextWord over its plain probability, 12 per e-fold, in a byte. */
    public int contextGainBytes(String prev, String word, String nextWord) {
        long g = Math.round(GAIN_PER_EFOLD * (logProb(prev, word, nextWord) - logProb1(nextWord)));
        return (int) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, g));
    }

    /** Whether the word is among the common words (the row of the empty context). */
    public boolean isCommon(String lowerWord) {
        return share(common, id(lowerWord)) > 0;
    }

    /** The mixed probability of word id over the rows present; unknown words and words of no
     *  row keep half a count of the common words. */
    private double prob(int r3, int r2, int w) {
        int n = common < 0 ? 0 : totals.get(common);
        double p = W1 * (share(common, w) * n + 0.5) / (n + 0.5 * (words.size() + 1)), sum = W1;
        if (r2 >= 0) { p += W2 * share(r2, w); sum += W2; }
        if (r3 >= 0) { p += W3 * share(r3, w); sum += W3; }
        return p / sum;
    }

    /** Count of word id in row r divided by the row's total, or 0. */
    private double share(int r, int w) {
        if (r < 0 || w < 0) return 0;
        for (int j = start.get(r); j < start.get(r + 1); ++j)
            if (next.get(j) == w) return (double) count.get(j) / totals.get(r);
        return 0;
    }

    private int row(String context) {
        return context == null ? -1 : search(contexts, (IntBuffer) null, context);
    }

    private int id(String word) {
        int i = word == null ? -1 : search(words, wordOrder, word);
        return i < 0 ? -1 : wordOrder.get(i);
    }

    private static String low(String word) {
        return word == null || "<s>".equals(word) ? word : word.toLowerCase(Locale.ROOT);
    }

    /** Position of s in order (the word ids in string order), negative when absent. */
    public static int search(Flat.Words words, Flat.Column order, String s) {
        return search(words, order == null ? null : order::get,
                order == null ? words.size() : order.size(), s);
    }

    /** Position of s in order, or in words when order is null; negative when absent. */
    public static int search(Flat.Words words, IntBuffer order, String s) {
        return search(words, order == null ? null : order::get,
                order == null ? words.size() : order.limit(), s);
    }

    private static int search(Flat.Words words, IntUnaryOperator order, int n, String s) {
        int lo = 0, hi = n;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (words.compare(order == null ? mid : order.applyAsInt(mid), s) < 0) lo = mid + 1;
            else hi = mid;
        }
        return lo < n && words.compare(order == null ? lo : order.applyAsInt(lo), s) == 0
                ? lo : -(lo + 1);
    }

    /** Index of key in the ints sorted as signed values, negative when absent. */
    public static int search(IntBuffer sorted, int key) {
        int lo = 0, hi = sorted.limit() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int k = sorted.get(mid);
            if (k < key) lo = mid + 1;
            else if (k > key) hi = mid - 1;
            else return mid;
        }
        return -(lo + 1);
    }

    /**
     * Named sections of numbers, chars and words over one buffer. The bytes, all little-endian:
     * 'O','U','F','1'; int32 section count; per section a directory entry: u8 name length,
     * UTF-8 name, u8 type, int32 base, int32 offset from the file start, int32 element count;
     * then the data of each section at a multiple of 8. Types: 'B' bytes, 'C' chars, 'I' ints,
     * 'L' longs, and '1', '2', '4' a column of unsigned values that wide, each plus base.
     * Words section X is chars X (the words one after another) and ints X.o (n + 1 starts).
     */
    public static final class Flat {

        private final ByteBuffer buf;
        private final Map<String, int[]> sections = new HashMap<>();

        public Flat(ByteBuffer buffer) throws IOException {
            buf = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
            try {
                if (buf.getInt(0) != ('O' | 'U' << 8 | 'F' << 16 | '1' << 24))
                    throw new IOException("not a flat table");
                ByteBuffer d = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) d).position(8);
                for (int n = buf.getInt(4); n > 0; --n) {
                    byte[] name = new byte[d.get() & 0xff];
                    d.get(name);
                    int[] e = { d.get(), d.getInt(), d.getInt(), d.getInt() };
                    if (e[2] < 0 || e[3] < 0 || (long) e[2] + (long) e[3] * width(e[0]) > buf.limit())
                        throw new IOException("flat table cut short");
                    sections.put(new String(name, StandardCharsets.UTF_8), e);
                }
            } catch (IndexOutOfBoundsException | java.nio.BufferUnderflowException e) {
                throw new IOException("flat table cut short");
            }
        }

        private static int width(int type) throws IOException {
            switch (type) {
                case 'B': case '1': return 1;
                case 'C': case '2': return 2;
                case 'I': case '4': return 4;
                case 'L': return 8;
                default: throw new IOException("unknown section type " + type);
            }
        }

        private int[] entry(String name) throws IOException {
            int[] e = sections.get(name);
            if (e == null) throw new IOException("no section " + name);
            return e;
        }

        private ByteBuffer section(String name, char type) throws IOException {
            int[] e = entry(name);
            if (e[0] != type) throw new IOException("section " + name + " is not of type " + type);
            ByteBuffer d = buf.duplicate();
            ((Buffer) d).limit(e[2] + e[3] * width(type)).position(e[2]);
            return d.slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        public boolean has(String name) {
            return sections.containsKey(name);
        }

        public ByteBuffer bytes(String name) throws IOException {
            return section(name, 'B');
        }

        public CharBuffer chars(String name) throws IOException {
            return section(name, 'C').asCharBuffer();
        }

        public IntBuffer ints(String name) throws IOException {
            return section(name, 'I').asIntBuffer();
        }

        public LongBuffer longs(String name) throws IOException {
            return section(name, 'L').asLongBuffer();
        }

        public Column column(String name) throws IOException {
            int[] e = entry(name);
            return new Column(section(name, (char) e[0]), width(e[0]), e[1], e[3]);
        }

        public Words words(String name) throws IOException {
            return new Words(chars(name), ints(name + ".o"));
        }

        /** Strings stored one after another, with their starts. */
        public static final class Words {
            private final CharBuffer chars;
            private final IntBuffer starts;

            Words(CharBuffer chars, IntBuffer starts) {
                this.chars = chars;
                this.starts = starts;
            }

            public int size() {
                return starts.limit() - 1;
            }

            public String get(int i) {
                int s = starts.get(i);
                char[] c = new char[starts.get(i + 1) - s];
                for (int j = 0; j < c.length; ++j) c[j] = chars.get(s + j);
                return new String(c);
            }

            /** Compares word i with s as String.compareTo does. */
            public int compare(int i, String s) {
                int p = starts.get(i), n = starts.get(i + 1) - p;
                for (int j = 0; j < n && j < s.length(); ++j) {
                    int d = chars.get(p + j) - s.charAt(j);
                    if (d != 0) return d;
                }
                return n - s.length();
            }
        }

        /** Ints packed into 1, 2 or 4 bytes each, above a base. */
        public static final class Column {
            private final ByteBuffer data;
            private final int width, base, size;

            Column(ByteBuffer data, int width, int base, int size) {
                this.data = data;
                this.width = width;
                this.base = base;
                this.size = size;
            }

            public int size() {
                return size;
            }

            public int get(int i) {
                switch (width) {
                    case 1: return base + (data.get(i) & 0xff);
                    case 2: return base + data.getChar(2 * i);
                    default: return data.getInt(4 * i);
                }
            }
        }

        /** Collects sections and lays them out in the byte form. */
        public static final class Writer {
            // name -> { type, base, count } and the data
            private final LinkedHashMap<String, Object[]> out = new LinkedHashMap<>();

            private Writer add(String name, char type, int base, int count, ByteBuffer data) {
                out.put(name, new Object[] { new int[] { type, base, count }, data.array() });
                return this;
            }

            private static ByteBuffer allocate(int bytes) {
                return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
            }

            public Writer words(String name, List<String> words) {
                int[] starts = new int[1 + words.size()];
                StringBuilder all = new StringBuilder();
                for (int i = 0; i < words.size(); ++i) {
                    starts[i] = all.length();
                    all.append(words.get(i));
                }
                starts[words.size()] = all.length();
                return chars(name, all.toString().toCharArray()).ints(name + ".o", starts);
            }

            public Writer column(String name, int[] values) {
                long lo = 0, hi = 0;
                if (values.length > 0) {
                    lo = Arrays.stream(values).min().getAsInt();
                    hi = Arrays.stream(values).max().getAsInt();
                }
                int width = hi - lo < 1 << 8 ? 1 : hi - lo < 1 << 16 ? 2 : 4;
                int base = width == 4 ? 0 : (int) lo;
                ByteBuffer b = allocate(values.length * width);
                for (int v : values) {
                    if (width == 1) b.put((byte) (v - base));
                    else if (width == 2) b.putChar((char) (v - base));
                    else b.putInt(v);
                }
                return add(name, (char) ('0' + width), base, values.length, b);
            }

            public Writer bytes(String name, byte[] values) {
                return add(name, 'B', 0, values.length, ByteBuffer.wrap(values));
            }

            public Writer ints(String name, int[] values) {
                ByteBuffer b = allocate(4 * values.length);
                b.asIntBuffer().put(values);
                return add(name, 'I', 0, values.length, b);
            }

            public Writer chars(String name, char[] values) {
                ByteBuffer b = allocate(2 * values.length);
                b.asCharBuffer().put(values);
                return add(name, 'C', 0, values.length, b);
            }

            public Writer longs(String name, long[] values, int count) {
                ByteBuffer b = allocate(8 * count);
                b.asLongBuffer().put(values, 0, count);
                return add(name, 'L', 0, count, b);
            }

            /** The ids of the words in String.compareTo order. */
            public static int[] order(List<String> words) {
                Integer[] ids = new Integer[words.size()];
                for (int i = 0; i < ids.length; ++i) ids[i] = i;
                Arrays.sort(ids, (a, b) -> words.get(a).compareTo(words.get(b)));
                int[] order = new int[ids.length];
                for (int i = 0; i < ids.length; ++i) order[i] = ids[i];
                return order;
            }

            /** The sections in the byte form that Flat reads. */
            public byte[] toBytes() {
                int head = 8;
                for (String name : out.keySet())
                    head += 14 + name.getBytes(StandardCharsets.UTF_8).length;
                int size = align(head);
                for (Object[] s : out.values()) size = align(size + ((byte[]) s[1]).length);
                ByteBuffer b = allocate(size);
                b.put(new byte[] { 'O', 'U', 'F', '1' }).putInt(out.size());
                int at = align(head);
                for (Map.Entry<String, Object[]> s : out.entrySet()) {
                    byte[] name = s.getKey().getBytes(StandardCharsets.UTF_8);
                    int[] e = (int[]) s.getValue()[0];
                    byte[] data = (byte[]) s.getValue()[1];
                    b.put((byte) name.length).put(name).put((byte) e[0]).putInt(e[1]).putInt(at)
                            .putInt(e[2]);
                    System.arraycopy(data, 0, b.array(), at, data.length);
                    at = align(at + data.length);
                }
                return b.array();
            }

            private static int align(int n) {
                return (n + 7) & ~7;
            }

            public Flat toFlat() {
                try {
                    return new Flat(ByteBuffer.wrap(toBytes()));
                } catch (IOException e) {
                    // The writer lays out only what Flat reads.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
