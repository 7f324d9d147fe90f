package org.selrira.ja;

/** The dictionary lookup. Implemented by Pack. */
public interface Lexicon {
  /**
   * Called once per match; the span [start, end) is in the queried string, with end exclusive.
   */
  interface Sink {
    void word(int start, int end, int lid, int rid, int cost, String surface);
  }

  /** Connection cost from a left word's right id to the following word's left id. */
  int connCost(int rid, int lid);

  /** Every dictionary word starting at {@code i} (prefix length 1..). */
  void wordsStartingAt(String s, int i, Sink sink);
}
