/*
 * Converts the pinyin text source into the "RBZ1" binary. Settings come from key=value lines and
 * pair counts from "a>b count" lines. Each word line gives a simplified form, a traditional form,
 * apostrophe-separated syllables and a count. build derives a table of distinct texts, sorted
 * syllable ids, a syllable trie holding word entries at its nodes, and pair counts keyed by
 * context and next text. It writes them in one pass, each list preceded by its size or by start
 * offsets ending in a total.
 */
package org.selrira.zh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds the "RBZ1" data ZhPinyinEngine reads from its text source (format in
 * src/main/assets/cjk/zh.txt), the simplified column or, with "hant", the traditional one.
 * After mvn -B test-compile:
 * java -cp target/classes:target/test-classes org.selrira.zh.ZhBuilder src/main/assets/cjk/zh.txt src/main/assets/cjk/zh_hans.cjk
 * java -cp target/classes:target/test-classes org.selrira.zh.ZhBuilder src/main/assets/cjk/zh.txt src/main/assets/cjk/zh_hant.cjk hant
 */
public final class ZhBuilder {
    public static void main(String[] args) throws IOException {
        Files.write(Paths.get(args[1]), build(
                Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8), args.length > 2));
    }

    static byte[] build(List<String> lines, boolean hant) throws IOException {
        Map<String, String> header = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        List<String[]> words = new ArrayList<>();
        List<String[]> pairs = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("\\s+");
            // '=' is tested first, so a line holding both '=' and '>' is read as a setting.
            if (line.contains("=")) {
                header.put(t[0].substring(0, t[0].indexOf('=')), t[0].substring(t[0].indexOf('=') + 1));
            } else if (line.contains(">")) {
                pairs.add(new String[] {t[0].substring(0, t[0].indexOf('>')), t[0].substring(t[0].indexOf('>') + 1), t[1]});
            } else {
                // Maps the first column to the text actually output; pair lines name words by that
                // first column, and the first mapping seen wins.
                form.putIfAbsent(t[0], hant ? t[1] : t[0]);
                words.add(new String[] {hant ? t[1] : t[0], t[2], t[3]});
            }
        }
        // Texts by first appearance, syllables in sorted order, costs -ln(count / total).
        LinkedHashMap<String, Integer> texts = new LinkedHashMap<>();
        TreeSet<String> syllables = new TreeSet<>();
        double total = 0;
        for (String[] w : words) {
            // Texts are numbered by first appearance, and entries with the same text share one
            // number.
            texts.putIfAbsent(w[0], texts.size());
            for (String s : w[1].split("'")) syllables.add(s);
            total += Integer.parseInt(w[2]);
        }
        Map<String, Integer> sylId = new HashMap<>();
        for (String s : syllables) sylId.put(s, sylId.size());
        // The syllable tree: node 0 the root, a word at the node its syllables lead to.
        List<TreeMap<Integer, Integer>> children = new ArrayList<>();
        List<List<Integer>> nodeWords = new ArrayList<>();
        children.add(new TreeMap<>());
        nodeWords.add(new ArrayList<>());
        // Walks or extends the trie one syllable at a time; "ni'hao" goes root → ni → hao, and the
        // entry is attached at the hao node.
        for (int e = 0; e < words.size(); e++) {
            int node = 0;
            for (String s : words.get(e)[1].split("'")) {
                Integer next = children.get(node).get(sylId.get(s));
                if (next == null) {
                    next = children.size();
                    children.get(node).put(sylId.get(s), next);
                    children.add(new TreeMap<>());
                    nodeWords.add(new ArrayList<>());
                }
                node = next;
            }
            nodeWords.get(node).add(e);
        }
        int nText = texts.size();
        TreeMap<Long, Integer> pairCount = new TreeMap<>();
        int[] ctxTotal = new int[nText + 1];
        int[] ctxTypes = new int[nText + 1];
        for (String[] p : pairs) {
            // "^" as context and "$" as next both use index nText, one past the last text. Any
            // other pair word must appear as a first column, since it goes through form and then
            // texts.
            int ctx = p[0].equals("^") ? nText : texts.get(form.get(p[0]));
            int next = p[1].equals("$") ? nText : texts.get(form.get(p[1]));
            int count = Integer.parseInt(p[2]);
            // The key is ctx × (nText + 1) + next; with nText 5, context 2 and next 3 give 13.
            // ctxTypes grows only when the key is new.
            if (pairCount.put((long) ctx * (nText + 1) + next, count) == null) ctxTypes[ctx]++;
            ctxTotal[ctx] += count;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ZhPinyinEngine.MAGIC);
        out.writeInt(1);
        // These four settings and "beam" must all be present, or parsing a missing value fails.
        for (String key : new String[] {"discount", "mix", "abbrev", "partial"}) {
            out.writeFloat(Float.parseFloat(header.get(key)));
        }
        out.writeInt(Integer.parseInt(header.get("beam")));
        out.writeInt(syllables.size());
        for (String s : syllables) {
            // A length byte, then the syllable's ASCII bytes, in sorted order so that each one's
            // position is its id.
            out.writeByte(s.length());
            out.write(s.getBytes(StandardCharsets.US_ASCII));
        }
        out.writeInt(nText);
        // nText + 1 char offsets, so text i spans from offset i to offset i + 1; writeChars stores
        // two bytes per char.
        int off = 0;
        for (String text : texts.keySet()) {
            out.writeInt(off);
            off += text.length();
        }
        out.writeInt(off);
        for (String text : texts.keySet()) out.writeChars(text);
        out.writeInt(words.size());
        for (String[] w : words) out.writeInt(texts.get(w[0]));
        // The cost is −ln(count / total): a count of 100 out of 1000 gives ln 10 ≈ 2.303.
        for (String[] w : words) out.writeFloat((float) -Math.log(Integer.parseInt(w[2]) / total));
        out.writeInt(children.size());
        int start = 0;
        // Per node, the start of its children plus a final total. Then every node's syllable ids
        // as shorts, ascending from the TreeMap, and the matching child node numbers in the same
        // order.
        for (TreeMap<Integer, Integer> c : children) {
            out.writeInt(start);
            start += c.size();
        }
        out.writeInt(start);
        for (TreeMap<Integer, Integer> c : children) for (int s : c.keySet()) out.writeShort(s);
        for (TreeMap<Integer, Integer> c : children) for (int n : c.values()) out.writeInt(n);
        start = 0;
        // Per node, the start of its word entries plus a total, then the entry indexes.
        for (List<Integer> w : nodeWords) {
            out.writeInt(start);
            start += w.size();
        }
        out.writeInt(start);
        for (List<Integer> w : nodeWords) for (int e : w) out.writeInt(e);
        out.writeInt(pairCount.size());
        // Keys ascending from the TreeMap, then the counts in the same order.
        for (long key : pairCount.keySet()) out.writeLong(key);
        for (int count : pairCount.values()) out.writeInt(count);
        // Both arrays have nText + 1 slots, the last one for the "^" context.
        for (int t : ctxTotal) out.writeInt(t);
        for (int t : ctxTypes) out.writeInt(t);
        out.flush();
        return bytes.toByteArray();
    }
}
