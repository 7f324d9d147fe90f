package veldaria;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JMemDict {
    static final int MAX_WORD_LENGTH = 48;
    static final int MAX_PREV_WORDS = 3;

    private static final class Entry {
        int probability;
        boolean notAWord;
        boolean offensive;
    }

    private final LinkedHashMap<String, Entry> mWords = new LinkedHashMap<>();
    // Keys are the previous words followed by the word, joined with '\0'.
    private final LinkedHashMap<String, Integer> mNgrams = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> mHeader = new LinkedHashMap<>();
    private DictV2 mBuilt;

    public JMemDict(Map<String, String> header) {
        if (header != null) {
            mHeader.putAll(header);
        }
    }

    public synchronized Map<String, String> header() {
        return new HashMap<>(mHeader);
    }

    public synchronized int wordCount() {
        return mWords.size();
    }

    public synchronized int ngramCount() {
        return mNgrams.size();
    }

    private static boolean validWord(String word) {
        return word != null && !word.isEmpty() && word.codePointCount(0, word.length()) <= MAX_WORD_LENGTH;
    }

    public boolean addUnigram(String word, int probability, boolean notAWord, boolean offensive) {
        synchronized (this) {
            if (!validWord(word)) return false;
            var entry = mWords.get(word);
            if (entry == null) {
                entry = new Entry();
                mWords.put(word, entry);
            }
            entry.probability = probability;
            entry.notAWord = notAWord;
            entry.offensive = offensive;
            mBuilt = null;
            return true;
        }
    }

    public boolean removeUnigram(String word) {
        synchronized (this) {
            if (word == null || mWords.remove(word) == null) return false;
            for (var it = mNgrams.keySet().iterator(); it.hasNext(); ) {
                var parts = it.next().split("\u0000", -1);
                for (var part : parts) {
                    if (part.equals(word)) {
                        it.remove();
                        break;
                    }
                }
            }
            mBuilt = null;
            return true;
        }
    }

    public boolean addNgram(String[] prev, int prevCount, String word, int value) {
        synchronized (this) {
            if (prevCount <= 0 || !validWord(word) || !mWords.containsKey(word)) return false;
            var key = new StringBuilder();
            for (int i = 0; i < Math.min(prevCount, MAX_PREV_WORDS); i++) {
                if (prev[i] == null || !mWords.containsKey(prev[i])) return false;
                key.append(prev[i]).append('\u0000');
            }
            key.append(word);
            mNgrams.put(key.toString(), value);
            mBuilt = null;
            return true;
        }
    }

    public boolean removeNgram(String[] prev, int prevCount, String word) {
        synchronized (this) {
            var key = new StringBuilder();
            for (int i = 0; i < Math.min(prevCount, MAX_PREV_WORDS); i++) {
                key.append(prev[i]).append('\u0000');
            }
            key.append(word);
            if (mNgrams.remove(key.toString()) != null) {
                mBuilt = null;
                return true;
            }
            return false;
        }
    }

    public synchronized ArrayList<Object[]> words() {
        var words = new ArrayList<Object[]>(mWords.size());
        for (var it = mWords.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            words.add(new Object[]{
                    entry.getKey(), entry.getValue().probability,
                    entry.getValue().notAWord, entry.getValue().offensive
            });
        }
        return words;
    }

    public synchronized Object[] entry(String word) {
        var entry = word == null ? null : mWords.get(word);
        return entry == null ? null : new Object[]{
                entry.probability, entry.notAWord, entry.offensive
        };
    }

    public synchronized DictV2 dict() {
        if (mBuilt == null) {
            mBuilt = build();
        }
        return mBuilt;
    }

    private DictV2 build() {
        var root = new TNode();
        for (var entry : mWords.entrySet()) {
            insert(root, entry.getKey(), entry.getValue());
        }
        var bytes = new Bytes();
        bytes.u32(0x9BC13AFEL);
        bytes.u16(2);
        bytes.u16(0);
        int headerLength = bytes.length;
        bytes.u32(0);
        for (var entry : mHeader.entrySet()) {
            bytes.str(entry.getKey());
            bytes.str(entry.getValue());
        }
        bytes.put32(headerLength, bytes.length);
        var offsets = new HashMap<String, Integer>();
        writeArray(bytes, new ArrayList<>(root.children.values()), offsets);
        var ngrams = new HashMap<String, Integer>();
        for (var ngram : mNgrams.entrySet()) {
            var items = ngram.getKey().split("\u0000", -1);
            int unigram = items.length - 1;
            var key = new StringBuilder();
            key.append(offsets.get(items[unigram]));
            for (int i = 0; i < unigram; i++) {
                key.append(':').append(offsets.get(items[i]));
            }
            ngrams.put(key.toString(), ngram.getValue() & 0xff);
            // Each shorter context is itself an n-gram, nearest word first: "x y z" (items y, x, z)
            // marks "y after x".
            for (int i = 1; i < unigram; i++) {
                key = new StringBuilder().append(offsets.get(items[i - 1]));
                for (int k = i; k < unigram; k++) {
                    key.append(':').append(offsets.get(items[k]));
                }
                ngrams.putIfAbsent(key.toString(), 0x100FF);
            }
        }
        try {
            return new DictV2(ByteBuffer.wrap(bytes.data, 0, bytes.length).slice(), ngrams, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void insert(TNode node, String word, Entry entry) {
        var codePoints = word.codePoints().toArray();
        for (int index = 0; ; ) {
            var child = node.children.get(codePoints[index]);
            if (child == null) {
                child = new TNode();
                child.cps = Arrays.copyOfRange(codePoints, index, codePoints.length);
                set(child, word, entry);
                node.children.put(codePoints[index], child);
                return;
            }
            int common = 0;
            while (common < child.cps.length && index + common < codePoints.length && child.cps[common] == codePoints[index + common]) {
                common++;
            }
            if (common < child.cps.length) {
                var split = new TNode();
                split.cps = Arrays.copyOfRange(child.cps, common, child.cps.length);
                split.terminal = child.terminal;
                split.probability = child.probability;
                split.flags = child.flags;
                split.word = child.word;
                split.children.putAll(child.children);
                child.children.clear();
                child.children.put(split.cps[0], split);
                child.cps = Arrays.copyOf(child.cps, common);
                child.terminal = false;
                child.word = null;
                child.flags = 0;
                child.probability = 0;
            }
            index += common;
            if (index == codePoints.length) {
                set(child, word, entry);
                return;
            }
            node = child;
        }
    }

    private static void set(TNode node, String word, Entry entry) {
        node.terminal = true;
        node.word = word;
        node.probability = entry.probability & 0xff;
        node.flags = (entry.notAWord ? 2 : 0) | (entry.offensive ? 1 : 0);
    }

    private static void writeArray(Bytes bytes, ArrayList<TNode> nodes, HashMap<String, Integer> offsets) {
        int length = nodes.size();
        if (length >= 128) {
            bytes.u8(0x80 | length >> 8);
            length &= 0xff;
        }
        bytes.u8(length);
        for (var node : nodes) {
            node.pos = bytes.length;
            int leading = node.flags;
            if (node.cps.length > 1) leading |= 0x20;
            if (node.terminal) leading |= 0x10;
            if (!node.children.isEmpty()) leading |= 0xc0;
            bytes.u8(leading);
            for (int cp : node.cps) {
                bytes.cp(cp);
            }
            if (node.cps.length > 1) bytes.u8(0x1f);
            if (node.terminal) {
                bytes.u8(node.probability);
                offsets.put(node.word, node.pos);
            }
            if (!node.children.isEmpty()) {
                // Placeholder for the children offset, patched once the children are written.
                node.childrenField = bytes.length;
                bytes.u8(0);
                bytes.u8(0);
                bytes.u8(0);
            }
        }
        for (var node : nodes) {
            if (!node.children.isEmpty()) {
                int position = bytes.length;
                bytes.put24(node.childrenField, position - node.childrenField);
                writeArray(bytes, new ArrayList<>(node.children.values()), offsets);
            }
        }
    }

    private static final class TNode {
        int[] cps;
        boolean terminal;
        int probability;
        int flags;
        String word;
        final LinkedHashMap<Integer, TNode> children = new LinkedHashMap<>();
        int pos = -1;
        int childrenField = -1;
    }

    private static final class Bytes {
        byte[] data = new byte[4096];
        int length;

        void ensure(int value) {
            if (length + value > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, length + value));
            }
        }

        void u8(int value) {
            ensure(1);
            data[length++] = (byte) value;
        }

        void u16(int value) {
            u8(value >> 8);
            u8(value);
        }

        void u32(long value) {
            u16((int) (value >> 16));
            u16((int) value);
        }

        void put32(int index, int value) {
            data[index] = (byte) (value >> 24);
            data[index + 1] = (byte) (value >> 16);
            data[index + 2] = (byte) (value >> 8);
            data[index + 3] = (byte) value;
        }

        void put24(int index, int value) {
            if (value >= (1 << 24)) {
                throw new IllegalStateException("dictionary too large");
            }
            data[index] = (byte) (value >> 16);
            data[index + 1] = (byte) (value >> 8);
            data[index + 2] = (byte) value;
        }

        void cp(int value) {
            if (value < 32 || value > 255) {
                u8(value >> 16);
                u8(value >> 8);
                u8(value);
            } else {
                u8(value);
            }
        }

        void str(String value) {
            value.codePoints().forEach(this::cp);
            u8(0x1f);
        }
    }
}
