package dravilio;

/**
 * ё/е convention: plain() folds ё into е so words meet the dictionary
 * whichever letter was typed.
 */
public final class YoRules {
    private YoRules() {}

    /** When off, plain() passes text through untouched. */
    public static volatile boolean ENABLED = true;

    public static boolean hasYo(CharSequence s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 'ё' || c == 'Ё') return true;
        }
        return false;
    }

    /** ё→е in every case. */
    public static String plain(String s) {
        // Text without ё comes back as the same instance.
        if (!ENABLED || s == null || !hasYo(s)) return s;
        // Both cases are folded.
        return s.replace('ё', 'е').replace('Ё', 'Е');
    }
}
