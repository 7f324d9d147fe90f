/*
 * Loads a serialised table of three-word phrase counts and answers the estimated count for a
 * phrase. The constructor picks one of three layouts by the leading magic int, checks sizes and
 * bucket bounds, and slices the buffer into column views; which fields stay null records the
 * layout, and count(long) branches on them. A phrase is hashed with 64-bit FNV-1a over its
 * lower-cased UTF-8 bytes, then the hash bits are matched by binary search, within a bucket picked
 * by the top 16 bits in the bucketed layouts. A match decodes its count byte exponentially, and a
 * miss gives 0.
 */
package torrolia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Counts of seen three-word phrases, keyed by the 64-bit FNV-1a {@link #hash} of the phrase.
 *  Three forms: {@code PHR2} (sorted high 32 bits plus a 16-bit check), {@code PHR3} (65536
 *  buckets on the top 16 hash bits, 32-bit keys) and {@code PHR4} (the same buckets, 3-byte
 *  keys); each with a log-quantised count byte. */
public final class PhraseTable {

    /** Count scale: a quantised value of 0 decodes to this. */
    public static final int MIN = 3000;

    private static final int MAGIC = 0x50485232; // 'PHR2'
    private static final int PHR4 = 0x50485234; // 'PHR4'

    private final IntBuffer keys;    // null on PHR4
    private final ShortBuffer checks; // low 16 bits, packed ushort; null on PHR3/PHR4
    private final ByteBuffer values;        // log-quantised count, unsigned byte

    private final IntBuffer start; // PHR3/PHR4: 65537 bucket starts; null on PHR2
    private final ByteBuffer rest3;        // PHR4: 3-byte big-endian keys; null otherwise

    public PhraseTable(InputStream in) throws IOException {
        this(ByteBuffer.wrap(readAll(in)));
    }

    /**
     * Works on a big-endian duplicate, so the caller's position, limit and order stay unchanged
     * while the slices share the caller's content.
     */
    public PhraseTable(ByteBuffer buf) throws IOException {
        ByteBuffer in = buf.duplicate().order(ByteOrder.BIG_ENDIAN);
        if (in.limit() >= 8 && in.getInt(0) == PHR4) {
            int n = in.getInt(4);
            // The check uses long arithmetic so a huge n cannot overflow before the comparison.
            // The layout is an 8-byte header, 65537 four-byte bucket starts, n three-byte keys,
            // then n count bytes.
            if (n < 0 || 8L + 65537L * 4 + n * 4L > in.limit()) {
                throw new IOException("bad phrase table");
            }
            ((Buffer) in).position(8);
            ((Buffer) in).limit(8 + 65537 * 4);
            // 65537 starts let bucket b span [start[b], start[b+1]) for every b from 0 to 65535.
            start = in.slice().order(ByteOrder.BIG_ENDIAN).asIntBuffer();
            ((Buffer) in).limit(8 + 65537 * 4 + n * 3);
            ((Buffer) in).position(8 + 65537 * 4);
            rest3 = in.slice();
            ((Buffer) in).limit(8 + 65537 * 4 + n * 4);
            ((Buffer) in).position(8 + 65537 * 4 + n * 3);
            values = in.slice();
            keys = null; checks = null;
            // Requires the starts to begin at 0 and end at n, so that they match the column
            // lengths.
            if (start.get(0) != 0 || start.get(65536) != n) {
                throw new IOException("bad phrase table");
            }
            return;
        }
        rest3 = null;
        boolean bucketed = in.limit() >= 8 && in.getInt(0) == MAGIC;
        // The PHR2 layout takes 7 bytes per entry after the header: an int key, a short check and
        // a count byte.
        if (bucketed) {
            int n = in.getInt(4);
            if (n < 0 || 8L + n * 7L > in.limit()) {
                throw new IOException("bad phrase table");
            }
            ((Buffer) in).position(8);
            ((Buffer) in).limit(8 + n * 4);
            keys = in.slice().order(ByteOrder.BIG_ENDIAN).asIntBuffer();
            ((Buffer) in).limit(8 + n * 6);
            ((Buffer) in).position(8 + n * 4);
            checks = in.slice().order(ByteOrder.BIG_ENDIAN).asShortBuffer();
            ((Buffer) in).limit(8 + n * 7);
            ((Buffer) in).position(8 + n * 6);
            values = in.slice();
            start = null;
            return;
        }
        // Guards the read, so a buffer shorter than 8 bytes reaches the exception rather than
        // failing inside getInt.
        int magic2 = in.limit() >= 8 ? in.getInt(0) : 0;
        if (magic2 != 0x50485233) { // 'PHR3'
            throw new IOException("bad phrase table");
        }
        int n = in.getInt(4);
        // PHR3 takes 5 bytes per entry: a 4-byte key plus a count byte.
        if (n < 0 || 8L + 65537L * 4 + n * 5L > in.limit()) {
            throw new IOException("bad phrase table");
        }
        ((Buffer) in).position(8);
        ((Buffer) in).limit(8 + 65537 * 4);
        start = in.slice().order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        ((Buffer) in).limit(8 + 65537 * 4 + n * 4);
        ((Buffer) in).position(8 + 65537 * 4);
        keys = in.slice().order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        ((Buffer) in).limit(8 + 65537 * 4 + n * 5);
        ((Buffer) in).position(8 + 65537 * 4 + n * 4);
        values = in.slice();
        checks = null;
        if (start.get(0) != 0 || start.get(65536) != n) {
            throw new IOException("bad phrase table");
        }
    }

    /**
     * Reads until read returns a non-positive value and buffers the whole stream in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
        byte[] chunk = new byte[1 << 16];
        for (int r; (r = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, r);
        }
        return out.toByteArray();
    }

    public int size() {
        // PHR4 has no int key column, so its entry count comes from the values column.
        if (rest3 != null) return values.limit();
        return keys.limit();
    }

    /** FNV-1a 64 over the UTF-8 bytes of the space-joined, lower-cased phrase. */
    static long hash(String a0, String a1, String a2) {
        // Lower-casing with Locale.ROOT keeps the hash independent of the default locale.
        byte[] s = (a0 + " " + a1 + " " + a2).toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8);
        long h = -3750763034362895579L; // 0xcbf29ce484222325
        for (byte c : s) {
            h = (h ^ (c & 0xff)) * 1099511628211L; // FNV prime
        }
        return h;
    }

    /** Estimated count of the phrase, or 0. */
    public int count(String a0, String a1, String a2) {
        if (a0 == null || a1 == null || a2 == null) {
            return 0;
        }
        return count(hash(a0, a1, a2));
    }

    /** Quantised count of a finished key, or 0. */
    int count(long h) {
        // key holds hash bits 63..32, and in the bucketed layouts its top 16 bits are the bucket
        // index.
        int key = (int) (h >>> 32);
        if (rest3 != null) {
            int b = key >>> 16;
            // Forms a 24-bit key from hash bits 47..32 and 7..0. For example, key 0x1234ABCD with
            // low byte 0xEF gives bucket 0x1234 and k6 0xABCDEF.
            int k6 = ((key & 0xFFFF) << 8) | (((int) h) & 0xFF);
            int lo = start.get(b);
            int hi = start.get(b + 1) - 1;
            while (lo <= hi) {
                int m = (lo + hi) >>> 1;
                // Reassembles entry m's big-endian 3-byte key as a value in 0..0xFFFFFF, so plain
                // int comparison orders it correctly.
                int t3 = ((rest3.get(3 * m) & 0xFF) << 16)
                        | ((rest3.get(3 * m + 1) & 0xFF) << 8)
                        | (rest3.get(3 * m + 2) & 0xFF);
                if (t3 < k6) lo = m + 1;
                else if (t3 > k6) hi = m - 1;
                else return (int) Math.round(MIN * Math.exp((values.get(m) & 0xFF) / 8.0));
            }
            return 0;
        }
        if (start != null) {
            int b = key >>> 16;
            // rest joins hash bits 47..32 and 15..0 into 32 bits, which may be negative as an int.
            int rest = ((key & 0xFFFF) << 16) | (((int) h) & 0xFFFF);
            // Flip the sign bit to compare as unsigned.
            int skey = rest ^ 0x80000000;
            int lo = start.get(b);
            int hi = start.get(b + 1) - 1;
            while (lo <= hi) {
                int m = (lo + hi) >>> 1;
                // With both sides flipped, 0xFFFF0000 becomes 0x7FFF0000 and 0x00000001 becomes
                // 0x80000001, so the signed compare puts 0xFFFF0000 above 1, as unsigned order
                // does.
                int km = keys.get(m) ^ 0x80000000;
                if (km < skey) lo = m + 1;
                else if (km > skey) hi = m - 1;
                else return (int) Math.round(MIN * Math.exp((values.get(m) & 0xFF) / 8.0));
            }
            return 0;
        }
        // Only the PHR2 layout reaches here: the low 16 bits tell apart entries that share the
        // high 32 bits.
        int check = (int) (h & 0xffff);
        int lo = 0;
        int hi = keys.limit() - 1;
        // A lower-bound search: lo ends at the first index whose key is not below key, so the scan
        // that follows visits every entry with equal high bits.
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            if (keys.get(m) < key) {
                lo = m + 1;
            } else {
                hi = m - 1;
            }
        }
        for (int i = lo; i < keys.limit() && keys.get(i) == key; i++) {
            if ((checks.get(i) & 0xffff) == check) {
                // Decodes the quantised byte q as round(3000·e^(q/8)): q=0 gives 3000 and q=8
                // gives 8155.
                return (int) Math.round(MIN * Math.exp((values.get(i) & 0xff) / 8.0));
            }
        }
        return 0;
    }

    /**
     * Being volatile, a table stored by install is seen by threads calling installed. It stays
     * null until install is called.
     */
    private static volatile PhraseTable instance;

    public static void install(PhraseTable phrases) {
        instance = phrases;
    }

    public static PhraseTable installed() {
        return instance;
    }
}
