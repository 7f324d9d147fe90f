/*
 * Converts pinyin letters or phone-keypad digits into ranked Chinese text candidates. The
 * constructor reads one binary model: syllables, a text table, word entries with unigram costs, a
 * syllable trie whose nodes list the entries spelled by the path to them, sorted bigram keys with
 * counts, and an optional word-class section. convert normalizes the input, lists the syllable
 * transitions at each position, walks the trie to collect word edges, and runs a beam search
 * scored by lmCost and endCost. It then returns the best sentence, followed by single words that
 * start the input. curLetters is set only while convert runs, because walk reads it.
 */
package org.selrira.zh;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.selrira.cjk.ConversionEngine;

/**
 * 汉语拼音引擎。把拼音字母（或数字键码）输入切分为词条，在音节树词典上用
 * beam 搜索配合二元语言模型选出首选整句，并给出以开头词条为单位的其余候选。
 */
public final class ZhPinyinEngine implements ConversionEngine {

    /** 数据文件头 "RBZ1"。 */
    public static final int MAGIC = 0x52425A31;

    /**
     * Maps each letter to its keypad digit by the index c - 'a'; for example "zhong" becomes
     * "94664".
     */
    private static final String PAD = "22233344455566677778889999";
    /**
     * Used only for ABBREV transitions, where the typed letters are an initial but not a complete
     * syllable.
     */
    private static final Set<String> INITIALS = new HashSet<>(Arrays.asList(
        "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x",
        "zh", "ch", "sh", "r", "z", "c", "s", "y", "w"));

    /** 切分转移类型：全拼音节、末尾未完音节、声母缩写、键码音节、末尾未完键码。 */
    private static final int FULL = 0, PARTIAL = 1, ABBREV = 2, KEYS = 3, KEYS_PARTIAL = 4;
    /**
     * Baseline end-of-sentence probability; endCost is measured against -log(END_P), so a context
     * with no data costs 0 at the end.
     */
    private static final double END_P = 0.15;

    /**
     * maxWordSyllables limits how deep walk goes in the trie; maxEdgesPerStart limits how many
     * word edges are kept for each start position.
     */
    public int maxWordSyllables = 8, maxEdgesPerStart = 150;
    /** 句末代价的权重；0 = 不计句末代价。 */
    public double endWeight = 2.0;

    /**
     * sylPrefix holds every non-empty prefix of every syllable, the full spelling included;
     * codePrefix does the same for digit codes.
     */
    private final Map<String, Integer> sylId = new HashMap<>();
    private final Set<String> sylPrefix = new HashSet<>();
    private final Set<String> codeSet = new HashSet<>(), codePrefix = new HashSet<>();
    /**
     * byCodePrefix and byLetterPrefix hold only proper prefixes; every id list is in ascending
     * order because it is built in id order, which follow relies on for binary search.
     */
    private final Map<String, int[]> byCode = new HashMap<>(), byCodePrefix = new HashMap<>(), byLetterPrefix = new HashMap<>();
    private final Map<String, Integer> textIdx = new HashMap<>();

    /**
     * Text i occupies textChars from textOff[i] up to textOff[i+1]; text id nText stands for
     * sentence start in contexts and for sentence end in bigram keys.
     */
    private final String[] syl;
    private String[] sylCode;
    private final int nText;
    private final int[] textOff;
    private final char[] textChars;
    private int maxTextLen;
    private final int[] entryText;
    /**
     * Entry costs are negative log probabilities, so exp(-cost) gives the unigram probability.
     */
    private final float[] entryCost;
    /**
     * The children of node n are stored in slots childStart[n] to childStart[n+1]-1, with childSyl
     * ascending, which child() needs for its binary search.
     */
    private final int[] childStart;
    private final short[] childSyl;
    private final int[] childNode, parentNode;
    private final short[] parentSyl;
    private final int[] wordStart, nodeWords;
    /**
     * Sorted keys of the form ctx*(nText+1)+next, looked up with binary search; ctxTotal and
     * ctxTypes give the total count and the number of distinct followers for each context.
     */
    private final long[] pairKey;
    private final int[] pairCount, ctxTotal, ctxTypes;
    /**
     * Zero turns the class model off, and every lmCost branch that uses it checks this first.
     */
    public double classMix = 0.0;
    public float discount, mix, abbrevPenalty, partialPenalty;
    public int beam;

    // 可选的词类模型：词→类，以及上下文→下一个类的分布。
    private byte[] textClass;
    /**
     * classUni[c] is the summed unigram probability of the entries in class c, and divides the
     * class prediction among the words of that class.
     */
    private double[] classUni;
    private float[][] nextClass;

    private String curLetters;  // convert() 期间的规范化字母串。

    public boolean allowAbbrev = true;  // 允许只输入声母的缩写。

    /**
     * The reads must follow the file layout exactly; the header must match MAGIC and version 1.
     */
    public ZhPinyinEngine(ByteBuffer bb) {
        if (bb.getInt() != MAGIC || bb.getInt() != 1) throw new IllegalArgumentException("not RBZ1");
        discount = bb.getFloat(); mix = bb.getFloat(); abbrevPenalty = bb.getFloat(); partialPenalty = bb.getFloat();
        beam = bb.getInt();
        int nSyl = bb.getInt();
        syl = new String[nSyl];
        for (int i = 0; i < nSyl; i++) {
            // Each syllable is preceded by a one-byte length and stored as ASCII.
            byte[] s = new byte[bb.get()];
            bb.get(s);
            syl[i] = new String(s, StandardCharsets.US_ASCII);
            sylId.put(syl[i], i);
            for (int k = 1; k <= syl[i].length(); k++) sylPrefix.add(syl[i].substring(0, k));
        }
        sylCode = new String[nSyl];
        for (int i = 0; i < nSyl; i++) {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < syl[i].length(); k++) sb.append(PAD.charAt(syl[i].charAt(k) - 'a'));
            sylCode[i] = sb.toString();
            codeSet.add(sylCode[i]);
            for (int k = 1; k <= sylCode[i].length(); k++) codePrefix.add(sylCode[i].substring(0, k));
        }
        Map<String, List<Integer>> bc = new HashMap<>(), bcp = new HashMap<>(), blp = new HashMap<>();
        for (int i = 0; i < nSyl; i++) {
            bc.computeIfAbsent(sylCode[i], k -> new ArrayList<>()).add(i);
            // Proper prefixes only, so for "zhong" these are "z", "zh", "zho" and "zhon"; a full
            // spelling is found through sylId or byCode instead.
            for (int k = 1; k < syl[i].length(); k++) {
                bcp.computeIfAbsent(sylCode[i].substring(0, k), j -> new ArrayList<>()).add(i);
                blp.computeIfAbsent(syl[i].substring(0, k), j -> new ArrayList<>()).add(i);
            }
        }
        toArrays(bc, byCode); toArrays(bcp, byCodePrefix); toArrays(blp, byLetterPrefix);

        nText = bb.getInt();
        textOff = ints(bb, nText + 1);
        textChars = new char[textOff[nText]];
        // Characters are read as two-byte values in the buffer's current byte order.
        for (int i = 0; i < textChars.length; i++) textChars[i] = bb.getChar();
        for (int i = 0; i < nText; i++) {
            int len = textOff[i + 1] - textOff[i];
            // maxTextLen limits the suffix lengths that context() tries.
            maxTextLen = Math.max(maxTextLen, len);
            textIdx.put(new String(textChars, textOff[i], len), i);
        }
        int nEntry = bb.getInt();
        entryText = ints(bb, nEntry);
        entryCost = new float[nEntry];
        for (int i = 0; i < nEntry; i++) entryCost[i] = bb.getFloat();

        int nNode = bb.getInt();
        childStart = ints(bb, nNode + 1);
        childSyl = new short[childStart[nNode]];
        for (int i = 0; i < childSyl.length; i++) childSyl[i] = bb.getShort();
        childNode = ints(bb, childStart[nNode]);
        // Node 0 is the root, and its parent is -1, which stops the walk up in convert.
        parentNode = new int[nNode]; parentSyl = new short[nNode]; parentNode[0] = -1;
        for (int n = 0; n < nNode; n++)
            for (int ci = childStart[n]; ci < childStart[n + 1]; ci++) {
                // The parent links let convert rebuild a word's syllables from its trie node.
                parentNode[childNode[ci]] = n;
                parentSyl[childNode[ci]] = childSyl[ci];
            }
        wordStart = ints(bb, nNode + 1);
        nodeWords = ints(bb, wordStart[nNode]);

        int nPair = bb.getInt();
        pairKey = new long[nPair];
        for (int i = 0; i < nPair; i++) pairKey[i] = bb.getLong();
        pairCount = ints(bb, nPair);
        // These have nText+1 slots because context nText is sentence start.
        ctxTotal = ints(bb, nText + 1);
        ctxTypes = ints(bb, nText + 1);

        // 可选的词类部分，以 "RBC1" 标记开头。
        if (bb.remaining() < 12 || bb.getInt(bb.position()) != 0x52424331) return;
        bb.getInt();  // label
        classMix = bb.getFloat();
        int nFb = bb.getInt();
        textClass = new byte[nText + 1];
        // One class byte for each text; the extra slot nText, sentence start, stays at class 0.
        bb.get(textClass, 0, nText);
        classUni = new double[nFb];
        for (int i = 0; i < entryText.length; i++) classUni[textClass[entryText[i]]] += Math.exp(-entryCost[i]);
        nextClass = new float[nText + 1][];
        int nCtx = bb.getInt();
        for (int c = 0; c < nCtx; c++) {
            int ctx = bb.getInt();
            float[] row = new float[nFb];
            for (int k = 0; k < nFb; k++)
                row[k] = (bb.getShort() & 0xFFFF) / 65535f;
            if (ctx >= 0 && ctx <= nText) nextClass[ctx] = row;   // 越界的上下文忽略
        }
    }

    private static void toArrays(Map<String, List<Integer>> m, Map<String, int[]> dst) {
        for (Map.Entry<String, List<Integer>> e : m.entrySet()) {
            int[] a = new int[e.getValue().size()];
            for (int i = 0; i < a.length; i++) a[i] = e.getValue().get(i);
            dst.put(e.getKey(), a);
        }
    }

    private static int[] ints(ByteBuffer bb, int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = bb.getInt();
        return a;
    }

    /**
     * Takes a text id; callers pass entryText[entry].
     */
    private String text(int entry) {
        return new String(textChars, textOff[entry], textOff[entry + 1] - textOff[entry]);
    }

    @Override public String languageTag() { return "zh-Hans"; }

    /**
     * 设置词类模型：textToClass 为词→类，classTrans 为上下文词（"&lt;s&gt;" 表示句首）→
     * 下一个类的概率，mixW 为词类模型的插值权重。未标注的词归入类 "X"。
     */
    public void setClassModel(Map<String, String> textToClass, Map<String, Map<String, Double>> classTrans, double mixW) {
        // Class ids are given in the order classes are first met across text ids, and they replace
        // any class model that was loaded.
        Map<String, Integer> fb = new HashMap<>();
        textClass = new byte[nText + 1];
        for (int i = 0; i < nText; i++) {
            String c = textToClass.get(text(i));
            if (c == null) c = "X";
            Integer id = fb.get(c);
            if (id == null) fb.put(c, id = fb.size());
            textClass[i] = (byte)(int)id;
        }
        classUni = new double[fb.size()];
        for (int i = 0; i < entryText.length; i++) classUni[textClass[entryText[i]]] += Math.exp(-entryCost[i]);
        nextClass = new float[nText + 1][];
        for (Map.Entry<String, Map<String, Double>> e : classTrans.entrySet()) {
            // Contexts that are neither "<s>" nor a known text are skipped, and targets with
            // unknown class names stay at 0.
            Integer ctx = e.getKey().equals("<s>") ? Integer.valueOf(nText) : textIdx.get(e.getKey());
            if (ctx == null) continue;
            float[] row = new float[fb.size()];
            for (Map.Entry<String, Double> t : e.getValue().entrySet()) {
                Integer tc = fb.get(t.getKey());
                if (tc != null) row[tc] = (float) (double)t.getValue();
            }
            nextClass[ctx] = row;
        }
        classMix = mixW;
    }

    /** 绝对折扣的二元模型，与一元概率（及可选的词类模型）插值，返回负对数概率。 */
    private double lmCost(int ctx, int entry) {
        // Unigram probability of the entry, used both for backoff and as the weight inside a
        // class.
        double cont = Math.exp(-entryCost[entry]);
        if (pairKey.length == 0 || ctx < 0 || ctxTotal[ctx] == 0) {
            // 上下文没有二元数据时，只用词类模型与一元概率插值。
            if (classMix > 0 && ctx >= 0 && nextClass != null && nextClass[ctx] != null) {
                int ce = textClass[entryText[entry]];
                // P(class | ctx) times the word's share of its class, i.e. cont / classUni.
                double cm = nextClass[ctx][ce] * cont / classUni[ce];
                return -Math.log((1 - classMix) * cont + classMix * cm);
            }
            return entryCost[entry];
        }
        // The same key layout as pairKey, so a missing bigram gives a negative pos and counts as
        // 0.
        long key = (long)ctx * (nText + 1) + entryText[entry];
        int pos = Arrays.binarySearch(pairKey, key);
        // Absolute discounting: with count 5, discount 0.5, total 20, types 4 and cont 0.01, p =
        // 4.5/20 + 0.5*4/20*0.01 = 0.226.
        double p = Math.max((pos >= 0 ? pairCount[pos] : 0.0) - discount, 0.0) / ctxTotal[ctx] + discount * ctxTypes[ctx] / (double)ctxTotal[ctx] * cont;
        // The weights are mix for the bigram, classMix for the class model and the rest for the
        // unigram.
        double w1 = 1 - mix;
        double q = mix * p;
        if (classMix > 0 && nextClass != null && nextClass[ctx] != null) {
            int ce = textClass[entryText[entry]];
            double cm = nextClass[ctx][ce] * cont / classUni[ce];
            q += classMix * cm;
            w1 -= classMix;
        }
        return -Math.log(q + w1 * cont);
    }

    private double endCost(int ctx) {
        // Sentence start and contexts with no data give neutral 0.
        if (pairKey.length == 0 || ctx < 0 || ctx >= nText || ctxTotal[ctx] == 0) return 0;  // 无数据 = 中性
        // Next id nText marks the end of the sentence in bigram keys.
        long key = (long)ctx * (nText + 1) + nText;
        int pos = Arrays.binarySearch(pairKey, key);
        double p = Math.max((pos >= 0 ? pairCount[pos] : 0.0) - discount, 0.0) / ctxTotal[ctx] + discount * ctxTypes[ctx] / (double)ctxTotal[ctx] * END_P;
        // The result is negative when ending after ctx is more likely than END_P.
        double cont = -Math.log(mix * p + (1 - mix) * END_P), b0 = -Math.log(END_P);
        return cont - b0;
    }

    private int context(CharSequence left) {
        if (left == null || left.length() == 0) return nText;  // 句首哨兵
        String s = left.toString();
        char c = s.charAt(s.length() - 1);
        // The range 0x3400 to 0x9FFF covers CJK ideographs; any other last character starts a new
        // sentence.
        if (c < 0x3400 || c > 0x9FFF) return nText;  // 非 CJK 结尾视为句首
        // Tries the longest suffix first and returns the first one that is a known text; -1 means
        // a CJK suffix matched no text, so lmCost falls back to the unigram cost.
        for (int len = Math.min(maxTextLen, s.length()); len >= 1; len--) {
            Integer id = textIdx.get(s.substring(s.length() - len));
            if (id != null) return id;
        }
        return -1;
    }

    /** 音节 syl 对应的子节点；-1 = 没有此分支。 */
    private int child(int node, int syl) {
        // Binary search within this node's sorted slice of childSyl.
        int lo = childStart[node], hi = childStart[node + 1] - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1, s = childSyl[mid];
            if (s == syl) return childNode[mid];
            if (s < syl) lo = mid + 1; else hi = mid - 1;
        }
        return -1;
    }

    private static final class Edge {
        /**
         * start and end are positions in the normalized letters; pen is the summed partial and
         * abbreviation penalty; node is the trie node reached, used to rebuild the reading.
         */
        final int start, end, entry, node;
        final double pen;
        Edge(int s, int e, int entry, double pen, int node) { start = s; end = e; this.entry = entry; this.pen = pen; this.node = node; }
    }

    /**
     * Depth-first search from a trie node, consuming the transitions that start at pos. Every
     * entry at a node reached after at least one syllable becomes an edge from start to pos.
     */
    private void walk(int node, int start, int pos, int wsyl, double pen, int[][][] trans, Map<Long, Edge> edges) {
        if (wsyl > 0)
            for (int i = wordStart[node]; i < wordStart[node + 1]; i++) {
                int entry = nodeWords[i];
                // The key combines text id and end position, so entries with the same text over
                // the same span collapse into the one with the lowest entryCost+pen; it needs pos
                // < 4096.
                long key = (long)entryText[entry] * 4096 + pos;
                Edge old = edges.get(key);
                double cost = entryCost[entry] + pen;
                if (old == null || cost < entryCost[old.entry] + old.pen)
                    edges.put(key, new Edge(start, pos, entry, pen, node));
            }
        if (wsyl >= maxWordSyllables) return;
        for (int[] t : trans[pos]) {
            int end = t[0], kind = t[1], syl = t[2];
            if (kind == FULL) {
                int n = child(node, syl);
                if (n >= 0) walk(n, start, end, wsyl + 1, pen, trans, edges);
                continue;
            }
            if (kind == KEYS || kind == KEYS_PARTIAL) {
                // Digit runs look up syllables by exact code, or by code prefix for an unfinished
                // code at the end, which adds partialPenalty.
                String k = curLetters.substring(pos, end);
                follow(node, start, end, wsyl, pen + (kind == KEYS ? 0 : partialPenalty),
                    (kind == KEYS ? byCode : byCodePrefix).get(k), trans, edges);
                continue;
            }
            // PARTIAL and ABBREV both expand to every syllable with these letters as a proper
            // prefix.
            String l = curLetters.substring(pos, end);
            follow(node, start, end, wsyl, pen + (kind == PARTIAL ? partialPenalty : abbrevPenalty),
                byLetterPrefix.get(l), trans, edges);
        }
    }

    /**
     * A null list means no syllable fits.
     */
    private void follow(int node, int start, int end, int wsyl, double pen, int[] syls, int[][][] trans, Map<Long, Edge> edges) {
        if (syls == null) return;
        // Loops over the smaller side: a child lookup for each candidate, or a scan of the
        // children with binary search in the ascending syls.
        if (syls.length <= childStart[node + 1] - childStart[node]) {
            for (int s : syls) {
                int n = child(node, s);
                if (n >= 0) walk(n, start, end, wsyl + 1, pen, trans, edges);
            }
        } else {
            for (int ci = childStart[node]; ci < childStart[node + 1]; ci++)
                if (Arrays.binarySearch(syls, childSyl[ci]) >= 0)
                    walk(childNode[ci], start, end, wsyl + 1, pen, trans, edges);
        }
    }

    private static final class State {
        /**
         * ctx is the text id of the last word, or the start context for the root state.
         */
        final double cost;
        final int ctx;
        final State back;
        final Edge edge;
        State(double c, int x, State b, Edge e) { cost = c; ctx = x; back = b; edge = e; }
    }

    @Override
    public List<Candidate> convert(CharSequence input, CharSequence left, int limit) {
        // Lowercases the input, keeps only a–z and 2–9, records apostrophes by normalized index,
        // and maps each kept letter back to its input index.
        StringBuilder sb = new StringBuilder();
        List<Integer> map = new ArrayList<>();    // 规范化字母下标 → 输入下标
        List<Integer> apos = new ArrayList<>();   // 撇号位置（按规范化字母下标）
        for (int i = 0; i < input.length(); i++) {
            char c = Character.toLowerCase(input.charAt(i));
            if (c == '\'') { apos.add(sb.length()); continue; }
            if ((c >= 'a' && c <= 'z') || (c >= '2' && c <= '9')) { sb.append(c); map.add(i); }
        }
        // Rewrites "ue" after l or n as "ve", e.g. "lue" to "lve"; the length is unchanged, so map
        // stays valid.
        for (int p = sb.indexOf("ue"); p > 0; p = sb.indexOf("ue", p + 1))
            if (sb.charAt(p - 1) == 'l' || sb.charAt(p - 1) == 'n') sb.setCharAt(p, 'v');
        String letters = sb.toString();
        int length = letters.length();
        List<Candidate> outCands = new ArrayList<>();
        if (length == 0 || length >= 4096) return outCands;  // 边的键按 4096 编码位置
        // noPartial[p] marks a letter that comes right after an apostrophe.
        boolean[] noPartial = new boolean[length + 1];   // 音节不能跨越撇号
        for (int p : apos) noPartial[p] = true;
        curLetters = letters;
        int[][][] trans = new int[length + 1][][];
        for (int pos = 0; pos <= length; pos++) {
            List<int[]> list = new ArrayList<>();
            for (int ln = 1; ln <= 6; ln++) {
                int end = pos + ln;
                // Stops once the substring would cross an apostrophe: for "xi'an" it gives "xi",
                // then "a" and "an" from position 2.
                if (end > length || (ln > 1 && noPartial[end - 1])) break;
                String sub = letters.substring(pos, end);
                // A leading digit sends the substring through the code sets, and a letter mixed
                // into digits fails codePrefix; each transition is {end, kind, syllable id or -1}.
                if (sub.charAt(0) <= '9') {
                    if (!codePrefix.contains(sub)) break;
                    if (codeSet.contains(sub)) list.add(new int[]{end, KEYS, -1});
                    if (end == length) list.add(new int[]{end, KEYS_PARTIAL, -1});
                    continue;
                }
                if (!sylPrefix.contains(sub)) break;
                Integer syl = sylId.get(sub);
                if (syl != null) list.add(new int[]{end, FULL, syl});
                // PARTIAL is allowed only at the end of the input, and ABBREV only before the end
                // and only for a bare initial.
                if (end == length) list.add(new int[]{end, PARTIAL, -1});
                else if (syl == null && allowAbbrev && INITIALS.contains(sub)) list.add(new int[]{end, ABBREV, -1});
            }
            trans[pos] = list.toArray(new int[0][]);
        }
        List<Edge>[] edges = new List[length + 1];
        for (int s = 0; s < length; s++) {
            Map<Long, Edge> m = new HashMap<>();
            // Starts each walk at the root with no syllables consumed.
            walk(0, s, s, 0, 0, trans, m);
            List<Edge> ls = new ArrayList<>(m.values());
            // 每个起点只保留代价最低的若干条边。
            if (ls.size() > maxEdgesPerStart) {
                // Keeps the edges with the lowest unigram cost plus penalty.
                ls.sort((a, b) -> Double.compare(entryCost[a.entry] + a.pen, entryCost[b.entry] + b.pen));
                ls = new ArrayList<>(ls.subList(0, maxEdgesPerStart));
            }
            edges[s] = ls;
        }
        edges[length] = Collections.emptyList();

        // bound[s] ignores bigrams and stays infinite where no edge path reaches the end; it is
        // used only to rank the first-word candidates.
        double[] bound = new double[length + 1];   // 从该位置到末尾的最低一元代价
        Arrays.fill(bound, Double.POSITIVE_INFINITY);
        bound[length] = 0;
        for (int s = length - 1; s >= 0; s--)
            for (Edge e : edges[s])
                bound[s] = Math.min(bound[s], entryCost[e.entry] + e.pen + bound[e.end]);

        int startCtx = context(left);
        List<State>[] beams = new List[length + 1];   // 每个位置按上下文文本 id 保存的状态
        for (int s = 0; s <= length; s++) beams[s] = new ArrayList<>();
        beams[0].add(new State(0, startCtx, null, null));
        // Edges always end after they start, so each position is complete before it is expanded in
        // ascending order.
        for (int s = 0; s < length; s++) {
            if (beams[s].isEmpty()) continue;
            beams[s].sort((a, b) -> Double.compare(a.cost, b.cost));
            // Only the cheapest beam states are extended, and each target position keeps one state
            // per context text id, the cheapest.
            int width = Math.min(beam, beams[s].size());
            for (Edge e : edges[s]) {
                int target = entryText[e.entry];
                for (int bi = 0; bi < width; bi++) {
                    State bs = beams[s].get(bi);
                    double nc = bs.cost + e.pen + lmCost(bs.ctx, e.entry);
                    List<State> dst = beams[e.end];
                    int f = 0;
                    while (f < dst.size() && dst.get(f).ctx != target) f++;
                    if (f == dst.size()) dst.add(new State(nc, target, bs, e));
                    else if (nc < dst.get(f).cost) dst.set(f, new State(nc, target, bs, e));
                }
            }
        }
        State front = null;
        double frontCost = 0;
        for (State st : beams[length]) {
            // Adds the weighted end cost, so the ranking depends on how likely the last word is to
            // end a sentence.
            double c = st.cost + (endWeight > 0 ? endWeight * endCost(st.ctx) : 0);
            if (front == null || c < frontCost) { front = st; frontCost = c; }
        }
        Set<String> seen = new HashSet<>();
        if (front != null) {
            StringBuilder tb = new StringBuilder(), sb2 = new StringBuilder();
            // Walks the back pointers from the end; the front word is prepended each time.
            for (State st = front; st.edge != null; st = st.back) {
                tb.insert(0, text(entryText[st.edge.entry]));
                StringBuilder one = new StringBuilder();
                // Climbs the trie from the edge's node, joining syllables with apostrophes, so an
                // edge spelling xi then an gives "xi'an"; words are joined the same way.
                for (int n = st.edge.node; parentNode[n] >= 0; n = parentNode[n])
                    one.insert(0, syl[parentSyl[n]] + (one.length() > 0 ? "'" : ""));
                sb2.insert(0, one + (sb2.length() > 0 ? "'" : ""));
            }
            outCands.add(new Candidate(tb.toString(), input.length(), true, sb2.toString()));
            // The key is text plus end position, which blocks a later single-word candidate
            // identical to the whole sentence.
            seen.add(tb + "@" + length);
        }
        // 其余候选：从开头出发的单个词条，按估计总代价排序。
        Map<Edge, Double> first = new HashMap<>();
        // Ranks each first word by its context cost plus the cheapest unigram path over the rest
        // of the input.
        for (Edge e : edges[0]) first.put(e, e.pen + lmCost(startCtx, e.entry) + bound[e.end]);
        List<Edge> order = new ArrayList<>(edges[0]);
        order.sort((a, b) -> Double.compare(first.get(a), first.get(b)));
        for (Edge e : order) {
            if (outCands.size() >= limit) break;
            String text = text(entryText[e.entry]);
            if (!seen.add(text + "@" + e.end)) continue;
            // A word that stops short consumes input up to the next kept letter, including any
            // apostrophe before that letter.
            int sourceEnd = e.end == length ? input.length() : map.get(e.end);
            outCands.add(new Candidate(text, sourceEnd, e.end == length));
        }
        // Clears the letters that walk used.
        curLetters = null;
        return outCands;
    }

    /**
     * 取输入开头的数字键码，按码长从长到短匹配音节；同码音节按其单字词条代价升序。
     * 最多返回 limit 个音节。
     */
    public List<String> leadingSyllables(CharSequence keys, int limit) {
        // Reads digits only up to the first non-digit character.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c < '2' || c > '9') break;
            sb.append(c);
        }
        List<Integer> ids = new ArrayList<>();
        // Longest codes first, up to 6 digits, so for "946" the syllables of "946" come before
        // those of "94" and "9".
        for (int ln = Math.min(6, sb.length()); ln >= 1; ln--) {
            int[] a = byCode.get(sb.substring(0, ln));
            if (a == null) continue;
            List<Integer> ord = new ArrayList<>();
            for (int x : a) ord.add(x);
            ord.sort((x, y) -> Double.compare(sylCost(x), sylCost(y)));
            ids.addAll(ord);
        }
        List<String> outSyls = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, ids.size()); i++) outSyls.add(syl[ids.get(i)]);
        return outSyls;
    }

    @Override
    public List<Candidate> readingChoices(CharSequence keys, int limit) {
        List<Candidate> outCands = new ArrayList<>();
        for (String ch : leadingSyllables(keys, limit))
            outCands.add(new Candidate(ch, ch.length(), false));
        return outCands;
    }

    private double sylCost(int syl) {
        // Uses the cost of the first entry listed at the syllable's root child, or 99 when there
        // is none.
        int n = child(0, syl);
        if (n < 0 || wordStart[n] == wordStart[n + 1]) return 99;
        return entryCost[nodeWords[wordStart[n]]];
    }

    /** 根据左侧上下文预测后续词，按二元计数降序。 */
    @Override
    public List<String> predictNext(CharSequence left, int limit) {
        List<String> outSyls = new ArrayList<>();
        int ctx = context(left);
        // Empty left text and contexts not found give no predictions.
        if (ctx < 0 || pairKey.length == 0 || left == null || left.length() == 0) return outSyls;
        long lo = (long)ctx * (nText + 1), hi = (long)(ctx + 1) * (nText + 1);
        // 该上下文的键位于 [lo, hi) 区间。
        int pos = Arrays.binarySearch(pairKey, lo);
        if (pos < 0) pos = -pos - 1;
        List<long[]> rows = new ArrayList<>();
        for (int i = pos; i < pairKey.length && pairKey[i] < hi; i++)
            if (pairKey[i] - lo < nText) rows.add(new long[]{pairCount[i], pairKey[i] - lo});
        rows.sort((x, y) -> Long.compare((long)y[0], (long)x[0]));
        for (int i = 0; i < Math.min(limit, rows.size()); i++) outSyls.add(text((int)rows.get(i)[1]));
        return outSyls;
    }

    /**
     * convert clears curLetters before it returns, so there is no state to reset.
     */
    @Override
    public void reset() {
    }
}
