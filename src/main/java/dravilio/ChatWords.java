package dravilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Chat-register word tables: English in a static slot, other languages keyed by code. */
public final class ChatWords {
    /**
     * Volatile, and load replaces the whole map rather than filling it in place, so a reader sees
     * either the old table or the fully read new one.
     */
    private static volatile HashMap<String, Integer> WORDS;
    private static final java.util.concurrent.ConcurrentHashMap<String, HashMap<String, Integer>>
            KEEP = new java.util.concurrent.ConcurrentHashMap<>();
    /*** Per-language chat byte-gain tables. English stays on the static {@link #WORDS} slot;
        other languages are keyed by code. */
    private static final java.util.concurrent.ConcurrentHashMap<String, HashMap<String, Integer>>
            LANG = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One shared empty map stands for a null stream. keepLoaded and loaded(lang) then report true
     * while lookups find nothing. It must never be written to.
     */
    private static final HashMap<String, Integer> NONE = new HashMap<>(0);

    private ChatWords() {}

    /*** Load the English chat table from {@code resIn}. */
    public static synchronized void load(InputStream resIn) throws IOException {
        WORDS = read(resIn);
    }

    /** Reads tab-separated {@code word<TAB>value} rows; '#' lines and malformed rows are skipped. */
    private static HashMap<String, Integer> read(InputStream resIn) throws IOException {
        HashMap<String, Integer> m = new HashMap<>(256);
        BufferedReader r = new BufferedReader(new InputStreamReader(resIn, StandardCharsets.UTF_8));
        for (String ln; (ln = r.readLine()) != null; ) {
            if (ln.isEmpty() || ln.charAt(0) == '#') continue;
            int tab = ln.indexOf('\t');
            // Rows with no tab or an empty word are skipped.
            if (tab <= 0) continue;
            // A repeated word keeps the value of its last row.
            try { m.put(ln.substring(0, tab), Integer.parseInt(ln.substring(tab + 1).trim()));
            } catch (NumberFormatException ignored) { /* malformed row */ }
        }
        return m;
    }

    public static boolean loaded() { return WORDS != null; }

    /**
     * Chat byte-gain value of {@code tok}, or {@code -1} if absent or not loaded.
     */
    public static int chatByte(String tok) {
        // The volatile field is read once so the null check and the lookup use the same map.
        HashMap<String, Integer> m = WORDS;
        if (m == null || tok == null) return -1;
        Integer c = m.get(tok);
        return c == null ? -1 : c;
    }

    /**
     * Chat-register byte for {@code tok} if it is above {@code floor}, capped at 255;
     * otherwise {@code floor}.
     */
    public static int byteFor(String tok, int floor) {
        int b = chatByte(tok);
        // With floor 100, a value of 300 gives 255, 150 gives 150, and 80 or an absent word gives
        // 100.
        return b > floor ? Math.min(b, 255) : floor;
    }

    /**
     * Index in {@code fused} (from 1) of the first single-word one-key-slip sibling of
     * {@code typed}, if that sibling is an English chat word; else {@code -1}.
     */
    public static int slipTarget(String typed, String[] fused) {
        if (typed == null || typed.length() < 3 || fused == null) return -1;
        for (int i = 1; i < fused.length; i++) {
            String c = fused[i];
            if (c == null || c.indexOf(' ') >= 0) continue;
            // Only the first slip sibling decides. If it is not a chat word, the result is -1 even
            // when a later sibling would be.
            if (TapContextRules.oneKeySlip(typed, c)) return chatByte(c) >= 0 ? i : -1;
        }
        return -1;
    }

    /**
     * Gain to use for {@code tok}: a word in this table with a {@code real} gain of
     * {@code -12} earns {@code 0}; anything else keeps {@code real}.
     */
    public static int gainFor(String tok, int real) {
        // Only a gain of exactly -12 is lifted, and only for words in the English table.
        return (chatByte(tok) >= 0 && real == TapContextRules.UNSEEN_PAIR) ? 0 : real;
    }

    /*** Keep set for {@code lang}. A null stream records an empty set. */
    public static void loadKeep(String lang, InputStream resIn) throws IOException {
        if (lang == null) return;
        KEEP.put(lang, resIn == null ? NONE : read(resIn));
    }

    public static boolean keepLoaded(String lang) { return lang != null && KEEP.containsKey(lang); }

    /**
     * True if {@code word} is in the keep set of {@code lang}. Unloaded or empty ⇒ false.
     * The lookup downcases with {@code locale}.
     */
    public static boolean keep(String lang, String word, Locale locale) {
        HashMap<String, Integer> m = lang == null ? null : KEEP.get(lang);
        if (m == null || m.isEmpty() || word == null || locale == null) return false;
        // Only a single all-letter word, uppercase at most in its first letter, is looked up.
        if (word.codePointCount(0, word.length()) < 1) return false;
        // n counts code points, so only the first may be uppercase: "Dia" is looked up, "DIA" is
        // not.
        for (int i = 0, cp, n = 0; i < word.length(); i += Character.charCount(cp), n++) {
            cp = word.codePointAt(i);
            if (!Character.isLetter(cp) || (n > 0 && Character.isUpperCase(cp))) return false;
        }
        String p = word.toLowerCase(locale);
        return m.containsKey(p);
    }

    /**
     * Load the chat byte-gain table of {@code lang}; a null stream records an empty table.
     * English is ignored here and uses {@link #load(InputStream)}.
     */
    public static void load(String lang, InputStream resIn) throws IOException {
        if (lang == null || "en".equals(lang)) return;
        LANG.put(lang, resIn == null ? NONE : read(resIn));
    }

    /*** Drop the keep set of {@code lang} and, except for English, its byte map. */
    public static void drop(String lang) {
        if (lang == null) return;
        KEEP.remove(lang);
        // English byte data lives in the static slot, so dropping "en" clears only its keep set.
        if ("en".equals(lang)) return;
        LANG.remove(lang);
    }

    /** Is a chat byte map loaded for {@code lang} (en ⇒ the static English map)? */
    public static boolean loaded(String lang) {
        return "en".equals(lang) ? loaded() : lang != null && LANG.containsKey(lang);
    }

    /**
     * Chat byte-gain value of {@code tok} for {@code lang}, or {@code -1} if absent. English
     * reads the static map; another language reads its keyed map.
     */
    public static int chatByte(String lang, String tok) {
        if ("en".equals(lang)) return chatByte(tok);
        HashMap<String, Integer> m = lang == null ? null : LANG.get(lang);
        if (m == null || tok == null) return -1;
        Integer c = m.get(tok);
        return c == null ? -1 : c;
    }

    /** True iff {@code a} and {@code b} are the same length and differ in exactly one position. */
    static boolean oneLetter(String a, String b) {
        if (a.length() != b.length()) return false;
        int edits = 0;
        for (int k = 0; k < a.length(); k++) {
            // ++edits runs only on a mismatch, so the loop stops at the second differing position.
            if (a.charAt(k) != b.charAt(k) && ++edits > 1) return false;
        }
        return edits == 1;
    }

    /** Lowercased, NFD-decomposed form of {@code s} with non-spacing marks removed. */
    static String fold(String s, Locale loc) {
        // For example "Café" folds to "cafe". Lowercasing before NFD makes a locale's case rules
        // apply to the composed letters.
        String dec = Normalizer.normalize(s.toLowerCase(loc), Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder(dec.length());
        for (int i = 0, cp; i < dec.length(); i += Character.charCount(cp)) {
            if (Character.getType(cp = dec.codePointAt(i)) != Character.NON_SPACING_MARK) {
                b.appendCodePoint(cp);
            }
        }
        return b.toString();
    }

    /**
     * Index in {@code fused} of a one-letter chat-register sibling of {@code typed}
     * under {@code lang}'s table, else {@code -1}; the non-English counterpart of
     * {@link #slipTarget(String, String[])}.
     */
    public static int slipTarget(String lang, String typed, String[] fused, Locale loc) {
        if ("en".equals(lang) || typed == null || fused == null || loc == null) return -1;
        HashMap<String, Integer> m = LANG.get(lang);
        if (m == null || m.isEmpty()) return -1;
        // Compare diacritic-folded forms; the returned index still points at the raw candidate.
        String foldedTyped = fold(typed, loc);
        // The length check uses the folded form, so removed marks do not count toward the minimum
        // of 3.
        if (foldedTyped.length() < 3) return -1;
        boolean capMatch = Character.isUpperCase(typed.codePointAt(0));
        for (int i = 1; i < fused.length; i++) {
            String c = fused[i];
            if (c == null || c.isEmpty() || c.indexOf(' ') >= 0) continue;
            String foldedC = fold(c, loc);
            if (!oneLetter(foldedTyped, foldedC)) continue;
            // The first one-letter sibling decides. If it is not a key slip, the search ends with
            // -1 instead of trying later siblings.
            if (!TapContextRules.oneKeySlip(foldedTyped, foldedC)) return -1;
            // A token typed without a leading capital does not commit a capitalized candidate.
            String lc = c.toLowerCase(loc);
            if (!capMatch && !lc.equals(c)) return -1;
            // The table is looked up with the lowercased raw candidate, accents kept, not with its
            // folded form.
            return chatByte(lang, lc) >= 0 ? i : -1;
        }
        return -1;
    }
}
