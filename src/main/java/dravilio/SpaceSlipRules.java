/*
 * Reads a run of letters as two or three words, treating one or two interior c, v, b, n or m
 * letters as missed spaces. readings lists the cut positions. split drops readings with empty
 * pieces or disallowed neighbouring pairs and scores the rest through score with the caller's
 * Words bytes and context Gains. It keeps the best only if it beats the bar set by the diagnosis
 * (or KEEP_BAR) and by any extra readings.
 */
package dravilio;

import java.util.ArrayList;
import java.util.List;

/**
 * Space-slip decoding: reads a run of letters as several words, taking bottom-row letters as
 * spaces that were missed, and keeps the best reading only when it beats the other readings on
 * offer.
 */
public final class SpaceSlipRules {

  /** Score a reading must beat when no diagnosed reading scores. */
  public static final float KEEP_BAR = -20.0F;

  /** Most spaces inserted into one run. */
  public static final int MAX_SLIPS = 2;

  /** Bottom-row letters next to the space bar, taken as possible missed spaces. */
  public static final String SLIP_LETTERS = "cvbnm";

  private SpaceSlipRules() {}

  /** Word bytes and pair checks used to score readings. */
  public interface Words {
    /** The word's byte, or negative when the word is unknown. */
    int byteOf(String word);

    /** Whether @word may be part of a reading. */
    boolean open(String word);

    /** Whether @word may follow @before. */
    boolean pairOk(String before, String word);
  }

  /**
   * The reading's score: each word's byte and its context gain after @before @past, or null when
   * a word is unknown or not open.
   */
  static Float score(Words words, TapContextRules.Gains gains, List<String> reading,
      String before, String past) {
    float total = 0;
    for (String word : reading) {
      int byte_ = words.byteOf(word);
      if (byte_ < 0 || !words.open(word)) return null;
      // Example: byte 131 adds -124/12.39, about -10.0, and a gain of 24 adds 2.0; byte 255 with
      // no gain adds nothing, the same scaling as TapContextRules.ctxScore.
      total += (byte_ - 255) / 12.39F
          + TapContextRules.gain(gains, before, past, word) / 12.0F;
      // Shifting the context lets each later word be scored after the two words before it in the
      // reading.
      before = past;
      past = word;
    }
    return total;
  }

  /** The readings of @rest with one or two slip letters taken as spaces, never at either end and
   *  never two cuts side by side. */
  static List<List<String>> readings(String rest) {
    List<Integer> cuts = new ArrayList<>();
    // k runs from 1 to length-2, so the first and last letters are never cuts and a run shorter
    // than 3 yields no readings.
    for (int k = 1; k < rest.length() - 1; ++k) {
      if (SLIP_LETTERS.indexOf(rest.charAt(k)) >= 0) cuts.add(k);
    }
    List<List<String>> out = new ArrayList<>();
    // All single-cut readings are listed before the two-cut ones.
    for (int k = 0; k < cuts.size(); ++k) out.add(cut(rest, new int[]{ cuts.get(k) }));
    if (MAX_SLIPS >= 2) {
      for (int i = 0; i < cuts.size(); ++i) {
        for (int j = i + 1; j < cuts.size(); ++j) {
          // Cuts one apart are skipped because they would leave an empty middle word.
          if (cuts.get(j) - cuts.get(i) < 2) continue;
          out.add(cut(rest, new int[]{ cuts.get(i), cuts.get(j) }));
        }
      }
    }
    return out;
  }

  /**
   * The letter at each cut is dropped: "ranbig" cut at {2} gives ["ra", "big"].
   */
  private static List<String> cut(String rest, int[] where) {
    List<String> word = new ArrayList<>();
    int from = 0;
    for (int cut : where) {
      word.add(rest.substring(from, cut));
      from = cut + 1;
    }
    word.add(rest.substring(from));
    return word;
  }

  public static List<String> split(Words words, TapContextRules.Gains gains, String rest,
      String diagnosis, String before, String past) {
    return split(words, gains, rest, diagnosis, before, past, null);
  }

  /**
   * The best reading of @rest, or null unless it scores above @diagnosis (a space-separated
   * reading, used when it differs from @rest; {@link #KEEP_BAR} otherwise or when it does not
   * score) and above every reading in @extraBars.
   */
  public static List<String> split(Words words, TapContextRules.Gains gains, String rest,
      String diagnosis, String before, String past, List<List<String>> extraBars) {
    List<String> best = null;
    float bestScore = 0;
    reading: for (List<String> reading : readings(rest)) {
      for (String word : reading) if (word.isEmpty()) continue reading;
      for (int k = 0; k + 1 < reading.size(); ++k) {
        if (!words.pairOk(reading.get(k), reading.get(k + 1))) continue reading;
      }
      Float score = score(words, gains, reading, before, past);
      if (score == null) continue;
      // A later reading replaces the best only if it scores strictly higher, so ties keep the
      // earlier reading, which favours single cuts.
      if (best != null && !(score > bestScore)) continue;
      best = reading;
      bestScore = score;
    }
    if (best == null) return null;
    float bar = KEEP_BAR;
    // A diagnosis equal to rest has no space to test, so the bar stays at KEEP_BAR; it is split on
    // single spaces.
    if (diagnosis != null && !diagnosis.equals(rest)) {
      List<String> diagnosed = new ArrayList<>();
      for (String word : diagnosis.split(" ")) diagnosed.add(word);
      Float s = score(words, gains, diagnosed, before, past);
      if (s != null) bar = s;
    }
    if (extraBars != null) {
      for (List<String> diag : extraBars) {
        Float s = score(words, gains, diag, before, past);
        // Extra readings can only raise the bar, and unscorable ones are ignored.
        if (s != null && s > bar) bar = s;
      }
    }
    // The best reading must beat the bar strictly; a tie returns null.
    return bestScore > bar ? best : null;
  }

  /** Whether @word is exactly the space-free spelling of @rest. */
  public static boolean missingSpaceOf(List<String> word, String rest) {
    // A single piece is not a missing-space spelling, even if it equals rest.
    if (word.size() < 2) return false;
    StringBuilder join = new StringBuilder();
    for (String piece : word) {
      if (piece.isEmpty()) return false;
      join.append(piece);
    }
    return join.toString().equals(rest);
  }
}
