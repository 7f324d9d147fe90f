/*
 * Decides whether a capitalized word should be swapped for the twin listed for it, using counts
 * loaded from a tab-separated table. Table.read fills three maps: twins, per-word usage pairs and
 * pair counts keyed by the preceding token. choose accepts a swap only when the word is
 * capitalized, matches the typed key, has a twin, and the twin's pair count and expected-count
 * lift after the preceding token reach MIN_PAIR and MARGIN. ENABLED, MARGIN and MIN_PAIR are
 * mutable statics read on every call.
 */
package dravilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Swaps a word for its listed twin when the preceding token favours the twin by a wide margin.
 */
public final class SentenceEndRules {

  public static boolean ENABLED = true;

  /// Least natural log of the twin's expected count over the word's.
  public static double MARGIN = 4.0;

  /// Least pair count of the preceding token and the twin.
  public static int MIN_PAIR = 3;

  private SentenceEndRules() {}

  /** Whether {@code key} finishes a sentence. */
  public static boolean ends(String key) {
    // Only a one-character key counts, so "..." or "?!" returns false.
    return key != null && key.length() == 1 && ".!?".indexOf(key.charAt(0)) >= 0;
  }

  /**
   * The twin to submit, or null to keep the word.
   *
   *@param word what the decoders chose.
   *@param key the form the word must match case-insensitively.
   *@param capitalized head letter shifted.
   *@param before preceding token ("<s>" at a sentence start).
   */
  public static String choose(Table table, String word, String key, boolean capitalized, String before) {
    if (!ENABLED || table == null || word == null || key == null || before == null) return null;
    // Lower-case words are never swapped, whatever the counts.
    if (!capitalized) return null;
    String base = word.toLowerCase(Locale.ENGLISH);
    if (!base.equals(key.toLowerCase(Locale.ENGLISH))) return null;
    String twin = table.twin.get(base);
    if (twin == null) return null;

    // The sentence-start token keeps its exact spelling; any other token is lower-cased, so only
    // lower-case "P" entries can match it.
    if (!before.equals(TapContextRules.BOS)) before = before.toLowerCase(Locale.ENGLISH);
    if (table.pair(before, twin) < MIN_PAIR) return null;

    // Example: twin with pair 5 and uses {1,2} expects 5 + 2.5/2 = 6.25; base with pair 0 and uses
    // {9,0} expects 0.5/10 = 0.05; lift 125, ln about 4.83 >= 4.0, so the twin wins. With no pair
    // and no uses line the base expects 0, the lift is infinite and the twin is returned.
    double lift = table.expected(before, twin) / table.expected(before, base);
    return Math.log(lift) >= MARGIN ? twin : null;
  }

  /**
   * Tab-separated lines "D word twin", "U word n0 n1" and "P before word count"; empty lines and
   * lines starting with '#' are skipped.
   */
  public static final class Table {
    /**
     * Keys are stored as written in the file, while choose looks them up with the lower-cased
     * word.
     */
    final HashMap<String, String> twin = new HashMap<>();
    final HashMap<String, int[]> uses = new HashMap<>(); // word -> {n0, n1}
    final HashMap<String, Integer> pairEnds = new HashMap<>(); // before + " " + word -> count

    public static Table read(Reader in) throws IOException {
      Table table = new Table();
      BufferedReader lines = new BufferedReader(in);
      for (String line; (line = lines.readLine()) != null; ) {
        if (line.isEmpty() || line.charAt(0) == '#') continue;
        // Lines with an unknown tag or the wrong field count are skipped; a non-numeric count
        // throws NumberFormatException; a repeated key overwrites the earlier entry.
        String[] p = line.split("\t");
        if (p[0].equals("D") && p.length == 3) {
          table.twin.put(p[1], p[2]);
        } else if (p[0].equals("U") && p.length == 4) {
          table.uses.put(p[1], new int[]{ Integer.parseInt(p[2]), Integer.parseInt(p[3]) });
        } else if (p[0].equals("P") && p.length == 4) {
          // The key joins both tokens with one space, the same form pair builds.
          table.pairEnds.put(p[1] + " " + p[2], Integer.parseInt(p[3]));
        }
      }
      return table;
    }

    int pair(String before, String key) {
      // A missing pair counts as 0.
      Integer n = pairEnds.get(before + " " + key);
      return n == null ? 0 : n;
    }

    /** Pair count plus the word's smoothed ratio (n1 + 0.5) / (n0 + 1). */
    double expected(String before, String key) {
      // A word with no "U" line adds nothing beyond its pair count.
      int[] u = uses.get(key);
      return pair(before, key)
          + (u == null ? 0.0 : (u[1] + 0.5) / (u[0] + 1.0));
    }
  }
}
