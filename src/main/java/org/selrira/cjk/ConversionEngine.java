package org.selrira.cjk;

/**
 * Shared interface for the conversion engines.
 */
public interface ConversionEngine {
  /** A candidate: committed surface text, how many input chars it consumes, and whether that covers the whole buffer. */
  final class Candidate {
    /** The committed surface. */
    public final String text;

    /**
     * How many input chars this candidate covers — where the buffer splits when it is chosen.
     */
    public final int consumed;

    /**
     * True when consumed spans the entire buffer, so choosing this candidate leaves no input
     * behind.
     */
    public final boolean whole;

    /**
     * What was actually spelled, or {@code null} when not given.
     */
    public final String spelled;

    /**
     * Shorthand that leaves spelled null, meaning no spelling was given.
     */
    public Candidate(String text, int consumed, boolean whole) {
      this(text, consumed, whole, null);
    }

    /**
     * Fields are stored as given, with no range or null checks.
     */
    public Candidate(String text, int consumed, boolean whole,
        String spelled) {
      this.text = text;
      this.consumed = consumed;
      this.whole = whole;
      this.spelled = spelled;
    }
  }

  /** The locale tag this engine serves. */
  String languageTag();

  /**
   * The reading choices for a buffer, best first. Empty by default.
   */
  default java.util.List<Candidate> readingChoices(CharSequence buffer, int cap) {
    // The default is an immutable empty list, so callers must not add to it.
    return java.util.Collections.emptyList();
  }

  /**
   * Extra vocabulary entries for candidate generation. Engines without a learnable vocabulary no-op.
   */
  default void setExtraEntries(java.util.List<String[]> entries) {
  }

  /**
   * Convert the reading {@code buffer} to committed candidates, best first.
   *
   * @param context text before the buffer
   */
  java.util.List<Candidate> convert(CharSequence buffer, CharSequence context, int cap);

  /**
   * Next-word prediction after {@code committedContext}, best first.
   */
  java.util.List<String> predictNext(CharSequence committedContext, int cap);

  /** Resets the engine. */
  void reset();
}
