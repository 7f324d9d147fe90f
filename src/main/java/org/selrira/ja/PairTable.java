package org.selrira.ja;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Binary decoder for a pair-model pack.
 *
 * For a consecutive pair (a, b) of input words, {@link #fit} returns how
 * natural b is after a:
 *
 *  - (a,b) present   : a graded table log-probability, low + band * step.
 *  - (a,b) absent    : unseenBase - prevRank * PREV_STEP, a penalty that
 *                      grows with a's rank.
 *  - either word unknown, or a ineligible : 0.
 *
 * Structure — words sorted by the upper 32 bits of their hash; (a,b) lookup is
 * a binary search of a, then an offset-table bucket + fingerprint binary search
 * on the hash of a, a tab separator (0x09) and b.
 *
 * The last 8 bytes of the buffer hold the pack's start offset followed by the magic.
 *
 * off   field
 * 0     magic
 * 8     n    words (int)
 * 12    kbits
 * 16    step  (log-prob per band, *1000)
 * 20    ub    (unseen base, *1000)
 * 24    base  (lowest present-entry log-prob, *1000)
 * 28    words[n]     int4  — hash(word) >>> 32 asc, binary-searchable
 * ..    prevRank[n]  uint8 — rank of a word as previous word (255 = inelig.)
 * ..    offsets[2^k+1] int4 — entry indices per bucket of high-k bits, fp-sorted
 * ..    fp[m]        uint16 — (low 11 hash bits)<<5 | band
 */
public final class PairTable {

    /**
     * Must match both the last 4 bytes of the buffer and the first 4 bytes at the pack start; from
     * returns null otherwise.
     */
    public static final int MAGIC = 1380076082;

    /** Log-prob step between penalty bands. */
    static final float PREV_STEP = 0.1f;

    private final ByteBuffer buffer;
    private final int words;        // number of words
    private final int kbits;        // bucket bits
    private final float step;       // log-prob per band
    private final float unseenBase; // unseen base
    private final float low;        // lowest present-entry log-prob
    private final int wordsOff;     // where the words int4 array starts
    private final int prevOff;      // where the prevRank uint8 array starts
    private final int bucketOff;    // where the offsets int4[2^k+1] array starts
    private final int fpOff;        // where the fp uint16[m] array starts

    private PairTable(ByteBuffer buffer, int off) {
        // Only absolute getters are used, so the buffer's position and limit are never read or
        // moved.
        this.buffer = buffer; // readers use absolute offsets

        int m = off;
        this.words   = buffer.getInt(m + 8);
        this.kbits      = buffer.getInt(m + 12);
        this.step       = buffer.getInt(m + 16) / 1000f;
        this.unseenBase = buffer.getInt(m + 20) / 1000f;
        this.low        = buffer.getInt(m + 24) / 1000f;
        this.wordsOff  = m + 28;
        // Each word entry is 4 bytes and each prevRank 1 byte, so the sections need not be
        // aligned. With n = 3 and the pack at 0, words occupy 28..39, prevRank 40..42, and offsets
        // start at 43.
        this.prevOff   = wordsOff + words * 4;
        this.bucketOff = prevOff + words;
        // There are 2^kbits + 1 offsets, so bucket b spans entries offsets[b] .. offsets[b+1]-1.
        // kbits = 10 gives 1025 offsets, which is 4100 bytes.
        int buckets = 1 << kbits;
        // total entry count (last offset); read but not used
        buffer.getInt(bucketOff + buckets * 4);
        this.fpOff  = bucketOff + (buckets + 1) * 4;
    }

    /**
     * Wrap {@code buffer} as a pair pack, or null if it is not a valid pack.
     *
     * <p>
     * The pack start is read from the footer, and the magic is checked both in
     * the footer and at the pack start.
     */
    public static PairTable from(ByteBuffer buf) {
        int total = buf.capacity();
        // The whole capacity is taken as the file, whatever the buffer's position and limit.
        // Anything under 8 bytes has no footer.
        if (total < 8 || buf.getInt(total - 4) != MAGIC) return null;
        int off = buf.getInt(total - 8); // pack start recorded before the footer
        // The recorded start must lie before the footer.
        if (off < 0 || off >= total - 8 || buf.getInt(off) != MAGIC) return null;
        return new PairTable(buf, off);
    }

    /**
     * 64-bit FNV-1a over the UTF-16 chars of the text.
     */
    public static long hash(String text) {
        // These are the 64-bit FNV-1a offset basis and prime. The multiply wraps mod 2^64, and a
        // surrogate pair counts as two chars.
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < text.length(); i++)
            h = (h ^ text.charAt(i)) * 0x100000001b3L;
        return h;
    }

    /**
     * id for an ordered pair: FNV-1a over {@code a, 0x09, b}.
     */
    public static long pairHash(String a, String b) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < a.length(); i++)
            h = (h ^ a.charAt(i)) * 0x100000001b3L;
        // The tab keeps ("ab","c") and ("a","bc") from hashing the same char sequence.
        h = (h ^ 9) * 0x100000001b3L;
        for (int i = 0; i < b.length(); i++)
            h = (h ^ b.charAt(i)) * 0x100000001b3L;
        return h;
    }

    /** Binary-search the sorted words int4 for {@code word}; index, or -1. */
    private int word(String word) {
        // Keys are compared as signed ints, so the words array must be ascending in signed order.
        // Words sharing these 32 bits cannot be told apart.
        int key = (int) (hash(word) >>> 32); // upper 32 bits
        int lo = 0, hi = words - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even if lo + hi overflowed.
            int mid = (lo + hi) >>> 1;
            int v = buffer.getInt(wordsOff + mid * 4);
            if (v < key)
                lo = mid + 1;
            else if (v > key)
                hi = mid - 1;
            else
                return mid;
        }
        return -1;
    }

    /**
     * Log-probability-ish value of {@code word} given {@code prev}.
     *
     * Present (a,b) in the graded table  -> its band value.
     * Absent but both words known        -> unseenBase - prevRank * PREV_STEP
     * Either word unknown                -> 0 (no signal)
     */
    public float fit(String prev, String word) {
        int pi = word(prev);
        // The index of b is only checked for presence, never read.
        if (pi < 0 || word(word) < 0) return 0f; // unknown -> no signal
        // The mask makes 255 read as 255, not -1.
        int prevRank = buffer.get(prevOff + pi) & 0xff;

        if (prevRank == 255) return 0f; // ineligible previous word
        long id = pairHash(prev, word);
        // The unsigned shift keeps the bucket in [0, 2^kbits). This needs kbits >= 1, because a
        // long shift of 64 is taken mod 64 in Java.
        int bucket = (int) (id >>> (64 - kbits));    // high k bits
        // This is compared against the top 11 bits of each 16-bit code; the low 5 bits are the
        // band.
        int fp24   = (int) (id & 0x7FFL);           // low 11 bits = the 16-bit fp's high 11

        int lo = buffer.getInt(bucketOff + bucket * 4);
        // An empty bucket gives hi < lo and falls straight through to the penalty.
        int hi = buffer.getInt(bucketOff + bucket * 4 + 4) - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // The mask is needed because getShort sign-extends codes at or above 0x8000.
            int code = buffer.getShort(fpOff + mid * 2) & 0xffff;
            int fp = code >>> 5;
            // A matching fingerprint counts as present. Example: code 0x1234 gives fp 0x91 and
            // band 20, so the result is low + 20 * step.
            if (fp < fp24)
                lo = mid + 1;
            else if (fp > fp24)
                hi = mid - 1;
            else
                return low + (code & 0x1f) * step; // band value (log-prob)
        }
        // prevRank is 0..254 here. Example: unseenBase -5.0 and rank 10 give -6.0.
        return unseenBase - prevRank * PREV_STEP; // graded penalty: (a,b) absent
    }

    /**
     * Sum the pair fit over a whole phrase: {@code <s> -> w[0] -> w[1] -> ...}.
     * Starting from the beginning-of-sentence token scores the phrase start too.
     */
    public float fit(List<String> words) {
        float sum = 0f;
        // The first word only scores if "<s>" is itself a known, eligible word. An empty list sums
        // to 0.
        String prev = "<s>";
        for (String w : words) {
            sum += fit(prev, w);
            prev = w;
        }
        return sum;
    }
}
