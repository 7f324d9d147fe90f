/*
 * Answers Lexicon queries straight out of a ByteBuffer whose header holds section offsets for a
 * front-coded word table in blocks of 16 keys, a surface pool, a pair-id table and a bit-packed
 * connection matrix. Converter calls wordsStartingAt to add each dictionary word to its lattice
 * and connCost to price each adjacent pair of nodes. head and lookup decode keys into the one
 * scratch array, which compare then reads, so each decode overwrites the previous key.
 */
package org.selrira.ja;

import java.nio.ByteBuffer;

/**
 * Binary reader for the dictionary pack. Parses the header eagerly and answers queries straight
 * out of the ByteBuffer — the front-coded word table by block binary search, the bit-packed
 * connection matrix with per-row ranks. One scratch char[] per Pack instance.
 */
public final class Pack implements Lexicon {
  static final int MAGIC = 0x52424A50;
  static final int VERSION = 4;

  static final int BLOCK = 16;
  static final int COST_STEP = 36;
  static final int SHORT_PAIRS = 63; // short pairs use ids 0..62 / 63 = extended u16

  static final int T_HIRA = 0; // surface = reading as hiragana
  static final int T_KATA = 1; // surface = toKatakana(reading)
  static final int T_POOL = 2; // surface from the pool: stored chars plus a tail copied from the reading

  private final ByteBuffer buf;
  private final int posCount, words;
  private final int valuesOff, bitmapOff, rankOff, pairsOff, modeOff, valueBaseOff;
  private final int blockIndexOff, blockCount, poolOff, charsOff;
  private final char[] scratch = new char[256];

  public Pack(ByteBuffer in) {
    if (in.getInt(0) != MAGIC || in.getInt(4) != VERSION) {
      throw new IllegalArgumentException("not a pack");
    }
    buf = in;
    posCount = in.getInt(8);
    // Bitmap words per matrix row, rounding posCount up to a multiple of 64: posCount 130 gives
    // (130 + 63) >>> 6 = 3.
    words = (posCount + SHORT_PAIRS) >>> 6;
    pairsOff = in.getInt(12);
    modeOff = in.getInt(16);
    valueBaseOff = in.getInt(20);
    bitmapOff = in.getInt(24);
    rankOff = in.getInt(28);
    valuesOff = in.getInt(32);
    blockCount = in.getInt(36);
    blockIndexOff = in.getInt(40);
    poolOff = in.getInt(44);
    charsOff = in.getInt(48);
  }

  @Override public int connCost(int rid, int lid) {
    // Bit set = a stored pair → values[valueBase[row] + rank(row, lid)]; bit clear → the row's
    // default cost.
    if ((buf.getLong(bitmapOff + ((words * rid + (lid >>> 6)) << 3))
        & (1L << (lid & 63))) == 0) {
      // The mode table holds one short per rid.
      return buf.getShort(modeOff + (rid << 1));
    }
    // rid selects the row and lid selects bit lid & 63 of word lid >>> 6, so lid 70 is word 1, bit
    // 6; the rank entry counts stored pairs before that word, and bitCount adds the set bits below
    // lid inside it.
    int idx = buf.getInt(valueBaseOff + (rid << 2))
        + (buf.getShort(rankOff + ((rid * words + (lid >>> 6)) << 1)) & 0xffff)
        + Long.bitCount(buf.getLong(bitmapOff + ((words * rid + (lid >>> 6)) << 3)) & ((1L << (lid & 63)) - 1));
    return buf.getShort(valuesOff + (idx << 1));
  }

  private int decodeChar(int p, int i) {
    int b = buf.get(p) & 0xff;
    if (b == 0xff) {
      scratch[i] = buf.getChar(p + 1);
      return 3;
    }
    // One byte maps to hiragana by adding 0x3040, 'W' gives the long-vowel mark, and 0xff escapes
    // a two-byte char; the return value is the bytes consumed.
    scratch[i] = b == 'W' ? 'ー' : (char) (b + 0x3040);
    return 1;
  }

  private static int compare(char[] word, int len, String q, int qs, int qe) {
    int qlen = qe - qs;
    for (int i = 0, m = Math.min(len, qlen); i < m; i++) {
      int d = word[i] - q.charAt(qs + i);
      if (d != 0) return d;
    }
    // Zero only when the key equals the query exactly; otherwise the shorter of two equal prefixes
    // sorts first.
    return len - qlen;
  }

  /**
   * Decodes block b's first key into scratch and returns its length.
   */
  private int head(int b) {
    int p = buf.getInt(blockIndexOff + (b << 2));
    int lcp = buf.get(p) & 0xff;
    p++;
    for (int i = 0; i < lcp; i++) p += decodeChar(p, i);
    return lcp;
  }

  @Override public void wordsStartingAt(String s, int i, Lexicon.Sink sink) {
    for (int en = i + 1; en <= s.length(); en++) {
      if (!lookup(s, i, en, sink)) break;
    }
  }

  private boolean lookup(String s, int i, int en, Lexicon.Sink sink) {
    int lo = 0;
    int hi = blockCount - 1;
    int ans = -1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      int lcp = head(mid);
      // Keeps the last block whose first key sorts at or before the query.
      if (compare(scratch, lcp, s, i, en) <= 0) {
        ans = mid;
        lo = mid + 1;
      } else {
        hi = mid - 1;
      }
    }
    // A query below every block's first key starts at block 0.
    if (ans < 0) ans = 0;
    // Scan the found block and the one after it.
    for (int b = ans; b < Math.min(ans + 2, blockCount); b++) {
      int p = buf.getInt(blockIndexOff + (b << 2));
      for (int j = 0; j < BLOCK; j++) {
        int lcp;
        int slen;
        if (j == 0) {
          lcp = 0;
          slen = buf.get(p) & 0xff;
          p++;
        } else {
          // Later entries store how many chars they share with the previous key, still in scratch,
          // then the suffix length; 0xff ends the block.
          lcp = buf.get(p) & 0xff;
          slen = buf.get(p + 1) & 0xff;
          p += 2;
          if (lcp == 0xff) return false;
        }
        for (int k = 0; k < slen; k++) p += decodeChar(p, lcp + k);
        lcp += slen;
        int vlen = buf.get(p) & 0xff;
        int v;
        if ((vlen & 0x80) != 0) {
          // A set high bit makes the value length a 15-bit number over two bytes.
          vlen = (vlen & 0x7f) << 8 | (buf.get(p + 1) & 0xff);
          v = p + 2;
        } else {
          v = p + 1;
        }
        int c = compare(scratch, lcp, s, i, en);
        if (c == 0) {
          // An exact match returns true so wordsStartingAt tries the next longer reading.
          emit(s, i, en, v, v + vlen, sink);
          return true;
        }
        if (c > 0) {
          // Past the query, only a key that starts with the query keeps the extension loop going,
          // since a longer word may still match.
          return lcp > en - i && compare(scratch, en - i, s, i, en) == 0;
        }
        p = v + vlen;
      }
    }
    return false;
  }

  private void emit(String s, int st, int en, int p, int vend, Lexicon.Sink sink) {
    String reading = null;
    while (p < vend) {
      int flags = buf.get(p++) & 0xff;
      // The top two bits pick T_HIRA, T_KATA or T_POOL, the low six the pair id; 63 escapes a u16
      // id.
      int typ = flags >>> 6;
      int id = flags & 63;
      if (id == SHORT_PAIRS) {
        id = buf.getChar(p);
        p += 2;
      }
      // A cost byte of 2 gives 18 + 2 * 36 = 90.
      int cost = 18 + (buf.get(p++) & 0xff) * COST_STEP;
      int pair = pairsOff + id * 4;
      int l = buf.getChar(pair);
      int r = buf.getChar(pair + 2);
      if (reading == null) reading = s.substring(st, en);
      String surface;
      if (typ == T_HIRA) {
        surface = reading;
      } else if (typ == T_KATA) {
        surface = Romaji.toKatakana(reading);
      } else {
        // A 24-bit pool offset; the header byte packs the stored-char count in its low five bits
        // and the tail length in its top three, so 0x43 gives three stored chars and two tail
        // chars.
        int key = ((buf.get(p) & 0xff) << 16) | ((buf.get(p + 1) & 0xff) << 8) | (buf.get(p + 2) & 0xff);
        p += 3;
        int fpo = poolOff + key;
        int o = fpo + 1;
        int sc = buf.get(fpo) & 0xff;
        int np, sn;
        if (sc == 0xff) {
          np = buf.get(o++) & 0xff;
          sn = buf.get(o++) & 0xff;
        } else {
          np = sc & 31;
          sn = sc >>> 5;
        }
        char[] sb = new char[np + sn];
        for (int i = 0; i < np; i++) {
          int c = buf.get(o++) & 0xff;
          // A set high bit makes the chars-table index a 15-bit number over two bytes.
          if (c >= 0x80) c = ((c & 0x7f) << 8) | (buf.get(o++) & 0xff);
          sb[i] = buf.getChar(charsOff + c * 2);
        }
        // The tail is the last sn chars of the reading.
        reading.getChars(reading.length() - sn, reading.length(), sb, np);
        surface = new String(sb);
      }
      sink.word(st, en, l, r, cost, surface);
    }
  }
}
