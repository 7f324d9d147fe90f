package com.android.inputmethod.latin.gfeat;

import com.android.inputmethod.latin.ours.TapContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Autocorrect guard against splitting one typed word into several.
 * Such a split is allowed only when every adjacent word pair of the
 * committed form is known, either through the open evidence (a
 * PairEvidence set via setEvidence, else the bundled bloom filter) or
 * through the personal evidence set via setPersonal. Fail-open: no
 * filter or any failure allows.
 */
public final class SplitGuard {
    private SplitGuard() {}

    /** Evidence that two words may stand next to each other. */
    public interface PairEvidence {
        /** true = the pair a b is known. */
        boolean allowsSplit(String a, String b);
    }

    /** Evidence from the editing context that a correction may go through. */
    public interface ContextEvidence {
        boolean allows(CharSequence typed, CharSequence committed);
    }

    private static volatile ContextEvidence sContext;

    private static volatile PairEvidence sEvidence;

    public static void setContextEvidence(ContextEvidence e) { sContext = e; }

    public static void setEvidence(PairEvidence e) { sEvidence = e; }

    private static volatile PairEvidence sPersonal;

    /** Personal evidence; knowsPair accepts a pair known to either the
     *  open or the personal evidence. */
    public static void setPersonal(PairEvidence e) { sPersonal = e; }

    private static long[] sBits;
    private static int sM, sK;

    static {
        // fail-open: any IO/parse fault leaves sBits null → allow all
        try (InputStream in = SplitGuard.class
                .getResourceAsStream("/split_pairs_en.bloom")) {
            // A missing resource leaves sBits null, and the bloom check then allows every pair.
            if (in != null) load(in);
        } catch (Throwable ignored) { sBits = null; }
    }

    /**
     * Decides whether autocorrect may replace typed with committed:
     *   • a committed form with a space for a space-free typed word that
     *     TapContext holds is refused;
     *   • otherwise the context evidence may allow it;
     *   • a committed form with a space for a space-free typed word needs
     *     every adjacent word pair known.
     * Anything else, null input and any failure allow.
     */
    public static boolean allowAutoCorrect(CharSequence typed, CharSequence committed) {
        try {
            if (typed == null || committed == null) return true;
            if (committed.toString().indexOf(' ') >= 0
                    && typed.toString().indexOf(' ') < 0
                    && TapContext.oursHeld(typed)) {
                // Checked before the context evidence, so no context can override it.
                return false; // never split what TapContext holds
            }
            // Each volatile field is read once into a local, so a concurrent setter cannot swap it
            // between the null check and the call.
            ContextEvidence context = sContext;
            // Context evidence can only allow; false falls through to the pair check.
            if (context != null && context.allows(typed, committed)) return true;
            String c = committed.toString();
            String t = typed.toString();
            if (c.indexOf(' ') < 0 || t.indexOf(' ') >= 0) return true; // not a split
            // Lowercased and split on space runs: "New  York" gives one pair, "a b c" gives the
            // pairs a b and b c.
            String[] frag = c.toLowerCase(Locale.ROOT).trim().split(" +");
            // A committed form whose only spaces sit at its ends leaves one fragment and is
            // allowed.
            if (frag.length < 2) return true;
            for (int i = 0; i + 1 < frag.length; i++)
                if (!knowsPair(frag[i], frag[i + 1])) return false;
            return true;
        } catch (Throwable ignored) {
            return true; // fail-open
        }
    }

    /** Binary format: magic SPB1, then m:int, k:int, one more unused int,
     *  then m/8 bitset bytes, little-endian within each long. */
    public static synchronized void load(
            InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        byte[] magic = new byte[4];
        d.readFully(magic);
        if (magic[0] != 'S' || magic[1] != 'P'
                || magic[2] != 'B' || magic[3] != '1')
            throw new IOException("bad magic");
        int m = d.readInt(), k = d.readInt();
        d.readInt(); // not used
        // m must be a multiple of 64 so the m/8 bytes fill the m/64 longs exactly; m = 1024 reads
        // 128 bytes into 16 longs. Header ints are big-endian, as DataInputStream reads them.
        byte[] raw = new byte[m / 8];
        d.readFully(raw);
        long[] bits = new long[m / 64];
        for (int i = 0; i < raw.length; i++)
            bits[i >> 3] |= ((long) raw[i] & 0xFF) << ((i & 7) * 8);
        sM = m; sK = k; sBits = bits;
    }

    public static boolean knowsPair(String a, String b) {
        if (knowsOpenPair(a, b)) return true;
        PairEvidence p = sPersonal;
        // A throwing personal evidence counts as unknown, while a throwing open evidence
        // propagates and allowAutoCorrect then allows.
        try { return p != null && p.allowsSplit(a, b); }
        catch (Throwable ignored) { return false; }
    }

    /** The open evidence: the set PairEvidence, else the bloom filter. */
    static boolean knowsOpenPair(String a, String b) {
        PairEvidence e = sEvidence;
        if (e != null) return e.allowsSplit(a, b);
        long[] bits = sBits;
        if (bits == null) return true; // no filter = allow
        // The key is both words joined by one space, as UTF-8 bytes.
        byte[] key = (a + ' ' + b).getBytes(StandardCharsets.UTF_8);
        long h = 0xcbf29ce484222325L; // FNV-1a 64
        for (byte c : key) { h ^= (c & 0xFFL); h *= 0x100000001b3L; }
        long h1 = h & 0xffffffffL;
        // Forcing h2 odd keeps the probe step nonzero.
        long h2 = (h >>> 32) | 1L;
        for (int i = 0; i < sK; i++) {
            // Probe i is (h1 + i*h2) mod 2^32, then mod m; one clear bit proves the pair absent.
            long bit = (h1 + ((long) i) * h2 & 0xffffffffL) % sM;
            if (((bits[(int) (bit >>> 6)] >>> (bit & 63)) & 1L) == 0)
                return false;
        }
        return true;
    }
}
