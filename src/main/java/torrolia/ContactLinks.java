package torrolia;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Address-book word links: the spellings of contact-name words, keyed by their folded form, and the observed
 * adjacencies between consecutive words of a contact name.
 */
public final class ContactLinks {

    /** The gain returned when a contact link matches. */
    public static final int LINK = 96;

    public static final int BYTE = 125;

    /**
     * Each table is always replaced whole and never mutated. Readers take the current reference
     * and keep it.
     */
    private static volatile Map<String, String> sForms = Collections.emptyMap();
    private static volatile Set<String> sLinks = Collections.emptySet();
    private static volatile int sVersion = 0;
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    private ContactLinks() {}

    /** Lowercase with combining marks stripped. */
    public static String fold(String s) {
        if (s == null) return null;
        // NFD splits accents into combining marks, which are then dropped: "Zoë" folds to "zoe".
        return MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }

    /** The word runs in a display name: each starts with a letter and continues over letters, hyphens and apostrophes. */
    public static List<String> words(String s) {
        ArrayList<String> out = new ArrayList<>();
        if (s == null) return out;
        for (int i = 0, n = s.length(); i < n; ) {
            int c = s.codePointAt(i);
            if (!Character.isLetter(c)) {
                // This steps by code point, so a surrogate pair is skipped whole.
                i += Character.charCount(c);
                continue;
            }
            int j = i + Character.charCount(c);
            while (j < n) {
                c = s.codePointAt(j);
                // Hyphens and apostrophes only continue a run. "O'Neil-Smith" is one word, and
                // "-Ann" yields "Ann".
                if (c == '-' || c == '\'' || Character.isLetter(c)) j += Character.charCount(c);
                else break;
            }
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }

    /**
     * Replaces the stored tables from raw address-book display names: fold-keyed spellings (an accented spelling
     * replaces an unaccented one) and directed adjacent-word pairs as folded {@code left<TAB>right} entries.
     * <p>Single-letter words are ignored.</p>
     */
    public static void set(Iterable<String> words) {
        Map<String, String> best = new HashMap<>();
        Set<String> links = new HashSet<>();
        if (words != null) {
            Iterator<String> iterator = words.iterator();
            while (iterator.hasNext()) {
                String prev = null;
                for (String w : words(iterator.next())) {
                    // Counting code points means a single supplementary letter is skipped too. It
                    // is skipped without resetting prev, so "Anna B Carter" links anna to carter.
                    if (w.codePointCount(0, w.length()) < 2) continue;
                    String folded = fold(w);
                    String cur = best.get(folded);
                    // The first spelling stays unless it is already all-lowercase and unaccented
                    // and the new word is not its folded key. "rene" then "René" keeps "René", but
                    // "Rene" then "René" keeps "Rene".
                    if (cur == null || (cur.equals(fold(cur)) && !w.equals(folded))) best.put(folded, w);
                    // Links are directed and hold folded forms on both sides.
                    if (prev != null) links.add(prev + "\t" + folded);
                    prev = folded;
                }
            }
        }
        // Both tables are built completely before either is published.
        sForms = best;
        sLinks = links;
        sVersion++;
    }

    /** Empties both tables. */
    public static void clear() {
        // Clearing already-empty tables leaves the version unchanged.
        if (!sForms.isEmpty() || !sLinks.isEmpty()) {
            sForms = Collections.emptyMap();
            sLinks = Collections.emptySet();
            sVersion++;
        }
    }

    /** Bumped by every {@link #set} and by every {@link #clear} that empties a table. */
    public static int version() { return sVersion; }

    /** The fold-keyed contact spelling map. */
    public static Map<String, String> forms() { return sForms; }

    /** Whether any spelling is loaded. */
    public static boolean any() { return !sForms.isEmpty(); }

    /** True when {@code word} is exactly its contact spelling. */
    public static boolean isContact(String word) {
        // The lookup is by folded key but the match is exact: "rené" is not a contact when "René"
        // is stored.
        String form = word != null && !sForms.isEmpty() ? sForms.get(fold(word)) : null;
        return form != null && form.equals(word);
    }

    /**
     * The contact spelling of a capitalised {@code typed} word of at least three code points. All-caps input gives
     * the spelling in all caps; otherwise the spelling is returned with its first letter upper-cased. Other input,
     * or input without a different contact spelling, is returned unchanged.
     */
    public static String respell(String typed) {
        // The word needs at least three code points and an upper-case first letter.
        if (typed == null || typed.codePointCount(0, typed.length()) < 3
                || sForms.isEmpty() || !Character.isUpperCase(typed.codePointAt(0))) return typed;
        String form = sForms.get(fold(typed));
        if (form == null || form.equals(typed)) return typed;
        // All-caps input keeps all caps: "RENE" gives "RENÉ".
        if (typed.length() > 1 && typed.equals(typed.toUpperCase(Locale.ROOT))) return form.toUpperCase(Locale.ROOT);
        if (Character.isUpperCase(form.codePointAt(0))) return form;
        return form.substring(0, 1).toUpperCase(Locale.ROOT) + form.substring(1);
    }

    /** The stored spelling when its lowercase differs from the key {@code word}; null otherwise. */
    public static String accentForm(String word) {
        if (word == null || word.length() < 3 || sForms.isEmpty()) return null;
        // The word is used as the key directly, so it must already be folded. "rene" with "René"
        // stored returns "René", while "anna" with "Anna" stored returns null.
        String form = sForms.get(word);
        return form != null && !form.toLowerCase(Locale.ROOT).equals(word) ? form : null;
    }

    /**
     * The contact-link gain for {@code next} after {@code cur}, or after {@code prev} when {@code cur} is a single
     * letter; {@link Integer#MIN_VALUE} when no link matches.
     */
    public static int gain(String prev, String cur, String next) {
        // The volatile is read once so both lookups use the same table.
        Set<String> links = sLinks;
        if (links.isEmpty() || cur == null || next == null) return Integer.MIN_VALUE;
        String n = fold(next);
        if (links.contains(fold(cur) + "\t" + n)) return LINK;
        // This matches links made across a skipped single letter, such as Anna, B, Carter.
        if (prev != null && cur.codePointCount(0, cur.length()) == 1 && links.contains(fold(prev) + "\t" + n)) {
            return LINK;
        }
        // MIN_VALUE never wins the Math.max in ContextGain, so the table gain decides.
        return Integer.MIN_VALUE;
    }
}
