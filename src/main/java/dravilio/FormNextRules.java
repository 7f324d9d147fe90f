/*
 * Picks a replacement for a typed word from a candidate list, using the surrounding words as
 * evidence: the typed word and each candidate are scored by Facts frequency plus context gains. A
 * candidate wins only when it beats the typed score by more than a margin; otherwise null keeps
 * the word as typed. choose and chooseWithMargin accept candidates that equal the typed word after
 * folding diacritics, or after also stripping initial mutations via radical. chooseSwipe instead
 * accepts candidates that differ in doubled letters. A winning candidate gets the typed
 * capitalisation back through caseLike.
 */
package dravilio;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

public final class FormNextRules {
    private FormNextRules() {}

    /**
     * NaN means the form_next rule is off, and chooseWithMargin then refuses outright. Otherwise
     * this is the lead a candidate must exceed: with "ga" a candidate at 20.0 against a typed 15.0
     * (lead 5.0) is rejected, but under the default 1.0 it would win.
     */
    public static double margin(String language) {
        if (!on(language)) {
            return Double.NaN;
        }
        if ("ga".equals(language)) {
            return MARGIN_GA;
        }
        if ("fr".equals(language) || "es".equals(language) || "it".equals(language)) {
            return MARGIN_TEXT;
        }
        return MARGIN_DOUBLE;
    }

    public static final double MARGIN_DOUBLE = 1.0;

    public static final double MARGIN = MARGIN_DOUBLE;

    public static final double MARGIN_GA = 6.0;

    public static final double MARGIN_TEXT = 2.0;

    public static boolean on(String language) {
        return language != null && LangRules.on("lang.form_next", language);
    }

    public static boolean mutations(String language) {
        return language != null && LangRules.on("lang.mutations", language);
    }

    /**
     * Three characters for mutation languages, because usable also requires the radical, which can
     * lose up to two leading letters, to keep three.
     */
    static int minLength(String language) {
        return mutations(language) ? 3 : 1;
    }

    /**
     * Lowercases the word and maps ł to l, since ł has no decomposition and NFD alone would keep
     * it. It then decomposes to NFD and drops every non-spacing mark, so "Éire" becomes "eire";
     * code points are stepped by charCount so surrogate pairs are copied whole.
     */
    public static String fold(String word) {
        String text = word.toLowerCase(Locale.ROOT).replace('ł', 'l');
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(decomposed.length());
        int i = 0;
        while (i < decomposed.length()) {
            int ch = decomposed.codePointAt(i);
            int n = Character.charCount(ch);
            i += n;
            if (Character.getType(ch) != Character.NON_SPACING_MARK) {
                out.appendCodePoint(ch);
            }
        }
        return out.toString();
    }

    private static boolean vowel(char ch) {
        return "aeiouáéíóú".indexOf(ch) >= 0;
    }

    /**
     * The tests run in order, and the first match wins. The hyphenated n-/t-/h- forms come first,
     * then bhf keeping the f ("bhfear" gives "fear"), which must precede the consonant-plus-h rule
     * that would otherwise yield "bfear". Next come the two-letter pairs that drop their first
     * letter ("mbord" gives "bord"), consonant plus h ("bhean" gives "bean"), h/n/t before a
     * vowel, and finally ts. Anything else is returned lowercased.
     */
    public static String radical(String word) {
        String w = word.toLowerCase(Locale.ROOT);
        if (w.startsWith("n-") || w.startsWith("t-") || w.startsWith("h-")) {
            return w.substring(2);
        }
        if (w.startsWith("bhf") && w.length() > 3) {
            return w.substring(2);
        }
        for (String p : new String[] {"mb", "gc", "nd", "ng", "bp", "dt"}) {
            if (w.startsWith(p) && w.length() > 2) {
                return w.substring(1);
            }
        }
        if (w.length() > 2 && w.charAt(1) == 'h' && "bcdfgmpst".indexOf(w.charAt(0)) >= 0) {
            return w.charAt(0) + w.substring(2);
        }
        if (w.length() > 1 && "hnt".indexOf(w.charAt(0)) >= 0 && vowel(w.charAt(1))) {
            return w.substring(1);
        }
        if (w.startsWith("ts")) {
            return w.substring(1);
        }
        return w;
    }

    /**
     * fold would turn ñ into n, because NFD splits off its tilde. So under fold_keep_enye the
     * lowercased word is split on ñ, each piece is folded and the pieces are rejoined, giving
     * "año" for "Año"; the -1 limit keeps empty trailing pieces so a final ñ survives.
     */
    public static String foldFor(String language, String word) {
        if (language != null && LangRules.on("lang.fold_keep_enye", language)
                && (word.indexOf('ñ') >= 0 || word.indexOf('Ñ') >= 0)) {
            String[] parts = word.toLowerCase(Locale.ROOT).split("ñ", -1);
            for (int i = 0; i < parts.length; i++) {
                parts[i] = fold(parts[i]);
            }
            return String.join("ñ", parts);
        }
        return fold(word);
    }

    /**
     * Under mutations "bhean" and "bean" share the key "bean"; other languages compare by foldFor.
     */
    public static String key(String language, String word) {
        return mutations(language) ? fold(radical(word)) : foldFor(language, word);
    }

    /**
     * "bhí" passes the length-3 test under mutations, but its radical "bí" has two letters, so it
     * is rejected.
     */
    public static boolean usable(String language, String word) {
        if (word.length() < minLength(language)) {
            return false;
        }
        if (mutations(language)) {
            return radical(word).length() >= 3;
        }
        return true;
    }

    public static boolean swipeDoubles(String language) {
        return language != null && LangRules.on("swipe.doubles", language);
    }

    /**
     * Keeps the first character of each run after folding, so "Happpy" gives "hapy".
     */
    public static String collapse(String word) {
        String w = fold(word);
        StringBuilder out = new StringBuilder(w.length());
        for (int i = 0; i < w.length(); i++) {
            if (i == 0 || w.charAt(i) != w.charAt(i - 1)) {
                out.append(w.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * A candidate qualifies when it is not the typed text and does not fold to the same text,
     * since diacritic-only variants are left to choose. It must also collapse to the same text, as
     * "happy" does for typed "hapy". The top scorer must beat the typed score by more than
     * MARGIN_DOUBLE whatever the language, and equal scores keep the earlier candidate.
     */
    public static String chooseSwipe(String language, String typed, String beforePrev, String prevWord,
            String nextWord, List<String> candidates, Facts facts) {
        if (!swipeDoubles(language) || typed == null || nextWord == null
                || candidates == null) {
            return null;
        }
        if (typed.isEmpty() || nextWord.isEmpty()) {
            return null;
        }
        if (!Character.isLetter(nextWord.codePointAt(0))) {
            return null;
        }
        for (int i = 0; i < typed.length(); i++) {
            if (!Character.isLetter(typed.charAt(i))) {
                return null;
            }
        }
        if (prevWord != null && Character.isUpperCase(typed.codePointAt(0))) {
            return null;
        }
        String t = typed.toLowerCase(Locale.ROOT);
        String folded = fold(t);
        String collapsed = collapse(t);
        double typedScore = score(t, beforePrev, prevWord, nextWord, facts);
        String best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (String c : candidates) {
            if (c.equals(t)) {
                continue;
            }
            if (fold(c).equals(folded)) {
                continue;
            }
            if (!collapse(c).equals(collapsed)) {
                continue;
            }
            double s = score(c, beforePrev, prevWord, nextWord, facts);
            if (s > bestScore) {
                bestScore = s;
                best = c;
            }
        }
        if (best == null || bestScore - typedScore <= MARGIN_DOUBLE) {
            return null;
        }
        return caseLike(best, typed);
    }

    /**
     * Divisors in score: an openByte of 124 adds about 10.0 (124 / 12.39), and gains summing to 36
     * add 3.0.
     */
    static final double BYTE_STEP = 12.39;
    static final double GAIN_STEP = 12.0;

    /**
     * A negative openByte counts as zero. The two gains cover the triple ending at word and the
     * triple continuing to nextWord.
     */
    static double score(String word, String beforePrev, String prevWord, String nextWord, Facts facts) {
        int openByte = Math.max(facts.openByte(word), 0);
        double freq = openByte / BYTE_STEP;
        int gainPrevWord = facts.gain(beforePrev, prevWord, word);
        int gainWordNext = facts.gain(prevWord, word, nextWord);
        return freq + (gainPrevWord + gainWordNext) / GAIN_STEP;
    }

    /**
     * A typed word of two or more characters that is all capitals with some cased letter
     * uppercases the whole result. A capital first letter, including a lone "I", capitalises only
     * the first code point.
     */
    public static String caseLike(String word, String typed) {
        if (typed.length() > 1 && typed.equals(typed.toUpperCase(Locale.ROOT))
                && !typed.equals(typed.toLowerCase(Locale.ROOT))) {
            return word.toUpperCase(Locale.ROOT);
        }
        if (!typed.isEmpty() && Character.isUpperCase(typed.codePointAt(0))) {
            return word.substring(0, word.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT)
                    + word.substring(word.offsetByCodePoints(0, 1));
        }
        return word;
    }

    /**
     * Compares lowercased nfcTyped with the candidate position by position. It returns true where
     * they differ at a character that fold would change, so orig "café" with candidate "cafe"
     * gives true and chooseWithMargin skips that candidate. A null orig, or any length mismatch
     * among the three strings, gives false.
     */
    static boolean dropsTypedMark(String orig, String typed, String candidate) {
        if (orig == null) {
            return false;
        }
        String o = orig.toLowerCase(Locale.ROOT);
        String t = typed.toLowerCase(Locale.ROOT);
        if (o.length() != t.length() || o.length() != candidate.length()) {
            return false;
        }
        for (int i = 0; i < o.length(); i++) {
            char oc = o.charAt(i);
            if (candidate.charAt(i) == oc) {
                continue;
            }
            if (!fold(String.valueOf(oc)).equals(String.valueOf(oc))) {
                return true;
            }
        }
        return false;
    }

    public static String choose(String language, String typed, String nfcTyped,
                                String beforePrev, String prevWord, String nextWord,
                                List<String> candidates, Facts facts) {
        return chooseWithMargin(margin(language), language, typed, nfcTyped,
                beforePrev, prevWord, nextWord, candidates, facts);
    }

    public static String chooseWithMargin(double margin, String language, String typed, String nfcTyped,
                                          String beforePrev, String prevWord, String nextWord,
                                          List<String> candidates, Facts facts) {
        if (Double.isNaN(margin) || typed == null || nextWord == null || candidates == null
                || candidates.size() < 1) {
            return null;
        }
        if (!usable(language, typed) || nextWord.isEmpty()
                || !Character.isLetter(nextWord.codePointAt(0))) {
            return null;
        }
        for (int i = 0; i < typed.length(); i++) {
            if (!Character.isLetter(typed.charAt(i))) {
                return null;
            }
        }
        // usable has already rejected an empty typed word, so codePointAt(0) is in range.
        if (prevWord != null && Character.isUpperCase(typed.codePointAt(0))) {
            return null;
        }
        String t = typed.toLowerCase(Locale.ROOT);
        boolean mut = mutations(language);
        // candidates must fold to the typed word unless a mutated word was typed without its marks
        boolean diacTyped = !mut || nfcTyped != null
                && fold(nfcTyped).equals(fold(t));
        double typedScore = score(t, beforePrev, prevWord, nextWord, facts);
        String best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (String c : candidates) {
            if (c.equals(t) || !usable(language, c)) {
                continue;
            }
            if (diacTyped) {
                if (!foldFor(language, c).equals(foldFor(language, t))) {
                    continue;
                }
            } else if (!key(language, c).equals(key(language, t))) {
                continue;
            }
            if (dropsTypedMark(nfcTyped, t, c)) {
                continue;
            }
            double s = score(c, beforePrev, prevWord, nextWord, facts);
            if (s > bestScore) {
                bestScore = s;
                best = c;
            }
        }
        // The comparison is strict: a lead exactly equal to margin keeps the typed word.
        if (best == null || bestScore - typedScore <= margin) {
            return null;
        }
        return caseLike(best, typed);
    }

    /**
     * beforePrev and prevWord reach gain unchecked, so an implementation may receive null there.
     */
    public interface Facts {
        int openByte(String word);

        int gain(String prev, String w, String next);
    }
}
