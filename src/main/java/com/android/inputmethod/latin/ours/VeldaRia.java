/*
 * Suggests words with a pure-Java engine over one dictionary, either opened from a file region or
 * held in memory. Each instance wraps exactly one backing, and dict() resolves it for the read
 * paths. getSuggestions turns up to three previous words into ids through prevId, then either
 * predicts next words for empty input or runs a JTyping search over the touch coordinates,
 * recording call counts and time for typed input. addNgram, wordProperty and property read the
 * in-memory dictionary only. The static forEachWord and header open a file dictionary of their
 * own, apart from any instance.
 */
package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.common.ComposedData;
import com.android.inputmethod.latin.common.InputPointers;
import com.android.inputmethod.latin.makedict.DictionaryHeader;
import com.android.inputmethod.latin.makedict.FormatSpec;
import com.android.inputmethod.latin.makedict.ProbabilityInfo;
import com.android.inputmethod.latin.makedict.WordProperty;
import com.android.inputmethod.latin.settings.SettingsValuesForSuggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import veldaria.DictV2;
import veldaria.JMemDict;
import veldaria.JProximity;
import veldaria.JTyping;

/** The pure-Java typing engine, backed either by a dictionary file or by an in-memory dictionary. */
public final class VeldaRia {

    // Disabled with -Dveldaria=0.
    public static final boolean ENABLED = !"0".equals(System.getProperty("veldaria"));

    /**
     * Counts typed-input suggestion runs; next-word predictions are neither counted nor timed.
     */
    public static final AtomicLong sCalls = new AtomicLong();
    /**
     * Total nanoseconds across the counted runs, so sNanos divided by sCalls gives the mean time.
     */
    public static final AtomicLong sNanos = new AtomicLong();
    /** Nanos of the most recent typing run. */
    public static volatile long sLastNanos;

    /**
     * shouldAutoCommit accepts only a confidence strictly above this value.
     */
    private static final int CONFIDENCE_TO_AUTO_COMMIT = 1000000;
    /**
     * Size of the code-point buffer passed to the typing search.
     */
    private static final int MAX_WORD_LENGTH = 48;

    // Exactly one of mMain / mMem is set.
    private final DictV2 mMain;
    private final JMemDict mMem;

    /**
     * Reads from the in-memory dictionary's current DictV2 when one exists, otherwise from the
     * file one.
     */
    private DictV2 dict() { return mMem != null ? mMem.dict() : mMain; }

    private VeldaRia(final DictV2 d) { mMain = d; mMem = null; }
    private VeldaRia(final JMemDict m) { mMain = null; mMem = m; }

    /** A non-persistent in-memory dictionary. */
    public static VeldaRia memory(final Map<String, String> props) {
        return new VeldaRia(new JMemDict(props));
    }

    /** The in-memory dictionary, or null on a file-backed one. */
    public JMemDict mem() { return mMem; }

    // i = 1 is the word immediately before the current one; -1 for an empty slot or a sentence start.
    private static int prevId(final DictV2 d, final NgramContext ctx, final int i) {
        // A sentence start or an empty slot maps to -1, the same value used for an unknown word.
        if (ctx.isNthPrevWordBeginningOfSentence(i)) return -1;
        final CharSequence w = ctx.getNthPrevWord(i);
        if (w == null || w.length() == 0) return -1;
        final int id = d.getWordId(w.toString(), false);
        // Retries the lookup with the flag set to true when the first lookup finds no id.
        return id != -1 ? id : d.getWordId(w.toString(), true);
    }

    /** null when disabled or the data cannot be opened. */
    public static VeldaRia open(final String path, final long offset, final long len) {
        // With the system property veldaria set to "0", no instance is ever created.
        if (!VeldaRia.ENABLED) return null;
        final DictV2 d;
        try {
            d = DictV2.open(path, offset, len);
        } catch (final Exception e) {
            return null;
        }
        // Warm the engine up on a low-priority background thread.
        final Thread t = new Thread(() -> {
            try {
                JTyping.warmUp(d);
            } catch (RuntimeException ignored) {
            }
        }, "veldaria-warmup");
        // As a daemon thread, it does not keep the process alive if warm-up is still running.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        return new VeldaRia(d);
    }

    public ArrayList<SuggestedWords.SuggestedWordInfo> getSuggestions(
            final Dictionary dictionary,
            final ComposedData composedData, final NgramContext ngramContext, final long proximityInfoHandle,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final float weightForLocale,
            final float[] inOutLargeFontRatio) {
        // Gesture (batch) input gets an empty list, not null.
        if (composedData.mIsBatchMode) return new ArrayList<>(); // tap input only
        final int[] cps = new int[MAX_WORD_LENGTH];
        // Slots after the copied code points stay at -1.
        Arrays.fill(cps, -1);

        final int codePointSize = composedData.copyCodePointsExceptTrailingSingleQuotesAndReturnCodePointCount(cps);
        // A negative count from the copy yields null, unlike the empty list for batch input.
        if (codePointSize < 0) return null;

        final ArrayList<SuggestedWords.SuggestedWordInfo> out = new ArrayList<>();
        final long t = System.nanoTime();
        final InputPointers ptrs = composedData.mInputPointers;

        final DictV2 d = dict();
        // Context is capped at three previous words, and slots beyond pwc stay -1.
        final int pwc = Math.min(ngramContext.getPrevWordCount(), 3);
        final int p1 = pwc >= 1 ? prevId(d, ngramContext, 1) : -1;
        final int p2 = pwc >= 2 ? prevId(d, ngramContext, 2) : -1;
        final int p3 = pwc >= 3 ? prevId(d, ngramContext, 3) : -1;
        if (codePointSize == 0) {
            // Empty input: next-word predictions, without timing.
            final ArrayList<JTyping.Result> ps = JTyping.predictions(d, new int[] { p1, p2, p3 }, pwc,
                    pwc >= 1 && ngramContext.isNthPrevWordBeginningOfSentence(1));
            // Uses the confidence of the last prediction for all candidates, or 0 when there are
            // none.
            final int confidence = ps.isEmpty() ? 0 : ps.get(ps.size() - 1).confidence;
            for (final JTyping.Result r : ps)
                out.add(new SuggestedWords.SuggestedWordInfo(r.word, "", (int) (r.score * weightForLocale),
                        r.kind, dictionary, r.spaceIndex, confidence));
            return out;
        }
        // The first slot of inOutLargeFontRatio carries a value into the search, and -1 means no
        // array was given.
        final float conf = inOutLargeFontRatio != null ? inOutLargeFontRatio[0] : -1f;
        final JTyping j = new JTyping(d);
        // TapGaps derives a swap multiplier from the touch times, the code-point count and the
        // dictionary locale.
        j.mSwapMul = TapGaps.swapMul(ptrs.getTimes(), codePointSize, dictionary != null ? dictionary.mLocale : null);
        final ArrayList<JTyping.Result> rs = j.getSuggestions(JProximity.get(proximityInfoHandle), cps,
                ptrs.getXCoordinates(), ptrs.getYCoordinates(), codePointSize,
                p1, p2, p3, conf, settingsValuesForSuggestion.mBlockPotentiallyOffensive, weightForLocale);
        // Writes back 1 when no value came in, otherwise the value passed to the search.
        if (inOutLargeFontRatio != null) inOutLargeFontRatio[0] = conf < 0f ? 1f : conf;
        // The last result's confidence is passed with every candidate.
        final int confidence = rs.isEmpty() ? 0 : rs.get(rs.size() - 1).confidence;
        for (final JTyping.Result r : rs)
            out.add(new SuggestedWords.SuggestedWordInfo(r.word, "", (int) (r.score * weightForLocale),
                    r.kind, dictionary, r.spaceIndex, confidence));

        final long dt = System.nanoTime() - t;
        sLastNanos = dt;
        sCalls.incrementAndGet();
        sNanos.addAndGet(dt);
        return out;
    }

    public boolean isInDictionary(final String word) {
        // Relies on getFrequency returning -1 for a null, empty or unknown word.
        return getFrequency(word) != -1;
    }

    public int getFrequency(final String word) {
        return word != null && !word.isEmpty() ? dict().getProbability(word) : -1;
    }

    public boolean shouldAutoCommit(final SuggestedWords.SuggestedWordInfo i) {
        return i.mAutoCommitFirstWordConfidence > CONFIDENCE_TO_AUTO_COMMIT;
    }

    public int getMaxFrequencyOfExactMatches(final String word) {
        return word != null && !word.isEmpty() ? dict().getMaxProbabilityOfExactMatches(word) : -1;
    }

    public boolean addNgram(final NgramContext ng, final String word, final int count) {
        // Each previous word is collected in order. Any sentence start or empty word among them
        // rejects the n-gram with false before the dictionary is touched.
        final int pwc = Math.min(ng.getPrevWordCount(), 3);
        final String[] c = new String[pwc];
        for (int i = 0; i < pwc; i++) {
            if (ng.isNthPrevWordBeginningOfSentence(i + 1)) return false;
            final CharSequence w = ng.getNthPrevWord(i + 1);
            if (w == null || w.length() == 0) return false;
            c[i] = w.toString();
        }
        // Requires a memory-backed instance, since mMem is null on file-backed ones.
        return mMem.addNgram(c, pwc, word, count);
    }

    public int getNgramProbability(final NgramContext ng, final String word) {
        final DictV2 d = dict();
        final int w = d.getWordId(word, false);
        // A word without an id gives -1 without looking at the context.
        if (w == -1) return -1;
        final int pwc = Math.min(ng.getPrevWordCount(), 3);
        final int[] c = new int[pwc];
        for (int i = 0; i < pwc; i++) c[i] = prevId(d, ng, i + 1);
        // Context ids may include -1 for sentence starts or unknown words.
        return d.probabilityInContext(w, c, pwc);
    }

    public WordProperty wordProperty(final String word) {
        final Object[] e = mMem.entry(word);
        // A missing word yields an empty-word property with probability -1.
        if (e == null) return new WordProperty("", new ProbabilityInfo(-1), null, false, false);
        // The entry holds the probability, then two flags, in the order the WordProperty
        // constructor takes them.
        return new WordProperty(word, new ProbabilityInfo((int) e[0]), null,
                (boolean) e[1], (boolean) e[2]);
    }

    public String property(final String query) {
        // Only these two queries are answered, and any other returns "".
        if ("UNIGRAM_COUNT".equals(query)) return Integer.toString(mMem.wordCount());
        if ("BIGRAM_COUNT".equals(query)) return Integer.toString(mMem.ngramCount());
        return "";
    }

    // false when the data cannot be opened.
    public static boolean forEachWord(final String path, final long offset, final long len, final DictV2.WordVisitor v) {
        final DictV2 d;
        // Opens its own dictionary from the file region, apart from any instance.
        try { d = DictV2.open(path, offset, len); } catch (final Exception e) { return false; }
        d.forEachWord(v);
        return true;
    }

    // The dictionary header, or null when the data cannot be read.
    public static DictionaryHeader header(final String path, final long offset, final long len) {
        try {
            final DictV2 d = DictV2.open(path, offset, len);
            // The attributes are copied into a HashMap for DictionaryOptions, and a value of "1"
            // for HAS_HISTORICAL_INFO sets the historical flag in the format options.
            final HashMap<String, String> attrs = new HashMap<>(d.attributes());
            final boolean hist = "1".equals(attrs.get("HAS_HISTORICAL_INFO"));
            return new DictionaryHeader(d.headerSize(),
                    new FormatSpec.DictionaryOptions(attrs),
                    new FormatSpec.FormatOptions(d.version(), hist));
        } catch (final Exception e) { return null; }
    }
}
