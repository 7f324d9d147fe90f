package history;

import java.util.List;

/**
 * A line-based, tab-separated store of word frequency rows.
 */
public interface WordRows {
    /** One word's record: frequency plus optional metadata. */
    public static final class Row {
        public final String word;
        /** Clamped to 1..255. */
        public final int frequency;
        /** A locale this word is peculiar to, or null. */
        public final String locale;
        /** A shortcut for this word, or null. */
        public final String shortcut;

        public Row(String word, int frequency, String locale, String shortcut) {
            this.word = word;
            // Out-of-range values are clamped, so 0 becomes 1 and 300 becomes 255.
            this.frequency = Math.max(1, Math.min(255, frequency));
            this.locale = locale;
            this.shortcut = shortcut;
        }

        /** The full line: word, frequency, locale, shortcut — null fields become empty columns. */
        @Override
        public String toString() {
            // There are always four columns and three tabs, so a null field leaves an empty column
            // rather than shifting later ones.
            return word + "\t" + frequency + "\t"
                + (locale == null ? "" : locale) + "\t"
                + (shortcut == null ? "" : shortcut);
        }
    }

    List<Row> read(String word);

    void write(String shape, List<Row> rows);
}
