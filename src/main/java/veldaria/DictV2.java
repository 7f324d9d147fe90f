/*
 * Parses a memory-mapped binary dictionary. The constructor checks the signature and version,
 * reads the header's key/value strings and derives settings from them; the node trie starts right
 * after the header. Each node is decoded by read into a reusable Node, which records where the
 * node's children, shortcuts, bigram list and next sibling start. Lookups such as getWordId,
 * wordAt and forEachWord walk child arrays by following those positions. A word's identifier is
 * the byte position of its terminal node, and that same number keys bigram targets and the
 * optional ngram map.
 */
package veldaria;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only view of a binary dictionary (format version 2).
 */
public final class DictV2 {
    /**
     * Caps both the code points kept per node and the word length getWordId accepts; Node.cps is
     * sized by it.
     */
    static final int MAX_WORD_LENGTH = 48;
    static final int MAX_PROBABILITY = 255;
    /**
     * Bigram entries keep their probability in the low four bits of the entry's flag byte, so this
     * value also serves as that mask.
     */
    static final int MAX_BIGRAM_ENCODED_PROBABILITY = 15;
    static final int CODE_POINT_BEGINNING_OF_SENTENCE = 0x110000;
    /**
     * Ngram map values with this bit set are skipped by iterateNgrams.
     */
    static final int NGRAM_PLACEHOLDER = 0x10000;

    public static final int NOT_A_POS = -1;
    public static final int NOT_A_PROBABILITY = -1;
    public static final int NOT_A_WORD_ID = -1;

    public interface WordVisitor {
        void word(String word, int probability, int flags);
    }

    /**
     * Each row holds first letter, second letter and umlaut code point; digraphFor matches on the
     * third column and digraphCodePoint indexes the first two.
     */
    static final int[][] UMLAUT_DIGRAPHS = {
            {'a', 'e', 0xe4}, {'o', 'e', 0xf6}, {'u', 'e', 0xfc},
    };

    /**
     * Filled in place by the attributes methods, which reset every field before deciding anything.
     */
    static final class Attr {
        boolean notAWord;
        boolean offensive;
        int probability = NOT_A_PROBABILITY;
    }

    interface NgramVisitor {
        void entry(int probability, int pos);
    }

    /**
     * Bits of a node's leading flag byte; F_CHILDREN is a two-bit field giving the child offset
     * width: 0 means no children, 0x40 one byte, 0x80 two, 0xc0 three.
     */
    static final int F_OFFENSIVE = 0x01;
    static final int F_NOT_A_WORD = 0x02;
    static final int F_BIGRAMS = 0x04;
    static final int F_SHORTCUTS = 0x08;
    static final int F_TERMINAL = 0x10;
    static final int F_MULTI = 0x20;
    static final int F_CHILDREN = 0xc0;

    final ByteBuffer mBuf;
    final int mSize;
    /**
     * Position of the root child array, which equals the header size.
     */
    final int mRoot;
    final Map<String, String> mAttributes = new HashMap<>();
    /**
     * Maps keys of the form "id:prev1[:prev2[:prev3]]" to encoded probabilities; when null, only
     * the bigram lists stored inside nodes are used.
     */
    final Map<String, Integer> mNgrams;
    final int mVersion;
    final int mHeaderSize;
    final int mDictSize;
    final int[] mCodePointTable;
    final float mMultiWordCostMultiplier;
    final boolean mBoostExactMatches;
    final String mLocale;
    final boolean mGermanUmlaut;

    public DictV2(ByteBuffer buf) throws IOException {
        this(buf, null, -1);
    }

    DictV2(ByteBuffer buf, Map<String, Integer> ngrams, int dictSize) throws IOException {
        mBuf = buf;
        mSize = buf.limit();
        mNgrams = ngrams;
        // A negative size falls back to the buffer limit.
        mDictSize = dictSize >= 0 ? dictSize : mSize;
        // At least 12 fixed bytes are needed: the four-byte signature at 0, the version at 4 and
        // the four-byte header size at 8.
        if (mSize < 12 || u32(0) != 0x9bc13afeL) {
            throw new IOException("not a binary dictionary");
        }
        int version = u16(4);
        if (version != 2 && version != 201 && version != 202) {
            throw new IOException("dictionary format " + version + " is not format 2");
        }
        mVersion = version;
        mHeaderSize = (int) u32(8);
        // The one-element array is a cursor shared by both calls below; Java evaluates arguments
        // left to right, so the first call reads a key and the second its value.
        int[] cur = new int[]{12};
        while (cur[0] < mHeaderSize) {
            mAttributes.put(headerString(cur), headerString(cur));
        }
        String table = mAttributes.get("codePointTable");
        // Entries are indexed by byte value minus 0x20 in remapCodePoint.
        mCodePointTable = table == null ? null : table.codePoints().toArray();
        mRoot = mHeaderSize;
        int rate = 100;
        // A missing or unparsable rate keeps the default of 100.
        try {
            if (mAttributes.containsKey("MULTIPLE_WORDS_DEMOTION_RATE")) {
                rate = Integer.parseInt(mAttributes.get("MULTIPLE_WORDS_DEMOTION_RATE"));
            }
        } catch (NumberFormatException e) {
        }
        // Example: rate 50 gives 2.0 and rate 100 gives 1.0; zero or negative rates give a very
        // large multiplier instead of dividing by zero.
        mMultiWordCostMultiplier = rate <= 0 ? 10000000f : 100f / rate;
        // Exact-match boosting is turned off only when the attribute is exactly the string "1".
        mBoostExactMatches = !"1".equals(mAttributes.get("USES_FORGETTING_CURVE"));
        mLocale = mAttributes.containsKey("locale") ? mAttributes.get("locale") : "";
        int germanUmlaut = 0;
        try {
            if (mAttributes.containsKey("REQUIRES_GERMAN_UMLAUT_PROCESSING")) {
                germanUmlaut = Integer.parseInt(mAttributes.get("REQUIRES_GERMAN_UMLAUT_PROCESSING"));
            }
        } catch (NumberFormatException e) {
        }
        mGermanUmlaut = germanUmlaut != 0;
    }

    /**
     * The mapping stays valid after the channel and file are closed, as FileChannel.map
     * guarantees, so returning from inside try-with-resources is fine.
     */
    public static DictV2 open(String path, long offset, long length) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r");
             FileChannel channel = file.getChannel()) {
            return new DictV2(channel.map(FileChannel.MapMode.READ_ONLY, offset, length));
        }
    }

    int u8(int locus) {
        return mBuf.get(locus) & 0xff;
    }

    /**
     * All multi-byte readers are big-endian; u32 returns a long so values up to 0xffffffff stay
     * positive.
     */
    int u16(int locus) {
        return (u8(locus) << 8) | u8(locus + 1);
    }

    int u24(int locus) {
        return (u8(locus) << 16) | (u8(locus + 1) << 8) | u8(locus + 2);
    }

    long u32(int locus) {
        return (((long) u16(locus)) << 16) | u16(locus + 2);
    }

    /**
     * 0x1f ends the string, any other byte below 0x20 starts a three-byte code point, and bytes
     * from 0x20 up are code points themselves; the cursor is left just past the terminator.
     */
    private String headerString(int[] cur) {
        StringBuilder builder = new StringBuilder();
        while (true) {
            int value = u8(cur[0]);
            if (value == 0x1f) {
                cur[0]++;
                break;
            } else if (value < 0x20) {
                builder.appendCodePoint(u24(cur[0]));
                cur[0] += 3;
            } else {
                builder.appendCodePoint(value);
                cur[0]++;
            }
        }
        return builder.toString();
    }

    /**
     * Only bytes of 0x20 or more reach here, so the index is never negative. Bytes past the
     * table's end pass through unchanged: with a five-entry table, 0x22 maps to entry 2 and 0x30
     * stays 0x30.
     */
    private int remapCodePoint(int code) {
        if (mCodePointTable != null && code - 0x20 < mCodePointTable.length) {
            return mCodePointTable[code - 0x20];
        }
        return code;
    }

    /**
     * Counts below 0x80 take one byte; otherwise the low seven bits become the high byte of a
     * two-byte count. Example: bytes 0x81 0x05 give 0x105 = 261. The cursor is left past what was
     * read.
     */
    int arraySize(int[] locus) {
        int value = u8(locus[0]++);
        if (value < 0x80) {
            return value;
        }
        return (value & 0x7f) << 8 ^ u8(locus[0]++);
    }

    /**
     * Node layout is: flag byte, characters, optional probability byte, optional child offset,
     * optional shortcut block, optional bigram list. The next sibling begins where these end, so
     * every field must be consumed in this order.
     */
    void read(int locus, Node node) {
        node.pos = locus;
        int cursor = locus + 1;
        int flags = u8(locus);
        node.flags = flags;
        int count = 0;
        // Characters run until 0x1f. Any past MAX_WORD_LENGTH are still consumed but dropped, so
        // the cursor still lands on the next field.
        if ((flags & F_MULTI) != 0) {
            for (; ; ) {
                int code = u8(cursor);
                if (code == 0x1f) {
                    cursor++;
                    break;
                }
                int codePoint;
                if (code < 0x20) {
                    codePoint = u24(cursor);
                    cursor += 3;
                } else {
                    codePoint = remapCodePoint(code);
                    cursor++;
                }
                if (count < MAX_WORD_LENGTH) {
                    node.cps[count] = codePoint;
                    count++;
                }
            }
        } else {
            // A single-character node has no terminator: its character takes one byte, or three
            // when the first byte is below 0x20.
            int code = u8(cursor);
            if (code < 0x20) {
                node.cps[0] = u24(cursor);
                cursor = locus + 4;
            } else {
                node.cps[0] = remapCodePoint(code);
                cursor = locus + 2;
            }
            count = 1;
        }
        node.count = count;
        int probability = NOT_A_PROBABILITY;
        if ((flags & F_TERMINAL) != 0) {
            probability = u8(cursor++);
        }
        node.probability = probability;
        // Child offsets are relative to the offset field's own position. Example: a one-byte
        // offset of 7 stored at position 100 puts the child array at 107.
        switch (flags & F_CHILDREN) {
            case 0xc0:
                node.children = cursor + u24(cursor);
                cursor += 3;
                break;
            case 0x80:
                node.children = cursor + u16(cursor);
                cursor += 2;
                break;
            case 0x40:
                node.children = cursor + u8(cursor);
                cursor += 1;
                break;
            default:
                node.children = -1;
                break;
        }
        node.shortcuts = -1;
        // The shortcut block is skipped by the 16-bit value stored at its start.
        if ((flags & F_SHORTCUTS) != 0) {
            node.shortcuts = cursor;
            cursor += u16(cursor);
        }
        node.bigrams = -1;
        if ((flags & F_BIGRAMS) != 0) {
            node.bigrams = cursor;
            cursor = skipBigrams(cursor);
        }
        node.sibling = cursor;
    }

    /**
     * Each bigram entry is a flag byte followed by an address of addrSize bytes; bit 0x80 in the
     * flag byte means another entry follows.
     */
    int skipBigrams(int locus) {
        int code;
        do {
            code = u8(locus++);
            locus += addrSize(code);
        } while ((code & 0x80) != 0);
        return locus;
    }

    /**
     * Descends from the root, matching node characters against the word. The search takes the
     * first sibling whose first character matches, so a mismatch in that node's later characters
     * fails the lookup at once. The id returned is the position of the terminal node where the
     * word ends.
     */
    public int getWordId(int[] codePoints, int length, boolean lowercase) {
        if (length <= 0 || length > MAX_WORD_LENGTH) {
            return NOT_A_WORD_ID;
        }
        int[] word = new int[length];
        for (int i = 0; i < length; i++) {
            word[i] = lowercase ? JChars.toLower(codePoints[i]) : codePoints[i];
        }
        Node node = new Node();
        int node2 = mRoot;
        int position = 0;
        outer:
        for (; ; ) {
            int[] cursor = {node2};
            int nChildren = arraySize(cursor);
            int pos = cursor[0];
            while (nChildren-- > 0) {
                read(pos, node);
                // The length check keeps word[position + i] within range in the loop below.
                if (node.count + position <= length && node.cps[0] == word[position]) {
                    for (int i = 1; i < node.count; i++) {
                        if (node.cps[i] != word[position + i]) {
                            return NOT_A_WORD_ID;
                        }
                    }
                    // The word is used up at this node, so the lookup succeeds only if the node
                    // ends a word.
                    if (node.count + position == length) {
                        return node.terminal() ? node.pos : NOT_A_WORD_ID;
                    }
                    if (node.children == -1) {
                        return NOT_A_WORD_ID;
                    }
                    position += node.count;
                    node2 = node.children;
                    continue outer;
                }
                pos = node.sibling;
            }
            return NOT_A_WORD_ID;
        }
    }

    public int getWordId(String word, boolean lowercase) {
        int[] codePoints = word.codePoints().toArray();
        return getWordId(codePoints, codePoints.length, lowercase);
    }

    /**
     * Returns -1 when src is -1, has no bigram list, or no entry targets dst; otherwise returns
     * the matching entry's four-bit probability.
     */
    int rawBigram(int src, int dst) {
        if (src == -1) {
            return -1;
        }
        Node node = new Node();
        read(src, node);
        if (node.bigrams == -1) {
            return -1;
        }
        int i = node.bigrams;
        int code;
        do {
            code = u8(i++);
            int addr = 0;
            switch (addrSize(code)) {
                case 1:
                    addr = u8(i);
                    break;
                case 2:
                    addr = u16(i);
                    break;
                case 3:
                    addr = u24(i);
                    break;
            }
            // Offsets are relative to the address field; 0x40 marks a backward offset.
            int bigramPos;
            if (addr == 0) {
                bigramPos = -1;
            } else {
                bigramPos = (code & 0x40) != 0 ? i - addr : i + addr;
            }
            i += addrSize(code);
            if (bigramPos == dst) {
                return code & MAX_BIGRAM_ENCODED_PROBABILITY;
            }
        } while ((code & 0x80) != 0);
        return -1;
    }

    /**
     * The bigram boost applies only when prev is given, the word is not marked not-a-word, and
     * prev's list contains pos. Otherwise combine is called with -1, which returns the unigram
     * probability unchanged.
     */
    void attributes(int prev, int pos, Attr attr) {
        attr.probability = NOT_A_PROBABILITY;
        attr.notAWord = false;
        attr.offensive = false;
        if (pos == -1) {
            return;
        }
        Node node = new Node();
        read(pos, node);
        attr.notAWord = node.notAWord();
        attr.offensive = node.offensive();
        if (prev != -1 && !node.notAWord()) {
            int bigram = rawBigram(prev, pos);
            if (bigram != -1) {
                attr.probability = combine(node.probability, bigram);
                return;
            }
        }
        attr.probability = combine(node.probability, -1);
    }

    /**
     * The context depth counts leading present ids, so prev2 matters only if prev1 is present. The
     * longest key is tried first, then shorter ones, then the node's own probability. Example:
     * prev1=40 and prev2=-1 give depth 1 and the key "this:40".
     */
    void attributes(int prev1, int prev2, int prev3, int this_, Attr attr) {
        if (mNgrams == null) {
            attributes(prev1, this_, attr);
            return;
        }
        attr.probability = NOT_A_PROBABILITY;
        attr.notAWord = false;
        attr.offensive = false;
        if (this_ == -1) {
            return;
        }
        Node node = new Node();
        read(this_, node);
        // Non-terminal nodes keep NOT_A_PROBABILITY and cleared flags.
        if (!node.terminal()) {
            return;
        }
        attr.notAWord = node.notAWord();
        attr.offensive = node.offensive();
        int depth = 0;
        if (prev1 != -1) {
            depth = (prev2 == -1) ? 1 : (prev3 == -1 ? 2 : 3);
        }
        for (int d = depth; d >= 1; d--) {
            String key = null;
            switch (d) {
                case 1:
                    key = this_ + ":" + prev1;
                    break;
                case 2:
                    key = this_ + ":" + prev1 + ":" + prev2;
                    break;
                case 3:
                    key = this_ + ":" + prev1 + ":" + prev2 + ":" + prev3;
                    break;
            }
            Integer value = mNgrams.get(key);
            if (value != null) {
                // Only the low eight bits of the stored value are the probability.
                attr.probability = value & MAX_PROBABILITY;
                return;
            }
        }
        attr.probability = node.probability;
    }

    /**
     * The key is "pos:ctx0:ctx1…" over the first prevCount entries. Any -1 among them, or a node
     * that is non-terminal or marked not-a-word, yields -1. With prevCount 0 the unigram
     * probability is returned without consulting the map.
     */
    public int probabilityInContext(int pos, int[] context, int prevCount) {
        if (pos == -1) {
            return -1;
        }
        StringBuilder key = new StringBuilder().append(pos);
        for (int i = 0; i < prevCount; i++) {
            if (context[i] == -1) {
                return -1;
            }
            key.append(':').append(context[i]);
        }
        Node node = new Node();
        read(pos, node);
        if (!node.terminal() || node.notAWord()) {
            return -1;
        }
        if (prevCount == 0) {
            return node.probability;
        }
        if (mNgrams == null) {
            return -1;
        }
        Integer encoded = mNgrams.get(key.toString());
        return encoded == null ? -1 : encoded & MAX_PROBABILITY;
    }

    /**
     * At each level, the last sibling whose child array starts at or before pos is taken as the
     * ancestor. Its characters are appended, and the search descends into its children. Returns
     * null if no node sits exactly at pos, or if that node is not terminal.
     */
    String wordAt(int pos) {
        StringBuilder builder = new StringBuilder();
        Node node = new Node();
        int[] cps = new int[MAX_WORD_LENGTH];
        int nParent = 0;
        int node2 = mRoot;
        for (; ; ) {
            int[] cursor = {node2};
            int nChildren = arraySize(cursor);
            int locus = cursor[0];
            // Reset so a level where no sibling's children could contain pos ends the search with
            // null.
            node2 = -1;
            while (nChildren-- > 0) {
                read(locus, node);
                if (node.pos == pos) {
                    for (int i = 0; i < node.count; i++) {
                        builder.appendCodePoint(node.cps[i]);
                    }
                    return node.terminal() ? builder.toString() : null;
                }
                if (node.children != -1 && node.children <= pos) {
                    node2 = node.children;
                    nParent = node.count;
                    System.arraycopy(node.cps, 0, cps, 0, node.count);
                }
                locus = node.sibling;
            }
            if (node2 == -1) {
                return null;
            }
            for (int i = 0; i < nParent; i++) {
                builder.appendCodePoint(cps[i]);
            }
        }
    }

    /**
     * Without a map, this reports each bigram entry of positions[0] with its four-bit probability
     * and its target, or -1 for a zero address. With a map, for each depth from 1 to min(length,
     * 3) it reports every unflagged entry whose key after the first colon equals ":p0[:p1[:p2]]".
     * Each report carries the stored value and the key's leading id. The scan stops at the first
     * depth that reaches a -1 position.
     */
    void iterateNgrams(int[] positions, int length, NgramVisitor visitor) {
        if (length <= 0) {
            return;
        }
        if (mNgrams == null) {
            if (positions[0] == -1) {
                return;
            }
            Node node = new Node();
            read(positions[0], node);
            if (node.bigrams == -1) {
                return;
            }
            int bigrams = node.bigrams;
            for (; ; ) {
                int code = u8(bigrams++);
                int offset = 0;
                switch (addrSize(code)) {
                    case 1:
                        offset = u8(bigrams);
                        break;
                    case 2:
                        offset = u16(bigrams);
                        break;
                    case 3:
                        offset = u24(bigrams);
                        break;
                }
                int bigramPos = offset == 0 ? -1 : (((code & 0x40) != 0) ? bigrams - offset : bigrams + offset);
                bigrams += addrSize(code);
                visitor.entry(code & MAX_BIGRAM_ENCODED_PROBABILITY, bigramPos == -1 ? -1 : bigramPos);
                if ((code & 0x80) == 0) {
                    break;
                }
            }
            return;
        }
        int maxDepth = Math.min(length, 3);
        for (int d = 1; d <= maxDepth; d++) {
            StringBuilder pat = new StringBuilder();
            boolean complete = true;
            for (int i = 0; i < d; i++) {
                if (positions[i] == -1) {
                    complete = false;
                    break;
                }
                pat.append(':').append(positions[i]);
            }
            if (!complete) {
                return;
            }
            String patStr = pat.toString();
            for (Map.Entry<String, Integer> entry : mNgrams.entrySet()) {
                String key = entry.getKey();
                int colonLocus = key.indexOf(':');
                // substring(colonLocus) keeps the leading colon, so it lines up with pat, which is
                // built with a colon before each id.
                if ((entry.getValue() & NGRAM_PLACEHOLDER) == 0 && key.substring(colonLocus).equals(patStr)) {
                    visitor.entry(entry.getValue(),
                            Integer.parseInt(key.substring(0, colonLocus)));
                }
            }
        }
    }

    /**
     * A reusable decode target; read overwrites every field, but cps past count still holds
     * characters from earlier nodes.
     */
    static final class Node {
        final int[] cps = new int[MAX_WORD_LENGTH];
        int pos;
        int children;
        int bigrams;
        int shortcuts;
        int sibling;
        int probability;
        int flags;
        int count;

        boolean terminal() {
            return (flags & F_TERMINAL) != 0;
        }

        boolean notAWord() {
            return (flags & F_NOT_A_WORD) != 0;
        }

        boolean offensive() {
            return (flags & F_OFFENSIVE) != 0;
        }
    }

    /**
     * Bits 0x30 of a bigram flag byte give the address width: 0, 1, 2 or 3 bytes.
     */
    private static int addrSize(int flags) {
        switch (flags & 0x30) {
            case 0x10:
                return 1;
            case 0x20:
                return 2;
            case 0x30:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Digraphs are considered only when the header asks for German umlaut processing.
     */
    boolean hasDigraph(int key) {
        return mGermanUmlaut && digraphFor(key) != null;
    }

    static int[] digraphFor(int key) {
        int lower = JChars.toLower(key);
        for (int[] digraph : UMLAUT_DIGRAPHS) {
            if (digraph[2] == lower) {
                return digraph;
            }
        }
        return null;
    }

    /**
     * Index 0 means the base character itself; 1 and 2 pick the first and second letters of its
     * digraph, or -1 if it has none. Example: for 0xfc, index 1 gives 'u' and index 2 gives 'e'.
     */
    static int digraphCodePoint(int baseCodePoint, int replacementIndex) {
        if (replacementIndex == 0) {
            return baseCodePoint;
        }
        int[] digraph = digraphFor(baseCodePoint);
        return digraph == null ? -1 : digraph[replacementIndex - 1];
    }

    /**
     * Cycles 0 → 1 → 2 → 0.
     */
    static int advanceDigraph(int replacementIndex) {
        return replacementIndex == 0 ? 1 : (replacementIndex == 1 ? 2 : 0);
    }

    /**
     * A state is [node position, or -1 for the root; characters of that node already matched;
     * child array position; digraph index]. This returns the digraph letter the state expects next
     * for the last matched character.
     */
    private int nodeCodePoint(int[] heapItem, Node node) {
        if (heapItem[0] == -1) {
            return digraphCodePoint(-1, heapItem[3]);
        }
        read(heapItem[0], node);
        return digraphCodePoint(node.cps[heapItem[1] - 1], heapItem[3]);
    }

    /**
     * Advances a state by one character: to the same node's next character if any remain,
     * otherwise to each node of its child array. exactChild decides which successors survive.
     */
    private void expandExact(int[] heapItem, int baseLower, Node node, ArrayList<int[]> arrayHeap) {
        if (heapItem[0] != -1) {
            read(heapItem[0], node);
            if (heapItem[1] < node.count) {
                exactChild(new int[]{heapItem[0], heapItem[1] + 1, node.children, heapItem[3]},
                        node.cps[heapItem[1]], baseLower, arrayHeap);
                return;
            }
        }
        if (heapItem[2] == -1) {
            return;
        }
        int[] cursor = {heapItem[2]};
        int nSiblings = arraySize(cursor);
        int locus = cursor[0];
        Node tmp = new Node();
        while (nSiblings-- > 0) {
            read(locus, tmp);
            // A state entering a child node has matched that node's first character.
            exactChild(new int[]{locus, 1, tmp.children, heapItem[3]}, tmp.cps[0], baseLower, arrayHeap);
            locus = tmp.sibling;
        }
    }

    /**
     * Keeps the successor when its base lowercase form equals the input. Intentional-omission
     * characters are also skipped by expanding again with the same input. For an umlaut, it steps
     * to the first digraph letter; if that equals the input, it keeps a state at index 2 waiting
     * for the second letter. Example: for ü, input 'u' leaves index 2, and a following 'e' returns
     * it to 0.
     */
    private void exactChild(int[] child, int cp, int baseLower,
                            ArrayList<int[]> arrayHeap) {
        int base = JChars.toBaseLower(digraphCodePoint(cp, child[3]));
        if (baseLower == base) {
            arrayHeap.add(child.clone());
        }
        if (JChars.isIntentionalOmission(digraphCodePoint(cp, child[3]))) {
            expandExact(child, baseLower, new Node(), arrayHeap);
        }
        if (hasDigraph(digraphCodePoint(cp, child[3]))) {
            child[3] = advanceDigraph(child[3]);
            if (digraphCodePoint(cp, child[3]) == baseLower) {
                child[3] = advanceDigraph(child[3]);
                arrayHeap.add(child.clone());
            }
        }
    }

    public int version() {
        return mVersion;
    }

    public int headerSize() {
        return mHeaderSize;
    }

    public Map<String, String> attributes() {
        return Collections.unmodifiableMap(mAttributes);
    }

    public int getProbability(String word) {
        int wordId = getWordId(word, false);
        if (wordId == -1) {
            return NOT_A_PROBABILITY;
        }
        Node node = new Node();
        read(wordId, node);
        return node.notAWord() ? NOT_A_PROBABILITY : node.probability;
    }

    /**
     * Every input character moves all live states forward. Afterwards, states that have consumed a
     * whole terminal node supply probabilities, and the highest one is returned; -1 means no match
     * or an empty input. The initial state is the root: no node, nothing matched, the root child
     * array, no digraph.
     */
    public int getMaxProbabilityOfExactMatches(String word) {
        int[] word_32 = word.codePoints().toArray();
        if (word_32.length == 0)
            return -1;
        ArrayList<int[]> stateHeap = new ArrayList<>();
        ArrayList<int[]> nextHeap = new ArrayList<>();
        stateHeap.add(new int[]{-1, 0, mRoot, 0});
        Node tmp = new Node();
        for (int cp : word_32) {
            int baseLower = JChars.toBaseLower(cp);

            // States inside a digraph that match advance in place; all others expand
            for (int[] state : stateHeap) {
                // Index 0 short-circuits, so nodeCodePoint is only asked about states that are
                // midway through a digraph.
                if (state[3] == 0 || nodeCodePoint(state, tmp) != baseLower) {
                    expandExact(state, baseLower, tmp, nextHeap);
                } else {
                    nextHeap.add(new int[]{state[0], state[1], state[2], advanceDigraph(state[3])});
                }
            }
            // Clearing and swapping lets both lists be reused on every character.
            stateHeap.clear();

            // swap two heaps
            ArrayList<int[]> tmpHeap = stateHeap;
            stateHeap = nextHeap;
            nextHeap = tmpHeap;
        }

        int result = -1;

        for (int[] state : stateHeap) {
            if (state[0] == -1) {
                continue;
            }
            read(state[0], tmp);
            // Requiring state[1] == count rejects matches that end partway through a node's
            // characters.
            if (state[1] == tmp.count && tmp.terminal() && tmp.probability > result) {
                result = tmp.probability;
            }
        }
        return result;
    }

    /**
     * Depth-first, in stored order; each word is passed along with its node's probability and raw
     * flags.
     */
    public void forEachWord(WordVisitor visitor) {
        walk(mRoot, new StringBuilder(), visitor);
    }

    private void walk(int node0, StringBuilder word, WordVisitor visitor) {
        int[] cursor = {node0};
        int n = arraySize(cursor);
        int locus = cursor[0];
        Node node = new Node();
        while (n-- > 0) {
            read(locus, node);
            int len = word.length();
            for (int i = 0; i < node.count; i++) {
                word.appendCodePoint(node.cps[i]);
            }
            if (node.terminal()) {
                visitor.word(word.toString(), node.probability, node.flags);
            }
            if (node.children != -1) {
                walk(node.children, word, visitor);
            }
            // Truncating to the saved length removes this node's characters before the next
            // sibling is visited.
            word.setLength(len);
            locus = node.sibling;
        }
    }

    /**
     * Raises base toward 255 in steps scaled by the bigram value. Example: base 100 with highest 7
     * gives (255-100)/16.5 ≈ 9.39, times 8 ≈ 75.15, truncated to 75, for a result of 175. A base
     * of -1 stays -1.
     */
    static int combine(int base, int highest) {
        return base == -1 ? -1 : highest == -1 ? base : base + (int) ((highest + 1) * ((255 - base) / 16.5f));
    }

    public static boolean isNotAWord(int flags) {
        return (flags & F_NOT_A_WORD) != 0;
    }

    public static boolean isOffensive(int flags) {
        return (flags & F_OFFENSIVE) != 0;
    }
}
