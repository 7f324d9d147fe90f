/*
 * Keyboard-neighbour and one-edit tests plus fixed-point rescoring that swaps a word's unigram
 * language cost for a context-aware cost. rescore and its variants subtract ourCost minus
 * aospCost, divide by a sloppiness that grows with the input count, scale by SCALE, and clamp the
 * result to the int range. ctxScore and gain use the same byte and gain scaling as
 * SpaceSlipRules.score.
 */
package dravilio;

import java.util.Locale;

/**
 * In-context tap decoding: key adjacency and edit checks, and rescoring of words with context
 * gains.
 */
public final class TapContextRules {

  /** Sentence-start token. */
  public static final String BOS = "<s>";

  public static final float LANG_WEIGHT = 1.1214F;
  public static final double CTX_SPLIT_MARGIN = 2.0;

  /** Added to the weight per input. */
  public static final float PER_INPUT = 0.1F;
  public static final float SLOPE = 0.00645682F;
  public static final float OFFSET = -1.0F;

  /** Gain to byte conversion. */
  public static final float GAIN_TO_BYTE = 1.0325F;

  /** Fixed-point scale of scores. */
  public static final int SCALE = 1000000;

  public static final int UNSEEN_PAIR = -12;

  /** Keyboard rows. */
  private static final String[] ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};

  private TapContextRules() {}

  /** Whether @a and @b are distinct neighbouring keys on the staggered grid. */
  public static boolean adjacentKeys(char a, char b) {
    // A key is never its own neighbour.
    if (a == b) return false;
    int aRow = -1, aCol = 0, bRow = -1, bCol = 0;
    for (int r = 0; r < 3; ++r) {
      int i = ROWS[r].indexOf(a), j = ROWS[r].indexOf(b);
      if (i >= 0) { aRow = r; aCol = i; }
      if (j >= 0) { bRow = r; bCol = j; }
    }
    if (aRow < 0 || bRow < 0 || Math.abs(aRow - bRow) > 1) return false;
    // Each row is shifted half a key: 'a' sits at 0.5, 'q' at 0, 'w' at 1, 'z' at 1.0 and 'x' at
    // 2.0, so 'a' neighbours 'q', 'w' and 'z' but not 'x'; 1.01 absorbs rounding.
    return Math.abs((aCol + 0.5 * aRow) - (bCol + 0.5 * bRow)) <= 1.01;
  }

  /** Equal length with exactly one mismatch on adjacent keys. */
  public static boolean oneKeySlip(String a, String b) {
    // Strings must differ in exactly one place; identical strings return false.
    if (a.length() != b.length()) return false;
    int at = -1;
    for (int k = 0; k < a.length(); ++k) {
      if (a.charAt(k) == b.charAt(k)) continue;
      if (at >= 0) return false;
      at = k;
    }
    return at >= 0 && adjacentKeys(a.charAt(at), b.charAt(at));
  }

  /** Whether @a and @b are within one edit (case-folded, adjacent transposition counted as one). */
  public static boolean withinOneEdit(String a, String b) {
    a = a.toLowerCase(Locale.ENGLISH);
    b = b.toLowerCase(Locale.ENGLISH);
    int la = a.length(), lb = b.length();
    if (Math.abs(la - lb) > 1) return false;
    int i = 0;
    while (i < la && i < lb && a.charAt(i) == b.charAt(i)) ++i;
    if (i == la && i == lb) return true;
    if (la == lb) {
      // Example "form" and "from": i = 1, the tails "rm" and "om" differ, but "or" against "ro" is
      // a swap and both end in "m", so they are one edit apart.
      if (a.substring(i + 1).equals(b.substring(i + 1))) return true; // substitution
      if (i + 1 < la && a.charAt(i) == b.charAt(i + 1) && a.charAt(i + 1) == b.charAt(i)) {
        return a.substring(i + 2).equals(b.substring(i + 2)); // transposition
      }
      return false;
    }
    String longer = la > lb ? a : b, shorter = la > lb ? b : a; // deletion on the longer side
    // Example "cat" and "cart": i = 2, and "cart" past its extra letter is "t", matching "cat"
    // from 2, so one deletion.
    return longer.substring(i + 1).equals(shorter.substring(i));
  }

  /** Sum of each word's byte and context gain, scaled as in {@link SpaceSlipRules}. */
  public static double ctxScore(int[] bytes, int[] contextGains) {
    double score = 0.0;
    for (int k = 0; k < bytes.length; ++k) {
      // contextGains must be at least as long as bytes.
      score += (bytes[k] - 255) / TouchScoreRules.BYTE_PER_EFOLD
          + contextGains[k] / TapRecorrectRules.GAIN_PER_EFOLD;
    }
    return score;
  }

  /** Context gains of a word after two others. */
  public interface Gains {

    /** Gain of @word after @prev2 @prev1. */
    int gain(String prev2, String prev1, String word);
  }

  /** The gain, or 0 when @prev1 or @word is missing. */
  public static int gain(Gains gains, String prev2, String prev1, String word) {
    // prev2 may be null and is passed on unchanged.
    return prev1 == null || word == null ? 0 : gains.gain(prev2, prev1, word);
  }

  /** A unigram byte as a cost at the language weight. */
  public static float aospCost(int byte_) { return (255 - byte_)*LANG_WEIGHT/255; }

  /** A byte lowered by its context @gain, as a cost. */
  public static float ourCost(int byte_, int gain) {
    // Example: byte 255 with gain 0 gives OFFSET -1.0, and byte 0 gives about 1.6465 - 1 = 0.6465;
    // a positive gain lowers the cost.
    return (255 - byte_ - gain * GAIN_TO_BYTE) * SLOPE + OFFSET;
  }

  /**
   * @score with the unigram cost of @byte_ replaced by its cost at context @gain, weighted by the
   * input count @n.
   */
  public static int rescore(int score, int n, int byte_, int gain) {
    // Example: n = 4 gives 0.4 + 1.1214 = 1.5214, so more inputs damp the language adjustment.
    float sloppiness = n * PER_INPUT + LANG_WEIGHT;
    // Example: score 0, n 0, byte 255, gain 0: ourCost -1 minus aospCost 0, over 1.1214, times
    // 1000000, raises the score by about 891742. The long from Math.round is clamped before the
    // cast so it cannot wrap.
    return (int) Math.max(-Integer.MAX_VALUE, Math.min(Integer.MAX_VALUE - 1, Math.round(
        score - (ourCost(byte_, gain)-aospCost(byte_))/sloppiness * (double) SCALE)));
  }

  /** As {@link #rescore(int, int, int, int)}, with the unigram cost taken from @aospByte. */
  public static int rescore(int score, int n, int aospByte, int byte_, int gain) {
    float sloppiness = n * PER_INPUT + LANG_WEIGHT;
    // The removed cost comes from aospByte while the new cost uses byte_, so the two bytes may
    // differ.
    return (int) Math.max(-Integer.MAX_VALUE, Math.min(Integer.MAX_VALUE - 1, Math.round(
        score - (ourCost(byte_, gain)-aospCost(aospByte))/sloppiness * (double) SCALE)));
  }

  /** {@link #rescore}'s split twin: the costs summed over every word of the reading. */
  public static int rescoreSplit(int score, int n, int[] byte_s, int[] gain_s) {
    float sloppiness = n * PER_INPUT + LANG_WEIGHT;
    // ours starts at OFFSET's -1 so the offset is applied once for the whole reading, not once per
    // word; gain_s must be at least as long as byte_s.
    float ours = -1, aosp = 0;
    for (int k = 0; k < byte_s.length; ++k) {
      int b = byte_s[k];
      ours += (255 - b - gain_s[k]*GAIN_TO_BYTE)*SLOPE;
      aosp += (255 - b)*LANG_WEIGHT/255;
    }
    return (int) Math.max(-Integer.MAX_VALUE, Math.min(Integer.MAX_VALUE - 1, Math.round(
        score - (ours-aosp)/sloppiness*(double) SCALE)));
  }
}
