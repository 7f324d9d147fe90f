package dravilio;

import java.util.Locale;

/** Pure English a/an article agreement. */
public final class ArticleRules {
    public interface Pairs { Integer pair(String art, String nextWord); }

    /** Required score margin and the prior added on the {@code a} side (see {@link #fix}). */
    public static final int MARGIN = 12, PRIOR_A = 23;

    private ArticleRules() {}

    /** Correct article for {@code word}, or null. The other article's pair count, plus
     *  {@link #PRIOR_A} when it is {@code a}, must beat the typed article's by {@link #MARGIN}. */
    public static String fix(Pairs pairs, String article, String word) {
        // Null or empty input gives no correction.
        if (article == null || word == null || word.isEmpty()) return null;
        String art = article.toLowerCase(Locale.ROOT);
        if (!art.equals("a") && !art.equals("an")) return null;
        char first = Character.toLowerCase(word.charAt(0));
        if (first < 'a' || first > 'z') return null;
        // An all-caps word of two or more letters is never corrected; a single capital letter
        // still is.
        if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT))) return null;
        String w = word.toLowerCase(Locale.ROOT);
        String other = art.equals("a") ? "an" : "a";
        Integer bestPair = pairs.pair(other, w);
        if (bestPair == null) return null;
        Integer worse = pairs.pair(art, w);
        // PRIOR_A lands only on the "a" side. Typed "an", pair("a")=5, pair("an")=10: 5+23-10=18 ≥
        // 12, so "a" is returned.
        int bestScore = bestPair + (other.equals("a") ? PRIOR_A : 0);
        int worseScore = (worse == null ? 0 : worse) + (art.equals("a") ? PRIOR_A : 0);
        if (bestScore - worseScore < MARGIN) return null;
        // A typed "an" may be a slipped "and"; leave it when "and" pairs at least as well.
        if (art.equals("an")) {
            Integer andpair = pairs.pair("and", w);
            if (andpair != null && andpair >= bestPair) return null;
        }
        // Keeps the typed article's leading capital, so "An" becomes "A".
        return Character.isUpperCase(article.charAt(0))
                ? Character.toUpperCase(other.charAt(0)) + other.substring(1) : other;
    }
}
