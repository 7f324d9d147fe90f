package torrolia;

import java.util.List;
import java.util.Locale;

/**
 * Double-wiggle arbitration: a candidate with a doubled letter is moved just ahead of its best shorter candidate
 * with the same collapsed spelling when the trace wiggles over the doubled letter's key.
 */
public final class DoubleWiggle {

    /** Radius around the key within which the trace counts as dwelling on it. */
    public static final double RADIUS = 0.55;
    /** Minimum x excursion for a direction change to count. */
    public static final double AMP = 0.06;
    public static final double MIN_DWELL_MS = 600;
    public static final int MIN_REV = 2;

    private DoubleWiggle() {}

    /**
     * Detection: some stay within RADIUS of the anchor, y scaled by {@code aspect}, that lasts at least
     * MIN_DWELL_MS and changes x direction often enough.
     */
    public static boolean at(double[] x, double[] y, double[] t,
                             double ax, double ay, double aspect) {
        int n = x.length;
        int i = 0;
        while (i < n) {
            while (i < n && Math.hypot(x[i] - ax, (y[i] - ay) * aspect) >= RADIUS) i++;
            if (i >= n) break;
            int j = i;
            while (j < n && Math.hypot(x[j] - ax, (y[j] - ay) * aspect) < RADIUS) j++;
            // j stops one past the stay, so e is the last sample inside it.
            int e = j - 1;
            if (!(t[e] - t[i] < MIN_DWELL_MS)) {
                // Worked case with AMP 0.06: x = 0, .1, 0, .1 takes rev to 4, and 4 - 2 >= MIN_REV
                // holds. This needs three alternating legs of at least AMP. Until a leg counts,
                // prev stays put, so small moves add up.
                int rev = 1;
                double d0 = Double.NaN, prev = x[i];
                for (int k = i + 1; k <= e; k++) {
                    double dx = x[k] - prev;
                    // A move continuing the last direction extends the current leg.
                    if (rev >= MIN_REV && d0 * dx > 0) { prev = x[k]; continue; }
                    if (Math.abs(dx) >= AMP) {
                        rev++;
                        d0 = dx;
                        prev = x[k];
                    }
                }
                if (rev - 2 >= MIN_REV) return true;
            }
            // The next search starts after this stay, so stays never overlap.
            i = e + 1;
        }
        return false;
    }

    /** Layout slot of {@code key}, or -1 when the layout has none. */
    static int idx(SwipeRules.Layout L, char key) {
        for (int i = 0; i < L.keys.length; i++) if (L.keys[i] == key) return i;
        return -1;
    }

    public static int promote(List<SwipeRules.Cand> list, double[] d, SwipeRules.Layout L,
                              double[] x, double[] y, double[] t, double aspect) {
        int arrows = 0;
        for (int c = 0; c < list.size() && c < d.length; c++) {
            if (Double.isInfinite(d[c])) continue;
            String w = list.get(c).word.toLowerCase(Locale.ROOT);
            char dub = 0;
            // Only the first doubled letter is tested: "balloon" uses l.
            for (int i = 0; i + 1 < w.length(); i++) {
                if (w.charAt(i) == w.charAt(i + 1) && Character.isLetter(w.charAt(i))) {
                    dub = w.charAt(i);
                    break;
                }
            }
            if (dub == 0) continue;
            String cw = SwipeRules.collapse(w);
            double cur = Double.POSITIVE_INFINITY;
            for (int k = 0; k < list.size() && k < d.length; k++) {
                if (k == c || Double.isInfinite(d[k])) continue;
                String kw = list.get(k).word.toLowerCase(Locale.ROOT);
                // Only a shorter candidate with the same SwipeRules.collapse result counts, and
                // the best (lowest) d among them is taken.
                if (kw.length() < w.length() && SwipeRules.collapse(kw).equals(cw))
                    cur = Math.min(cur, d[k]);
            }
            if (cur < d[c]) {
                int idx = idx(L, dub);
                // A doubled letter with no key on the layout leaves d unchanged.
                if (idx < 0) continue;
                if (at(x, y, t, L.x[idx], L.y[idx], aspect)) {
                    // This lands just ahead of the shorter form: 3.20 becomes 3.19. d is changed
                    // in place, so later comparisons see the new value.
                    d[c] = cur - 0.01;
                    arrows++;
                }
            }
        }
        return arrows;
    }
}
