package nextword;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import torrolia.SwipeRules;

/**
 * Builds the flat tables (.bin) that NextWord and TorroLia map from the text tables beside them:
 * nwp-L.tsv to nwp-L.bin, gap-L.tsv to gap-L.bin, groups-L.tsv with pat-L.tsv to pat-L.bin,
 * ctx-L.tsv to ctx-L.bin (a torrolia.PairTable) and lex-L.tsv to lex-L.bin (a swipe lexicon).
 * Run: java -cp target/classes:target/test-classes nextword.BuildTables src/main/assets/nextword
 * src/main/assets/torrolia
 */
public final class BuildTables {

    public static void main(String[] args) throws IOException {
        for (String d : args.length > 0 ? args
                : new String[] { "src/main/assets/nextword", "src/main/assets/torrolia" }) {
            build(new File(d));
        }
    }

    private static void build(File dir) throws IOException {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (!name.endsWith(".tsv")) continue;
            String out = name.replace(".tsv", ".bin");
            NextWordRules.Flat.Writer table;
            try (InputStream in = new FileInputStream(f)) {
                if (name.startsWith("nwp-")) {
                    table = NextWordRules.table(in);
                } else if (name.startsWith("gap-")) {
                    table = GapTriples.table(in);
                } else if (name.startsWith("pat-")) {
                    try (InputStream groups = new FileInputStream(new File(dir, name.replace("pat-", "groups-")))) {
                        table = WordGroups.table(groups, in);
                    }
                } else if (name.startsWith("ctx-")) {
                    table = pairs(lines(in));
                } else if (name.startsWith("lex-")) {
                    table = lexicon(lines(in));
                } else {
                    continue;
                }
            }
            Files.write(new File(dir, out).toPath(), table.toBytes());
            System.out.println(out);
        }
    }

    /** The tab-separated fields of each line, '#' comments and blank lines left out. */
    private static List<String[]> lines(InputStream in) throws IOException {
        List<String[]> rows = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            if (!line.isEmpty() && line.charAt(0) != '#') rows.add(line.split("\t"));
        }
        return rows;
    }

    /** A swipe lexicon from "word, frequency" rows; a word's keys are its letters in lower case. */
    private static NextWordRules.Flat.Writer lexicon(List<String[]> rows) {
        List<Object[]> lex = new ArrayList<>();
        for (String[] row : rows) {
            String keys = row[0].toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}]", "");
            lex.add(new Object[] { row[0], keys, Integer.parseInt(row[1].trim()) });
        }
        return SwipeRules.table(lex, SwipeRules.qwerty(), new NextWordRules.Flat.Writer(), "");
    }

    /**
     * The PairTable's flat form from "words, gain" rows (two words: a pair, three: a triple):
     * the words w with their open-addressed hash w.h, pair rows p.* by the first word, triple rows
     * t.* by the middle word keyed first id << 16 | third id; no fill rows and no hash index.
     */
    private static NextWordRules.Flat.Writer pairs(List<String[]> rows) {
        LinkedHashMap<String, Integer> ids = new LinkedHashMap<>();
        List<TreeMap<Integer, Byte>> pair = new ArrayList<>(), triple = new ArrayList<>();
        List<int[]> keyed = new ArrayList<>();
        for (String[] row : rows) {
            String[] w = row[0].split(" ");
            int[] k = new int[w.length + 1];
            for (int i = 0; i < w.length; i++) {
                String word = "<s>".equals(w[i]) ? w[i] : w[i].toLowerCase(Locale.ENGLISH);
                k[i] = ids.computeIfAbsent(word, x -> ids.size());
            }
            k[w.length] = Integer.parseInt(row[1].trim());
            keyed.add(k);
        }
        int n = ids.size();
        for (int i = 0; i < n; i++) {
            pair.add(new TreeMap<>());
            triple.add(new TreeMap<>());
        }
        for (int[] k : keyed) {
            if (k.length == 3) pair.get(k[0]).put(k[1], (byte) k[2]);
            else triple.get(k[1]).put(k[0] << 16 | k[2], (byte) k[3]);
        }
        int size = Integer.highestOneBit(Math.max(1, 2 * n)) * 2;
        char[] hash = new char[size];
        Arrays.fill(hash, (char) 0xFFFF);
        for (String word : ids.keySet()) {
            long h = -3750763034362895579L;     // FNV-1a 64, as PairTable finds a word
            for (int i = 0; i < word.length(); i++) h = (h ^ word.charAt(i)) * 1099511628211L;
            int i = (int) h & (size - 1);
            while (hash[i] != 0xFFFF) i = (i + 1) & (size - 1);
            hash[i] = (char) (int) ids.get(word);
        }
        Object[] p = rows(pair), t = rows(triple);
        int[] pk = (int[]) p[1], tk = (int[]) t[1];
        char[] pn = new char[pk.length];
        for (int i = 0; i < pk.length; i++) pn[i] = (char) pk[i];
        return new NextWordRules.Flat.Writer().words("w", new ArrayList<>(ids.keySet()))
                .chars("w.h", hash)
                .ints("p.s", (int[]) p[0]).chars("p.n", pn).bytes("p.g", (byte[]) p[2])
                .ints("f.s", new int[n + 1]).chars("f.n", new char[0]).bytes("f.g", new byte[0])
                .ints("t.s", (int[]) t[0]).ints("t.k", tk).bytes("t.g", (byte[]) t[2])
                .longs("h.k", new long[0], 0).bytes("h.g", new byte[0]);
    }

    /** Row starts, keys in rising order within each row, and gains. */
    private static Object[] rows(List<TreeMap<Integer, Byte>> rows) {
        int[] starts = new int[rows.size() + 1];
        List<Integer> keys = new ArrayList<>();
        List<Byte> gains = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            starts[i] = keys.size();
            keys.addAll(rows.get(i).keySet());
            gains.addAll(rows.get(i).values());
        }
        starts[rows.size()] = keys.size();
        byte[] g = new byte[gains.size()];
        for (int i = 0; i < g.length; i++) g[i] = gains.get(i);
        return new Object[] { starts, keys.stream().mapToInt(Integer::intValue).toArray(), g };
    }
}
