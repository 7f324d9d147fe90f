package torrolia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Case-variant twins of two-letter words. Reads autocap data: lines starting with {@code #} are skipped, lines
 * starting with {@code <} hold a {@code previous<TAB>word} context, and every other line's first field is a word
 * whose all-upper-case two-letter form marks its lower-case form as having a twin.
 */
public final class CapsTwin {

    /** Last index of the leading list searched for a twin. */
    public static final int LAST_PLACE = 2;

    /** Number of entries of the second list searched for a twin. */
    public static final int SLATE = 5;

    private final Set<String> lower = new HashSet<>();
    private final Set<String> after = new HashSet<>();

    public CapsTwin(InputStream autocap) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(autocap, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#")) continue;
                if (line.startsWith("<")) {
                    String[] f = line.substring(1).split("\t");
                    // A context is kept only when its word field has exactly two chars. It is
                    // stored lower-cased as "previous word".
                    if (f.length >= 2 && f[1].length() == 2) {
                        after.add(f[0].toLowerCase(Locale.ROOT) + " " + f[1].toLowerCase(Locale.ROOT));
                    }
                    continue;
                }
                int tab = line.indexOf('\t');
                String w = (tab < 0 ? line : line.substring(0, tab)).trim();
                // An upper-case form that differs from its lower-case form rules out digits and
                // symbols such as "12".
                if (w.length() == 2 && w.equals(w.toUpperCase(Locale.ROOT))
                        && !w.equals(w.toLowerCase(Locale.ROOT))) {
                    lower.add(w.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    public int size() { return lower.size(); }
    public int contexts() { return after.size(); }

    /** Whether {@code stem} has a twin and the pair {@code prev stem} is a listed context. */
    public boolean first(String prev, String stem) {
        return prev != null && stem != null && twin(stem) != null
                && after.contains(prev.toLowerCase(Locale.ROOT) + " " + stem);
    }

    /** The twin of the first displayed word when it follows {@code prev} in a listed context; null otherwise. */
    public String lead(List<String> display, String prev) {
        if (display.isEmpty() || !first(prev, display.get(0))) return null;
        String t = twin(display.get(0));
        return t.equals(display.get(0)) ? null : t;
    }

    /** The word's upper-case twin, or null when the word has none. */
    public String twin(String word) {
        return word != null && word.length() == 2 && lower.contains(word) ? word.toUpperCase(Locale.ROOT) : null;
    }

    /**
     * Finds a twin to insert: first among the leading entries of {@code lead}, then among the first entries of
     * {@code ladder}. Nothing is returned when the twin is already in {@code lead}.
     * @return {@code [twin, place]}, or null
     */
    public Object[] place(List<String> lead, List<String> ladder) {
        // An empty lead gives null even when the ladder holds a twin.
        if (lead.isEmpty()) return null;
        // This covers indexes 0 to LAST_PLACE, i.e. three entries. The first twin found decides,
        // and later entries are never tried.
        for (int i = 0; i < lead.size() && i <= LAST_PLACE; i++) {
            String t = twin(lead.get(i));
            if (t != null) {
                if (lead.contains(t)) return null;
                // The twin goes just after its word: the twin of lead[1] is placed at 2.
                return new Object[]{t, i + 1};
            }
        }
        for (int i = 0; i < ladder.size() && i < SLATE; i++) {
            String t = twin(ladder.get(i));
            if (t != null) {
                if (lead.contains(t)) return null;
                // A ladder twin goes at index 2, or at the end of a shorter lead: a lead of size 1
                // gives place 1.
                return new Object[]{t, Math.min(2, lead.size())};
            }
        }
        return null;
    }
}
