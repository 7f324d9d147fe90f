/*
 * Rewrites a UK spelling suffix to its US form and accepts the result only when the Lexicon
 * reports it both open and in the dictionary. RULES is scanned in order and the first suffix that
 * matches decides, so longer suffixes must come before their shorter tails.
 */
package dravilio;

/**
 * US/UK spelling folds: UK suffixes rewritten to their US forms.
 */
public final class SpellingFold {

  /** Dictionary checks for a folded spelling. */
  public interface Lexicon {
    boolean open(String word);
    boolean inDictionary(String word);
  }

  /** UK suffix and its US replacement; longer suffixes come first. */
  public static final String[][] RULES = {
    {"isations", "izations"}, {"isation", "ization"},
    {"ourites", "orites"},  {"ourite", "orite"},
    {"ouring", "oring"}, {"oured", "ored"},
    {"ising", "izing"}, {"isers", "izers"}, {"ysing", "yzing"},
    {"ogues", "ogs"}, {"lling", "ling"},
    {"ised", "ized"}, {"ises", "izes"}, {"iser", "izer"},
    {"ysed", "yzed"},
    {"ours", "ors"},
    {"tres", "ters"},
    {"ogue", "og"},
    {"ence", "ense"},
    {"lled", "led"},
    {"ise", "ize"}, {"yse", "yze"},
    {"our", "or"},
    {"tre", "ter"},
  };

  private SpellingFold() {}

  /** The US twin of a UK spelling when that twin is an open dictionary word; only the first
   *  matching suffix is tried. */
  public static String usTwin(String word, Lexicon lexicon) {
    for (String[] rule : RULES) {
      // Matching is case-sensitive, so an upper-case suffix matches no rule.
      if (!word.endsWith(rule[0])) continue;
      String twin = word.substring(0, word.length() - rule[0].length()) + rule[1];
      // Example: "colours" matches "ours" before "our" and yields "colors"; if a twin is rejected,
      // null is returned without trying shorter suffixes.
      return lexicon.open(twin) && lexicon.inDictionary(twin) ? twin : null;
    }
    return null;
  }
}
