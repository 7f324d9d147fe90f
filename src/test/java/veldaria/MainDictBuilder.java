/*
 * Reads the text source into a code point trie, then writes a header of key=value strings and the
 * trie's node arrays depth-first. Each node records its byte offset when it holds a word. Bigram
 * address fields are left as zero placeholders and patched only after the whole trie is written,
 * because a bigram's target may come later in the file.
 */
package veldaria;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a main dictionary from its text source (format in src/main/dict/main_en.txt): the layout
 * JMemDict.build writes, plus the bigram lists DictV2 reads from the nodes. After mvn -B test-compile:
 * java -cp target/classes:target/test-classes veldaria.MainDictBuilder src/main/dict/main_en.txt src/main/res/raw/main_en.dict
 */
public final class MainDictBuilder {
    /**
     * One node per code point. A non-null word marks the end of a word.
     */
    private static final class TNode {
        final TreeMap<Integer, TNode> children = new TreeMap<>();
        String word;
        int probability;
        int flags;
        String[] bigrams = new String[0];
    }

    /**
     * Grows by doubling in u8; only the first mLength bytes are written out.
     */
    private byte[] mData = new byte[1 << 16];
    private int mLength;
    /**
     * Offset of each word's flag byte, used as the target of bigrams that point to it.
     */
    private final HashMap<String, Integer> mPositions = new HashMap<>();
    /**
     * Each entry holds the offset of a 3-byte address field and the word it must point to.
     */
    private final ArrayList<Object[]> mBigramFields = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        LinkedHashMap<String, String> header = new LinkedHashMap<>();
        TNode root = new TNode();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A single token that contains '=' is a header entry: "key=value" gives key "key" and
            // value "value".
            String[] t = line.split("\\s+");
            if (t.length == 1 && line.contains("=")) {
                header.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                continue;
            }
            TNode node = root;
            // Shared prefixes share nodes. A repeated word replaces the earlier probability and
            // bigrams, while its flags are ORed with the earlier ones.
            for (int cp : t[0].codePoints().toArray()) {
                node = node.children.computeIfAbsent(cp, c -> new TNode());
            }
            node.word = t[0];
            node.probability = Integer.parseInt(t[1]);
            ArrayList<String> bigrams = new ArrayList<>();
            for (int i = 2; i < t.length; i++) {
                if (t[i].equals("offensive")) {
                    node.flags |= DictV2.F_OFFENSIVE;
                } else if (t[i].equals("not-a-word")) {
                    node.flags |= DictV2.F_NOT_A_WORD;
                } else {
                    bigrams.add(t[i]);
                }
            }
            node.bigrams = bigrams.toArray(new String[0]);
        }
        MainDictBuilder b = new MainDictBuilder();
        // Fixed start of the header, whose last 32 bits, at offset 8, are a placeholder.
        b.u32(0x9BC13AFE);
        b.u16(2);
        b.u16(0);
        b.u32(0);
        for (Map.Entry<String, String> e : header.entrySet()) {
            b.str(e.getKey());
            b.str(e.getValue());
        }
        // Offset 8 gets the header's full length, which is where the trie begins.
        b.put(8, 4, b.mLength);
        b.writeArray(root);
        // Each offset is relative to its field. For a field at 500 and a target at 120, the offset
        // is -380, so 0x40 is set and 380 is stored. A target word that no line defines gives null
        // from the map, and unboxing it throws.
        for (Object[] field : b.mBigramFields) {
            int at = (int) field[0];
            int offset = b.mPositions.get((String) field[1]) - at;
            if (offset < 0) {
                // The byte just before the field is that bigram's flag byte.
                b.mData[at - 1] |= 0x40;
            }
            b.put(at, 3, Math.abs(offset));
        }
        Files.write(Paths.get(args[1]), Arrays.copyOf(b.mData, b.mLength));
    }

    // Writes the children of parent, then their children; a chain of single children becomes one node.
    private void writeArray(TNode parent) {
        // A count of 128 or more takes two bytes with the high bit set: 300 becomes 0x81, 0x2C.
        int count = parent.children.size();
        if (count >= 128) {
            u8(0x80 | count >> 8);
        }
        u8(count & 0xff);
        ArrayList<TNode> ends = new ArrayList<>();
        ArrayList<Integer> fields = new ArrayList<>();
        // TreeMap order, so siblings are written by ascending code point.
        for (Map.Entry<Integer, TNode> e : parent.children.entrySet()) {
            ArrayList<Integer> cps = new ArrayList<>();
            cps.add(e.getKey());
            TNode node = e.getValue();
            // A run of word-less single children merges into one node, marked F_MULTI, whose code
            // points end with 0x1f.
            while (node.word == null && node.children.size() == 1) {
                cps.add(node.children.firstKey());
                node = node.children.firstEntry().getValue();
            }
            int pos = mLength;
            u8(node.flags | (cps.size() > 1 ? DictV2.F_MULTI : 0) | (node.word != null ? DictV2.F_TERMINAL : 0)
                    | (node.children.isEmpty() ? 0 : DictV2.F_CHILDREN) | (node.bigrams.length > 0 ? DictV2.F_BIGRAMS : 0));
            for (int cp : cps) {
                cp(cp);
            }
            if (cps.size() > 1) {
                u8(0x1f);
            }
            if (node.word != null) {
                // One byte, so only the low 8 bits of a larger probability are kept.
                u8(node.probability);
                mPositions.put(node.word, pos);
            }
            // Records where this node's child address field starts; only nodes with children use
            // it.
            fields.add(mLength);
            if (!node.children.isEmpty()) {
                u16(0);
                u8(0);
            }
            for (int i = 0; i < node.bigrams.length; i++) {
                String[] bigram = node.bigrams[i].split(":");
                // 3-byte address; the direction bit is set once the target is placed.
                u8((i + 1 < node.bigrams.length ? 0x80 : 0) | 0x30 | Integer.parseInt(bigram[1]));
                mBigramFields.add(new Object[]{mLength, bigram[0]});
                u16(0);
                u8(0);
            }
            ends.add(node);
        }
        // Child arrays follow the whole sibling array. Each field gets the forward distance from
        // itself to its child array's first byte.
        for (int i = 0; i < ends.size(); i++) {
            if (!ends.get(i).children.isEmpty()) {
                put(fields.get(i), 3, mLength - fields.get(i));
                writeArray(ends.get(i));
            }
        }
    }

    private void u8(int value) {
        if (mLength == mData.length) {
            mData = Arrays.copyOf(mData, mLength * 2);
        }
        mData[mLength++] = (byte) value;
    }

    private void u16(int value) {
        u8(value >> 8);
        u8(value);
    }

    private void u32(int value) {
        u16(value >> 16);
        u16(value);
    }

    /**
     * Overwrites the low `bytes` bytes of value at `at`, big-endian, without moving mLength.
     */
    private void put(int at, int bytes, int value) {
        for (int i = 0; i < bytes; i++) {
            mData[at + i] = (byte) (value >> (8 * (bytes - 1 - i)));
        }
    }

    /**
     * Code points end at 0x10FFFF, so the first of the three bytes is at most 0x10 and never
     * equals the 0x1f end mark.
     */
    private void cp(int value) {
        if (value < 0x20 || value > 0xff) {
            u8(value >> 16);
            u16(value);
        } else {
            u8(value);
        }
    }

    /**
     * Each string's code points are followed by 0x1f.
     */
    private void str(String value) {
        value.codePoints().forEach(this::cp);
        u8(0x1f);
    }
}
