package torrolia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the count tables of the swipe re-correction from the text tables beside them:
 * pairlock-L.tsv (lines "a b<TAB>count") to the PairCounts table pairlock-L.bin, and
 * phrase-L.tsv (lines "a b c<TAB>count") to the PhraseTable phrase-L.bin (its PHR2 form).
 * Run: java -cp target/classes:target/test-classes torrolia.BuildCounts src/main/assets/torrolia
 */
public final class BuildCounts {

    public static void main(String[] args) throws IOException {
        final File dir = new File(args.length > 0 ? args[0] : "src/main/assets/torrolia");
        for (File f : dir.listFiles()) {
            final String name = f.getName();
            final boolean pairs = name.startsWith("pairlock-");
            if (!name.endsWith(".tsv") || !pairs && !name.startsWith("phrase-")) continue;
            final List<long[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                final String[] p = line.split("\t");
                final String[] w = p[0].split(" ");
                final long h = pairs ? PairCounts.hash(w[0], w[1]) : PhraseTable.hash(w[0], w[1], w[2]);
                rows.add(new long[] {h, Long.parseLong(p[1].trim())});
            }
            // Sorted by the high 32 bits as signed ints, as the readers search them.
            rows.sort((a, b) -> Integer.compare((int) (a[0] >>> 32), (int) (b[0] >>> 32)));
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(pairs ? 0x504C4B32 : 0x50485232); // 'PLK2', 'PHR2'
            out.writeInt(rows.size());
            for (long[] r : rows) out.writeInt((int) (r[0] >>> 32));
            for (long[] r : rows) out.writeShort((int) (r[0] & 0xffff));
            // The count byte v stands for MIN * e^(v/8).
            for (long[] r : rows) {
                final double v = 8 * Math.log(Math.max(r[1], PairCounts.MIN) / (double) PairCounts.MIN);
                out.writeByte((int) Math.min(255, Math.round(v)));
            }
            final String bin = name.replace(".tsv", ".bin");
            Files.write(new File(dir, bin).toPath(), bytes.toByteArray());
            System.out.println(bin + ": " + rows.size() + " entries");
        }
    }
}
