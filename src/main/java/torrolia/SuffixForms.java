package torrolia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Inflected forms of base words, read from a tab-separated list, and a picker that tries the
    forms of the leading base words against a stroke. */
public final class SuffixForms {

    public static final int TOP = 5;          // how many leading base words lend their forms
    public static final double END = 0.5;     // max distance from the stroke end to a form's last key
    public static final double MARGIN = 1.0;  // how far below the best live base score a form must land

    final HashMap<String, Integer> byteOf = new HashMap<>();         // form -> byte from the list
    final HashMap<String, List<String>> formsOf = new HashMap<>();   // base word -> forms
    private final ArrayList<Object[]> entries = new ArrayList<>();           // (form, form, byte) rows
    private final HashMap<String, SwipeRules> bySig = new HashMap<>();

    /** Reads lines of "form TAB byte TAB base"; empty lines, # comments and rows whose form is not
        plain a-z are skipped. */
    public SuffixForms(InputStream tsv) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(tsv, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            String[] t = line.split("\t");
            if (t.length < 3 || !t[0].matches("[a-z]+")) continue;
            // A non-numeric byte field throws NumberFormatException and aborts loading.
            int byt = Integer.parseInt(t[1].trim());
            // put returns null only for a new form, so a repeated form keeps its first row in
            // entries, while byteOf holds the byte from its last line.
            if (byteOf.put(t[0], byt) == null) entries.add(new Object[]{t[0], t[0], byt});
            formsOf.computeIfAbsent(t[2], k -> new ArrayList<>()).add(t[0]);
        }
    }

    /** Number of distinct forms. */
    public int size() {
        return byteOf.size();
    }

    /** One signature's form matcher, built lazily. */
    public synchronized SwipeRules matcher(String sig, SwipeRules.Params params, SwipeRules.Layout layout) {
        // The cache is keyed by sig alone, so the params and layout of the first call for a sig
        // are the ones kept.
        SwipeRules e = bySig.get(sig);
        if (e == null) bySig.put(sig, e = new SwipeRules(entries, params, layout));
        return e;
    }

    /** Scores the decoded stroke against one form. */
    public interface Scorer {
        /** {score, frequency, extra} for the form, or null; an infinite score drops the form. */
        double[] score(SwipeRules member, String key, int byt);
    }

    /** A candidate for {@code word} with {@code total} rounded into its frequency slot. */
    public static SwipeRules.Cand cand(String word, double total) {
        // Only the frequency slot carries the score, for example 3.6 rounds to 4. geo and total
        // are 0.
        return new SwipeRules.Cand(word, 0, 0, (int) Math.round(total));
    }

    /** Tries the forms of the TOP best live base words that are not base words themselves; returns
        {form, score, frequency, extra, head} for the lowest-scoring form whose head lies at least
        MARGIN below the best live base tail score and whose last key lies within END of the stroke
        end, or null. */
    public Object[] pick(List<String> base, double[] A, double[] tail, SwipeRules l,
            double[] xs, double[] ys, double[] ts, double asp, Scorer scorer) {
        int ord = base.size();
        if (ord == 0) return null;
        Integer[] idx = new Integer[ord];
        for (int i = 0; i < ord; i++) idx[i] = i;
        // Lower A ranks first, so idx[0] is the best base word.
        Arrays.sort(idx, (p, q) -> Double.compare(A[p], A[q]));
        HashSet<String> fired = new HashSet<>();       // base words already offered
        double truth = Double.POSITIVE_INFINITY;       // best tail score among live base words
        for (int i = 0; i < ord; i++) {
            // All base words count as already offered, including dead ones with infinite A.
            fired.add(base.get(i));
            if (!Double.isInfinite(A[i])) truth = Math.min(truth, tail[i]);
        }
        if (Double.isInfinite(truth)) return null;     // no live base word
        List<String> seats = null;                     // forms of the leading base words, not offered yet
        int top = Math.min(TOP, ord);
        // Stops at the first infinite A among the leading words; with infinite scores sorted last,
        // every later word is dead too.
        for (int i = 0; i < top && !Double.isInfinite(A[idx[i]]); i++) {
            List<String> fs = formsOf.get(base.get(idx[i]).toLowerCase(Locale.ROOT));
            if (fs == null) continue;
            if (seats == null) seats = new ArrayList<>();
            // Keeps first-seen order and drops forms already queued by an earlier base word.
            for (String f : fs) if (!fired.contains(f) && !seats.contains(f)) seats.add(f);
        }
        if (seats == null) return null;
        Object[] best = null;
        // decode writes lastTrace on the shared matcher, so decoding and reading the trace must
        // happen under the same lock.
        synchronized (l) {
            l.decode(xs, ys, ts, asp, 1);
            SwipeRules.Trace tr = l.lastTrace;
            if (tr == null || tr.X.length == 0) return null;
            // last decoded point of the stroke
            double a0x = tr.X[tr.X.length - 1][0], a0y = tr.X[tr.X.length - 1][1] / tr.asp;
            for (String fk : seats) {
                double[] s = scorer.score(l, fk, byteOf.get(fk));
                if (s == null || Double.isInfinite(s[0])) continue;
                double head = s[0] + freqScore(s[1]) + s[2] * SwipeRules.V10_GAIN;
                int j = l.ix(fk.charAt(fk.length() - 1));
                if (j < 0) continue;
                double rd = Math.hypot(a0x - l.KX[j], a0y - l.KY[j]);
                // For example, truth 12.0 requires head ≤ 11.0. The winner is the form with the
                // lowest raw s[0], not the lowest head.
                if (head <= truth - MARGIN && rd <= END && (best == null || s[0] < (double) best[1]))
                    best = new Object[]{fk, s[0], s[1], s[2], head};
            }
        }
        return best;
    }

    /** Frequency term of the head score for a frequency clamped to 0-255. */
    static double freqScore(double freq) {
        // At frequency 255, k = 0 and the term is 0. At frequency 0 or below, k = 1, giving -10 +
        // V10_W[10] + V10_W[23].
        double k = (255.0 - Math.max(0, Math.min(255, freq))) / 255.0;
        return -10.0 * k + SwipeRules.V10_W[10] * k + SwipeRules.V10_W[23] * k * k;
    }
}
