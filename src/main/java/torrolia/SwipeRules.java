/*
 * Decodes a gesture trace over a keyboard layout into a ranked list of candidate words, and
 * rescores single words against the last decoded trace. decode resamples the trace to 8 and 32
 * points and visits the first/last-key buckets whose keys lie near the trace ends, nearest pair
 * first. It keeps the closest 8-point templates in a bounded max-heap, shortlists those by a
 * 32-point distance less a frequency discount, then scores the survivors with scoreWord's landmark
 * DP plus a frequency cost. Word tables are plain or compact: table() writes them into a
 * NextWordRules.Flat writer and sections() reads them back. decode stores its trace and results in
 * the last* fields, which d32 and v10 read, so those two need a prior decode.
 */
package torrolia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import nextword.NextWordRules;

// gesture decoder: 8-point templates bucketed by first/last key shortlist the
// words, a 32-point distance narrows them, and a landmark DP scores the rest.

public final class SwipeRules {

    // landmark kinds
    static final int START = 0, END = 1, TURN = 2, SLOW = 3;
    /**
     * Marks impossible alignments: DP cells start at INF, scoreWord returns INF when no
     * corner/landmark match exists, and v10 maps a score of INF or more to negative infinity.
     */
    static final double INF = 1E09;

    // a smoothed trace: points, arc length, speed, turn angles and its landmarks
    // (sample index + kind: 0 start, 1 end, 2 corner, 3 slow point).
    final class Trace {
        /**
         * lmIdx and lmKind run in parallel; landmarks() always puts START at sample 0 first and
         * END at the last sample last. X holds the smoothed points with y multiplied by asp, s the
         * cumulative arc length per sample, v the speed per sample, ang the turn angle in degrees,
         * med the median speed, and pt the caller's timestamps.
         */
        int[] lmIdx, lmKind;
        double asp;
        double[] pt, ang, v, s;
        double[][] X;
        double med;
    }

    /**
     * geo is the geometric score, including the turnaround penalty when one applies, and total
     * adds the frequency cost. logp is only filled for the candidates that decode returns.
     */
    public static final class Cand {
        public final String word;
        public final double geo, total;
        public final int freq;
        public double logp;
        Cand(String w, double g, double t, int f) { word = w; geo = g; total = t; freq = f; }
        @Override public String toString() {
            // Locale.ROOT keeps the decimal point fixed whatever the default locale is.
            return word + ":" + String.format(Locale.ROOT, "%.4f", total);
        }
    }

    /**
     * Tunable weights and thresholds. Squared distances are divided by sig*sig. rs and re are the
     * radii around the first and last resampled points that pick start and end keys, and lam
     * scales the frequency cost.
     */
    public static final class Params {
        public int smooth = 2;
        public double turnDeg = 29, turnWin = 0.45, slow = 0.35, sig = 0.9614,
                missLand = 1.2, missCorner = 1.2, cornerDeg = 35, wPass = 1.0, passTol = 0.25,
                lam = 1.0, rs = 1.6, re = 2.2, wStart = 1.0, wEnd = 1.0, minGap = 0.35,
                wLen = 10.0, tau = 1.0, wOff = 1.0, offTol = 0.35, wTap = 1.0,
                wHaus = 3.0, hausTol = 0.35, seShort = 2.0,
                slFreq = 0.5,
                // letter-order term (letterOrder): loTol is its hinge, loSum and
                // loMax weigh its sum and maximum, loStep is the resample spacing.
                // slowPass weighs the slowness at the keys the trace passes.
                loTol = 0.30, loSum = 0.35, loMax = 0.27, slowPass = 0.28, loStep = 0.10;
        /**
         * shortlist caps how many words reach scoreWord, and m8 caps how many 8-point matches go
         * on to the 32-point stage.
         */
        public int shortlist = 300, m8 = 1500;
    }

    /**
     * The key count of the layout; buckets are indexed first*NK + last, so there are NK*NK of
     * them.
     */
    final int NK;
    /**
     * lastAll holds every scored shortlist word of the last decode, sorted by total, not just the
     * topN returned.
     */
    public List<Cand> lastAll;
    public Trace lastTrace;
    /**
     * lastCut32 is the worst (largest) shortlist score kept. lastCut8 is the worst kept 8-point
     * distance, or INF when fewer than p.m8 templates matched.
     */
    public double lastCut32, lastCut8;
    public double[][] lastR, lastR8;
    public final Params p;

    /**
     * Reads a tab-separated lexicon and builds a plain in-memory table over the standard qwerty
     * geometry.
     */
    public SwipeRules(Reader lex, Params par) throws IOException { this(readLex(lex), par, qwerty()); }

    // tab-separated "word<TAB>freq" lines; the word doubles as its key string
    static List<Object[]> readLex(Reader lex) throws IOException {
        // Each entry is {display word, key string, frequency}; both strings are the word itself
        // here.
        ArrayList<Object[]> data = new ArrayList<Object[]>();
        BufferedReader br = new BufferedReader(lex);
        String line;
        while ((line = br.readLine()) != null) {
            int t = line.indexOf('\t');
            // Lines without a tab, or with the tab first, are skipped. A frequency that isn't an
            // integer throws NumberFormatException.
            if (t > 0) {
                String w = line.substring(0, t);
                data.add(new Object[] { w, w, Integer.parseInt(line.substring(t + 1).trim()) });
            }
        }
        return data;
    }

    // REV_ARM/BACK/SPAN/TOL/W: the turnaround detector at the end of a trace,
    // only used while REV_ON is set.
    static final double REV_ARM = 0.40, REV_BACK = 0.50, REV_SPAN = 3.0,
            REV_TOL = 0.45, REV_W = 4.0;
    /**
     * On Dalvik the list-based constructor skips copying every key string into col.
     */
    static final boolean ON_ANDROID = "Dalvik".equals(System.getProperty("java.vm.name"));
    /**
     * Volatile so a flip from another thread is seen; decode reads it once per call to decide
     * whether to compute the turnaround point.
     */
    public static volatile boolean REV_ON;

    // the qwerty geometry: three rows, each shifted right by ST.
    static final String[] ROWS = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };
    /**
     * Horizontal offset of each row in key widths. For example, 'a' sits at (0.5, 1) and 'z' at
     * (1.5, 2).
     */
    static final double[] ST = { 0.0, 0.5, 1.5 };
    public static final class Layout {
        public final char[] keys; public final double[] x, y;
        public Layout(char[] k, double[] x, double[] y) { keys = k; this.x = x; this.y = y; }
    }
    /**
     * Builds a 26-key layout indexed by letter - 'a', so keys[i] == 'a' + i. For example, 'm' is
     * position 6 of row 2, giving x = 7.5 and y = 2.
     */
    public static Layout qwerty() {
        char[] k = new char[26]; double[] x = new double[26], y = new double[26];
        for (int row = 0; row < 3; row++) for (int c = 0; c < ROWS[row].length(); c++) {
            int i = ROWS[row].charAt(c) - 'a'; k[i] = ROWS[row].charAt(c);
            x[i] = c + ST[row]; y[i] = row;
        }
        return new Layout(k, x, y);
    }

    // char-indexed lookup of a key set; chars that aren't keys map to -1.
    static int[] index(char[] keys) {
        // The table covers at least chars 0..127 and grows to the highest key char. If a key char
        // repeats, the later index wins.
        int hi = 127; for (char k : keys) if (k > hi) hi = k; int[] idx = new int[hi + 1];
        Arrays.fill(idx, -1);
        // Every char that isn't a key keeps -1.
        for (int i = 0; i < keys.length; i++) idx[keys[i]] = i;
        return idx;
    }
    /**
     * Returns -1 for chars past the table. keyPath, d32 and scoreWord index KX/KY with this result
     * directly, so the strings they get must consist of layout keys; kept() filters staged entries
     * this way.
     */
    int ix(char c) { return c < IDX.length ? IDX[c] : -1; }

    /**
     * Char to key index, shared by every layout view made with withLayout or withSameLetters.
     */
    final int[] IDX;

    final KeyFn keyFn; // key strings for compact tables
    // a table is either plain (words + keyWords) or compact (lexWords + lexDelta
    // for the lexicon words, extraWords for the rest)
    final NextWordRules.Flat.Words words, keyWords;       // null in a compact table (keyWords may be)
    /**
     * One frequency per result number; decode and v10 treat frequencies as 0-255.
     */
    final NextWordRules.Flat.Column freq;
    /**
     * bIds lists result numbers grouped by bucket: bucket b owns positions bStart[b] up to
     * bStart[b+1], and bStart has NK*NK+1 entries.
     */
    final IntBuffer bStart, bIds;
    final IntBuffer wordOrder;             // word ids in string order, plain tables
    final NextWordRules.Flat.Words lexWords, extraWords;
    final NextWordRules.Flat.Column lexDelta;               // lexicon number minus result number
    final IntBuffer lexOrder;              // lexicon ids in string order
    final IntBuffer extraOrder;            // extra ids in string order
    final int nLex;                        // result numbers below this are lexicon words
    /**
     * Holds every staged key string, filled only by the list-based constructor off Dalvik.
     */
    String[] col;
    /**
     * The number of result numbers, taken from the frequency column.
     */
    public int size() { return freq.size(); }

    /**
     * Supplies key strings for a compact table that stores none. keyOf collapses what it returns
     * and throws on null.
     */
    public interface KeyFn {
        String keys(int id, String word);
    }

    /** the decoder over a word list, staged into an in-memory table. */
    public SwipeRules(List<Object[]> lex, Params par) { this(lex, par, qwerty()); }

    public SwipeRules(List<Object[]> lex, Params par, Layout l) {
        // The empty prefix matches the section names table() writes, and the layout passed to
        // table() is the one sections() then checks.
        this(table(lex, l, new NextWordRules.Flat.Writer(), "").toFlat(), "", par, l);
        if (!ON_ANDROID) {
            // keyWords is read directly here, so this path depends on the plain table from table()
            // carrying its key section.
            col = new String[keyWords.size()];
            for (int i = 0; i < col.length; i++) col[i] = keyWords.get(i);
        }
    }

    /** the decoder over a staged table with sections under prefix pre; the
        frequency column is pre + "f". */
    public SwipeRules(NextWordRules.Flat fl, String pre, Params par, Layout l) {
        // The frequency column name pre + "f" is the one table() writes.
        this(fl, pre, pre + "f", par, l);
    }

    /** the decoder over a staged plain table with the given frequency column. */
    public SwipeRules(NextWordRules.Flat fl, String pre, String freqCol, Params par, Layout l) {
        // Null lexicon words, order and key function only suit a plain table, or the constructor
        // throws.
        this(fl, pre, freqCol, par, l, null, null, null);
    }

    /** the decoder over a staged table; a compact table needs the lexicon words
        and their order, and a key function when it has no key strings. */
    public SwipeRules(NextWordRules.Flat fl, String pre, String freqCol, Params par, Layout l,
            NextWordRules.Flat.Words lexWords, IntBuffer lexOrder,
            KeyFn keyFn) {
        p = par;
        // Coordinates are copied so that later changes to the caller's Layout arrays don't move
        // the keys under built templates.
        NK = l.keys.length; KX = l.x.clone(); KY = l.y.clone(); IDX = index(l.keys);
        // Throws IllegalArgumentException when the table was made for another layout or a section
        // can't be read.
        Object[] sec = sections(fl, pre, freqCol, l);
        words = (NextWordRules.Flat.Words) sec[0]; keyWords = (NextWordRules.Flat.Words) sec[1];
        freq = (NextWordRules.Flat.Column) sec[2];
        bStart = (IntBuffer) sec[3]; bIds = (IntBuffer) sec[4];
        wordOrder = (IntBuffer) sec[5];
        // One slot per bucket; templates() fills them on first use.
        t8 = new float[NK * NK][]; kc = new char[NK * NK][]; ko = new int[NK * NK][];
        // A words section marks a plain table, and every compact-only field stays null.
        if (words != null) { this.lexWords = null; extraWords = null; lexDelta = null;
            this.lexOrder = null; extraOrder = null; nLex = 0; }
        else {
            if (lexWords == null || lexOrder == null)
                throw new IllegalArgumentException("compact swipe table needs the lexicon words");
            this.lexWords = lexWords; this.lexOrder = lexOrder;
            lexDelta = (NextWordRules.Flat.Column) sec[6]; extraWords = (NextWordRules.Flat.Words) sec[7];
            extraOrder = (IntBuffer) sec[8];
            // Result numbers below nLex are lexicon words and the rest are extras, so the two
            // counts must add up to the frequency column length.
            nLex = lexDelta.size();
            if (nLex + extraWords.size() != freq.size())
                throw new IllegalArgumentException("compact swipe table: word counts");
        }
        // Compact tables written by table() carry no key strings, so they need a KeyFn.
        if (keyWords == null && keyFn == null)
            throw new IllegalArgumentException("compact swipe table needs the key function");
        this.keyFn = keyFn;
    }

    /** the same table under another geometry with the keys in the same order;
        null if the keys differ.  templates rebuild on first use. */
    public SwipeRules withLayout(Layout l) {
        // Keys must be the same chars at the same indices; the bounds check stops a char beyond
        // IDX from indexing past it.
        if (l.keys.length != NK) return null;
        // The geometry may differ; only coordinates change, and all table data is shared.
        for (int i = 0; i < NK; i++) if (l.keys[i] >= IDX.length || IDX[l.keys[i]] != i) return null;
        return new SwipeRules(this, l);
    }

    /** like withLayout, but the keys may come in any order: they are put back
        into the table's order.  null if the letters differ. */
    public SwipeRules withSameLetters(Layout l) {
        // Same letters in any order: each incoming key is moved to the slot IDX gives it. For
        // example, if the table has 'w' at slot 1 and l lists 'w' first, l's first coordinates go
        // to slot 1.
        if (l.keys.length != NK) return null;
        char[] keys = new char[NK]; double[] x = new double[NK], y = new double[NK];
        boolean[] seen = new boolean[NK];
        for (int i = 0; i < NK; i++) {
            char c = l.keys[i]; int j = c < IDX.length ? IDX[c] : -1;
            // An unknown letter or a letter seen twice means the letter sets differ.
            if (j < 0 || seen[j]) return null; seen[j] = true;
            keys[j] = c; x[j] = l.x[i]; y[j] = l.y[i];
        }
        return new SwipeRules(this, new Layout(keys, x, y));
    }
    /**
     * Unlike the public constructors, this one doesn't compare the layout with the geometry stored
     * in the table. It shares every table section and starts empty template caches, since
     * templates depend on KX/KY.
     */
    private SwipeRules(SwipeRules o, Layout l) {
        p = o.p; NK = o.NK; KX = l.x.clone(); KY = l.y.clone(); IDX = o.IDX;
        words = o.words; keyWords = o.keyWords; freq = o.freq;
        lexWords = o.lexWords; extraWords = o.extraWords; lexDelta = o.lexDelta;
        lexOrder = o.lexOrder; extraOrder = o.extraOrder; nLex = o.nLex; keyFn = o.keyFn;
        col = o.col; bStart = o.bStart;
        bIds = o.bIds; wordOrder = o.wordOrder;
        t8 = new float[NK * NK][]; kc = new char[NK * NK][];
        ko = new int[NK * NK][];
    }
    // result number -> display string
    String wordOf(int i) {
        if (words != null) return words.get(i);
        // A compact lexicon word's lexicon id is i + delta. For example, lexicon numbers {3, 7}
        // are stored as deltas {3, 6}, so result 1 reads lexWords entry 7.
        if (i < nLex) return lexWords.get(i + lexDelta.get(i));
        // Extras follow the lexicon words, so result nLex + k is extras entry k.
        return extraWords.get(i - nLex);
    }

    // result number -> collapsed key string; a word without keys is an error
    String keyOf(int i) {
        // Staged key strings were collapsed when the table was written, so they are returned as
        // stored.
        if (keyWords != null) return keyWords.get(i); // staged collapsed
        String k = keyFn.keys(i, wordOf(i));
        if (k == null) throw new IllegalStateException("no keys for swipe word " + i);
        return collapse(k);
    }

    /**
     * Returns the sections in the fixed order the constructor casts them: words, key strings,
     * frequencies, bucket starts, bucket ids, word order, then the three compact sections.
     */
    private static Object[] sections(NextWordRules.Flat fl, String pre, String freqCol, Layout l) {
        try {
            // the table stores the geometry it was made for; it must match exactly
            CharBuffer sk = fl.chars(pre + "lk");
            LongBuffer sx = fl.longs(pre + "lx");
            LongBuffer sy = fl.longs(pre + "ly");
            // Coordinates are compared as raw double bits, so even a rounding difference such as
            // 0.5 against 0.5000001 rejects the table.
            boolean ok = sk.limit() == l.keys.length;
            for (int i = 0; i < l.keys.length && ok; i++)
                ok = sk.get(i) == l.keys[i]
                        && sx.get(i) == Double.doubleToRawLongBits(l.x[i])
                        && sy.get(i) == Double.doubleToRawLongBits(l.y[i]);
            if (!ok) throw new IllegalArgumentException("swipe table made for another layout");
            // a plain table has the words section, a compact one the delta sections
            boolean wo = fl.has(pre + "w.o");
            Object[] r = new Object[] {
                    wo ? fl.words(pre + "w") : null,
                    fl.has(pre + "k.o") ? fl.words(pre + "k") : null,
                    fl.column(freqCol), fl.ints(pre + "bs"), fl.ints(pre + "bi"),
                    wo ? fl.ints(pre + "wo") : null,
                    wo ? null : fl.column(pre + "wd"), wo ? null : fl.words(pre + "wx"),
                    wo ? null : fl.ints(pre + "wxo") };
            // In a plain table every word needs a frequency; a compact table's count is checked in
            // the constructor instead.
            if (wo && ((NextWordRules.Flat.Column) r[2]).size() != ((NextWordRules.Flat.Words) r[0]).size())
                throw new IOException("frequency column " + freqCol);
            return r;
        } catch (IOException e) {
            // Read failures surface as IllegalArgumentException, the same as a layout mismatch.
            throw new IllegalArgumentException("bad swipe table: " + e.getMessage());
        }
    }

    /**
     * Key centres in layout units; y is multiplied by asp only where distances are taken.
     */
    final double[] KX, KY;
    /**
     * Per bucket: t8 holds 16 floats per word (eight x,y pairs), kc the bucket's key strings
     * concatenated, and ko their offsets, so word j is kc[ko[j]] up to kc[ko[j+1]].
     */
    final float[][] t8; final char[][] kc; final int[][] ko;

    public static NextWordRules.Flat.Writer table(List<Object[]> lex, Layout l,
            NextWordRules.Flat.Writer w, String p) {
        // A null lexNums writes a plain table.
        return table(lex, l, w, p, null);
    }

    /** @param lexNums the lexicon numbers of the first words of lex, rising,
     *  or null for a plain table.  With them the display words of those
     *  entries are stored as deltas against their numbers, and only the
     *  remaining words are written out. */
    public static NextWordRules.Flat.Writer table(List<Object[]> lex, Layout l,
            NextWordRules.Flat.Writer w, String p, int[] lexNums) {
        int nk = l.keys.length;
        int[] idx = index(l.keys);
        List<Object[]> src = lex;
        // Drops entries whose key strings are empty or contain chars outside the layout, before
        // anything is bucketed.
        lex = kept(lex, l);
        if (lexNums != null) {
            // Keep only the lexicon numbers of entries that survived, so positions still match.
            int[] kn = new int[lexNums.length]; int m = 0;
            // Walks the original list and the kept list together, matching entries by identity
            // since kept() keeps the same arrays. For example, lexNums {3, 7, 9} with the second
            // entry dropped becomes {3, 9}.
            for (int i = 0, j = 0; i < lexNums.length; i++)
                if (j < lex.size() && lex.get(j) == src.get(i)) { kn[m++] = lexNums[i]; j++; }
            lexNums = Arrays.copyOf(kn, m);
        }
        ArrayList<String> wl = new ArrayList<String>(), kl = new ArrayList<String>();
        ArrayList<Integer> fl = new ArrayList<Integer>();
        for (Object[] e : lex) { wl.add((String) e[0]); kl.add((String) e[1]); fl.add((Integer) e[2]); }
        int n = wl.size(); int[] fr = new int[n];
        ArrayList<String> kc2 = new ArrayList<String>(n);
        // Key strings are collapsed so that repeated letters add no zero-length segments to
        // templates or corners.
        for (int i = 0; i < n; i++) { fr[i] = fl.get(i); kc2.add(collapse(kl.get(i))); }
        for (int[] c = { 0 }; c[0] < kl.size(); c[0]++)
            kl.set(c[0], kc2.get(c[0]));  // collapsed strings serve every section below
        // words bucketed by first and last key
        ArrayList<ArrayList<Integer>> bk = new ArrayList<ArrayList<Integer>>();
        for (int b = 0; b < nk * nk; b++) bk.add(new ArrayList<Integer>());
        for (int i = 0; i < n; i++) {
            String s = kl.get(i);
            // Bucket = first key index * nk + last key index. For example, "and" on qwerty has 'a'
            // = 0 and 'd' = 3, so it goes to bucket 3.
            bk.get(idx[s.charAt(0)] * nk + idx[s.charAt(s.length() - 1)]).add(i);
        }
        int[] bs = new int[nk * nk + 1], bi = new int[n]; int q = 0;
        // Offsets in the bucket-start array, with words within a bucket kept in lexicon order.
        for (int b = 0; b < nk * nk; b++) { bs[b] = q; for (int i : bk.get(b)) bi[q++] = i; }
        // The closing offset equals the word count, so bs[b+1] - bs[b] is each bucket's size even
        // for the last bucket.
        bs[nk * nk] = q;
        long[] lx = new long[nk], ly = new long[nk];
        // Stored as raw bits so sections() can demand exact equality later.
        for (int i = 0; i < nk; i++) { lx[i] = Double.doubleToRawLongBits(l.x[i]);
                ly[i] = Double.doubleToRawLongBits(l.y[i]); }
        if (lexNums != null) {
            int nl = lexNums.length; int[] gap = new int[nl];
            for (int k = 0; k < nl; k++) {
                // gap is what wordOf adds to a result number. It must not be negative, and the
                // lexicon numbers must strictly rise so that idOf can binary-search over k +
                // gap[k].
                gap[k] = lexNums[k] - k;
                if (gap[k] < 0 || (k > 0 && lexNums[k] <= lexNums[k - 1]))
                    throw new IllegalArgumentException("lexicon numbers must rise");
            }
            // Entries past the first nl kept ones are written out in full as extras.
            ArrayList<String> extras = new ArrayList<String>(wl.subList(nl, n));
            // idOf looks words up by string, so each may occur only once
            if (new HashSet<String>(wl).size() != n)
                throw new IllegalArgumentException("compact swipe table: display words repeat");
            // The compact branch writes no "w", "k" or "wo" sections, which is how sections()
            // tells the two kinds apart.
            return w
                    .column(p + "wd", gap).words(p + "wx", extras).ints(p + "wxo",
                            NextWordRules.Flat.Writer.order(extras))
                    .column(p + "f", fr).ints(p + "bs", bs)
                    .ints(p + "bi", bi).chars(p + "lk", l.keys).longs(p + "lx", lx, nk)
                    .longs(p + "ly", ly, nk);
        }
        return w
                .words(p + "w", wl).words(p + "k", kl)
                .column(p + "f", fr).ints(p + "bs", bs)
                .ints(p + "bi", bi).ints(p + "wo", NextWordRules.Flat.Writer.order(wl))
                .chars(p + "lk", l.keys).longs(p + "lx", lx, nk)
                .longs(p + "ly", ly, nk);
    }

    /** entries whose key string is nonempty and made only of this layout's keys. */
    public static List<Object[]> kept(List<Object[]> lex, Layout l) {
        // Order is kept and the same entry arrays are returned, which table() relies on when it
        // matches lexicon numbers by identity.
        int[] idx = index(l.keys);
        List<Object[]> kept = new ArrayList<Object[]>(lex.size());
        for (Object[] e : lex) {
            String k = (String) e[1]; boolean ok = !k.isEmpty();
            for (int j = 0; ok && j < k.length(); j++)
                ok = (k.charAt(j) < idx.length ? idx[k.charAt(j)] : -1) >= 0;
            if (ok) kept.add(e);
        }
        return kept;
    }

    // 8-point templates of a bucket's words, built on first use, along with
    // their key strings packed into kc/ko
    synchronized float[] templates(int tid) {
        // Synchronized so that concurrent decodes build each bucket's cache once; the cached check
        // runs under the same lock.
        float[] A = t8[tid]; if (A != null) return A;
        int lo = bStart.get(tid), hi = bStart.get(tid + 1), nn = hi - lo;
        float[] o = new float[nn * 16]; String[] wk = new String[nn]; int tot = 0;
        // Key strings come through keyOf, so a compact table calls the KeyFn once per word here.
        for (int j = 0; j < nn; j++) { wk[j] = keyOf(bIds.get(lo + j));
            tot += wk[j].length(); }
        char[] cc = new char[tot]; int[] oo = new int[nn + 1];
        for (int j = 0, off = 0; j < nn; off += wk[j].length(), j++) {
            // oo[j+1] is the end offset of word j, so oo[0] = 0 and oo[nn] = tot.
            wk[j].getChars(0, wk[j].length(), cc, off); oo[j + 1] = off + wk[j].length(); }
        kc[tid] = cc; ko[tid] = oo;
        for (int j = 0; j < nn; j++) {
            // Each template is the word's key path resampled to 8 evenly arc-spaced points.
            double[][] path = keyPath(wk[j]), r = resample(path[0], path[1], 8);
            for (int s = 0; s < 8; s++) { o[j * 16 + s * 2] = (float) r[s][0];
                o[j * 16 + s * 2 + 1] = (float) r[s][1]; }
        }
        t8[tid] = o; return o;
    }

    /**
     * Removes runs of repeated chars, for example "hello" becomes "helo". Strings with no repeats,
     * including empty ones, are returned as they are.
     */
    public static String collapse(String k) {
        boolean any = false;
        for (int i = 1; i < k.length() && !any; i++) if (k.charAt(i) == k.charAt(i - 1)) any = true;
        if (!any) return k; StringBuilder b = new StringBuilder();
        for (int i = 0; i < k.length(); i++) if (i == 0 || k.charAt(i) != k.charAt(i - 1)) b.append(k.charAt(i));
        return b.toString();
    }

    // resample to n evenly arc-length-spaced points.  takes x/y as separate
    // arrays so the decoder can build a key trajectory into reused buffers
    // without first packing it into a double[][].
    static double[][] resample(double[] px, double[] py, int n) {
        // d is the cumulative path length, so d[last] is the total length.
        int m = px.length; double[] d = new double[m];
        for (int i = 1; i < m; i++) d[i] = d[i - 1] + hyp(px[i] - px[i - 1], py[i] - py[i - 1]);
        double[][] r = new double[n][2]; int last = m - 1;
        // A zero-length path, such as one point or one key repeated, maps every output point to
        // the first point.
        if (d[last] < 1e-9) { for (int j = 0; j < n; j++) { r[j][0] = px[0]; r[j][1] = py[0]; } return r; }
        for (int j = 0, si = 0; j < n; j++) {
            // Target j lies at fraction j/(n-1) of the length. For example, the path (0,0)-(2,0)
            // with n = 3 gives points at x = 0, 1 and 2.
            double tg = d[last] * j / (n - 1);
            while (si < m - 2 && d[si + 1] < tg) si++;
            int hi = si + 1; while (hi < last && d[hi] < tg) hi++;
            int lo = hi - 1; double span = d[hi] - d[lo];
            double t = span > 0 ? (tg - d[lo]) / span : 0;
            // The final target is set to the last point exactly, avoiding rounding past the end.
            if (tg >= d[last]) { r[j][0] = px[last]; r[j][1] = py[last]; }
            else { r[j][0] = px[lo] + (px[hi] - px[lo]) * t;
                   r[j][1] = py[lo] + (py[hi] - py[lo]) * t; }
        }
        return r;
    }

    // key centres along a key string
    double[][] keyPath(String w) {
        // Each char must be a layout key, since ix's -1 would index KX out of bounds.
        double[] px = new double[w.length()], py = new double[w.length()];
        for (int i = 0; i < w.length(); i++) { px[i] = KX[ix(w.charAt(i))];
                py[i] = KY[ix(w.charAt(i))]; }
        return new double[][] { px, py };
    }

    // ======================================================================
    //  trace landmarks: start/end + turn corners + slow points
    // ======================================================================

    Trace landmarks(double[] rx, double[] ry, double[] tt, double asp) {
        int n = rx.length; double[][] P = new double[n][2];
        // Adding and removing 4.5 leaves x unchanged apart from rounding, and y is multiplied by
        // asp so that all later distances are in the aspect-corrected space.
        for (int i = 0; i < n; i++) { P[i][0] = rx[i] - 4.5 + 4.5;
            P[i][1] = ry[i] * asp; }

        // Each pass applies a 1-2-1 average to the inner points and keeps the ends fixed; traces
        // under 3 points stay unsmoothed.
        for (int k = 0; k < p.smooth && n >= 3; k++) {
            double[][] Q = new double[n][2]; Q[0] = P[0].clone(); Q[n - 1] = P[n - 1].clone();
            for (int i = 1; i < n - 1; i++) for (int c = 0; c < 2; c++)
                Q[i][c] = (P[i-1][c] + 2 * P[i][c] + P[i+1][c]) / 4.0;
            P = Q;
        }

        double[] segd = new double[Math.max(0, n - 1)];
        double[] arc = new double[n];
        for (int i = 1; i < n; i++) {
            segd[i - 1] = hyp(P[i][0] - P[i-1][0], P[i][1] - P[i-1][1]);
            arc[i] = arc[i - 1] + segd[i - 1];
        }
        ArrayList<int[]> lm = new ArrayList<int[]>(); lm.add(new int[] { 0, START });
        double[] ang = new double[n], speed = new double[n]; double med = 1.0;
        // Corners and slow points are only sought on traces of 3 or more points longer than 0.3
        // units. Shorter traces get just START and END, zero angles and speeds, and med = 1.0.
        if (n >= 3 && arc[n - 1] > 0.3) {
            ang = new double[n];
            for (int i = 1; i < n - 1; i++) {
                // a is the first sample at least turnWin of arc before i, and b the first at least
                // turnWin after, clamped to the last sample. The angle between the chords a-i and
                // i-b is 0 for a straight line and 180 for a reversal.
                int a = searchsorted(arc, arc[i] - p.turnWin),
                        b = Math.min(n - 1, searchsorted(arc, arc[i] + p.turnWin));
                // Near the ends a window side can collapse onto i, and then the angle stays 0.
                if (a >= i || b <= i) continue;
                double ax = P[i][0] - P[a][0], ay = P[i][1] - P[a][1];
                double bx = P[b][0] - P[i][0], by = P[b][1] - P[i][1];
                double na = hyp(ax, ay), nb = hyp(bx, by);
                if (na < 1e-6 || nb < 1e-6) continue;
                ang[i] = Math.toDegrees(Math.acos(clip((ax*bx + ay*by) / na / nb)));
            }
            speed = new double[n];
            // Each sample's speed uses the following segment, and the last sample reuses the final
            // segment. Time steps are floored at 1 so equal or backward timestamps can't divide by
            // zero or make speeds negative.
            for (int i = 0; i < n - 1; i++) speed[i] = segd[i] / Math.max(tt[i + 1] - tt[i], 1);
            speed[n - 1] = segd[n - 2] / Math.max(tt[n - 1] - tt[n - 2], 1);
            // The 1e-9 keeps med above zero when most speeds are zero, since med is a divisor in
            // scoreWord and extra.
            med = median(speed) + 1e-9;
            for (int i = 1; i < n - 1; i++) {
                int kind = -1;
                // A corner is a local angle maximum at or above turnDeg and takes precedence over
                // a slow point. A slow point is a local speed minimum under slow*med, found only
                // in the middle 70% of the arc.
                if (ang[i] >= p.turnDeg && ang[i] >= ang[i - 1] && ang[i] >= ang[i + 1]) kind = TURN;
                else if (speed[i] < p.slow * med && speed[i] <= speed[i - 1] && speed[i] <= speed[i + 1]
                        && arc[i] > 0.15 * arc[n - 1] && arc[i] < 0.85 * arc[n - 1]) kind = SLOW;
                // A landmark is kept if it lies at least minGap of arc after the last kept
                // landmark and before the end.
                if (kind >= 0 && !(arc[i] - arc[lm.get(lm.size() - 1)[0]] < p.minGap)
                        && !(arc[n - 1] - arc[i] < p.minGap)) lm.add(new int[] { i, kind });
                else if (kind >= 0 && lm.get(lm.size() - 1)[1] != START && kind == TURN &&
                        arc[i] - arc[lm.get(lm.size() - 1)[0]] < p.minGap)
                    lm.set(lm.size() - 1, new int[] { i, kind });
            }
        }
        // A one-point trace gets START and END both at sample 0.
        lm.add(new int[] { n - 1, END });
        Trace tr = new Trace(); tr.asp = asp; tr.X = P; tr.s = arc;
        tr.v = speed; tr.ang = ang; tr.med = med; tr.pt = tt;
        tr.lmIdx = new int[lm.size()]; tr.lmKind = new int[lm.size()];
        for (int i = 0; i < lm.size(); i++) { tr.lmIdx[i] = lm.get(i)[0]; tr.lmKind[i] = lm.get(i)[1]; }
        return tr;
    }

    static int searchsorted(double[] a, double v) {
        int lo = 0, hi = a.length;
        // Returns the first index whose value is at least v, or a.length when none is.
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (a[mid] < v) lo = mid + 1; else hi = mid; }
        return lo;
    }
    /**
     * Keeps acos arguments within [-1, 1] when rounding pushes a cosine just past.
     */
    static double clip(double x) { return Math.max(-1, Math.min(1, x)); }
    static double median(double[] a) {
        double[] b = a.clone(); Arrays.sort(b); int n = b.length;
        // An even count averages the two middle values.
        return n % 2 == 1 ? b[n / 2] : (b[n/2 - 1] + b[n/2]) / 2.0;
    }

    // display word -> result number (-1 if unknown), by binary search over the
    // words in string order
    public int idOf(String u) {
        if (u == null) return -1;
        // Compact table: look among the lexicon words first, then the extras.
        if (words == null) {
            int g = find(lexWords, lexOrder, u);
            if (g >= 0) { // lexicon id: find the result number whose delta leads to it
                // mid + delta[mid] rises strictly with mid because table() requires rising lexicon
                // numbers, so this finds the result number whose lexicon id is g. For example,
                // deltas {3, 6} and g = 7 give lo = 1.
                int lo = 0, hi = nLex;
                while (lo < hi) { int mid = (lo + hi) >>> 1;
                    if (mid + lexDelta.get(mid) < g) lo = mid + 1; else hi = mid; }
                if (lo < nLex && lo + lexDelta.get(lo) == g) return lo;
            }
            int xd = find(extraWords, extraOrder, u);
            // Extras come after the lexicon words, so their index is offset by nLex.
            return xd >= 0 ? nLex + xd : -1;
        }
        // Plain table: lower-bound search through the ids listed in string order.
        int lo = 0, hi = wordOrder.limit();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (words.compare(wordOrder.get(mid), s(u)) < 0) lo = mid + 1; else hi = mid;
        }
        return lo < wordOrder.limit() && words.compare(wordOrder.get(lo), u) == 0
                ? wordOrder.get(lo) : -1;
    }

    /**
     * Returns its argument unchanged.
     */
    private static String s(String u) { return u; }

    /** id of s in words, searched through order (the ids in string order); -1 if absent. */
    static int find(NextWordRules.Flat.Words words, IntBuffer order, String s) {
        // Lower-bound search; order must list the ids sorted the way words.compare orders them,
        // which Writer.order is used to produce in table().
        int lo = 0, hi = order.limit();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (words.compare(order.get(mid), s) < 0) lo = mid + 1; else hi = mid;
        }
        return lo < order.limit() && words.compare(order.get(lo), s) == 0
                ? order.get(lo) : -1;
    }

    public int freqOf(int wid) { return freq.get(wid); }

    // ======================================================================
    //  32-point distance to the last decoded trace
    // ======================================================================

    public double d32(String word, double asp) {
        // Uses lastR, the last decode's 32-point trace in unscaled coordinates, so it needs a
        // prior decode. asp scales only the y differences, and word must be a key string of layout
        // chars.
        double[][] R = lastR; double d = 0;
        int ref = 32;
        // A one-key word is compared point by point with that key's centre.
        if (word.length() == 1) { double kx = KX[ix(word.charAt(0))], ky = KY[ix(word.charAt(0))];
            for (int j = 0; j < ref; j++) d += hyp(kx - R[j][0], (ky - R[j][1]) * asp); return d / ref; }
        double[] px = new double[word.length()], py = new double[word.length()], segd = new double[word.length()];
        for (int i = 0; i < word.length(); i++) { px[i] = KX[ix(word.charAt(i))]; py[i] = KY[ix(word.charAt(i))];
            segd[i] = i == 0 ? 0 : segd[i - 1] + hyp(px[i] - px[i-1], py[i] - py[i-1]); }
        double tot = segd[segd.length - 1];
        // Resamples the key path to 32 points in place, as resample() does, and adds up the
        // point-to-point distances; the result is the mean over the 32 points.
        for (int j = 0, seg = 0; j < ref; j++) {
            double sx, sy, tgt = tot * j / (ref - 1);
            if (tgt >= tot) { sx = px[px.length - 1]; sy = py[py.length - 1]; }
            else {
                while (seg < px.length - 2 && segd[seg + 1] < tgt) seg++;
                int hi = seg + 1; double span = segd[hi] - segd[seg];
                // A zero-length segment, for example from a repeated key, uses its start point.
                double t = span > 0 ? (tgt - segd[seg]) / span : 0;
                sx = px[seg] + (px[hi] - px[seg]) * t; sy = py[seg] + (py[hi] - py[seg]) * t;
            }
            d += hyp(sx - R[j][0], (sy - R[j][1]) * asp);
        }
        return d / ref;
    }

    /**
     * Scales the caller's bonus before it is added to v10's score.
     */
    public final static double V10_GAIN = 0.072545088;

    // linear rescoring of a word against the last decoded trace: the geometric
    // score and frequency cost plus V10_W times the features at V10_IDX.
    // returns -inf if the word is unknown, there is no trace, or it can't fit.
    public static final int[] V10_IDX = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 17, 18, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 37, 38};
    public static final double[] V10_W = {-0.63710146, 0.52020128, -0.20930234, -0.73463065, 0.078128638, 0.40961936, -0.1087978, -4.4390469, 8.7676523, -1.1813677, -8.7837607, -0.23482559, -0.12379851, -1.9669752, -1.2371519, -0.25882362, 0.76240066, 0.17667368, 0.46250291, -1.7866756, -1.5164224, -0.59782125, -1.2557261, 3.17503, -3.239008};

    /**
     * Needs a prior decode for lastTrace, lastR and lastRev, and looks word up as a display word
     * before scoring its key string.
     */
    public double v10(String word, double asp, double wordFreq, double bonus) {
        int id = idOf(word);
        if (id < 0 || lastTrace == null) return Double.NEGATIVE_INFINITY;
        String k = keyOf(id);
        // Setting F makes scoreWord fill the feature vector. It is cleared again right after, so
        // decode's own scoreWord calls don't write features.
        F = new double[NF];
        double geo = scoreWord(lastTrace, k, asp);
        double[] f = F; F = null;
        // Features are meaningless when no alignment exists, so an unfittable word is given
        // negative infinity.
        if (geo >= INF) return Double.NEGATIVE_INFINITY;
        // The frequency is clamped to 0-255 and inverted: 255 gives rare = 0 and 0 gives 1. For
        // example, wordFreq 51 gives rare = 0.8 and f[37] = 0.64.
        double rare = (255.0 - Math.max(0.0, Math.min(255.0, wordFreq))) / 255.0;
        f[10] = rare; f[37] = rare * rare; f[38] = d32(k, asp);
        // Starts from the negated decode cost, geometry plus lam*10*rare, so that higher is
        // better.
        double score = -(geo + p.lam * 10.0 * rare);
        for (int i = 0; i < V10_IDX.length; i++) score += V10_W[i] * f[V10_IDX[i]];
        if (p.loSum > 0.0 || p.loMax > 0.0) {
            // Either weight alone turns the letter-order term on.
            double[] lo = letterOrder(lastTrace, k);
            score -= p.loSum * lo[0] + p.loMax * lo[1];
        }
        // f[13] is the summed slowness at passed keys; it stays 0 for one-key words and for words
        // without keys between matched corners.
        score += p.slowPass * f[13];
        // The turnaround penalty applies only if the last decode found a turnaround.
        return (lastRev != null ? score - revPen(lastRev, k, asp) : score) + V10_GAIN * bonus;
    }

    // best in-order alignment of the word's keys to the evenly resampled trace:
    // {sum of key distances over loTol, largest key distance}
    double[] letterOrder(Trace tr, String key) {
        // Copies the smoothed, aspect-scaled points so that resample can take separate x and y
        // arrays.
        int n = tr.X.length;
        double[] px = new double[n], py = new double[n];
        for (int i = 0; i < n; i++) { px[i] = tr.X[i][0]; py[i] = tr.X[i][1]; }
        // One sample per loStep of arc, clamped to 16-400. For example, arc 3.0 with loStep 0.10
        // gives 31 samples.
        int m = (int) Math.max(16.0, Math.min(400.0, Math.ceil(tr.s[tr.s.length - 1] / p.loStep) + 1.0));
        double[][] r = resample(px, py, m);
        int kn = key.length(); double asp = tr.asp;
        // cost[i][j] is the least sum of squared distances that places keys 0..i at non-decreasing
        // samples with key i at sample j, and back records the sample chosen for key i-1.
        double[][] dist = new double[kn][m], cost = new double[kn][m]; int[][] back = new int[kn][m];
        for (int i = 0; i < kn; i++) {
            // Key y is scaled by asp to match the scaled trace.
            double kx = KX[ix(key.charAt(i))], ky = KY[ix(key.charAt(i))] * asp;
            double best = INF; int bi = 0;
            for (int j = 0; j < m; j++) {
                dist[i][j] = hyp(r[j][0] - kx, r[j][1] - ky);
                // best is updated before it is used, so key i may share sample j with key i-1.
                if (i > 0 && cost[i - 1][j] < best) { best = cost[i - 1][j]; bi = j; }
                cost[i][j] = (i > 0 ? best : 0.0) + dist[i][j] * dist[i][j];
                back[i][j] = bi;
            }
        }
        int end = 0;
        // The alignment ends wherever the last key is cheapest, not necessarily at the final
        // sample.
        for (int j = 1; j < m; j++) if (cost[kn - 1][j] < cost[kn - 1][end]) end = j;
        double sum = 0, mx = 0;
        for (int i = kn - 1; i >= 0; i--) {
            double d = dist[i][end];
            // Sums each key's excess over loTol and tracks the largest distance. For example,
            // distances 0.2 and 0.5 with loTol 0.30 give {0.2, 0.5}.
            sum += Math.max(0.0, d - p.loTol); mx = Math.max(mx, d);
            if (i > 0) end = back[i][end];
        }
        return new double[] { sum, mx };
    }

    public List<Cand> decode(double[] rx, double[] ry, double[] tt, double asp, int topN) {
        long t0 = System.nanoTime();
        // An empty trace returns at once and leaves the last* fields as they were.
        if (rx.length < 1) return Collections.emptyList();

        // Resampled in unscaled coordinates; asp is applied to y differences below.
        double[][] R = resample(rx, ry, 32); double[][] R8 = resample(rx, ry, 8);
        boolean[] dStart = new boolean[NK], dEnd = new boolean[NK];
        for (int k = 0; k < NK; k++) {
            // Start keys must lie within rs of the first resampled point and end keys within re of
            // the last; at least one of each is needed for any bucket to be visited.
            dStart[k] = hyp(KX[k] - R[0][0], (KY[k] - R[0][1]) * asp) < p.rs;
            dEnd[k] = hyp(KX[k] - R[31][0], (KY[k] - R[31][1]) * asp) < p.re;
        }
        int shortN = p.shortlist;
        // A max-heap with room for one more than the limit, so each add can be followed by a poll
        // of the worst.
        Heap heap = new Heap(shortN + 1, 1);
        // Reused key-path buffers; they grow when a key string has more than 64 keys.
        double[] cx = new double[64], cy = new double[64], csegd = new double[64]; // reused key trajectory
        // first/last key pairs near the trace ends, nearest first
        ArrayList<double[]> pairs = new ArrayList<double[]>();
        for (int i = 0; i < NK; i++) if (dStart[i]) for (int k = 0; k < NK; k++) if (dEnd[k]) {
            double b = hyp(KX[i] - R[0][0], (KY[i] - R[0][1]) * asp)
                     + hyp(KX[k] - R[31][0], (KY[k] - R[31][1]) * asp);
            // Buckets are sorted by the summed distance of their end keys, so good templates fill
            // the 8-point heap early and its cutoff tightens sooner.
            pairs.add(new double[] { i * NK + k, b });
        }
        Collections.sort(pairs, Comparator.<double[]>comparingDouble(a -> a[1]));
        // Packs the trace's 8 points in the same x,y layout as a template row.
        double[] tI = new double[16]; for (int s = 0; s < 8; s++) { tI[s*2] = R8[s][0]; tI[s*2+1] = R8[s][1]; }
        // the p.m8 nearest 8-point templates; a partial sum past the worst kept one stops early
        Heap m8 = new Heap(p.m8 + 1, 3);
        for (double[] pq : pairs) {
            // Builds the bucket's templates and packed key strings on first visit; the 32-point
            // stage below reads kc/ko, which exist because of this call.
            int tid = (int) pq[0]; float[] T = templates(tid);
            int lo = bStart.get(tid), hi = bStart.get(tid + 1); if (hi <= lo) continue;
            // End distances of the bucket's first template, reused for rows whose end points are
            // identical.
            double dS0 = hyp(T[0] - tI[0], (T[1] - tI[1]) * asp);
            double dE0 = hyp(T[14] - tI[14], (T[15] - tI[15]) * asp);
            for (int j = lo; j < hi; j++) {
                // Until the heap holds p.m8 entries there is no cutoff; after that the cutoff is
                // the worst distance kept.
                double tip = m8.size >= p.m8 ? m8.key[0] : Double.MAX_VALUE;
                int row = j - lo, rel = row * 16;
                // same end points as the bucket's first template: reuse its end distances
                boolean same = T[rel] == T[0] && T[rel + 1] == T[1] && T[rel + 14] == T[14] && T[rel + 15] == T[15];
                double partial7 = same ? dE0 : hyp(T[rel + 14] - tI[14], (T[rel + 15] - tI[15]) * asp);
                double partial = same ? dS0 : hyp(T[rel] - tI[0], (T[rel + 1] - tI[1]) * asp);
                int s_ = 2;
                // The start and end distances are counted first, then inner points 1-6 are added
                // while the running sum, with and without the end distance, stays within the
                // cutoff.
                for (; s_ < 14 && partial <= tip && partial + partial7 <= tip; s_ += 2)
                    partial += hyp(T[rel + s_] - tI[s_], (T[rel + s_ + 1] - tI[s_ + 1]) * asp);
                // Reaching 14 means all six inner points were added without passing the cutoff.
                if (s_ >= 14 && !(partial > tip)) {
                    double dist = partial + partial7;
                    if (!(dist > tip)) {
                        m8.add(dist, bIds.get(j), tid, row);
                        // Dropping the root keeps the p.m8 smallest distances.
                        if (m8.size > p.m8) m8.poll();
                    }
                }
            }
        }
        // shortlist by the 32-point distance less a frequency discount
        for (int e = 0; e < m8.size; e++) {
            int wid = m8.v[e * 3], tid = m8.v[e * 3 + 1], row = m8.v[e * 3 + 2];
            char[] cch = kc[tid]; int[] cos = ko[tid]; int co = cos[row], cl = cos[row + 1] - co;
            // freqs are 0-255
            double dist = 0, freqCost = freq.get(wid) * p.slFreq / 255.0, tip = Double.MAX_VALUE;
            // A word beats the worst kept score k only if dist/32 - freqCost < k, that is dist <
            // (k + freqCost)*32. For example, k = 0.4 and freqCost 0.25 give a cutoff of 20.8.
            if (heap.size >= shortN) tip = (heap.key[0] + freqCost) * 32.0;
            // Single-key words are compared with their key's centre at every point.
            if (cl == 1) {
                double kx = KX[ix(cch[co])], ky = KY[ix(cch[co])];
                for (int j32 = 0; j32 < 32; j32++) {
                    if (dist > tip) break;
                    dist += hyp(kx - R[j32][0], (ky - R[j32][1]) * asp); }
            } else {
                if (cl > cx.length) { cx = new double[cl]; cy = new double[cl]; csegd = new double[cl]; }
                for (int i = 0; i < cl; i++) { cx[i] = KX[ix(cch[co + i])];
                    cy[i] = KY[ix(cch[co + i])];
                    csegd[i] = i == 0 ? 0 : csegd[i - 1] + hyp(cx[i] - cx[i-1], cy[i] - cy[i-1]); }
                double total = csegd[cl - 1];
                // Resamples the key path to 32 points as d32 does, stopping once the sum passes
                // the cutoff.
                for (int j32 = 0, seg = 0; j32 < 32; j32++) {
                    if (dist > tip) break;
                    double sx, sy, tgt = total * j32 / 31.0;
                    if (tgt >= total) { sx = cx[cl - 1]; sy = cy[cl - 1]; }
                    else {
                        while (seg < cl - 2 && csegd[seg + 1] < tgt) seg++;
                        int hi = seg + 1; double span = csegd[hi] - csegd[seg];
                        double tt2 = span > 0 ? (tgt - csegd[seg]) / span : 0;
                        sx = cx[seg] + (cx[hi] - cx[seg]) * tt2; sy = cy[seg] + (cy[hi] - cy[seg]) * tt2;
                    }
                    dist += hyp(sx - R[j32][0], (sy - R[j32][1]) * asp);
                }
            }
            if (dist > tip) continue;
            // Scores are kept as mean distance minus the discount; lower is better.
            heap.add(dist / 32.0 - freqCost, wid, 0, 0); if (heap.size > shortN) heap.poll();
        }
        // Nothing passed the shortlist, and the last* fields are left unchanged.
        if (heap.size == 0) return Collections.emptyList();

        ArrayList<double[]> surv = new ArrayList<double[]>(); // (wid, shortlist score)
        // Result numbers are stored as doubles, which holds ints exactly.
        for (int i = 0; i < heap.size; i++) surv.add(new double[] { heap.v[i], heap.key[i] });
        Collections.sort(surv, Comparator.<double[]>comparingDouble(a -> a[1]));
        // The timings are static and accumulate over all instances and calls; nothing in this
        // class resets them.
        long t1 = System.nanoTime(); tShort += t1 - t0;

        // Landmarks come from the full-resolution trace, not the resampled one.
        Trace tr = landmarks(rx, ry, tt, asp);
        double[] rev = REV_ON ? tailLoop(tr) : null;
        ArrayList<Cand> all = new ArrayList<Cand>();
        for (int s = 0; s < surv.size(); s++) {
            // scoreWord can return INF; such words stay in the list with very large totals and
            // sort last.
            int wid = (int) surv.get(s)[0]; double total = scoreWord(tr, keyOf(wid), asp);
            int f = freq.get(wid);
            if (rev != null) total += revPen(rev, keyOf(wid), asp);
            // The frequency cost is (255 - f)*lam*10/255: zero at f = 255 and lam*10 at f = 0.
            all.add(new Cand(wordOf(wid), total, total + (255 - f) * (p.lam * 10) / 255.0, f));
        }
        Collections.sort(all, Comparator.<Cand>comparingDouble(a -> a.total));
        tDp += System.nanoTime() - t1;

        lastAll = all; lastTrace = tr; lastRev = rev; lastR = R; lastR8 = R8;
        // The shortlist score of the last word in sorted order, the largest kept.
        lastCut32 = surv.get(surv.size() - 1)[1];
        lastCut8 = m8.size >= p.m8 ? m8.key[0] : INF;
        List<Cand> top = new ArrayList<Cand>(all.subList(0, Math.min(topN, all.size())));
        double mx = Double.NEGATIVE_INFINITY;
        // Softmax over -geo/tau across the returned candidates only, with the maximum subtracted
        // so exp can't overflow. For example, geos 1 and 2 with tau 1 give logp of about -0.31 and
        // -1.31.
        for (Cand c : top) mx = Math.max(mx, -c.geo / p.tau);
        double se = 0; for (Cand c : top) se += Math.exp(-c.geo / p.tau - mx);
        for (Cand c : top) c.logp = -c.geo / p.tau - mx - Math.log(se);
        return top;
    }

    // feature vector that scoreWord fills when it is non-null
    public final static int NF = 40;
    public double[] F = null;
    /**
     * Aspect-scaled coordinates, like the trace points, so revPen scales KY to match.
     */
    double[] lastRev;              // last trace's turnaround point (null if none)

    /** if the trace ends by coming back close to a point it passed, return the
        point of that loop farthest from the end as {x,y}. */
    double[] tailLoop(Trace tr) {
        // Works on the smoothed, aspect-scaled points.
        double[][] P = tr.X; double[] arc = tr.s; int n = P.length;
        if (n < 3) return null;
        // nearest earlier point at least REV_ARM and at most REV_SPAN of arc back
        int last = n - 1, li = -1; double best = Double.MAX_VALUE,
                ex = P[last][0], ey = P[last][1], tot = arc[last];
        // Looks back at most REV_SPAN of arc, ignoring the last REV_ARM, for the sample closest to
        // the end point.
        for (int k = last - 1; k >= 0 && tot - arc[k] <= REV_SPAN; k--) {
            if (tot - arc[k] < REV_ARM) continue;
            double d = hyp(P[k][0] - ex, P[k][1] - ey);
            if (d < best) { best = d; li = k; }
        }
        // No turnaround unless the end comes back within REV_BACK of such a sample.
        if (li < 0 || best > REV_BACK) return null;
        double fd = 0; int fi = -1;
        for (int k = li + 1; k < last; k++) {
            double d = hyp(P[k][0] - ex, P[k][1] - ey);
            if (d > fd) { fd = d; fi = k; }
        }
        // The loop's far point must stand at least REV_ARM farther from the end than the return
        // point did.
        if (fi < 0 || fd - best < REV_ARM) return null;
        return new double[] { P[fi][0], P[fi][1] };
    }

    /** REV_W * hinge(distance from the turnaround point to the nearest key of the word). */
    double revPen(double[] tn, String key, double asp) {
        // Only keys in the layout count; a key string with none gives no penalty.
        double best = Double.MAX_VALUE;
        for (int j = 0; j < key.length(); j++) {
            int ci = ix(key.charAt(j));
            if (ci < 0) continue;
            best = Math.min(best, hyp(tn[0] - KX[ci], tn[1] - KY[ci] * asp));
        }
        // For example, a nearest key 0.65 away gives 4.0*(0.65 - 0.45) = 0.8.
        return best == Double.MAX_VALUE ? 0 : REV_W * Math.max(0, best - REV_TOL);
    }

    // euclidean length of (x, y)
    static double hyp(double x, double y) { return Math.sqrt(x * x + y * y); }

    // distance from (x,y) to a polyline given as {x, y} rows
    static double dPoly(double x, double y, double[][] pts) {
        // A single-point polyline has no segments and yields Double.MAX_VALUE.
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < pts.length; i++) {
            double ax = pts[i][0], ay = pts[i][1], bx = pts[i + 1][0], by = pts[i + 1][1];
            double dx = bx - ax, dy = by - ay;
            // The projection onto each segment is clamped to its ends, and the 1e-9 keeps a
            // zero-length segment from dividing by zero.
            double t = Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy)
                    / (dx * dx + dy * dy + 1e-9)));
            best = Math.min(best, hyp(ax + t * dx - x, ay + t * dy - y));
        }
        return best;
    }

    double endCost(Trace tr, double[] ref, boolean isStart, double sg2) {
        // Squared distance from the trace's first or last smoothed point to the key, over sig
        // squared.
        double[][] P = tr.X; double[] pt = isStart ? P[0] : P[P.length - 1];
        return sq(pt, ref) / sg2;
    }

    static double sq(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    // word corners matched to trace landmarks by DP, plus pass, off-path,
    // Hausdorff-style and length terms; INF if no match exists
    double scoreWord(Trace tr, String w, double asp) {
        // F is cleared first, so slots a branch doesn't write read as 0.
        if (F != null) Arrays.fill(F, 0.0);
        int kn = w.length();
        // Keys are put in the same aspect-scaled space as tr.X.
        double[][] ref = new double[kn][2]; for (int i = 0; i < kn; i++) { ref[i][0] = KX[ix(w.charAt(i))]; ref[i][1] = KY[ix(w.charAt(i))] * asp; }
        // Corners are the first key, each inner key where the path turns by at least cornerDeg,
        // and the last key. For example, "qwe" along one row has corners {0, 2}. A zero-length
        // segment gives a cosine of 0, which counts as a 90-degree corner.
        ArrayList<Integer> corn = new ArrayList<Integer>(); corn.add(0);
        for (int i = 1; i < kn - 1; i++) {
            double ax = ref[i][0]-ref[i-1][0], ay = ref[i][1]-ref[i-1][1], bx = ref[i+1][0]-ref[i][0], by = ref[i+1][1]-ref[i][1];
            if (Math.toDegrees(Math.acos(clip((ax*bx + ay*by) / (hyp(ax,ay) * hyp(bx,by) + 1e-9)))) >= p.cornerDeg) corn.add(i);
        }
        if (kn > 1) corn.add(kn - 1);
        int nc = corn.size(), nl = tr.lmIdx.length; double sig2 = p.sig * p.sig;
        double[][] P = tr.X;
        // A single corner means a one-key word: the squared mean distance of all trace points to
        // the key, doubled, plus a tap term that grows with trace length. For example, arc 1.0
        // gives log(3) squared, about 1.21.
        if (nc == 1) {
            double sum = 0; for (double[] q : P) sum += hyp(q[0] - ref[0][0], q[1] - ref[0][1]);
            double dm = sum / P.length; double e = dm * dm / sig2 * 2.0;
            if (p.wTap > 0) { double logr = Math.log((tr.s[tr.s.length - 1] + 0.5) / 0.5); e += p.wTap * logr * logr; }
            if (F != null) { F[9]=e; F[11]=1.0; F[12]=1.0; }
            return e;
        }
        double[][] D = new double[nc][nl];
        int[][] prevC = new int[nc][nl], prevL = new int[nc][nl];
        for (double[] r : D) Arrays.fill(r, INF);
        // Corner 0 is pinned to landmark 0 (START); two-corner words weight both end costs by
        // seShort.
        D[0][0] = p.wStart * (nc == 2 ? p.seShort : 1.0) * endCost(tr, ref[corn.get(0)], true, sig2);
        for (int c = 1; c < nc; c++) for (int L = 1; L < nl; L++) {
            // The last corner may only match END, and END only the last corner.
            if (c == nc - 1 && L != nl - 1) continue;
            if (c < nc - 1 && L == nl - 1) continue;
            // Inner corners cost the squared distance from their matched landmark, while the last
            // corner is scored against the trace's end point.
            double ec = (c == nc-1) ? p.wEnd * (nc == 2 ? p.seShort : 1.0) * endCost(tr, ref[corn.get(c)], false, sig2)
                                    : sq(P[tr.lmIdx[L]], ref[corn.get(c)]) / sig2;
            double best = INF; int bestc = 0, bestl = 0;
            // A step may skip at most two corners and any number of landmarks, paying missLand and
            // missCorner per skip. A trace with no inner landmarks can therefore only fit words of
            // at most four corners.
            for (int cp = Math.max(0, c - 3); cp < c; cp++) for (int Lp = 0; Lp < L; Lp++) {
                if (D[cp][Lp] >= INF) continue;
                double cand = D[cp][Lp] + p.missLand * (L - Lp - 1) + p.missCorner * (c - cp - 1);
                if (cand < best) { best = cand; bestc = cp; bestl = Lp; }
            }
            D[c][L] = best + ec; prevC[c][L] = bestc; prevL[c][L] = bestl;
        }
        // No path reached (last corner, END).
        if (D[nc-1][nl-1] >= INF) return INF;
        double endCostStart = D[0][0];
        // The end cost is recomputed as the DP added it, so it can be separated out as a feature.
        double endCostEnd = (nc==2?p.seShort:1.0) * p.wEnd * endCost(tr, ref[corn.get(nc-1)], false, sig2);
        // Backtracking fills corr, mapping each matched corner's key index to its landmark's
        // sample index; hit marks the landmarks used, and the skip counts feed the features.
        TreeMap<Integer,Integer> corr = new TreeMap<Integer,Integer>();
        boolean[] hit = new boolean[nl];
        int lmSkips = 0, corSkips = 0, cc = nc-1, rr = nl-1;
        corr.put(corn.get(cc), tr.lmIdx[rr]); hit[rr] = true;
        while (cc > 0) { int pc = prevC[cc][rr], pr = prevL[cc][rr];
            lmSkips += rr - pr - 1; corSkips += cc - pc - 1;
            corr.put(corn.get(pc), tr.lmIdx[pr]); hit[pr] = true; cc = pc; rr = pr; }
        // keys between matched corners must be passed by the trace between their landmarks
        Integer lastd = null; double passPen = 0, passTerm = 0, slvS = 0, angS = 0; int nSamp = 0;
        for (Integer dd : corr.keySet()) {
            if (lastd == null) { lastd = dd; continue; }
            int la = corr.get(lastd), lb = corr.get(dd);
            // Keys between two matched corners should be passed between their landmarks; if the
            // landmark samples run backward, the whole trace is searched.
            for (int idx = lastd + 1; idx < dd; idx++) {
                double d2 = Double.MAX_VALUE;
                if (lb >= la) for (int j = la; j <= lb; j++) d2 = Math.min(d2, hyp(P[j][0]-ref[idx][0], P[j][1]-ref[idx][1]));
                else for (double[] q : P) d2 = Math.min(d2, hyp(q[0]-ref[idx][0], q[1]-ref[idx][1]));
                // Hinge at passTol, squared over sig squared. For example, a nearest distance of
                // 0.45 gives (0.2^2)/0.924, about 0.043.
                double exc = Math.max(0, d2 - p.passTol);
                passPen += p.wPass * exc * exc / sig2;
                passTerm += exc * exc / sig2;
                if (F != null) {
                    int lo = lb >= la ? la : 0, hi = lb >= la ? lb : P.length - 1;
                    int best = -1; double bd = INF;
                    for (int q = lo; q <= hi; q++) { double dd2 = hyp(P[q][0]-ref[idx][0], P[q][1]-ref[idx][1]);
                        if (dd2 < bd) { bd = dd2; best = q; } }
                    // Feature only: the log of median speed over speed at the nearest sample,
                    // positive when the trace slows there, with speed floored to keep the log
                    // finite.
                    if (best >= 0) { slvS += Math.log(tr.med / Math.max(tr.v[best], tr.med * 1e-6));
                        angS += tr.ang[best] / 90.0; nSamp++; }
                }
            }
            lastd = dd;
        }
        double offPen = 0, offTerm = 0;
        // Landmarks left unmatched are charged by their distance to the key polyline beyond
        // offTol; the charge goes into passPen too.
        if (p.wOff > 0) for (int L = 0; L < nl; L++) if (!hit[L]) {
            double e2 = Math.max(0, dPoly(P[tr.lmIdx[L]][0], P[tr.lmIdx[L]][1], ref) - p.offTol);
            passPen += p.wOff * e2 * e2 / sig2;
            offTerm += e2 * e2 / sig2;
        }
        double hausAvg = 0;
        if (p.wHaus > 0) {
            // 16 evenly arc-spaced trace points are each charged by their excess distance from the
            // key polyline over hausTol; the squared excesses are averaged.
            int HK = 16; double hs = 0; double A[] = tr.s; double atot = A[A.length - 1];
            for (int t = 0, s = 0; t < HK; t++) {
                double tgt = atot * t / (HK - 1.0); while (s < A.length - 2 && A[s+1] < tgt) s++;
                int s1 = Math.min(s + 1, A.length - 1);
                double span = A[s1] - A[s], tt2 = span > 0 ? Math.min(1, Math.max(0, (tgt - A[s]) / span)) : 0;
                double ppx = P[s][0] + (P[s1][0] - P[s][0]) * tt2, ppy = P[s][1] + (P[s1][1] - P[s][1]) * tt2;
                double hd = dPoly(ppx, ppy, ref); double exc = Math.max(0, hd - p.hausTol);
                hs = hs + exc * exc;
            }
            double he = p.wHaus * hs / HK / sig2; passPen += he; hausAvg = hs / HK / sig2;
        }
        double tArc = tr.s[tr.s.length - 1], rLen = 0;
        for (int i = 1; i < kn; i++) rLen += hyp(ref[i][0]-ref[i-1][0], ref[i][1]-ref[i-1][1]);
        // The length term is the squared log ratio of trace arc to key path length; the 0.5s keep
        // it defined when either length is 0. For example, arc 3.5 against 1.5 gives log 2
        // squared, about 0.48, times wLen.
        double lnr = Math.log((tArc + 0.5) / (rLen + 0.5)), term = passPen + p.wLen * lnr * lnr;
        if (F != null) {
            F[0] = endCostStart; F[1] = endCostEnd;
            // The inner-corner matching cost, with start, end and skip penalties removed.
            F[2] = D[nc-1][nl-1] - F[0] - endCostEnd
                    - p.missLand * lmSkips - p.missCorner * corSkips;
            F[3] = lmSkips; F[4] = corSkips; F[5] = passTerm; F[6] = offTerm;
            F[7] = hausAvg; F[8] = lnr * lnr; F[11] = nc; F[12] = kn;
            F[13] = slvS; F[14] = angS; F[15] = nSamp; F[16] = lnr;
            extra(tr, ref, corn, hit, asp);
        }
        // The DP alignment cost plus pass, off-path, Hausdorff-style and length terms.
        return D[nc-1][nl-1] + term;
    }

    /**
     * Called only while F is set and the word has at least two corners.
     */
    void extra(Trace tr, double[][] ref, ArrayList<Integer> corn, boolean[] hit, double asp) {
        // f17-f20: slow dips and trace corners in the middle of the trace that
        // lie away from every key of the word, and those near one
        double[][] P = tr.X; int n = P.length; double[] A = tr.s; double ag = A[n-1];
        double dipG = 0, corG = 0, dipFar = 0, corFar = 0;
        for (int i = 1; i < n - 1; i++) {
            // Only the middle 70% of the arc is examined.
            if (A[i] < 0.15 * ag || A[i] > 0.85 * ag) continue;
            // Looser thresholds than landmarks() uses: a dip is a local speed minimum under 0.6
            // med, and a corner a local angle maximum of 12 degrees or more.
            boolean dip = tr.v[i] < tr.med * 0.6 && tr.v[i] <= tr.v[i-1] && tr.v[i] <= tr.v[i+1];
            boolean cor = tr.ang[i] >= 12.0 && tr.ang[i] >= tr.ang[i-1] && tr.ang[i] >= tr.ang[i+1];
            if (!dip && !cor) continue;
            double min2 = INF; for (double[] r : ref) min2 = Math.min(min2, hyp(P[i][0]-r[0], P[i][1]-r[1]));
            // min2 is the distance to the nearest key of the word. The excess over 0.35 is squared
            // into the first sums, while the second pair of sums only collects points within 0.5
            // of a key.
            double exc = Math.max(0, min2 - 0.35), w0 = exc * exc;
            if (dip) { dipG += w0; dipFar += Math.log(tr.med / Math.max(tr.v[i], tr.med*1e-6)) * (min2 < 0.5 ? 1 : 0); }
            if (cor) { corG += w0 * tr.ang[i] / 90.0; corFar += (min2 < 0.5 ? tr.ang[i] / 90.0 : 0); }
        }
        F[17] = dipG; F[18] = corG; F[19] = dipFar; F[20] = corFar;
        // f21/f22: direction of the trace's first/last stretch against the word's first/last segment
        if (ref.length > 1 && ag > 0.6) {
            int ei = Math.max(1, Math.min(n - 1, searchsorted(A, Math.min(0.6, ag * 0.5))));
            double ux = P[ei][0] - P[0][0], uy = P[ei][1] - P[0][1], vx = ref[1][0] - ref[0][0], vy = ref[1][1] - ref[0][1];
            double na = hyp(ux,uy), nb = hyp(vx,vy); if (na > 1e-6 && nb > 1e-6) F[21] = 1 - (ux*vx + uy*vy) / na / nb;
            int es = Math.max(0, Math.min(n - 2, searchsorted(A, ag - Math.min(0.6, ag * 0.5))));
            double ux2 = P[n-1][0] - P[es][0], uy2 = P[n-1][1] - P[es][1], wx = ref[ref.length-1][0] - ref[ref.length-2][0], wy = ref[ref.length-1][1] - ref[ref.length-2][1];
            double nc2 = hyp(ux2,uy2), nd = hyp(wx,wy); if (nc2 > 1e-6 && nd > 1e-6) F[22] = 1 - (ux2*wx + uy2*wy) / nc2 / nd;
        }
        // f23-f30: endpoint residuals and endpoint residuals squared
        double a0x = P[0][0] - ref[0][0], a0y = P[0][1] - ref[0][1], a1x = P[n-1][0] - ref[ref.length-1][0],
                a1y = P[n-1][1] - ref[ref.length-1][1];
        // Signed residuals of the trace ends from the first and last keys, in aspect-scaled units.
        F[23] = a0x; F[24] = a0y; F[25] = a1x; F[26] = a1y;
        F[27] = a0x * a0x; F[28] = a0y * a0y; F[29] = a1x * a1x; F[30] = a1y * a1y;
        // f31: largest share of the trace time spent near one inner key
        double ct = Math.max(1.0, tr.pt[n-1] - tr.pt[0]), cov = 0;
        for (int k = 1; k < ref.length - 1; k++) {
            double s = 0; for (int i = 0; i < n - 1; i++) if (hyp(P[i][0] - ref[k][0], P[i][1] - ref[k][1]) < 0.5) s += tr.pt[i+1] - tr.pt[i];
            cov = Math.max(cov, s / ct);
        }
        F[31] = cov;
        // f32: turns the word implies minus turns the trace makes, squared
        double wa = 0; for (int k = 1; k < ref.length - 1; k++) wa += Math.toDegrees(Math.acos(clip(((ref[k][0]-ref[k-1][0])*(ref[k+1][0]-ref[k][0]) + (ref[k][1]-ref[k-1][1])*(ref[k+1][1]-ref[k][1])) / (hyp(ref[k][0]-ref[k-1][0],ref[k][1]-ref[k-1][1]) * hyp(ref[k+1][0]-ref[k][0],ref[k+1][1]-ref[k][1]) + 1e-9)))) / 90.0;
        double tm = 0; for (int i = 0; i < n; i++) if (tr.ang[i] >= 12.0 && (i==0||tr.ang[i]>=tr.ang[i-1]) && (i==n-1||tr.ang[i]>=tr.ang[i+1])) tm += tr.ang[i] / 90.0;
        double df = wa - tm; F[32] = df * df;
        F[33] = wa; // f33: word's implied turn angle, un-squared
        // f34/f35: word-corners minus trace-landmarks, and its square
        F[34] = corn.size() - tr.lmIdx.length; F[35] = (F[34]) * (F[34]);
    }

    // max-heaps with parallel int payloads (avoid allocating per-entry node objects)
    static final class Heap {
        /**
         * Max-heap on key with w ints of payload per entry (one or three); the root holds the
         * largest key, so poll drops the worst entry of a bounded top-k.
         */
        double[] key; int[] v; int size; final int w;
        Heap(int cap, int w) { key = new double[cap]; v = new int[cap * w]; this.w = w; }
        void add(double k, int a, int b, int c) {
            // The arrays double when full.
            if (size >= key.length) { key = Arrays.copyOf(key, key.length * 2);
                v = Arrays.copyOf(v, v.length * 2); }
            int i = size++;
            while (i > 0) { int p = (i - 1) >>> 1; if (Double.compare(key[p], k) >= 0) break;
                key[i] = key[p]; System.arraycopy(v, p * w, v, i * w, w); i = p; }
            key[i] = k; v[i*w] = a; if (w > 1) { v[i*w+1] = b; v[i*w+2] = c; }
        }
        void poll() {
            // poll removes the root by sifting the former last entry down from the top.
            int n = --size; if (n == 0) return;
            double k0 = key[n]; int a0 = v[n*w], b0 = 0, c0 = 0;
            if (w > 1) { b0 = v[n*w+1]; c0 = v[n*w+2]; }
            int i = 0, half = n >>> 1;
            while (i < half) { int ch = 2*i+1, r = ch+1;
                if (r < n && Double.compare(key[r], key[ch]) > 0) ch = r;
                if (Double.compare(key[ch], k0) <= 0) break;
                key[i] = key[ch]; System.arraycopy(v, ch*w, v, i*w, w); i = ch; }
            key[i] = k0; v[i*w] = a0; if (w > 1) { v[i*w+1] = b0; v[i*w+2] = c0; }
        }
    }
    /**
     * Nanoseconds spent in decode's shortlist stage and its scoring stage.
     */
    static long tShort, tDp; // time spent shortlisting and scoring, in ns
}
