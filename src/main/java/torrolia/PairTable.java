package torrolia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Locale;

import nextword.NextWordRules;

/** Lookup of pair, fill and triple gains: per-word rows of a flat word table when present,
 *  otherwise (or on a row miss) a sorted 64-bit FNV-1a hash index mapping a key to its gain. */
public final class PairTable {

    static final int BUCKETS = 65536;
    static final int BUCKET_BITS = 16;

    private NextWordRules.Flat.Words mW;
    private CharBuffer mWh;
    private IntBuffer mPs;
    private CharBuffer mPn;
    private ByteBuffer mPg;
    private IntBuffer mFs;
    private CharBuffer mFn;
    private ByteBuffer mFg;
    private IntBuffer mTs;
    private IntBuffer mTk;
    private ByteBuffer mTg;
    private final LongBuffer keys;   // empty on the SSP2 form
    private final ByteBuffer gains;
    // SSP2 form: 65537 bucket starts on the top 16 hash bits — mStarts.get(b) is the first
    // key index of bucket b, mStarts.get(65536) == size — and one UNSIGNED-int key column.
    private IntBuffer mStarts;
    private IntBuffer mMids;

    public PairTable(InputStream in) throws IOException {
        this(readAll(in));
    }

    /** Reads the whole stream into a buffer. */
    private static ByteBuffer readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
        byte[] chunk = new byte[1 << 16];
        for (int r; (r = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, r);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    public PairTable(ByteBuffer buf) throws IOException {
        if (buf.limit() >= 8 && buf.get(0) == 'O' && buf.get(1) == 'U') {
            NextWordRules.Flat k = new NextWordRules.Flat(buf);
            mW = k.words("w");
            mWh = k.chars("w.h");
            mPs = k.ints("p.s");
            mPn = k.chars("p.n");
            mPg = k.bytes("p.g");
            mFs = k.ints("f.s");
            mFn = k.chars("f.n");
            mFg = k.bytes("f.g");
            mTs = k.ints("t.s");
            mTk = k.ints("t.k");
            mTg = k.bytes("t.g");
            keys = k.longs("h.k");
            gains = k.bytes("h.g");
            // One consistent table or nothing.
            int V = mW.size();
            if (V > 0xFFFF || mPs.limit() != V + 1 || mFs.limit() != V + 1 || mTs.limit() != V + 1
                    || mPn.limit() != mPg.limit() || mFn.limit() != mFg.limit()
                    || mTk.limit() != mTg.limit() || keys.limit() != gains.limit()
                    || Integer.bitCount(mWh.limit()) != 1 || mWh.limit() <= V) {
                throw new IOException("bad pair table");
            }
            return;
        }
        ByteBuffer in = buf.duplicate().order(ByteOrder.BIG_ENDIAN);
        if (in.limit() < 8 || in.get(0) != 'S' || in.get(1) != 'S' || in.get(2) != 'P'
                || (in.get(3) != '1' && in.get(3) != '2')) {
            throw new IOException("bad pair table");
        }
        int n = in.getInt(4);
        if (in.get(3) == '2') {
            int total = 16 + 65536 * 4 + n * 4;
            if (n < 0 || in.limit() < 12 || in.getInt(8) != 16 || (long) total + n != in.limit()) {
                throw new IOException("bad pair table");
            }
            ((Buffer) in).position(12);
            ((Buffer) in).limit(16 + 65536 * 4);
            mStarts = in.slice().order(ByteOrder.BIG_ENDIAN).asIntBuffer();
            if (mStarts.get(0) != 0 || mStarts.get(65536) != n) {
                throw new IOException("bad pair table");
            }
            ((Buffer) in).limit(total);
            ((Buffer) in).position(16 + 65536 * 4);
            mMids = in.slice().order(ByteOrder.BIG_ENDIAN).asIntBuffer();
            ((Buffer) in).limit(total + n);
            ((Buffer) in).position(total);
            gains = in.slice();
            keys = LongBuffer.allocate(0);
            return;
        }
        if (n < 0 || 8L + n * 9L > in.limit()) {
            throw new IOException("bad pair table");
        }
        ((Buffer) in).position(8);
        ((Buffer) in).limit(8 + n * 8);
        keys = in.slice().order(ByteOrder.BIG_ENDIAN).asLongBuffer();
        ((Buffer) in).limit(8 + n * 9);
        ((Buffer) in).position(8 + n * 8);
        gains = in.slice();
    }

    /** FNV-1a 64 over the key's chars (case-sensitive key text). */
    static long hash(String s) {
        long h = -3750763034362895579L;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ s.charAt(i)) * 1099511628211L;
        }
        return h;
    }

    /** {@code <s>} keeps its exact case; everything else is lower-cased. */
    private static String low(String s) {
        return "<s>".equals(s) ? s : s.toLowerCase(Locale.ENGLISH);
    }

    private Integer find(String key) {
        return found(hash(key));
    }

    /** Looks a finished hash up in the hash index; its gain, or null when absent. */
    private Integer found(long h) {
        int i = mMids != null ? searchBucket(h) : search(keys, h);
        return i >= 0 ? (int) gains.get(i) : null;
    }

    /** SSP2 binary search: the top 16 hash bits pick a key range (the bucket starts above),
     *  the next 32 match an UNSIGNED int. */
    private int searchBucket(long h) {
        int bucket = (int) (h >>> 48);
        int mid = (int) (h >>> 16);
        int lo = mStarts.get(bucket);
        int hi = mStarts.get(bucket + 1) - 1;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            int cmp = Integer.compareUnsigned(mMids.get(m), mid);
            if (cmp < 0) {
                lo = m + 1;
            } else if (cmp > 0) {
                hi = m - 1;
            } else {
                return m;
            }
        }
        return -1;
    }

    /** Binary search for an exact key; index when found, {@code -(insertion)-1} when not. */
    private static int search(LongBuffer ks, long h) {
        int lo = 0;
        int hi = ks.limit() - 1;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            long k = ks.get(m);
            if (k < h) {
                lo = m + 1;
            } else if (k > h) {
                hi = m - 1;
            } else {
                return m;
            }
        }
        return -(lo + 1);
    }

    /** The word's id from the open-addressed word hash, or -1 for an unknown word. */
    private int id(String word) {
        int mask = mWh.limit() - 1;
        for (int i = (int) hash(word); ; i++) {
            i &= mask;
            char v = mWh.get(i);
            if (v == 0xFFFF) {
                return -1;
            }
            if (mW.compare(v, word) == 0) {
                return v;
            }
        }
    }

    /** Binary search of char-key row {@code w} in [s[w], s[w+1]) for {@code id}; the
     *  matching COLUMN index, or -1. */
    private static int row(IntBuffer s, CharBuffer n, int w, int id) {
        int lo = s.get(w);
        int hi = s.get(w + 1) - 1;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            char c = n.get(m);
            if (c < id) {
                lo = m + 1;
            } else if (c > id) {
                hi = m - 1;
            } else {
                return m;
            }
        }
        return -1;
    }

    /** {@link #row} over int COLUMN keys (packed {@code first id << 16 | third id}): the
     *  matching column index, or -1. */
    private static int row(IntBuffer s, IntBuffer n, int w, int id) {
        for (int lo = s.get(w), hi = s.get(w + 1) - 1; lo <= hi; ) {
            int m = (lo + hi) >>> 1;
            int c = n.get(m);
            if (c < id) {
                lo = m + 1;
            } else if (c > id) {
                hi = m - 1;
            } else {
                return m;
            }
        }
        return -1;
    }

    private Integer pair(String key, int wi, char kind, String w, int sw) {
        if (wi >= 0 && sw >= 0) {
            IntBuffer sr;
            CharBuffer nr;
            if (kind == '\u0001') {
                sr = mPs;
                nr = mPn;
            } else {
                sr = mFs;
                nr = mFn;
            }
            int j = row(sr, nr, wi, sw);
            if (j >= 0) {
                return (int) (kind == '\u0001' ? mPg : mFg).get(j);
            }
        }
        // No hash index to fall back on.
        if (keys.limit() == 0 && mMids == null) {
            return null;
        }
        return found(step(step(step(HASH_SEED, key), kind), w));
    }

    /** The triple row by ids, else the hash of the three words joined by kind 1. */
    private Integer triple(String key, int s1, String w1, int s2, String w2, int s3) {
        if (s1 >= 0 && s2 >= 0 && s3 >= 0) {
            int j = row(mTs, mTk, s2, (s1 << 16) | s3);
            if (j >= 0) {
                return (int) mTg.get(j);
            }
        }
        if (keys.limit() == 0 && mMids == null) {
            return null;
        }
        return found(step(step(step(step(step(HASH_SEED, key), KIND_1), w1), KIND_1), w2));
    }

    private static final long HASH_SEED = -3750763034362895579L;
    private static final char KIND_1 = (char) 1;

    private static long step(long h, char c) {
        return (h ^ c) * 1099511628211L;
    }

    private static long step(long h, String w) {
        for (int i = 0; i < w.length(); i++) {
            h = (h ^ w.charAt(i)) * 1099511628211L;
        }
        return h;
    }

    /** The pair gain, or null when the pair is unseen. */
    public Integer pairOrNull(String first, String second) {
        if (first == null || second == null) {
            return null;
        }
        String f = low(first);
        String sw = low(second);
        return pair(f, num(f), KIND_1, sw, num(sw));
    }

    /** The fill gain, or null when unseen. */
    public Integer fillOrNull(String a, String b) {
        if (a == null || b == null) {
            return null;
        }
        String f = low(a);
        String sw = low(b);
        return pair(f, num(f), '\u0002', sw, num(sw));
    }

    /** The three-word gain, or null when unseen. */
    public Integer tripleOrNull(String first, String second, String third) {
        if (first == null || second == null || third == null) {
            return null;
        }
        String a = low(first);
        String b = low(second);
        String c = low(third);
        return triple(a, num(a), b, num(b), c, num(c));
    }

    /** The pair gain, 0 when unseen. */
    public int gain(String a, String b) {
        return gain(null, a, b);
    }

    /** The gain, 0 when unseen; triple outranks pair. */
    public int gain(String a2, String a, String b) {
        if (a == null || b == null) {
            return 0;
        }
        String gb = low(a);
        String gc = low(b);
        int wb = num(gb);
        int wc = num(gc);
        if (a2 != null) {
            String ga = low(a2);
            Integer t = triple(ga, num(ga), gb, wb, gc, wc);
            if (t != null) {
                return t;
            }
        }
        Integer p = pair(gb, wb, KIND_1, gc, wc);
        return p != null ? p : 0;
    }

    private int num(String word) {
        return mW == null ? -1 : id(word);
    }

    public int size() {
        if (mMids != null) {
            return mMids.limit();
        }
        return mW == null ? keys.limit() : keys.limit() + mPn.limit() + mFn.limit() + mTk.limit();
    }
}
