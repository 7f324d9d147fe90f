package org.selrira.ja;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.selrira.cjk.ConversionEngine;

/**
 * Japanese {@link org.selrira.cjk.ConversionEngine}: romaji readings shown as hiragana and
 * converted to dictionary decodings, whole-reading candidates first and prefix words after.
 */
public final class JaKanaEngine implements ConversionEngine {
  private final Converter converter;
  private static final int LONG_READING = 6;

  public JaKanaEngine(java.nio.ByteBuffer pack) {
    // The pack carries both the dictionary and the pair table.
    this.converter = new Converter(new Pack(pack), PairTable.from(pack));
  }

  @Override public String languageTag() { return "ja"; }

  /** The reading-row display: romaji converted to hiragana. */
  public static String display(CharSequence rawRomaji) {
    return Romaji.toHiragana(rawRomaji.toString());
  }

  /** Commit text: the reading converted to final hiragana. */
  public static String commitText(CharSequence rawRomaji) {
    return Romaji.toHiraganaFinal(rawRomaji.toString());
  }

  @Override
  public List<Candidate> convert(CharSequence buffer, CharSequence context, int cap) {
    String raw = buffer.toString();
    if (raw.isEmpty()) return Collections.emptyList();
    int[] prefixOf = new int[raw.length() + 2];
    String reading = Romaji.convertFinal(raw, prefixOf);
    int kana = reading.length();
    while (kana > 0 && isLatin(reading.charAt(kana - 1))) kana--;
    // Trailing ASCII chars (romaji not yet formed into kana, digits, punctuation) stay pending and
    // are appended unchanged to every whole candidate.
    String pending = reading.substring(kana);
    String head = reading.substring(0, kana);
    // An all-ASCII buffer yields no candidates.
    if (head.isEmpty()) return Collections.emptyList();
    List<Converter.Cand> strip = converter.stripCandidates(head, 3, cap);
    List<Candidate> whole = new ArrayList<>();
    List<Candidate> partial = new ArrayList<>();
    for (Converter.Cand c : strip) {
      boolean full = c.kana >= head.length();
      // A prefix that does not move the raw-input position cannot be split off.
      if (!full && prefixOf[c.kana - 1] == prefixOf[c.kana]) continue;
      if (full) {
        // Whole candidates consume the entire raw buffer, pending letters included.
        whole.add(new Candidate(c.text + pending, raw.length(), true));
      } else {
        // Prefix candidates cover at least one kana, so c.kana - 1 is never negative; consumed is
        // the raw-input position prefixOf gives for that kana.
        partial.add(new Candidate(c.text, prefixOf[c.kana - 1], false));
      }
    }
    // Push whole-reading candidates containing digits toward the end.
    int moved = 0;
    // The loop never reaches index 0, so the best whole decoding keeps first place even if it has
    // digits.
    for (int k = whole.size() - 1; k >= 1; k--) {
      if (hasDigit(whole.get(k).text)) {
        // Before those moved already, so the digit candidates keep their order.
        Candidate digits = whole.remove(k);
        whole.add(whole.size() - moved, digits);
        moved++;
      }
    }
    List<Candidate> out = new ArrayList<>(strip.size());
    // LONG_READING is 6, so this ordering applies from seven kana up.
    if (head.length() > LONG_READING && !whole.isEmpty()) {
      // Long readings: best whole decoding, then prefix words, then the remaining whole decodings.
      out.add(whole.get(0));
      out.addAll(partial);
      out.addAll(whole.subList(1, whole.size()));
    } else {
      out.addAll(whole);
      out.addAll(partial);
    }
    // Copied so the returned list is not a view backed by out.
    if (out.size() > cap) return new ArrayList<>(out.subList(0, cap));
    return out;
  }

  private static boolean hasDigit(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) >= '0' && s.charAt(i) <= '9') return true;
    }
    return false;
  }

  @Override
  public List<String> predictNext(CharSequence context, int cap) { return java.util.Collections.emptyList(); }

  public void warmUp() { convert("nihongo", "", 8); }
  @Override public void reset() { }

  private static boolean isLatin(char c) { return c < 0x80; }
}
