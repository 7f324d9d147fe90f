package torlemex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bounded ring of swipe records, kept as JSON lines and saved to a file.
 *
 * Plain Java with no Android imports. Every method that touches the ring,
 * including save(), holds the instance lock.
 */
public final class SwipeRing {

    public static final int VERSION = 1;
    public static final int CAP = 200;

    /** Longest word stored; longer words are clipped. */
    public static final int MAX_WORD = 48;
    public static final int MAX_POINTS = 600;
    public static final int MAX_CANDIDATES = 18;
    public static final int MAX_DECODER = 10;

    /** Values for the "how" field. */
    public static final String PICKED = "picked";
    public static final String TYPED = "typed";
    public static final String DELETED = "deleted";
    public static final String KEPT = "kept";

    /** One swipe's data. Fill it in and hand it to add(). */
    public static final class Swipe {
        public long timeMs;
        public String locale = "";
        public String build = "";
        public int kbWidth, kbHeight;
        /** Written rounded to 3 decimals. */
        public float density;
        /** Five ints per key, written as-is. */
        public int[][] keys = new int[0][];

        /** Parallel track arrays; body() samples them down to MAX_POINTS. */
        public int[] xs = new int[0];
        public int[] ys = new int[0];
        /** Written relative to the first sample. */
        public int[] ts = new int[0];
        /** Pointer ids parallel to xs/ys; written only when they differ. */
        public int[] ids = new int[0];

        public String prev1;                      // preceding words, clipped on write
        public String prev2;
        public boolean bos;

        public final List<String> cands = new ArrayList<>();   // parallel to scores
        public final List<Integer> scores = new ArrayList<>();
        public int corrX, corrY;
        /** Decoder words and their values, parallel lists. */
        public final List<String> decWords = new ArrayList<>();
        public final List<double[]> decVals = new ArrayList<>();
    }

    private final File mFile;
    private final ArrayDeque<String[]> mLines = new ArrayDeque<>(); // {body, word, how, later}

    /**
     * With a null file the ring only lives in memory: nothing is loaded, and save() does nothing.
     */
    public SwipeRing(File file) {
        mFile = file;
        load();
    }

    /** Stores one swipe; the oldest records are dropped beyond CAP. */
    public synchronized void add(Swipe s, String typedWord, String label) {
        if (s == null) return;
        mLines.addLast(new String[]{body(s), clip(typedWord), label, null});
        while (mLines.size() > CAP) {
            mLines.removeFirst();
        }
    }

    /** Attaches a later word to the newest of the last few swipes that
     *  stored the same word and has nothing attached yet. Returns true
     *  when a swipe was labeled. */
    public synchronized boolean later(String word, String laterWord, String how) {
        if (word == null) return false;
        int seen = 0;
        for (Iterator<String[]> it = mLines.descendingIterator(); it.hasNext() && seen < LATER_WINDOW; ) {
            String[] e = it.next();
            seen++;
            // An entry that already has a later word still counts toward the window, so only the
            // LATER_WINDOW newest records are ever looked at.
            if (e[3] != null) continue;
            // Stored words were clipped, so the query is clipped the same way before comparing.
            if (e[1] != null && e[1].equals(clip(word))) {
                StringBuilder sb = new StringBuilder("{\"word\":");
                str(sb, laterWord);
                sb.append(",\"how\":");
                str(sb, how);
                sb.append('}');
                e[3] = sb.toString();
                return true;
            }
        }
        return false;
    }

    public static final int LATER_WINDOW = 3;

    public synchronized int size() {
        return mLines.size();
    }

    public synchronized void clear() {
        mLines.clear();
        if (mFile != null) {
            mFile.delete();
            // The leftover temporary file from an interrupted save is removed too; failed deletes
            // are ignored.
            new File(mFile.getPath() + ".tmp").delete();
        }
    }

    /** The log as a whole, JSONL text (oldest first). */
    public synchronized String text() {
        StringBuilder sb = new StringBuilder();
        for (String[] e : mLines) {
            sb.append(line(e)).append('\n');
        }
        return sb.toString();
    }

    /** Atomic save: write beside the file, then rename over it. An empty
     *  ring deletes the file. */
    public void save() throws IOException {
        final String content;
        synchronized (this) {
            if (mFile == null) return;
            // text() takes the same lock again; Java monitors are reentrant.
            content = text();
            // An empty text means the ring holds no records.
            if (content.isEmpty()) {
                mFile.delete();
                return;
            }
            File parent = mFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("no dir " + parent);
            }
            File tmp = new File(mFile.getPath() + ".tmp");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                w.write(content);
            }
            // If the rename fails, the temporary file is removed and the exception is thrown; the
            // existing file is not touched here.
            if (!tmp.renameTo(mFile)) {
                tmp.delete();
                throw new IOException("rename " + tmp);
            }
        }
    }

    // ---- serialization ----

    private static String line(String[] e) {
        StringBuilder sb = new StringBuilder(e[0]); // body without its closing brace
        sb.append(",\"word\":");
        str(sb, e[1]);
        sb.append(",\"how\":");
        str(sb, e[2]);
        if (e[3] != null) {
            // The later value is already a JSON object, so it is appended without quoting.
            sb.append(",\"later\":").append(e[3]);
        }
        sb.append('}');
        return sb.toString();
    }

    /** Serialized swipe record without its closing brace; line() appends
     *  the trailer and closes it. */
    static String body(Swipe s) {
        StringBuilder sb = new StringBuilder(2048);
        // The literal 1 here must match the prefix test in parse(); changing only one makes load()
        // skip every stored line.
        sb.append("{\"v\":1,\"t\":").append(s.timeMs);
        sb.append(",\"locale\":");
        str(sb, s.locale);
        sb.append(",\"build\":");
        str(sb, s.build);
        sb.append(",\"kb\":[").append(s.kbWidth).append(',').append(s.kbHeight).append(']');
        // Rounds to 3 decimals, e.g. 2.62549 becomes 2.625.
        sb.append(",\"density\":").append(Math.round(s.density * 1000f) / 1000f);
        sb.append(",\"keys\":[");
        for (int i = 0; i < s.keys.length; i++) {
            int[] k = s.keys[i];
            if (i > 0) sb.append(',');
            // Each key array must hold at least five ints.
            sb.append('[').append(k[0]).append(',').append(k[1]).append(',')
                    .append(k[2]).append(',').append(k[3]).append(',').append(k[4]).append(']');
        }
        sb.append("],\"prev\":[");
        str(sb, s.prev1 == null ? null : clip(s.prev1));
        sb.append(',');
        str(sb, s.prev2 == null ? null : clip(s.prev2));
        sb.append("],\"bos\":").append(s.bos);

        // The track length is the shortest of the three arrays; extra entries in the longer ones
        // are ignored.
        int n = Math.min(s.xs.length, Math.min(s.ys.length, s.ts.length));
        boolean multi = false;
        // Pointer ids are written only when some id among the first n differs from the first; a
        // single-pointer track leaves them out.
        for (int i = 1; i < n && s.ids.length >= n; i++) {
            if (s.ids[i] != s.ids[0]) multi = true;
        }
        int m = Math.min(n, MAX_POINTS);
        sb.append(",\"pts\":[");
        int t0 = n > 0 ? s.ts[0] : 0;
        for (int j = 0; j < m; j++) {
            // Spreads m picks evenly over n samples and keeps both ends; for n=1000, m=600, j=599
            // gives round(599*999/599) = 999. With m=1 only sample 0 is written.
            int idx = m > 1 ? (int) Math.round((double) j * (n - 1) / (m - 1)) : 0;
            if (j > 0) sb.append(',');
            sb.append('[').append(s.xs[idx]).append(',').append(s.ys[idx]).append(',')
                    .append(s.ts[idx] - t0);
            if (multi) sb.append(',').append(s.ids[idx]);
            sb.append(']');
        }
        // n is the sample count before downsampling, so a reader can tell that the points were
        // thinned.
        sb.append("],\"n\":").append(n);

        sb.append(",\"cands\":[");
        int c = Math.min(MAX_CANDIDATES, s.cands.size());
        for (int i = 0; i < c; i++) {
            if (i > 0) sb.append(',');
            sb.append('[');
            str(sb, clip(s.cands.get(i)));
            // A candidate with no matching score gets 0.
            sb.append(',').append(i < s.scores.size() ? s.scores.get(i) : 0).append(']');
        }
        sb.append("],\"corr\":[").append(s.corrX).append(',').append(s.corrY).append(']');

        sb.append(",\"dec\":[");
        // Only as many decoder rows as both lists hold, up to MAX_DECODER; each row may carry any
        // number of values.
        int d = Math.min(MAX_DECODER, Math.min(s.decWords.size(), s.decVals.size()));
        for (int i = 0; i < d; i++) {
            if (i > 0) sb.append(',');
            sb.append('[');
            str(sb, clip(s.decWords.get(i)));
            for (double v : s.decVals.get(i)) {
                sb.append(',').append(num(v));
            }
            sb.append(']');
        }
        sb.append(']');
        return sb.toString();
    }

    /** Compact number: whole values without a fraction, others rounded to
     *  4 decimals; NaN and infinities become null. */
    static String num(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "null";
        double r = Math.round(v * 10000.0) / 10000.0;
        // The 1e15 bound keeps the long cast exact; 3.00001 rounds to 3.0 and prints as "3", while
        // 0.123456 prints as 0.1235.
        if (r == Math.rint(r) && Math.abs(r) < 1e15) {
            return Long.toString((long) r);
        }
        return Double.toString(r);
    }

    private void load() {
        if (mFile == null || !mFile.isFile()) return;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(mFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] e = parse(line);
                // Lines that are not records are skipped, so the next save drops them from the
                // file.
                if (e == null) continue;
                mLines.addLast(e);
                while (mLines.size() > CAP) mLines.removeFirst();
            }
        } catch (IOException e) {
            // A read error leaves the ring empty rather than partly loaded.
            mLines.clear();
        }
    }

    /** Splits a line into {body, word, how, later}, or null when it is not
     *  one of our records. The body text is kept as-is. */
    static String[] parse(String line) {
        if (line == null || !line.startsWith("{\"v\":1,") || !line.endsWith("}")) return null;
        // The trailer keys are found by their serialized patterns; quotes
        // inside string values are escaped, so the patterns can't occur there.
        int wIdx = line.lastIndexOf(",\"word\":");
        if (wIdx < 0) return null;
        String body = line.substring(0, wIdx);
        // The offsets 8, 9 and 7 below are the lengths of the patterns ,"word": ,"later": and
        // ,"how":; change them together with the patterns.
        String rest = line.substring(wIdx + 8, line.length() - 1);
        int laterIdx = rest.indexOf(",\"later\":");
        // Searches backward from the later key so a later object can't supply the how field.
        int hIdx = rest.lastIndexOf(",\"how\":", laterIdx < 0 ? rest.length() : laterIdx);
        if (hIdx < 0) return null;
        String later = laterIdx >= 0 ? rest.substring(laterIdx + 9) : null;
        return new String[]{body, unstr(rest.substring(0, hIdx)),
                unstr(rest.substring(hIdx + 7, laterIdx < 0 ? rest.length() : laterIdx)), later};
    }

    // ---- JSON string helpers ----

    static String clip(String w) {
        if (w == null) return null;
        return w.length() <= MAX_WORD ? w : w.substring(0, MAX_WORD);
    }

    static void str(StringBuilder sb, String s) {
        if (s == null) { sb.append("null"); return; }
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** Inverse of str(); only for the trailer's word/how fields. */
    static String unstr(String t) {
        String s = t.trim();
        // A bare null token stands for a null word.
        if (s.equals("null")) return null;
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: sb.append(n); // \" \\
            }
        }
        return sb.toString();
    }
}
