/*
 * Reads one language's swipe numbers as comma-separated key=value text and writes each value into
 * the matching field of a parameter set; apply splits and parses the text, and set maps each key
 * to its field.
 */
package torrolia;

import dravilio.LangRows;

/**
 * Applies the data layer's per-language swipe numbers ({@link dravilio.LangRows#swipeNumbers}) onto a parameter set.
 */
public final class LangSwipe {

    private LangSwipe() {
    }

    public static void apply(String lang, SwipeRules.Params p) {
        String s = LangRows.swipeNumbers(lang);
        // An empty string leaves every field of p unchanged.
        if (s.isEmpty()) return;
        for (String pair : s.split(",")) {
            // Only the first '=' splits a pair, so "sig=0.5" gives key "sig" and value 0.5; a pair
            // without '=' makes the substring call throw.
            int eq = pair.indexOf('=');
            set(p, pair.substring(0, eq).trim(), Double.parseDouble(pair.substring(eq + 1).trim()));
        }
    }

    /** An unknown key throws. */
    static void set(SwipeRules.Params p, String key, double v) {
        switch (key) {
            case "minGap":     p.minGap = v; break;
            // The int cast truncates toward zero, so 7.9 sets 7; m8 is set the same way.
            case "shortlist":  p.shortlist = (int) v; break;
            case "missLand":   p.missLand = v; break;
            case "missCorner": p.missCorner = v; break;
            case "turnDeg":    p.turnDeg = v; break;
            case "turnWin":    p.turnWin = v; break;
            case "slFreq":     p.slFreq = v; break;
            case "re":         p.re = v; break;
            case "rs":         p.rs = v; break;
            case "sig":        p.sig = v; break;
            case "lam":        p.lam = v; break;
            case "wEnd":       p.wEnd = v; break;
            case "wLen":       p.wLen = v; break;
            case "wStart":     p.wStart = v; break;
            case "seShort":    p.seShort = v; break;
            case "m8":         p.m8 = (int) v; break;
            default:
                throw new IllegalArgumentException("unknown swipe number " + key);
        }
    }
}
