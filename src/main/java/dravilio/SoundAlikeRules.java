/*
 * Maps a word to its sound-alike alternatives, loaded from a tab-separated list, and picks one
 * when a caller-supplied n-gram Table favours it. choose scores the candidate on its left and
 * right context, replacing any missing side with FLOOR and adding MARGIN to form the bar. Each
 * alternative then needs both sides scored and a sum above that bar, and the highest such
 * alternative wins. left and right each try a trigram first and fall back to a bigram.
 */
package dravilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Offers a sound-alike alternative for a word when the surrounding n-gram scores favour it over
 * the word by more than {@link #MARGIN}.
 */
public final class SoundAlikeRules {

  /// Score counted for a missing n-gram of the base word.
  public static final int FLOOR = -24;
  /// Lead an alternative needs over the base word.
  public static final int MARGIN = 60;

  /// base token -> alternatives in preference order
  private final Map<String, List<String>> mAlts;

  private SoundAlikeRules(Map<String, List<String>> alts) {
    mAlts = alts;
  }

  public int size() {
    return mAlts.size();
  }

  /**
   * One entry per line: the word, {@code <TAB>}, then space-separated alternatives; empty lines
   * and lines starting with {@code #} are ignored.
   */
  public static SoundAlikeRules read(BufferedReader in) throws IOException {
    Map<String, List<String>> alts = new HashMap<>();
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isEmpty() || line.charAt(0) == '#') continue;
      int t = line.indexOf('\t');
      // A line with no tab, or one that starts with a tab, has no word and is skipped.
      if (t <= 0) continue;
      List<String> names = new ArrayList<>();
      // Repeated spaces yield empty tokens, which are dropped.
      for (String w : line.substring(t + 1).split(" ")) {
        if (!w.isEmpty()) names.add(w);
      }
      // A word listed twice keeps only its last line; the stored lists are unmodifiable.
      if (!names.isEmpty()) alts.put(line.substring(0, t), Collections.unmodifiableList(names));
    }
    return new SoundAlikeRules(alts);
  }

  /** N-gram scores by word. */
  public interface Table {
    /** @return the bigram score, or null if the table does not have that bigram */
    Integer pair(String left, String right);

    /** @return the trigram score, or null if the table does not have that trigram */
    Integer triple(String prev2, String prev1, String next1);
  }

  /** The replacement for @candidate in its context, or null if no alternative wins. */
  public String choose(
      final String candidate,
      final String prev2, final String prev1, final String next1,
      final Table table) {
    // prev2 may be null, in which case only bigrams score the left side.
    if (candidate == null || prev1 == null || next1 == null || table == null) return null;
    List<String> alts = mAlts.get(candidate);
    if (alts == null) return null;

    Integer lp = left(table, prev2, prev1, candidate);
    Integer rp = right(table, prev1, candidate, next1);
    // Example: left -30 and right missing gives -30 + -24 + 60 = 6, so an alternative needs a + b
    // above 6 to win.
    int base = (lp != null ? lp : FLOOR) + (rp != null ? rp : FLOOR) + MARGIN;

    String best = null;
    // Because the test is strictly greater, a tie keeps the alternative listed earlier.
    int bestScore = base;
    for (String alt : alts) {
      Integer a = left(table, prev2, prev1, alt);
      Integer b = right(table, prev1, alt, next1);
      // an alternative lacking either score is not promoted
      if (a == null || b == null) continue;
      int score = a + b;
      if (score > bestScore) {
        best = alt;
        bestScore = score;
      }
    }
    return best;
  }

  /** Score of the trigram ending in @word, falling back to the pair before it. */
  private static Integer left(Table table, String prev2, String prev1, String word) {
    // With no prev2 the trigram is skipped and the bigram prev1 word is used.
    Integer lp = prev2 != null ? table.triple(prev2, prev1, word) : null;
    return lp != null ? lp : table.pair(prev1, word);
  }

  /** Score of the trigram with @word in the middle, falling back to the pair after it. */
  private static Integer right(Table table, String prev1, String word, String next1) {
    // choose always passes a non-null prev1, so there the trigram is always tried first.
    Integer rp = prev1 != null ? table.triple(prev1, word, next1) : null;
    return rp != null ? rp : table.pair(word, next1);
  }

  /** Lower-case with the curly apostrophe folded to the straight one. */
  public static String low(String s) {
    // Locale.ROOT keeps case mapping independent of the device locale.
    return s == null ? null : s.toLowerCase(Locale.ROOT).replace('\u2019', '\'');
  }
}
