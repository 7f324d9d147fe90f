package veldaria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * The typing search over a {@link DictV2}: reads the taps of a word as dictionary words.
 *
 * <p>A best-first walk of the trie, frontier in a {@link StdHeap} ordered by cost. Each step reads
 * one tap as a dictionary char: the key it names or a key in its {@link JProximity} block (cost from
 * the squared distance to that key), the other vowels for English, or a substitution. Edits (a left
 * out letter, an extra tap, two swapped taps, a substitution) cost more, doubled letters less; an
 * apostrophe or hyphen may be left out almost free; German umlauts match "ae", "oe", "ue" when the
 * header asks. A finished word adds its language cost from its probability in context
 * ({@code attributes}); a word that ends before the input does may start a second word (missing
 * space, or a tap near the space bar taken as the space).
 *
 * <p>Cost is on the scale of a language cost (255 - p) / 255 * {@link #LANGUAGE_WEIGHT}; the score is
 * {@code SCALE * (2 - cost / (n * PER_INPUT + LANGUAGE_WEIGHT))} for n taps, so that
 * TapContextRules.rescore can swap a word's language cost for another on the same scale. The score
 * is not weighted by the locale weight: the caller applies it.
 *
 * <p>Kinds are those of SuggestedWordInfo: {@link #KIND_CORRECTION} (1) for a word read from all
 * the taps, exact or corrected, and for two words split at a missing space (their spaceIndex set);
 * {@link #KIND_COMPLETION} (2) for a word going on past the taps; {@link #KIND_PREDICTION} (8) for
 * the next words on empty input. Every result of a call carries the same confidence: above
 * 1,000,000 when the best result is a single word read from all the taps and leads the next by more
 * than {@link #CLEAR_LEAD}, so it may be committed at once.
 */
public final class JTyping {
    public static final int KIND_CORRECTION = 1;
    public static final int KIND_COMPLETION = 2;
    public static final int KIND_PREDICTION = 8;

    static final int SCALE = 1000000;
    static final float LANGUAGE_WEIGHT = 1.1214f;
    static final float PER_INPUT = 0.1f;
    /** Score lead of a clear best result; this lead gives confidence 1,000,000. */
    static final int CLEAR_LEAD = 100000;

    // Costs, on the scale of a language cost.
    static final float SPATIAL = 0.5f;        // per squared common key width from the key
    static final float OTHER_VOWEL = 0.6f;
    static final float SUBSTITUTE = 0.9f;
    static final float OMIT = 0.7f;
    static final float OMIT_DOUBLE = 0.25f;   // the second of a doubled letter left out
    static final float OMIT_MARK = 0.05f;     // an apostrophe or hyphen left out
    static final float EXTRA = 0.7f;
    static final float EXTRA_DOUBLE = 0.25f;  // a tap repeating the tap before
    static final float SWAP = 0.6f;           // times mSwapMul at the first of the two taps
    static final float COMPLETE = 0.1f;       // per char past the taps
    static final float SPACE = 0.3f;

    static final int MAX_EDITS = 2;
    static final int MAX_RESULTS = 18;
    static final int MAX_PREDICTIONS = 10;
    static final int MAX_STEPS = 30000;

    /** Per tap s, the factor for the transposition of taps s and s + 1; null for none. */
    public float[] mSwapMul;

    private final DictV2 mDict;
    private final DictV2.Node mNode = new DictV2.Node();
    private final DictV2.Attr mAttr = new DictV2.Attr();

    private JProximity mProximity;
    private int[] mCodes;
    private int[] mXs;
    private int[] mYs;
    private int[] mBlocks;
    private int mSize;
    private int mPrev1;
    private int mPrev2;
    private int mPrev3;
    private float mWeight;
    private boolean mBlock;
    private StdHeap<State> mHeap;
    private HashSet<Long> mSeen;

    public JTyping(DictV2 dict) {
        mDict = dict;
    }

    public static final class Result {
        public final String word;
        public final int score;
        public final int kind;
        /** Index of the tap where the second word starts, -1 for one word. */
        public final int spaceIndex;
        public final int confidence;

        Result(String word, int score, int kind, int spaceIndex, int confidence) {
            this.word = word;
            this.score = score;
            this.kind = kind;
            this.spaceIndex = spaceIndex;
            this.confidence = confidence;
        }
    }

    private static final class State {
        int pos = -1;      // node of the last dictionary char, -1 at the root
        int ci;            // chars of that node read so far
        int in;            // taps read
        float cost;
        int edits;
        boolean exact = true;
        boolean completed;
        int last = -1;     // last dictionary char
        int first = -1;    // first word of a split
        int space = -1;
        int done = -1;     // the word of a finished reading
        String word;

        State copy() {
            State s = new State();
            s.pos = pos;
            s.ci = ci;
            s.in = in;
            s.cost = cost;
            s.edits = edits;
            s.exact = exact;
            s.completed = completed;
            s.last = last;
            s.first = first;
            s.space = space;
            return s;
        }
    }

    /** Pages the whole dictionary in. */
    public static void warmUp(DictV2 dict) {
        dict.forEachWord((word, probability, flags) -> {
        });
    }

    /**
     * Next words after the context: prevIds nearest first (-1 for none); after a sentence start the
     * dictionary's sentence-start entry is the context. Offensive words are never predicted.
     */
    public static ArrayList<Result> predictions(DictV2 dict, int[] prevIds, int prevWordCount,
                                                boolean afterSentenceStart) {
        int[] ids = prevIds;
        int count = Math.min(prevWordCount, 3);
        if (afterSentenceStart) {
            ids = new int[]{dict.getWordId(new int[]{DictV2.CODE_POINT_BEGINNING_OF_SENTENCE}, 1, false), -1, -1};
            count = 1;
        }
        ArrayList<Result> out = new ArrayList<>();
        if (count <= 0 || ids[0] == -1) {
            return out;
        }
        LinkedHashSet<Integer> next = new LinkedHashSet<>();
        dict.iterateNgrams(ids, count, (probability, pos) -> {
            if (pos != -1) {
                next.add(pos);
            }
        });
        DictV2.Attr attr = new DictV2.Attr();
        for (int pos : next) {
            dict.attributes(ids[0], count > 1 ? ids[1] : -1, count > 2 ? ids[2] : -1, pos, attr);
            String word = dict.wordAt(pos);
            if (word == null || attr.probability < 0 || attr.notAWord || attr.offensive) {
                continue;
            }
            out.add(new Result(word, attr.probability * SCALE / DictV2.MAX_PROBABILITY, KIND_PREDICTION, -1, 0));
        }
        out.sort((a, b) -> Integer.compare(b.score, a.score));
        return out.size() > MAX_PREDICTIONS ? new ArrayList<>(out.subList(0, MAX_PREDICTIONS)) : out;
    }

    /**
     * Words for the taps: codePoints[0..inputSize) at xs/ys (-1 for no position), after the words
     * prev1..prev3 (word ids, -1 for none). languageWeight scales the language cost, -1 for 1.
     * weightForLocale is applied by the caller. Best first.
     */
    public ArrayList<Result> getSuggestions(JProximity proximity, int[] codePoints, int[] xs, int[] ys,
                                            int inputSize, int prev1, int prev2, int prev3,
                                            float languageWeight, boolean blockPotentiallyOffensive,
                                            float weightForLocale) {
        ArrayList<Result> out = new ArrayList<>();
        if (inputSize <= 0 || inputSize > DictV2.MAX_WORD_LENGTH) {
            return out;
        }
        mProximity = xs == null || ys == null ? null : proximity;
        mCodes = codePoints;
        mXs = xs;
        mYs = ys;
        mSize = inputSize;
        mPrev1 = prev1;
        mPrev2 = prev2;
        mPrev3 = prev3;
        mWeight = languageWeight < 0f ? 1f : languageWeight;
        mBlock = blockPotentiallyOffensive;
        if (mProximity != null) {
            mBlocks = new int[inputSize * JProximity.MAX_PROXIMITY_CHARS_SIZE];
            for (int i = 0; i < inputSize; i++) {
                mProximity.proximities(codePoints[i], xs[i], ys[i], mDict.mLocale, mBlocks,
                        i * JProximity.MAX_PROXIMITY_CHARS_SIZE);
            }
        }
        mHeap = new StdHeap<>((a, b) -> a.cost > b.cost);
        mSeen = new HashSet<>();
        mHeap.push(new State());
        float sloppiness = inputSize * PER_INPUT + LANGUAGE_WEIGHT;
        LinkedHashMap<String, State> found = new LinkedHashMap<>();
        for (int steps = 0; steps < MAX_STEPS && !mHeap.isEmpty() && found.size() < MAX_RESULTS; steps++) {
            State s = mHeap.pop();
            if (s.cost >= 2 * sloppiness) {
                break;
            }
            if (s.done != -1) {
                String word = mDict.wordAt(s.done);
                if (s.first != -1) {
                    word = mDict.wordAt(s.first) + " " + word;
                }
                // An exact match costs less than the steps that found it, so it may come out late.
                State was = found.get(word);
                if (was == null || s.cost < was.cost) {
                    s.word = word;
                    found.put(word, s);
                }
                continue;
            }
            long key = (((((long) s.pos * 64 + s.ci) * 64 + s.in) * 4 + (s.exact ? 2 : 0) + (s.completed ? 1 : 0))
                    * 64 + s.space) * 0x9E3779B97F4A7C15L + s.first;
            if (mSeen.add(key)) {
                expand(s);
            }
        }
        ArrayList<State> best = new ArrayList<>(found.values());
        best.sort((a, b) -> Float.compare(a.cost, b.cost));
        int[] scores = new int[best.size()];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = Math.round(SCALE * (2 - best.get(i).cost / sloppiness));
        }
        int confidence = 0;
        if (!best.isEmpty() && best.get(0).first == -1 && !best.get(0).completed) {
            long lead = scores[0] - (scores.length > 1 ? scores[1] : 0);
            confidence = (int) Math.min(Integer.MAX_VALUE, lead * SCALE / CLEAR_LEAD);
        }
        for (int i = 0; i < scores.length; i++) {
            State s = best.get(i);
            out.add(new Result(s.word, scores[i], s.completed ? KIND_COMPLETION : KIND_CORRECTION, s.space,
                    confidence));
        }
        return out;
    }

    private void expand(State s) {
        int[] next = next(s.pos, s.ci);
        boolean end = atWordEnd(s);
        if (s.in == mSize) {
            if (end) {
                finish(s);
            }
            // The second word of a split is read from the taps alone.
            for (int k = 0; k < next.length && s.first == -1; k += 3) {
                State t = step(s, next, k, s.in, COMPLETE);
                t.completed = true;
                t.exact = false;
            }
            return;
        }
        if (end && s.first == -1) {
            split(s);
        }
        for (int k = 0; k < next.length; k += 3) {
            int cp = next[k + 2];
            float cost = match(s.in, cp);
            if (!Float.isNaN(cost)) {
                step(s, next, k, s.in + 1, cost).exact = s.exact && typed(s.in, cp);
            } else if (s.edits < MAX_EDITS) {
                edit(step(s, next, k, s.in + 1, SUBSTITUTE));
            }
            if (JChars.isIntentionalOmission(cp)) {
                step(s, next, k, s.in, OMIT_MARK);
            } else if (s.pos != -1 && s.edits < MAX_EDITS) {
                edit(step(s, next, k, s.in, cp == s.last ? OMIT_DOUBLE : OMIT));
            }
            if (s.in + 1 < mSize && mDict.hasDigraph(cp)) {
                int a = DictV2.digraphCodePoint(cp, 1);
                int b = DictV2.digraphCodePoint(cp, 2);
                float costs = match(s.in, a) + match(s.in + 1, b);
                if (!Float.isNaN(costs)) {
                    step(s, next, k, s.in + 2, costs).exact = s.exact && typed(s.in, a) && typed(s.in + 1, b);
                }
            }
            if (s.in + 1 < mSize && s.edits < MAX_EDITS && typed(s.in + 1, cp)) {
                int[] after = next(next[k], next[k + 1]);
                float mul = mSwapMul != null && s.in < mSwapMul.length ? mSwapMul[s.in] : 1f;
                for (int j = 0; j < after.length; j += 3) {
                    if (typed(s.in, after[j + 2])) {
                        edit(step(s, after, j, s.in + 2, SWAP * mul));
                    }
                }
            }
        }
        if (s.pos != -1 && s.edits < MAX_EDITS) {
            State t = s.copy();
            t.in++;
            t.cost += s.in > 0 && mCodes[s.in] == mCodes[s.in - 1] ? EXTRA_DOUBLE : EXTRA;
            edit(t);
            mHeap.push(t);
        }
    }

    // A state one dictionary char on, at next[k..k+3) = (node, chars read, char), pushed.
    private State step(State s, int[] next, int k, int in, float cost) {
        State t = s.copy();
        t.pos = next[k];
        t.ci = next[k + 1];
        t.last = next[k + 2];
        t.in = in;
        t.cost += cost;
        mHeap.push(t);
        return t;
    }

    private static void edit(State t) {
        t.edits++;
        t.exact = false;
    }

    // The chars that may follow the cursor, as (node, chars read, char) triples.
    private int[] next(int pos, int ci) {
        DictV2.Node node = mNode;
        int children = mDict.mRoot;
        if (pos != -1) {
            mDict.read(pos, node);
            if (ci < node.count) {
                return new int[]{pos, ci + 1, node.cps[ci]};
            }
            children = node.children;
        }
        if (children == -1) {
            return new int[0];
        }
        int[] cursor = {children};
        int count = mDict.arraySize(cursor);
        int[] next = new int[count * 3];
        int locus = cursor[0];
        for (int k = 0; k < count; k++) {
            mDict.read(locus, node);
            next[k * 3] = locus;
            next[k * 3 + 1] = 1;
            next[k * 3 + 2] = node.cps[0];
            locus = node.sibling;
        }
        return next;
    }

    private boolean atWordEnd(State s) {
        if (s.pos == -1) {
            return false;
        }
        mDict.read(s.pos, mNode);
        return s.ci == mNode.count && mNode.terminal();
    }

    private boolean typed(int i, int cp) {
        return JChars.toBaseLower(cp) == JChars.toBaseLower(mCodes[i]);
    }

    // Cost of reading tap i as cp, NaN when cp is not near it.
    private float match(int i, int cp) {
        if (mProximity == null || mXs[i] < 0 || mYs[i] < 0) {
            return typed(i, cp) ? 0f : Float.NaN;
        }
        int base = JChars.toBaseLower(cp);
        boolean vowel = false;
        int start = i * JProximity.MAX_PROXIMITY_CHARS_SIZE;
        for (int k = start; k < start + JProximity.MAX_PROXIMITY_CHARS_SIZE; k++) {
            int c = mBlocks[k];
            if (c == JProximity.NOT_AN_INDEX) {
                break;
            }
            if (c == JProximity.ADDITIONAL_PROXIMITY_CHAR_DELIMITER_CODE) {
                vowel = true;
            } else if (JChars.toBaseLower(c) == base) {
                if (vowel) {
                    return OTHER_VOWEL;
                }
                int key = mProximity.keyIndexOf(base);
                return key < 0 ? 0f : SPATIAL * mProximity.normalizedSquaredDistance(key, mXs[i], mYs[i]);
            }
        }
        return Float.NaN;
    }

    private float languageCost(int probability) {
        return (DictV2.MAX_PROBABILITY - probability) / (float) DictV2.MAX_PROBABILITY * LANGUAGE_WEIGHT * mWeight;
    }

    // False for a word that may not be shown.
    private boolean attributes(int prev1, int prev2, int prev3, int pos) {
        mDict.attributes(prev1, prev2, prev3, pos, mAttr);
        return mAttr.probability >= 0 && !mAttr.notAWord && !(mAttr.offensive && mBlock);
    }

    // Pushes the finished reading of s with its language cost.
    private void finish(State s) {
        boolean second = s.first != -1;
        if (!(second ? attributes(s.first, -1, -1, s.pos) : attributes(mPrev1, mPrev2, mPrev3, s.pos))) {
            return;
        }
        State t = s.copy();
        t.done = s.pos;
        float language = languageCost(mAttr.probability);
        if (second) {
            t.cost = (s.cost + language) * mDict.mMultiWordCostMultiplier;
        } else if (s.exact && mDict.mBoostExactMatches) {
            t.cost = language;
        } else {
            t.cost = s.cost + language;
        }
        mHeap.push(t);
    }

    // Starts a second word after the word ending at s: with no space typed, or with tap s.in near
    // the space bar taken as the space.
    private void split(State s) {
        if (!attributes(mPrev1, mPrev2, mPrev3, s.pos)) {
            return;
        }
        float cost = s.cost + languageCost(mAttr.probability) + SPACE;
        for (int skip = 0; skip < 2; skip++) {
            if (skip == 1 && (mProximity == null || mXs[s.in] < 0 || s.in + 1 >= mSize
                    || !mProximity.hasSpaceProximity(mXs[s.in], mYs[s.in]))) {
                return;
            }
            State t = s.copy();
            t.pos = -1;
            t.ci = 0;
            t.last = -1;
            t.exact = false;
            t.first = s.pos;
            t.in = s.in + skip;
            t.space = t.in;
            t.cost = cost;
            mHeap.push(t);
        }
    }
}
