/*
 * String checks for candidates on the suggestion strip: equality with doubled letters collapsed, a
 * "tn" to "n't" swap, one-key-away edits on a QWERTY grid, word counting, split length fit and
 * single/double letter variants. letters and withinOne are shared by oneKeyAway and splitFits, and
 * touching places keys on a staggered integer grid.
 */
package dravilio;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Spelling and keyboard-distance checks for candidates on the suggestion strip.
 */
public final class StripRules {

  /** Most words {@link #fewWords} accepts. */
  public static final int MAX_WORDS = 3;

  /**
   * Only lower-case letters have a grid position; digits and other characters touch nothing.
   */
  private static final String[] ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};

  private StripRules() {}

  /** The lowercase letters and digits of @word, dropping everything else. */
  static String letters(String word) {
    StringBuilder out = new StringBuilder(word.length());
    for (int k = 0; k < word.length(); ) {
      int cp = word.codePointAt(k);
      // Stepping by code point keeps supplementary characters whole.
      if (Character.isLetterOrDigit(cp)) out.appendCodePoint(Character.toLowerCase(cp));
      k += Character.charCount(cp);
    }
    return out.toString();
  }

  /** Whether @a matches @b with doubled letters collapsed; false if either has a space. */
  public static boolean sameUndoubled(String a, String b) {
    if (a == null || b == null || a.indexOf(' ') >= 0 || b.indexOf(' ') >= 0) return false;
    return undoubled(a).equals(undoubled(b));
  }

  /** @word in lower case with every doubled letter collapsed to one ("forrm" -> "form"). */
  static String undoubled(String word) {
    String lower = word.toLowerCase(Locale.ROOT);
    StringBuilder out = new StringBuilder(lower.length());
    for (int k = 0; k < lower.length(); ++k) {
      // Each letter equal to the one before is skipped, so runs of any length shrink to one:
      // "Bookkeeper" gives "bokeper".
      if (k == 0 || lower.charAt(k) != lower.charAt(k - 1)) out.append(lower.charAt(k));
    }
    return out.toString();
  }

  /**
   * @word with its trailing "tn" swapped into "n't" ("dotn" -> "don't"), or null if it does not
   * end that way, has other than letters, or is shorter than 4 or longer than 12.
   */
  public static String ntSwap(String word) {
    if (word == null || word.length() < 4 || word.length() > 12) return null;
    for (int k = 0; k < word.length(); ++k) {
      if (!Character.isLetter(word.charAt(k))) return null;
    }
    int n = word.length();
    char before = word.charAt(n - 2);
    char last = word.charAt(n - 1);
    if (Character.toLowerCase(before) != 't' || Character.toLowerCase(last) != 'n') return null;
    // Example: "dotn" gives "do" + 'n' + "'" + 't' = "don't"; the typed case is kept, so "DOTN"
    // gives "DON'T".
    return word.substring(0, n - 2) + last + "'" + before;
  }

  /** Whether @a and @b are one fat-finger edit apart on a QWERTY grid. */
  public static boolean oneKeyAway(String a, String b) {
    if (a == null || b == null) return false;
    // Stripping to lower-case letters and digits makes "Don't" and "dont" compare equal.
    String x = letters(a), y = letters(b);
    if (!withinOne(x, y)) return false;
    // withinOne already limits a length difference to one insertion or deletion, and key position
    // is not checked for it.
    if (x.length() != y.length()) return true; // insert or delete
    for (int k = 0; k < x.length(); ++k) {
      // With equal lengths withinOne allows at most one mismatch, so only the first mismatch needs
      // the touching test.
      if (x.charAt(k) != y.charAt(k)) return touching(x.charAt(k), y.charAt(k));
    }
    // Identical letters after stripping also count as one key away.
    return true; // identical letters
  }

  /** Whether two keys touch on the QWERTY grid (staggered rows of ten, nine, seven). */
  static boolean touching(char first, char second) {
    int firstRow = -1, firstColumn = -1, secondRow = -1, secondColumn = -1;
    for (int row = 0; row < ROWS.length; ++row) {
      int a = ROWS[row].indexOf(first), b = ROWS[row].indexOf(second);
      if (a >= 0) {
        firstRow = row;
        // Columns are doubled and offset by the row so the half-key stagger stays in integers: 'w'
        // sits at 2, 'e' at 4, 's' at 3, so 's' touches 'w' and 'e' (difference 1), while 'd' at 5
        // does not touch 'w'.
        firstColumn = row + 2 * a;
      }
      if (b >= 0) {
        secondRow = row;
        secondColumn = row + 2 * b;
      }
    }
    // Neighbours in the same row differ by 2, across rows by 1; a key always touches itself, and a
    // character off the grid never touches.
    return firstRow >= 0 && secondRow >= 0
        && Math.abs(firstRow - secondRow) <= 1
        && Math.abs(firstColumn - secondColumn) <= (firstRow == secondRow ? 2 : 1);
  }

  /** Whether @fusion has at most MAX_WORDS space-separated words. */
  public static boolean fewWords(String fusion) {
    // A null fusion passes as having no words.
    if (fusion == null) return true;
    int words = 0;
    boolean inWord = false;
    for (int k = 0; k < fusion.length(); ++k) {
      boolean isSpace = fusion.charAt(k) == ' ';
      // A word is counted at each non-space that follows a space or the start, so runs of spaces
      // count once: "a  b c d" has 4 words and fails.
      if (!isSpace && !inWord) ++words;
      inWord = !isSpace;
    }
    return words <= MAX_WORDS;
  }

  /**
   * Whether @split, when it has a space, has as many letters as @oov and is within one edit of
   * it; true when it has none.
   */
  public static boolean splitFits(String oov, String split) {
    if (split == null || split.indexOf(' ') < 0) return true;
    if (oov == null) return false;
    String a = letters(oov), b = letters(split);
    // Equal letter counts make withinOne allow only a single substitution here.
    return a.length() == b.length() && withinOne(a, b);
  }

  /** Whether @a and @b are within one insertion, deletion or substitution of each other. */
  static boolean withinOne(String a, String b) {
    int la = a.length(), lb = b.length();
    // A length gap over one needs at least two edits.
    if (Math.abs(la - lb) > 1) return false;
    int edits = 0, i = 0, j = 0;
    while (i < la && j < lb) {
      if (a.charAt(i) == b.charAt(j)) {
        ++i;
        ++j;
        continue;
      }
      if (++edits > 1) return false;
      // On a mismatch the longer side skips a letter, or both sides do when lengths are equal;
      // this greedy walk is enough when at most one edit is allowed.
      if (la > lb) ++i; // deletion in @a
      else if (lb > la) ++j; // insertion into @a
      else {
        ++i;
        ++j; // substitution
      }
    }
    // Letters left at either tail count as edits: "cat" against "cats" leaves one, giving 1.
    return edits + (la - i) + (lb - j) <= 1;
  }

  /**
   * Spellings of @word with one doubled letter made single or one single letter doubled (the
   * added letter in lower case); empty for null or words shorter than 3 or longer than 24.
   */
  public static List<String> doublings(String word) {
    LinkedHashSet<String> out = new LinkedHashSet<>();
    // Null or out-of-range input gives a new empty list.
    if (word == null || word.length() < 3 || word.length() > 24) return new ArrayList<>(out);
    for (int k = 0; k < word.length(); ++k) {
      char c = word.charAt(k);
      if (!Character.isLetter(c)) continue;
      // Example "book": 'b' gives "bbook", the first 'o' (next is 'o') gives "bok", the second 'o'
      // is skipped because it follows an 'o', and 'k' gives "bookk"; insertion order is kept.
      if (k + 1 < word.length()
          && Character.toLowerCase(word.charAt(k + 1)) == Character.toLowerCase(c)) {
        out.add(word.substring(0, k) + word.substring(k + 1));
      } else if (k == 0 || Character.toLowerCase(word.charAt(k - 1)) != Character.toLowerCase(c)) {
        out.add(word.substring(0, k + 1) + Character.toLowerCase(c) + word.substring(k + 1));
      }
    }
    out.remove(word);
    return new ArrayList<>(out);
  }
}
