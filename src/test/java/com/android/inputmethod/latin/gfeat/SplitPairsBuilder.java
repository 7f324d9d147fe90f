package com.android.inputmethod.latin.gfeat;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Builds the split guard's bloom filter (the SPB1 format {@link SplitGuard#load} reads) from a
 * text list of word pairs, one "a b" a line, '#' comments. After mvn -B test-compile:
 * java -cp target/classes:target/test-classes com.android.inputmethod.latin.gfeat.SplitPairsBuilder src/main/dict/split_pairs_en.txt src/main/resources/split_pairs_en.bloom
 */
public final class SplitPairsBuilder {
    /** Bits per pair, rounded up to whole longs, and probes per pair. */
    private static final int BITS_PER_PAIR = 20;
    private static final int K = 7;

    public static void main(final String[] args) throws IOException {
        final ArrayList<String> pairs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) pairs.add(line);
        }
        final int m = Math.max(64, (pairs.size() * BITS_PER_PAIR + 63) / 64 * 64);
        final long[] bits = new long[m / 64];
        for (final String pair : pairs) {
            // The probes of SplitGuard.knowsOpenPair: FNV-1a 64 of the UTF-8 key, double hashing.
            long h = 0xcbf29ce484222325L;
            for (final byte c : pair.toLowerCase(java.util.Locale.ROOT)
                    .getBytes(StandardCharsets.UTF_8)) {
                h ^= c & 0xFFL;
                h *= 0x100000001b3L;
            }
            final long h1 = h & 0xffffffffL;
            final long h2 = (h >>> 32) | 1L;
            for (int i = 0; i < K; i++) {
                final long bit = (h1 + ((long) i) * h2 & 0xffffffffL) % m;
                bits[(int) (bit >>> 6)] |= 1L << (bit & 63);
            }
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
            out.writeBytes("SPB1");
            out.writeInt(m);
            out.writeInt(K);
            out.writeInt(pairs.size());
            for (final long word : bits) {
                for (int b = 0; b < 8; b++) out.write((int) (word >>> (b * 8)) & 0xFF);
            }
        }
    }
}
