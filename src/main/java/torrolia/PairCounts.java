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

/** Counts of seen word pairs. Parallel arrays: the sorted high 32 bits of the 64-bit FNV-1a
 *  hash of the lower-cased pair, its low 16 bits as a check, and a log-quantised count byte. */
public final class PairCounts {

    /** Count scale: a quantised value of 0 decodes to this. */
    public static final int MIN = 3000;

    /**
     * File tag; anything else in the first four bytes makes the constructor throw.
     */
    private static final int MAGIC = 0x504C4B32; // 'PLK2'
    static final long SEED = 0xcbf29ce484222325L;

    private final IntBuffer keys;    // sorted high 32 bits of the hash
    private final ShortBuffer checks; // low 16 bits, packed ushort
    private final ByteBuffer values; // log-quantised count, unsigned byte

    public PairCounts(InputStream in) throws IOException {
        this(ByteBuffer.wrap(readAll(in)));
    }

    /** Parses a serialised table: magic, entry count, then the key, check and value columns. */
    public PairCounts(ByteBuffer buf) throws IOException {
        // Works on a big-endian duplicate, so the caller's position, limit and byte order stay as
        // they were.
        ByteBuffer in = buf.duplicate().order(ByteOrder.BIG_ENDIAN);
        if (in.limit() < 8 || in.getInt(0) != MAGIC) {
            throw new IOException("bad pair-count table");
        }
        int n = in.getInt(4);
        // Each entry takes 7 bytes (4 key, 2 check, 1 value). The long arithmetic keeps a huge n
        // from overflowing; for example, n = 1000 needs at least 7008 bytes. Trailing bytes are
        // allowed.
        if (n < 0 || 8L + n * 7L > in.limit()) {
            throw new IOException("bad pair-count table");
        }
        ((Buffer) in).position(8);
        ((Buffer) in).limit(8 + n * 4);
        // The three slices share the input's bytes and are not copies.
        keys = in.slice().order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        ((Buffer) in).limit(8 + n * 6);
        ((Buffer) in).position(8 + n * 4);
        checks = in.slice().order(ByteOrder.BIG_ENDIAN).asShortBuffer();
        ((Buffer) in).limit(8 + n * 7);
        ((Buffer) in).position(8 + n * 6);
        values = in.slice();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
        byte[] chunk = new byte[1 << 16];
        // Reads until end of stream. The caller keeps ownership of the stream, which is not closed
        // here.
        for (int r; (r = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, r);
        }
        return out.toByteArray();
    }

    public int size() {
        return keys.limit();
    }

    static long hash(String a, String b) {
        // Case-insensitive key: the pair is lower-cased in the ROOT locale before UTF-8 encoding,
        // so the table must be built the same way.
        byte[] s = (a + " " + b).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        long h = SEED;
        for (byte c : s) {
            h = (h ^ (c & 0xff)) * 1099511628211L;
        }
        return h;
    }

    /** Estimated count of the pair ({@code a b}), or 0. */
    public int count(String a, String b) {
        // Null words count as unseen instead of being hashed.
        if (a == null || b == null) {
            return 0;
        }
        long h = hash(a, b);
        int key = (int) (h >>> 32);
        int check = (int) (h & 0xffff);
        int lo = 0;
        int hi = keys.limit() - 1;
        // Lower-bound search: lo ends at the first index whose key is at least the target. Keys
        // must be sorted as signed ints and may repeat.
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            if (keys.get(m) < key) {
                lo = m + 1;
            } else {
                hi = m - 1;
            }
        }
        // Scans every entry that shares the high 32 bits, and the 16-bit check picks among them.
        for (int i = lo; i < keys.limit() && keys.get(i) == key; i++) {
            if ((checks.get(i) & 0xffff) == check) {
                // A byte v decodes to MIN·e^(v/8). For example, v = 0 gives 3000 and v = 8 gives
                // about 8155.
                return (int) Math.round(MIN * Math.exp((values.get(i) & 0xff) / 8.0));
            }
        }
        return 0;
    }

    /**
     * Volatile, so a table installed on one thread is seen by readers on others.
     */
    private static volatile PairCounts instance;

    public static void install(PairCounts pairs) {
        instance = pairs;
    }

    public static PairCounts installed() {
        return instance;
    }
}
