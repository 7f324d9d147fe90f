package com.android.inputmethod.latin.ours;

import java.util.Locale;

/**
 * Per-locale tables of region words and their probabilities.
 */
public final class RegionWords {
    /** Locale -> word -> probability, each table an unmodifiable copy. */
    private static final java.util.Map<Locale, java.util.Map<String, Integer>> WORDS =
            new java.util.concurrent.ConcurrentHashMap<>();

    private RegionWords() {}

    /** Publishes a copy of one locale's table, replacing any earlier one. */
    static void put(Locale locale, java.util.Map<String, Integer> table) {
        if (locale == null) return;
        // Copied so later changes to the caller's map do not show; a null table throws.
        WORDS.put(locale, java.util.Collections.unmodifiableMap(
                new java.util.HashMap<>(table)));
    }

    /** Drops one locale's table. */
    static void drop(Locale locale) { if (locale != null) WORDS.remove(locale); }

    /** The word's probability in the locale's table; -1 when the word or the table is missing. */
    public static int prob(Locale locale, String word) {
        final java.util.Map<String, Integer> m = locale == null ? null : WORDS.get(locale);
        final Integer v = m == null || word == null ? null : m.get(word);
        // Callers must read -1 as absent, both for an unknown word and an unknown locale.
        return v == null ? -1 : v;
    }

    /** The locale's table, or an empty map when there is none. */
    static java.util.Map<String, Integer> words(Locale locale) {
        final java.util.Map<String, Integer> m = locale == null ? null : WORDS.get(locale);
        // The empty map is unmodifiable, like every stored table.
        return m == null ? java.util.Collections.emptyMap() : m;
    }

}
