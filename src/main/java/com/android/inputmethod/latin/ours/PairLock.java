package com.android.inputmethod.latin.ours;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import torrolia.PairCounts;
import torrolia.PairTable;

/**
 * Word-pair checks against corpus pair counts: a pair that is far more
 * frequent than its alternative is locked, and an unknown pair may be
 * replaced by a frequent nearby candidate pair.
 */
public final class PairLock {
  /** A pair at least this many times as frequent as the alternative (plus one) locks it. */
  static final double LOCK_RATIO = 30.0;
  /** The same frequency ratio, required of a replacement pair in {@link #choose}. */
  static final double RATIO = LOCK_RATIO;
  /** Number of top candidates tried per position. */
  static final int N = 3;
  /** Weight of the log-frequency gain in a replacement's score. */
  static final double WEIGHT = 0.5;
  /** Score a replacement must beat. */
  static final double MARGIN = 1.5;
  /** Largest extra candidate cost a replacement may carry. */
  static final double MAX_WORSE = 3.0;
  /** Penalty when both words of the pair are replaced. */
  static final double BOTH_EXTRA = 0.5;

  private PairLock() {}

  /** The first {@code k} candidates, skipping case-insensitive duplicates. */
  static List<PrevWordRecorrect.Cand> top(final List<PrevWordRecorrect.Cand> xs, final int k) {
    final ArrayList<PrevWordRecorrect.Cand> out = new ArrayList<>(k);
    final HashSet<String> seen = new HashSet<>();
    for (final PrevWordRecorrect.Cand c : xs) {
      // The size is checked before adding, so at most k candidates are returned, kept in list
      // order.
      if (out.size() >= k) break;
      // Case is folded with Locale.ROOT; the first spelling seen wins.
      if (seen.add(c.word.toLowerCase(Locale.ROOT))) out.add(c);
    }
    return out;
  }

  /** Known-ness of a pair: its corpus count, or a very large value when only
   *  the pair table knows it, else 0. */
  static long known(final PairCounts statistics, final PairTable displayRecords,
      final String previousWord, final String candidateWord) {
    // A corpus count takes priority over the pair table.
    final int corpusSwap = statistics.count(previousWord, candidateWord);
    if (corpusSwap > 0) return corpusSwap;
    // The 1,000,000,000 value makes a known pair unbeatable: (1e9 + 1) * 30 is far above any int
    // count.
    if (displayRecords != null && (displayRecords.pairOrNull(previousWord, candidateWord) != null
        || displayRecords.fillOrNull(previousWord, candidateWord) != null))
      return 1_000_000_000L;
    return 0;
  }

  /** Locked pair: (previousWord, candidateWord) is seen at least 3000 times and at
   *  least LOCK_RATIO times as often as (previousWord, basePair). */
  public static boolean locked(final PairCounts statistics, final PairTable displayRecords,
      final String previousWord, final String candidateWord, final String basePair) {
    // A candidate equal to the base pair, ignoring case, is never locked.
    if (statistics == null || previousWord == null || candidateWord == null
        || basePair == null || candidateWord.equalsIgnoreCase(basePair))
      return false;
    final int corpusSwap = statistics.count(previousWord, candidateWord);
    // Pairs below 3000 occurrences never lock, whatever the ratio.
    if (corpusSwap < 3000) return false;
    // For example, a base pair counted 99 times needs at least (99 + 1) * 30 = 3000. An unknown
    // base pair needs 30, so the 3000 floor decides.
    return corpusSwap >= (known(statistics, displayRecords, previousWord, basePair) + 1L) * LOCK_RATIO;
  }

  /** True if replacing any word with its counterpart in {@code pairs} would break
   *  a locked pair (previous word = the previous chain word). */
  public static boolean breaks(final PairCounts statistics, final PairTable displayRecords,
      final String chainPrevious, final String[] words, final String[] pairs) {
    if (statistics == null || words == null || pairs == null) return false;
    // Only the length of the shorter array is checked.
    for (int i = 0; i < words.length && i < pairs.length; i++) {
      if (pairs[i] == null || pairs[i].equalsIgnoreCase(words[i])) continue;
      // The first word is paired with chainPrevious, later words with the word before them. A pair
      // locks when the current word is far more frequent than its counterpart.
      if (locked(statistics, displayRecords, i == 0 ? chainPrevious : words[i - 1], words[i], pairs[i]))
        return true;
    }
    return false;
  }

  /** Replacement for the two words when their pair is unknown and a frequent pair
   *  of nearby candidates scores above MARGIN; null when none does. */
  public static String[] choose(final PairCounts statistics, final PairTable displayRecords,
      final String[] words, final List<PrevWordRecorrect.Cand>[] limbs,
      final String beforePrevious, final String previous, final Cost cost) {
    // words and limbs must each hold at least two entries. cost must be non-null once a candidate
    // is scored.
    if (statistics == null || words == null || words[0] == null || words[1] == null) return null;
    final long known = known(statistics, displayRecords, words[0], words[1]);
    // Any known pair is left alone. From here known is 0, so the ratio needs count >= 30 and
    // log(known + 1) is 0.
    if (known > 0L) return null;
    // Scores must beat MARGIN strictly; on ties the earlier replacement stays.
    double best = MARGIN;
    String[] result = null;
    // Replace one of the two words.
    for (int i = 0; i < 2; i++) {
      final List<PrevWordRecorrect.Cand> limb = limbs[i];
      if (limb == null) continue;
      PrevWordRecorrect.Cand current = null;
      for (final PrevWordRecorrect.Cand c : limb) {
        if (c.word.equalsIgnoreCase(words[i])) { current = c; break; }
      }
      // Without the current word in its list there is no base cost, so that position is skipped.
      if (current == null) continue;
      // Word 0 is costed against (beforePrevious, previous) and word 1 against (previous,
      // words[0]).
      final String first = i == 0 ? beforePrevious : previous;
      final String second = i == 0 ? previous : words[0];
      final double base = cost.of(current, first, second);
      for (final PrevWordRecorrect.Cand c : top(limb, N)) {
        // Pairs with an apostrophe in the candidate or the current word are never offered.
        if (c.word.equalsIgnoreCase(words[i]) || c.word.indexOf('\'') >= 0
            || words[i].indexOf('\'') >= 0)
          continue;
        // words is cloned, so the caller's array is never modified.
        final String[] changed = words.clone();
        changed[i] = c.word;
        final int count = statistics.count(changed[0], changed[1]);
        if (count < 3000) continue;
        if (count < (known + 1L) * RATIO) continue;
        // Cost is relative to the current word; a cheaper candidate gives a negative value and
        // raises the score.
        final double worse = cost.of(c, first, second) - base;
        if (worse > MAX_WORSE) continue;
        // With known = 0, a count of 3000 gives ln(3001) * 0.5 ≈ 4.0, so worse must stay below
        // about 2.5 to beat 1.5.
        final double score = (Math.log(count + 1.0) - Math.log(known + 1.0)) * WEIGHT - worse;
        if (score > best) {
          result = changed;
          best = score;
        }
      }
    }
    // Replace both words.
    if (limbs[0] != null && limbs[1] != null) {
      PrevWordRecorrect.Cand current0 = null;
      for (final PrevWordRecorrect.Cand c : limbs[0]) {
        if (c.word.equalsIgnoreCase(words[0])) { current0 = c; break; }
      }
      PrevWordRecorrect.Cand current1 = null;
      for (final PrevWordRecorrect.Cand c : limbs[1]) {
        if (c.word.equalsIgnoreCase(words[1])) { current1 = c; break; }
      }
      if (current0 != null && current1 != null) {
        final double base0 = cost.of(current0, beforePrevious, previous);
        final double base1 = cost.of(current1, previous, words[0]);
        for (final PrevWordRecorrect.Cand c0 : top(limbs[0], N)) {
          // Here only the candidate's apostrophe is checked.
          if (c0.word.equalsIgnoreCase(words[0]) || c0.word.indexOf('\'') >= 0) continue;
          // worse0 is computed once per first candidate, so the inner loop is skipped when it
          // alone exceeds MAX_WORSE.
          final double worse0 = cost.of(c0, beforePrevious, previous) - base0;
          if (worse0 > MAX_WORSE) continue;
          for (final PrevWordRecorrect.Cand c1 : top(limbs[1], N)) {
            if (c1.word.equalsIgnoreCase(words[1]) || c1.word.indexOf('\'') >= 0) continue;
            final int count = statistics.count(c0.word, c1.word);
            if (count < 3000) continue;
            if (count < (known + 1L) * RATIO) continue;
            // The second candidate is costed after the new first word c0, not after words[0].
            final double worse = worse0 + cost.of(c1, previous, c0.word) - base1;
            if (worse > MAX_WORSE) continue;
            // The extra 0.5 makes a double change need a higher count or a lower cost than a
            // single change to win.
            final double score = (Math.log(count + 1.0) - Math.log(known + 1.0)) * WEIGHT
                - worse - BOTH_EXTRA;
            if (score > best) {
              result = new String[]{c0.word, c1.word};
              best = score;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Lower is better: a candidate's cost minus the current word's cost is taken away from its
   * score.
   */
  public interface Cost { double of(PrevWordRecorrect.Cand c, String prev, String next); }
}
