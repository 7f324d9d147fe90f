/*
 * Turns the line-based Japanese source into one byte array. First comes the Pack: a 13-int header,
 * pair ids, per-id mode costs, a bitmap-compressed connection matrix, a front-coded reading table,
 * a surface pool and a char table. The pair table and a two-int footer follow it. The header is
 * written as zeros first and then overwritten at the end, since its offsets are known only after
 * every section is laid down. build takes lines and returns bytes, so it runs without files; main
 * only reads and writes them.
 */
package org.selrira.ja;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds cjk/ja.cjk from its text source (format in src/main/assets/cjk/ja.txt): the Pack
 * "RBJP" v4 at offset 0, then the PairTable "RBJ2" and the footer [pack start, magic] that
 * PairTable.from looks for. After mvn -B test-compile:
 * java -cp target/classes:target/test-classes org.selrira.ja.JaBuilder src/main/assets/cjk/ja.txt src/main/assets/cjk/ja.cjk
 */
public final class JaBuilder {
    public static void main(String[] args) throws IOException {
        Files.write(Paths.get(args[1]), build(
                Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)));
    }

    /**
     * Each trimmed line's first token picks its kind. Blank and '#' lines are skipped, and any
     * other token throws IOException.
     */
    static byte[] build(List<String> lines) throws IOException {
        int ids = 0;
        String[] pairParams = null;
        Map<String, Integer> mode = new LinkedHashMap<>();
        TreeMap<Long, Integer> conn = new TreeMap<>();
        TreeMap<String, List<String[]>> words = new TreeMap<>();
        List<String[]> pairs = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("\\s+");
            switch (t[0]) {
                case "ids": ids = Integer.parseInt(t[1]); break;
                case "mode": mode.put(t[1], Integer.parseInt(t[2])); break;
                // The key is first × ids + second with the ids value read so far, so an "ids" line
                // must come before any "conn" line. For example, with ids 10, "conn 3 7 120" gives
                // key 37, row 3, column 7.
                case "conn": conn.put(Long.parseLong(t[1]) * ids + Long.parseLong(t[2]),
                        Integer.parseInt(t[3])); break;
                // Readings sit in a TreeMap so they come out sorted; each reading keeps its word
                // lines in input order.
                case "word": words.computeIfAbsent(t[1], k -> new ArrayList<>()).add(t); break;
                case "pair": pairs.add(t); break;
                case "pairs": pairParams = t; break;
                default: throw new IOException("unknown line: " + line);
            }
        }
        // The length of a bitmap row in longs: (ids + Pack.SHORT_PAIRS) divided by 64, rounded
        // down.
        int words64 = (ids + Pack.SHORT_PAIRS) >>> 6;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] header = new int[13];
        // Reserves the header's 52 bytes, filled in after all offsets are known.
        out.write(new byte[header.length * 4]);
        // The (left id, right id) pairs the entries name.
        List<Integer> pairIds = new ArrayList<>();
        for (List<String[]> list : words.values()) {
            // Field 3 of a word line is its pair id. The list keeps first-appearance order, and
            // each entry later stores its index in this list.
            for (String[] w : list) if (!pairIds.contains(Integer.parseInt(w[3]))) pairIds.add(Integer.parseInt(w[3]));
        }
        header[3] = out.size();
        // Each pair id is written twice as a 16-bit char.
        for (int id : pairIds) {
            out.writeChar(id);
            out.writeChar(id);
        }
        header[4] = out.size();
        for (int rid = 0; rid < ids; rid++) {
            Integer cost = mode.get(Integer.toString(rid));
            // One short per id from 0 to ids − 1: its own mode cost, else the "*" cost, else 0.
            out.writeShort(cost != null ? cost : mode.getOrDefault("*", 0));
        }
        // The connection matrix: per row a bitmap of the stored left ids, their ranks, the values.
        long[][] bitmap = new long[ids][words64];
        int[] valueBase = new int[ids];
        // Sets the column's bit in the row's bitmap; key 37 with ids 10 sets bit 7 of long 0 in
        // row 3.
        for (long key : conn.keySet()) bitmap[(int) (key / ids)][(int) (key % ids) >>> 6] |= 1L << (key % ids & 63);
        header[5] = out.size();
        int stored = 0;
        // Per row, the number of stored cells in all earlier rows. A cell's value is found at that
        // base plus its rank within the row.
        for (int rid = 0; rid < ids; rid++) {
            out.writeInt(stored);
            for (long word : bitmap[rid]) stored += Long.bitCount(word);
        }
        header[6] = out.size();
        for (long[] row : bitmap) for (long word : row) out.writeLong(word);
        header[7] = out.size();
        // Per long, a short counting the set bits in the row's earlier longs. With the bits below
        // it inside its own long, this gives a cell's rank in the row.
        for (long[] row : bitmap) {
            int rank = 0;
            for (long word : row) {
                out.writeShort(rank);
                rank += Long.bitCount(word);
            }
        }
        header[8] = out.size();
        // The TreeMap gives values in key order, which is row-major, the same order the bitmaps
        // and ranks count in.
        for (int cost : conn.values()) out.writeShort(cost);
        // The word table: readings sorted, front-coded in blocks of Pack.BLOCK; surfaces that are
        // neither the reading nor its katakana go to the pool, their kanji to the char table.
        List<String> keys = new ArrayList<>(words.keySet());
        List<Character> chars = new ArrayList<>();
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        int blocks = (keys.size() + Pack.BLOCK - 1) / Pack.BLOCK;
        int[] blockStart = new int[blocks];
        for (int k = 0; k < keys.size(); k++) {
            String key = keys.get(k);
            int lcp = 0;
            // A block's first reading is stored whole, with no prefix byte, and its table offset
            // is recorded. Later readings start with the length shared with the previous reading:
            // "かき" after "かい" writes 1 and then one char.
            if (k % Pack.BLOCK == 0) {
                blockStart[k / Pack.BLOCK] = table.size();
            } else {
                String prev = keys.get(k - 1);
                while (lcp < Math.min(prev.length(), key.length()) && prev.charAt(lcp) == key.charAt(lcp)) lcp++;
                table.write(lcp);
            }
            table.write(key.length() - lcp);
            for (char c : key.substring(lcp).toCharArray()) {
                // 'ー' becomes the byte 'W'. A char from U+3041 to U+313E becomes c − 0x3040 in one
                // byte (1 to 0xFE), except the one that would also give 'W'. Anything else is 0xff
                // followed by its two bytes, high first. So 'あ' (U+3042) is 0x02, and a
                // single-byte code is never 0xff.
                if (c == 'ー') {
                    table.write('W');
                } else if (c > 0x3040 && c < 0x3040 + 0xff && c != 0x3040 + 'W') {
                    table.write(c - 0x3040);
                } else {
                    table.write(0xff);
                    table.write(c >> 8);
                    table.write(c);
                }
            }
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            for (String[] w : words.get(key)) {
                String surface = w[2];
                // A surface equal to the reading or to its katakana needs no pool text; only
                // T_POOL entries carry a pool offset.
                int typ = surface.equals(key) ? Pack.T_HIRA
                        : surface.equals(Romaji.toKatakana(key)) ? Pack.T_KATA : Pack.T_POOL;
                // The type sits above bit 6 and the pair index in the low 6 bits of the same byte.
                value.write(typ << 6 | pairIds.indexOf(Integer.parseInt(w[3])));
                // The cost is stored as one byte, (cost − 18) / Pack.COST_STEP rounded; a cost of
                // 18 gives 0.
                value.write(Math.round((Integer.parseInt(w[4]) - 18) / (float) Pack.COST_STEP));
                if (typ != Pack.T_POOL) continue;
                // Counts the trailing chars that the surface shares with the reading, leaving at
                // least one surface char. For 食べる read たべる the tail is 2, so only 食 goes to the
                // pool, under the length byte 2 << 5 | 1 = 65.
                int tail = 0;
                while (tail < surface.length() - 1 && tail < key.length()
                        && surface.charAt(surface.length() - 1 - tail) == key.charAt(key.length() - 1 - tail)) tail++;
                int at = pool.size();
                // The pool offset in three bytes, high first.
                value.write(at >> 16);
                value.write(at >> 8);
                value.write(at);
                pool.write(tail << 5 | surface.length() - tail);
                for (char c : surface.substring(0, surface.length() - tail).toCharArray()) {
                    if (!chars.contains(c)) chars.add(c);
                    // Each surface char is stored as its index in the char table, assigned in
                    // order of first appearance.
                    pool.write(chars.indexOf(c));
                }
            }
            // A length byte, then the reading's entry bytes.
            table.write(value.size());
            value.writeTo(table);
            // A last reading that does not fill its block is followed by the bytes 0xff 0.
            if (k == keys.size() - 1 && (k + 1) % Pack.BLOCK != 0) {
                table.write(0xff);
                table.write(0);
            }
        }
        header[9] = blocks;
        header[10] = out.size();
        // Block offsets are absolute: the table starts right after the block index of 4 bytes per
        // block.
        int tableOff = out.size() + blocks * 4;
        for (int b : blockStart) out.writeInt(tableOff + b);
        table.writeTo(out);
        header[11] = out.size();
        pool.writeTo(out);
        header[12] = out.size();
        for (char c : chars) out.writeChar(c);
        header[0] = Pack.MAGIC;
        header[1] = Pack.VERSION;
        header[2] = ids;

        // The pair table: words by the upper half of their hash, fingerprints bucketed by the
        // high bits of the pair's hash.
        int packStart = out.size();
        // 4 bucket bits give 16 buckets, whose 17 start indexes are written below.
        int kbits = 4;
        LinkedHashMap<String, Integer> rank = new LinkedHashMap<>();
        // "<s>" and every pair's first word get rank 0. A second word gets 255 only if it has not
        // been seen yet, and a later first-word use resets it to 0.
        rank.put("<s>", 0);
        for (String[] p : pairs) {
            rank.put(p[1], 0);
            rank.putIfAbsent(p[2], 255);
        }
        String[] known = rank.keySet().toArray(new String[0]);
        // Words are ordered by the upper 32 bits of their hash, compared as signed ints, and only
        // those bits are written.
        Arrays.sort(known, (a, b) -> Integer.compare((int) (PairTable.hash(a) >>> 32), (int) (PairTable.hash(b) >>> 32)));
        long[] codes = new long[pairs.size()];
        for (int i = 0; i < codes.length; i++) {
            long id = PairTable.pairHash(pairs.get(i)[1], pairs.get(i)[2]);
            // Bits 16 and up hold the top 4 bits of the pair hash, as the bucket. Bits 5 to 15
            // hold the hash's low 11 bits, and bits 0 to 4 hold the pair's value. Sorting
            // therefore groups codes by bucket, then by fingerprint.
            codes[i] = (id >>> (64 - kbits)) << 16 | (id & 0x7FF) << 5 | Integer.parseInt(pairs.get(i)[3]);
        }
        Arrays.sort(codes);
        out.writeInt(PairTable.MAGIC);
        out.writeInt(1);
        out.writeInt(known.length);
        out.writeInt(kbits);
        // Takes the three numbers of the "pairs" line, so the source must contain one.
        for (int i = 1; i < 4; i++) out.writeInt(Integer.parseInt(pairParams[i]));
        for (String w : known) out.writeInt((int) (PairTable.hash(w) >>> 32));
        for (String w : known) out.writeByte(rank.get(w));
        // For b from 0 to 16, the index of the first code whose bucket is at least b. The last
        // entry equals the number of codes.
        for (int b = 0, i = 0; b <= 1 << kbits; b++) {
            while (i < codes.length && codes[i] >>> 16 < b) i++;
            out.writeInt(i);
        }
        // Keeps only the low 16 bits, fingerprint and value; the bucket is implied by the start
        // table.
        for (long code : codes) out.writeShort((int) code);
        // The footer: where the pair table begins, then its magic.
        out.writeInt(packStart);
        out.writeInt(PairTable.MAGIC);
        out.flush();
        byte[] data = bytes.toByteArray();
        // Writes the 13 header ints big-endian over the zeros reserved at the start.
        java.nio.ByteBuffer.wrap(data).asIntBuffer().put(header);
        return data;
    }
}
