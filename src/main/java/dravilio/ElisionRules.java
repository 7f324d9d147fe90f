package dravilio;

import java.util.Locale;

/** Pure m'-elision policy for Irish "mo X" possessives. */
public final class ElisionRules {
    /** Word-list lookup used by {@link #elide}. */
    public interface Words {
        boolean isListWord(String word);
    }

    /**
     * Only lowercase vowels with acute accents; words are lowercased before this is checked.
     */
    private static final String VOWELS = "aeiouáéíóú";

    private ElisionRules() {}

    /** Elided spelling {@code m'word} when {@code prefix} is "mo", else null: the word
        needs an elidable start ({@link #startsElidable}), no apostrophe, must not be
        ALL-CAPS, and its lowercase form must be a list word. */
    public static String elide(String prefix, String word, Words words) {
        // Words shorter than two characters are never elided.
        if (prefix == null || word == null || word.length() < 2
                || !"mo".equals(prefix.toLowerCase(Locale.ROOT)) || !startsElidable(word)) return null;
        if (word.indexOf('\'') >= 0) return null;
        // An ALL-CAPS word keeps its unelided form.
        if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT))) return null;
        if (words == null || !words.isListWord(word.toLowerCase(Locale.ROOT))) return null;
        // Only the prefix's first letter sets the case of M. The word keeps its own case, so "Mo
        // athair" gives "M'athair".
        return (Character.isUpperCase(prefix.charAt(0)) ? "M'" : "m'") + word;
    }

    /** True iff the word begins with a vowel or with "fh" followed by a vowel. */
    static boolean startsElidable(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        if (VOWELS.indexOf(lower.charAt(0)) >= 0) return true;
        // "fh" needs a third character that is a vowel; "fh" alone does not qualify.
        return lower.length() > 2 && lower.startsWith("fh") && VOWELS.indexOf(lower.charAt(2)) >= 0;
    }
}
