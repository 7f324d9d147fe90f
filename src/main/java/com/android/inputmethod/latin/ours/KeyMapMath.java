/*
 * Pure helpers for a key-offset map view, which turn learned touch data into drawable boxes,
 * labels and texts. Nominal key positions become grid boxes with y stretched by zy. fit computes a
 * uniform scale and offsets from their bounds, and toView/toViewPoints apply those, so hit must be
 * given boxes and points in the same coordinates. weight and alpha fade keys backed by few
 * samples, and longest with scaleFor picks a magnification for drawn offsets. stores, pick and
 * storeLabel build the store selector from file names.
 */
package com.android.inputmethod.latin.ours;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class KeyMapMath {
    /**
     * Display modes; any mode other than TAPS is treated as swipes.
     */
    public static final int TAPS = 0;
    public static final int SWIPES = 1;
    public static final double GRID_KEY_W = 0.90, GRID_KEY_H = 0.84, GRID_ASPECT = 1.30;
    /**
     * Opacity floor: a key with no samples is drawn at 0.15*255, which rounds to 38.
     */
    public static final double MIN_ALPHA = 0.15;

    private KeyMapMath() {}

    public static double weight(double count, double scale) {
        if (!(count > 0)) return 0;
        double s = Math.max(0, scale);
        // Saturating confidence in [0,1). For example, count 3 with scale 1 gives 0.75. A count
        // that is zero, negative or NaN gives 0, and a negative scale is treated as 0.
        return count / (count + s);
    }

    public static double longest(double[][] taps, double[] tapCounts,
                                 double[][] swipePoints, double zy) {
        double best = 0;
        if (taps != null) for (int i = 0; i < taps.length; i++) {
            // Only taps backed by a positive count are measured, while every non-null swipe point
            // is measured. NaN lengths are skipped, and the result is 0 when nothing qualifies.
            if (tapCounts != null && i < tapCounts.length && tapCounts[i] > 0) {
                double len = length(taps[i][0], taps[i][1], zy);
                if (!Double.isNaN(len) && len > best) best = len;
            }
        }
        if (swipePoints != null) for (double[] d : swipePoints)
            if (d != null) { double len = length(d[0], d[1], zy);
                if (!Double.isNaN(len) && len > best) best = len; }
        return best;
    }

    public static int alpha(double count, double scale) {
        // Example: count 3 with scale 1 gives (0.15+0.85*0.75)*255 = 200.8, which rounds to 201.
        return (int) Math.round((MIN_ALPHA + (1 - MIN_ALPHA) * weight(count, scale)) * 255);
    }

    public static double length(double x, double y, double zy) { return Math.hypot(x, y * zy); }

    public static final double TARGET = 0.45;
    public static final int[] SCALES = {1, 2, 3, 5, 10, 20};

    public static int scaleFor(double worst) {
        // Picks the largest multiplier that keeps the longest offset within TARGET. For example,
        // worst 0.04 gives 10, since 20*0.04=0.8 is too large. Zero, NaN, or worst above 0.45
        // gives 1.
        if (!(worst > 1e-9)) return 1;
        int best = 1;
        for (int k : SCALES) if (k * worst <= TARGET) best = k;
        return best;
    }

    public static double[][] gridBoxes(double[][] nominal, double zy) {
        double[][] out = new double[nominal.length][];
        for (int i = 0; i < nominal.length; i++) {
            // Boxes are {centreX, centreY, width, height}, with y and height stretched by zy so
            // that rows keep the grid aspect.
            out[i] = new double[] { nominal[i][0], nominal[i][1] * zy,
                    GRID_KEY_W, GRID_KEY_H * zy };
        }
        return out;
    }

    public static double[] fit(double[][] boxes, double viewW, double pad) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] b : boxes) {
            minX = Math.min(minX, b[0] - b[2] / 2);     maxX = Math.max(maxX, b[0] + b[2] / 2);
            minY = Math.min(minY, b[1] - b[3] / 2);     maxY = Math.max(maxY, b[1] + b[3] / 2);
        }
        double bw = maxX - minX, bh = maxY - minY;
        // With no boxes, or bounds of zero size, it falls back to unit scale with a view only
        // 2*pad tall.
        if (!(bw > 0 && bh > 0))
            return new double[] { 1, pad, pad, 2 * pad };
        // Width alone sets the scale, and height follows. Example: bounds x 0..10 and y 0..3 with
        // viewW 220 and pad 10 give k=20, ox=10, oy=10, viewH=80.
        double k = Math.max(1e-6, (viewW - 2 * pad) / bw);
        double ox = pad - minX * k, oy = pad - minY * k, viewH = 2 * pad + bh * k;
        return new double[] { k, ox, oy, viewH };
    }

    public static double[][] toView(double[][] boxes, double[] xf) {
        double[][] out = new double[boxes.length][];
        for (int i = 0; i < boxes.length; i++) {
            double[] b = boxes[i];
            // xf is the {k, ox, oy, viewH} array from fit, and its last entry is not used here.
            out[i] = new double[] { b[0] * xf[0] + xf[1], b[1] * xf[0] + xf[2],
                    b[2] * xf[0], b[3] * xf[0] };
        }
        return out;
    }

    public static double[][] toViewPoints(double[][] pts, double[] xf) {
        double[][] out = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) {
            out[i] = new double[] { pts[i][0] * xf[0] + xf[1], pts[i][1] * xf[0] + xf[2] };
        }
        return out;
    }

    public static int hit(double[][] boxes, double nx, double ny, double slop) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < boxes.length; i++) {
            double[] b = boxes[i];
            // A point counts for a box within half its size plus slop on each axis. Among such
            // boxes the nearest centre wins, ties go to the lower index, and -1 means none.
            if (Math.abs(nx - b[0]) > b[2] / 2 + slop) continue;
            if (Math.abs(ny - b[1]) > b[3] / 2 + slop) continue;
            double d = (nx - b[0]) * (nx - b[0]) + (ny - b[1]) * (ny - b[1]);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    public static List<String> stores(String[] fileNames, String currentStore, String base) {
        TreeSet<String> stores = new TreeSet<>();
        if (fileNames != null) for (String f : fileNames) {
            // Keeps file names with the base prefix and a .bin ending, minus the extension. The
            // TreeSet sorts them and removes duplicates.
            if (f != null && f.startsWith(base) && f.endsWith(".bin")) {
                String s = f.substring(0, f.length() - 4);
                if (valid(s)) stores.add(s);
            }
        }
        if (currentStore != null && valid(currentStore))
            stores.add(currentStore);

        List<String> out = new ArrayList<>();
        // base is put first. Example: base "keys" with keys.bin, keys_onehanded.bin and keys-b.bin
        // gives [keys, keys-b, keys_onehanded].
        if (stores.remove(base)) out.add(base);
        out.addAll(stores);
        return out;
    }

    private static boolean valid(String s) {
        return !s.isEmpty() && s.matches("[A-Za-z0-9_-]+");
    }

    public static boolean showSelector(List<String> stores) {
        return stores != null && stores.size() > 1;
    }

    public static String pick(List<String> stores, String current, String base) {
        // Falls back to the current store, then base, then the first listed store. An empty list
        // gives base.
        if (current != null && stores.contains(current)) return current;
        if (base != null && stores.contains(base)) return base;
        return stores.isEmpty() ? base : stores.get(0);
    }

    public static String storeLabel(String store, String base) {
        if (store == null || store.equals(base)) return "Standard";
        String rest = store.startsWith(base) ? store.substring(base.length()) : store;
        rest = rest.replaceAll("^[-_]+", "");
        // Example: "keys_onehanded-left" with base "keys" becomes "One-handed, left".
        if (rest.startsWith("onehanded")) {
            String tail = rest.substring("onehanded".length()).replaceAll("^[-_]+", "");
            return tail.isEmpty() ? "One-handed" : "One-handed, "
                    + tail.replace('-', ' ').replace('_', ' ');
        }
        // When only separators follow the base, for example "keys_", the raw store name is shown.
        return rest.isEmpty() ? store : rest.replace('-', ' ').replace('_', ' ');
    }

    public static String scaleText(int scale) {
        return scale <= 1 ? "true scale" : "\u00d7" + scale + " scale";
    }

    public static String legend(int mode, int scale) {
        if (mode == TAPS) return "Dot = key centre, smudge = where you actually touch, wider "
                + "when fewer touches back it (" + scaleText(scale) + ")";
        return "Dot = key centre, smudge = where your swipes actually start or end on that "
                + "key, wider when fewer swipes back it (" + scaleText(scale) + ")";
    }

    public static String fadeText() {
        return "Faint keys: few touches yet, so they mostly follow the shared shift.";
    }

    public static String layoutText(boolean fromKeyboard) {
        return fromKeyboard ? "Layout: your keyboard's own keys, as last shown"
                : "Layout: standard QWERTY grid (open the keyboard in this mode to draw its own keys)";
    }

    public static String cornerText(int mode, double[][] own) {
        if (mode == TAPS)
            return String.format(Locale.ROOT, "Corner: all keys %s.", xy(own[0]));
        return String.format(Locale.ROOT,
                "Corner: swipe start %s, swipe end %s.", xy(own[0]), xy(own[1]));
    }

    public static String xy(double[] d) {
        return String.format(Locale.ROOT, "x %+.2f, y %+.2f", d[0], d[1]);
    }

    /** Taps/swipes behind a key's average, for the tap-to-inspect panel: whole numbers
     *  from 10 up, below that one decimal. */
    public static String countText(double count) {
        // Example: 3.46 gives "3.5", 12.6 gives "about 13", and 0 or NaN gives "none".
        if (!(count > 0)) return "none";
        if (count >= 10) return "about " + Math.round(count);
        return String.format(Locale.ROOT, "%.1f", count);
    }

    /** The tap-to-inspect panel text: what the key has seen and where its average sits. */
    public static String keyInfo(int mode, char key, double count,
                                 double dx, double dy, double zy) {
        String what = mode == TAPS ? "taps" : "swipe starts / ends";
        String bias;
        if (count > 0) {
            // The percentage is weight with zy as the scale. For example, count 3 with zy 1 shows
            // 75%.
            long pct = Math.round(weight(count, zy) * 100);
            bias = String.format(Locale.ROOT, ", %d%% its own average", pct);
        } else bias = ", so it follows the shared shift";
        return Character.toUpperCase(key) + ": " + what + " " + countText(count)
                + " (fading count" + bias + ")\nOffset " + xy(new double[] {dx, dy})
                + " key units (x in key widths, y in rows; + = right / below the centre)";
    }

    public static String prompt(int mode, double[] counts) {
        // Any positive count means there is something to inspect.
        for (double c : counts) if (c > 0) return "Tap or hold a key to see its touch count and offset.";
        return mode == TAPS ? "No taps learned in this mode yet." : "No swipes learned in this mode yet.";
    }

    public static float px(double units, double device, double boost, int screen) {
        // Key units are converted to pixels by multiplying the density, boost and screen factors,
        // then narrowing to float.
        return (float) (units * device * boost * screen);
    }
}
