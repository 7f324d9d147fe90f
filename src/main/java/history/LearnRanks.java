package history;

import java.util.Locale;

/**
 * Per-language ranks for saving learned words, with English values as the fallback.
 */
public final class LearnRanks {
    /**
     * These must equal the "en" entries of SAVE and NEVER (125 and 105), which they also serve as
     * the fallback for.
     */
    public static final int EN_NEVER = 105;
    public static final int EN_SAVE = 125;
    public static final int NEVER_RANK = 10093;
    public static final int SAVE_RANK = 3258;

    private LearnRanks() {
    }

    /** Languages with their own values, matching {@link #SAVE} and {@link #NEVER} by index. */
    private static final String[] LANGS = {"de", "en", "es", "fr", "ga", "it", "pt", "ru"};
    private static final int[] SAVE = {118, 125, 124, 125, 124, 125, 124, 126};
    private static final int[] NEVER = {256, 105, 107, 108, 106, 108, 106, 112};

    private static int at(int[] t, Locale l, int fallback) {
        if (l != null) {
            String lang = l.getLanguage();
            // Only the language is matched, never the region. A null locale or an unlisted
            // language gets the fallback.
            for (int i = 0; i < LANGS.length; i++) {
                if (LANGS[i].equals(lang)) {
                    return t[i];
                }
            }
        }
        return fallback;
    }

    /** The save value for the locale's language, or {@link #EN_SAVE}. */
    public static int savePlace(Locale l) {
        return at(SAVE, l, EN_SAVE);
    }

    /** The never-save value for the locale's language, or {@link #EN_NEVER}. */
    public static int neverSave(Locale l) {
        return at(NEVER, l, EN_NEVER);
    }
}
