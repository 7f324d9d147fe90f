package com.android.inputmethod.latin.ours;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shortcuts: a small store keyed by the exact, whole typed word, whose value is one or more phrases to offer for that word.
 * Phrases are grouped by owner so one source can be replaced or removed without touching the others.
 */
public final class Shortcuts {
    private Shortcuts() {}

    /** Cap on phrases one builder accepts. */
    public static final int MAX_ALL = 5000;
    /** Stored key length cap. */
    public static final int MAX_KEY_LENGTH = 48;
    /** Phrase cap per key. */
    public static final int MAX_PER_SHORTCUT = 2;

    /**
     * Owner → (normalized typed key → ≤{@link #MAX_PER_SHORTCUT} phrases). Guarded by {@code synchronized(Shortcuts.class)}.
     */
    private static final Map<String, Map<String, List<String>>> sByOwner = new HashMap<>();

    /** Publish one owner's phrases, replacing only that owner. */
    public static synchronized void replace(String owner, Builder next) {
        // An empty builder removes the owner instead of storing an empty map, so lookup's isEmpty
        // check only sees owners with phrases.
        if (next == null || next.mMap.isEmpty()) sByOwner.remove(owner);
        else sByOwner.put(owner, next.mMap);
    }

    /** Empty every owner. */
    public static synchronized void clear() {
        sByOwner.clear();
    }

    /**
     * Normalize a typed key for lookup/storage: trimmed, lowercased, and required to have no space — a shortcut is one token. Null for blank/oversize/spaced.
     */
    static String key(String typed) {
        if (typed == null) return null;
        String k = typed.trim().toLowerCase(java.util.Locale.ROOT);
        // "  LOL " gives "lol"; "oh my" has a space inside and gives null, so it can never be
        // stored or matched.
        if (k.isEmpty() || k.length() > MAX_KEY_LENGTH || k.indexOf(' ') >= 0) return null;
        return k;
    }

    /**
     * Phrases registered for the typed {@code word} across all owners, without duplicates and up to {@link #MAX_PER_SHORTCUT}, or empty. The stored
     * phrases are returned with their own capitalization.
     */
    public static synchronized List<String> lookup(String word) {
        String k = key(word);
        Map<String, Map<String, List<String>>> maps = sByOwner;
        // The empty list returned here and below is shared and cannot be modified; a hit returns a
        // new list.
        if (k == null || maps.isEmpty()) return Collections.emptyList();
        List<String> out = null;
        // Owners are visited in hash-map order, so when several owners have phrases for one key,
        // which ones fill the two places is not fixed.
        for (Map<String, List<String>> map : maps.values()) {
            List<String> given = map.get(k);
            if (given == null) continue;
            if (out == null) out = new ArrayList<>(MAX_PER_SHORTCUT);
            for (String p : given)
                if (!out.contains(p) && out.size() < MAX_PER_SHORTCUT) out.add(p);
        }
        return out == null ? Collections.emptyList() : out;
    }

    /** Does {@code word} trigger a shortcut? (Exact, whole-word — no prefixes.) */
    public static boolean matches(String word) {
        return !lookup(word).isEmpty();
    }

    /**
     * Transfer the case of the {@code typed} word onto {@code phrase}:
     *
     * <ul>
     * <li>at least two letters and every uppercase code point counted equals the letter count → the whole phrase in upper case;
     * <li>otherwise an uppercase first code point → the phrase's first code point in upper case, the rest untouched;
     * <li>otherwise → the phrase unchanged.
     * </ul>
     *
     * Returns {@code phrase} verbatim when {@code typed} is null/empty.
     */
    public static String withCase(String typed, String phrase) {
        // A null phrase is not handled here; callers pass stored, non-empty phrases.
        if (typed == null || typed.isEmpty() || phrase.isEmpty()) return phrase;
        int letters = 0, caps = 0;
        for (int i = 0; i < typed.length(); ) {
            int cp = typed.codePointAt(i);
            if (Character.isLetter(cp)) letters++;
            // Non-letters are counted only when they are uppercase. "LOL" with "laugh out loud"
            // gives "LAUGH OUT LOUD"; "Lol" gives "Laugh out loud"; a single "I" only capitalizes
            // the head.
            if (Character.isUpperCase(cp)) caps++;
            i += Character.charCount(cp);
        }
        if (letters >= 2 && caps == letters) return phrase.toUpperCase(java.util.Locale.ROOT);
        if (Character.isUpperCase(typed.codePointAt(0))) { // first upper only → head cap
            int l0 = phrase.codePointAt(0);
            return new String(Character.toChars(Character.toUpperCase(l0)))
                    + phrase.substring(Character.charCount(l0));
        }
        return phrase;
    }

    public static java.util.List<String> strip(final java.lang.String wordToSave) {
        java.util.List<java.lang.String> result;
        result = lookup(wordToSave);
        if (result.isEmpty()) return result;
        java.util.List<java.lang.String> toStrip = new java.util.ArrayList<>(result.size());
        // Each phrase takes the case of the word as typed, not of the stored key.
        for (java.lang.String keyword : result) toStrip.add(withCase(wordToSave, keyword));
        return toStrip;
    }

    /** Accumulates one source's shortcuts before publish, with the same per-key cap as the published map. */
    public static final class Builder {
        final Map<String, List<String>> mMap = new HashMap<>();
        int mCount;

        /**
         * The phrase comes first, then the key.
         */
        public void add(String phrase, String key) {
            String k = key(key);
            if (k == null || phrase == null) return;
            String p = phrase.trim();
            // A phrase identical to its key adds nothing.
            if (p.isEmpty() || p.equalsIgnoreCase(k)) return;
            // MAX_ALL counts phrases actually stored, across all keys; rejected duplicates and
            // over-cap phrases do not count.
            if (mCount >= MAX_ALL) return;
            List<String> l = mMap.get(k);
            if (l == null) mMap.put(k, (l = new ArrayList<>(MAX_PER_SHORTCUT)));
            // Duplicates are rejected by exact comparison, so phrases differing only in case can
            // both be stored.
            if (l.size() >= MAX_PER_SHORTCUT || l.contains(p)) return;
            l.add(p);
            mCount++;
        }
    }
}
