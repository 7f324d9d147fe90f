/*
 * Reads a tab-separated rule table into five maps, each keyed by a context and either a word or an
 * initial class and holding a one-letter mutation code. op() tries them in a fixed order:
 * previous+next+word, then next+word, then previous+next+class (only when a tier-w row for the
 * same next and word agrees), then next+class. choose() applies op()'s code with apply(), may read
 * eclipsis as lenition in an Ulster slot, and keeps the form only if the optional word list
 * accepts it. Only read() fills the maps, and a later row with the same tier and key replaces an
 * earlier one.
 */
package dravilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Irish initial-mutation rules read from a tab-separated table: tier
 *  (1, 2, 3, b or w), context key, word or initial class, and mutation code
 *  (0 none, E eclipsis, L lenition, H h-prothesis, T t-prothesis, S s to t).
 *  Also the Ulster slot, where eclipsis may be read as lenition. */
public final class MutationRules {
    private static final String VOWELS = "aeiou\u00e1\u00e9\u00ed\u00f3\u00fa";
    private static final String BOS = "<s>";

    /** Prepositions that, followed by the article "an", make an Ulster slot. */
    private static final Set<String> ULSTER_PREPS = new HashSet<>(
            Arrays.asList("ag", "ar", "as", "chuig", "le", "leis", "roimh",
                          "thar", "tr\u00ed", "tr\u00edd", "um", "faoi", "\u00f3"));

    /**
     * Tier 3: op() looks these up as "prev next\tword", so the context column of such rows must
     * hold both words separated by a space.
     */
    private final Map<String, Character> prevNextWordRules = new HashMap<>();
    private final Map<String, Character> nextWordRules = new HashMap<>();
    private final Map<String, Character> nextClassRules = new HashMap<>();
    private final Map<String, Character> prevNextClassRules = new HashMap<>();
    /**
     * Tier w rows are never returned by themselves; they only confirm a tier-b class rule in op().
     */
    private final Map<String, Character> nextWordCheckRules = new HashMap<>();

    /**
     * Counts distinct keys, so duplicate rows in the table count once.
     */
    public int size() {
        return prevNextWordRules.size() + nextWordRules.size() + nextClassRules.size()
                + prevNextClassRules.size() + nextWordCheckRules.size();
    }

    @FunctionalInterface
    public interface Words { boolean isListWord(String word); }

    public static MutationRules read(BufferedReader reader) throws IOException {
        MutationRules out = new MutationRules();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            // The -1 limit keeps trailing empty fields, so a row ending in an empty column still
            // has four fields; fields past the fourth are ignored.
            String[] f = line.split("\t", -1);
            if (f.length < 4 || f[3].length() != 1 || "0ELHTS".indexOf(f[3].charAt(0)) < 0) continue;
            String key = f[1] + "\t" + f[2];
            // A row whose tier is not one of the five is dropped without notice.
            switch (f[0]) {
                case "1":
                    out.nextClassRules.put(key, f[3].charAt(0)); break;
                case "2":
                    out.nextWordRules.put(key, f[3].charAt(0)); break;
                case "3":
                    out.prevNextWordRules.put(key, f[3].charAt(0)); break;
                case "b":
                    out.prevNextClassRules.put(key, f[3].charAt(0)); break;
                case "w":
                    out.nextWordCheckRules.put(key, f[3].charAt(0)); break;
            }
        }
        return out;
    }

    static boolean vowel(char c) { return VOWELS.indexOf(Character.toLowerCase(c)) >= 0; }

    /**
     * Examples: "am" gives "V", "sneachta" gives "slnr", "bhean" gives "bh", "lá" gives "x". op()
     * only calls this on non-empty words.
     */
    static String iclass(String word) {
        char h = Character.toLowerCase(word.charAt(0));
        // 0 marks a one-letter word, which no check below treats as a vowel or a listed letter.
        char h2 = word.length() > 1 ? Character.toLowerCase(word.charAt(1)) : 0;
        if (vowel(h)) return "V";
        if (h == 's') {
            if (vowel(h2)) return "sV";
            return h2 != 0 && "lnr".indexOf(h2) >= 0 ? "slnr" : "sC";
        }
        if ("bcdfgptm".indexOf(h) >= 0) return h2 == 'h' ? h + "h" : String.valueOf(h);
        return "x";
    }

    static String apply(char code, String word) {
        if (word.isEmpty()) return null;
        char h = word.charAt(0);
        char l = Character.toLowerCase(h);
        char h2 = word.length() > 1 ? Character.toLowerCase(word.charAt(1)) : 0;
        switch (code) {
            case '0':
                return word;
            // Each initial in "bcdfgpt" takes the prefix at the same index: "bád" becomes "mbád",
            // "fear" becomes "bhfear". A lowercase vowel gets "n-", as in "n-uisce"; an uppercase
            // one gets a bare "n", as in "nÉire".
            case 'E': {
                int i = "bcdfgpt".indexOf(l);
                if (i >= 0) return new String[]{"m", "g", "n", "bh", "n", "b", "d"}[i] + word;
                if (vowel(h)) return Character.isUpperCase(h) ? "n" + word : "n-" + word;
                return null;
            }
            case 'T':
                if (vowel(h)) return Character.isUpperCase(h) ? "t" + word : "t-" + word;
                return null;
            // Only s before a vowel or l/n/r is affected: "salann" becomes "tsalann", while
            // "scoil" gives null.
            case 'S':
                return l == 's' && h2 != 0 && (vowel(h2) || "lnr".indexOf(h2) >= 0)
                        ? "t" + word : null;
            case 'H':
                return vowel(h) ? "h" + word : null;
            // The code inserts h after the first letter, or H when a word of two or more letters
            // is all uppercase ("BEAN" becomes "BHEAN"). Null comes back for an already lenited
            // initial, a one-letter word, or s before another consonant ("stól").
            case 'L':
                return "bcdfgmpst".indexOf(l) < 0 || h2 == 0 || h2 == 'h' ? null
                        : l == 's' && !vowel(h2) && "lnr".indexOf(h2) < 0 ? null
                                : h + (word.length() > 1
                                       && word.equals(word.toUpperCase(Locale.ROOT)) ? "H" : "h")
                                    + word.substring(1);
            default: return null;
        }
    }

    /** Expected mutation for word given the effective prev/next keys, or the
     *  '0' no-mutation rule (null = no rule). */
    public Character op(String word, String prev, String next) {
        if (word == null || word.isEmpty() || next == null) return null;
        // The sentence-start marker is kept exactly as written so that it matches the table keys.
        String w = word.toLowerCase(Locale.ROOT),
               n = BOS.equals(next) ? BOS : next.toLowerCase(Locale.ROOT),
               p;
        // The word-level tier 3 needs a real next word and some prev, which may itself be the
        // marker.
        if (prev != null && !BOS.equals(n)) {
            p = BOS.equals(prev) ? BOS : prev.toLowerCase(Locale.ROOT);
            Character r = prevNextWordRules.get(p + " " + n + "\t" + w);
            if (r != null) return r;
        }
        Character r = nextWordRules.get(n + "\t" + w);
        if (r != null) return r;
        // The class-level prev+next rule needs real words on both sides.
        if (prev != null && !BOS.equals(prev) && !BOS.equals(n)) {
            p = prev.toLowerCase(Locale.ROOT);
            Character r2 = prevNextClassRules.get(p + " " + n + "\t" + iclass(word));
            if (r2 != null && r2.equals(nextWordCheckRules.get(n + "\t" + w))) return r2;
        }
        // The last resort; this gives null when the table has no row for it.
        return nextClassRules.get(n + "\t" + iclass(word));
    }

    /** Is this an Ulster slot: after faoin or \u00f3n, or after the article
     *  "an" following one of {@link #ULSTER_PREPS}? */
    public static boolean ulsterSlot(String prev, String next) {
        if (next == null) return false;
        String n = next.toLowerCase(Locale.ROOT);
        // "faoin" or "ón" makes a slot whatever prev is; "an" needs a listed preposition before
        // it, as in "ag an".
        if (n.equals("faoin") || n.equals("\u00f3n")) return true;
        return n.equals("an") && prev != null
                && ULSTER_PREPS.contains(prev.toLowerCase(Locale.ROOT));
    }

    public static boolean isEclipsisOf(String form, String base) {
        if (form == null || base == null || base.isEmpty()) return false;
        // The match is exact and case-sensitive: ("gcat", "cat") is true, ("Gcat", "cat") is
        // false.
        String eclipsis = apply('E', base);
        return eclipsis != null && eclipsis.equals(form);
    }

    public static boolean isLenitionOf(String form, String base) {
        if (form == null || base == null || base.isEmpty()) return false;
        String lenition = apply('L', base);
        return lenition != null && lenition.equals(form);
    }

    public String choose(String committed, String inflected, String prev, String next, Words words) {
        return choose(committed, inflected, prev, next, words, false);
    }

    /** The mutated form to substitute for a converted word, or null when no
     *  mutation applies or the form is not a list word. ulster: read
     *  eclipsis in an Ulster slot as lenition. */
    public String choose(String committed, String inflected, String prev, String next,
                            Words words, boolean ulster) {
        if (committed == null || inflected == null || committed.isEmpty()) return null;
        if (!Character.isLetter(committed.charAt(0))) return null;
        Character expected = op(committed, prev, next);
        // A '0' rule means explicitly no mutation, so it ends the same way as no rule.
        if (expected == null || expected == '0') return null;
        // Example: with prev "ar" and next "an", an E rule turns "bord" into "bhord", but "doras"
        // is left alone and gives null.
        if (ulster && expected == 'E' && MutationRules.ulsterSlot(prev, next)) {
            // Only b/c/f/g/m/p take lenition here; other initials stay unmutated.
            if ("bcfgmp".indexOf(Character.toLowerCase(committed.charAt(0))) < 0) return null;
            expected = 'L';
        }
        String result = apply(expected, committed);
        // A form that is null or unchanged gives nothing to substitute.
        if (result == null || result.equals(committed)) return null;
        // The list is checked in lowercase, and a null list skips the check.
        if (words != null && !words.isListWord(result.toLowerCase(Locale.ROOT))) return null;
        return result;
    }
}
