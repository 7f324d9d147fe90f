package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import torrolia.PairTable;

import dravilio.CapsGuard;
import dravilio.ChatWords;
import dravilio.LangPack;
import dravilio.LangRows;
import dravilio.LangRules;
import dravilio.LangTapRules;

/**
 * Whole-word decode for tapped words. It records where each tap landed, then re-scores
 * the dictionary's candidate set instead of trusting the geometric top-1, and owns
 * {@code decide()}: the whole-pad rule ({@code ROW14}), the open-word ranking
 * ({@code OUTWEIGH}) and the floor rule ({@code FLOOR}), picked per language row.
 * Word-list bytes come from the LangPack; the chat corpus lanes are switched per
 * language by {@link LangRules}.
 */
public final class LangTap {

    /** Most taps recorded for one composing word. */
    private static final int MAX = 48;
    /** Sentinel returned by {@link #decide} to keep the typed word itself. */
    public static final SuggestedWords.SuggestedWordInfo KEEP = new SuggestedWords
            .SuggestedWordInfo("", "", 0, 0, null, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
            SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE);
    private static final String TAG = "LangTap";
    private static volatile Context sContext;

    private static Keyboard sKb;
    private static int sCount;
    /**
     * Indexed by code-point position in the composing word. Only the first sCount entries are
     * valid.
     */
    private static final double[] sX = new double[MAX];
    private static final double[] sY = new double[MAX];
    private static final int[] sCode = new int[MAX];
    private static String sPrefix = "";
    /**
     * Touch points waiting for their letter to appear in the composing word, keyed by lowercased
     * code.
     */
    private static final Map<Integer, double[]> sPend = new HashMap<>();

    private LangTap() {}

    /** Wire the Context that reads the LangPack assets. */
    public static void init(Context context) {
        // The application context is kept rather than the caller's context.
        sContext = context == null ? null : context.getApplicationContext();
    }

    /** Read one LangPack resource (raw path); null when there is no Context yet or it
     *  cannot be opened. */
    static InputStream oursAsset(String path) {
        Context c = sContext;
        if (c == null) return null;
        try {
            return LangData.open(c, path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Finger-down on a pad key: remember where it landed. */
    public static synchronized void touched(Keyboard kb, int code, int x, int y) {
        // Only letters and marks are recorded. The key is lowercased to match the lowercased last
        // code point in setComposing.
        if (kb == null || !(Character.isLetter(code) || isMark(code))) return;
        sKb = kb;
        sPend.put(Character.toLowerCase(code), new double[]{x, y});
    }

    /** Combining marks count as letters for the tap-to-letter mapping. */
    static boolean isMark(int cp) {
        int ty = Character.getType(cp);
        return ty == Character.NON_SPACING_MARK || ty == Character.COMBINING_SPACING_MARK;
    }

    /**
     * The composing word changed: the letter on the end added one tap (or a code point
     * that no recorded tap produced), a backspace removed one, anything else invalidates
     * the record.
     */
    public static synchronized void setComposing(CharSequence text) {
        String word = text == null ? "" : text.toString();
        // A repeated notification of the same word must not count a second tap.
        if (word.equals(sPrefix)) return;
        sPrefix = word;
        int len = word.codePointCount(0, word.length());
        // An empty word leaves the record as it was.
        if (len == 0) return;
        int last = Character.toLowerCase(word.codePointBefore(word.length()));
        // Removing the point means one touch feeds one letter. A later letter with the same code
        // needs its own touch, and a second touch of a key before the word updates replaces the
        // first.
        double[] pt = sPend.remove(last);                       // record OUR landing point
        // A point is recorded only when this letter's touch is pending and the word grew by
        // exactly one code point, or restarted at one, so sX/sY/sCode index k always holds the tap
        // for code point k. The MAX check keeps writes inside the arrays.
        if (pt != null && (len == 1 || len == sCount + 1) && len <= MAX) {
            sX[len - 1] = pt[0];
            sY[len - 1] = pt[1];
            sCode[len - 1] = last;
            sCount = len;
        } else if (len <= sCount) {
            // After a shrink the entries below len still match their letters, so only the count
            // drops.
            sCount = len;                                       // shrink: backspace
        } else if (len == sCount + 1 && len <= MAX) {
            // A -1 code marks a letter with no recorded tap. row14 then gives no geometric score
            // to any candidate for this word.
            sCode[len - 1] = -1;                                // no recorded tap for this
            sCount = len;                                       // letter: no geometric reading
        } else {
            // Any other change, such as a paste or a multi-letter insert, drops the whole record.
            sCount = 0;                                         // paste / multi-char insert
        }
    }

    /** Drop everything: composing cleared, restarted, or the field changed. */
    public static synchronized void forget() {
        sPend.clear();
        sCount = 0;
        sPrefix = "";
        sKb = null;
        java.util.Arrays.fill(sX, 0.0);
        java.util.Arrays.fill(sY, 0.0);
        java.util.Arrays.fill(sCode, 0);
    }

    /** Drop ONE language's word-list caches here. */
    static void oursForgetLang(String lang) {
        // Unlike oursDrop, this leaves LangData's data in place.
        UNSEEN.remove(lang);
        OPEN.remove(lang);
    }

    // ── word-list bytes (LangPack; lazy) ────────

    private static final Map<String, Integer> UNSEEN = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> OPEN = new ConcurrentHashMap<>();

    /** ctx_unseen value — the back-off floor of the context bytes. A language with no
     *  readable value gets -12 rather than 0, so a missing number does not count as a
     *  seen context. */
    private static int unseen(String lang) {
        Integer hit = UNSEEN.get(lang);
        if (hit != null) return hit;
        int v = torrolia.ContextGain.UNSEEN_PAIR;
        Context c = sContext;
        if (c != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    LangData.open(c, LangPack.file("ctx_unseen", lang)),
                    StandardCharsets.UTF_8))) {
                // Only the first line is read. An empty file makes readLine return null, which
                // throws, and the value stays -12.
                v = (int) Math.round(Double.parseDouble(r.readLine().trim()));
            } catch (Exception miss) {
                Log.w(TAG, "no unseen value for " + lang);
            }
        }
        // The -12 fallback is cached as well. A missing value is not reread until the cache for
        // the language is dropped.
        UNSEEN.put(lang, v);
        return v;
    }

    /** Drop one language's word-byte caches AND tell {@link LangData} to forget its data;
     *  everything re-decodes lazily. */
    static void oursDrop(String lang) {
        OPEN.remove(lang);
        UNSEEN.remove(lang);
        if (lang != null) {
            LangData.forget(lang);
            final String small = LangPack.lang(lang);    // a dropped code must also drop
            if (!small.equals(lang)) LangData.forget(small);   // the code it resolves to
        }
    }

    /** freq_open list → (lowercased words sorted, freq bytes), cached per language. */
    private static Object[] open(String lang, Locale fallback) {
        Object[] hit = OPEN.get(lang);
        if (hit != null) return hit;
        TreeMap<String, Integer> best = new TreeMap<>();
        Context c = sContext;
        if (c != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    LangData.open(c, LangPack.file("freq_open", lang)),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int tab = line.indexOf('\t');                       // word<TAB>byte
                    // A line with no tab, or with an empty word, is skipped.
                    if (tab <= 0) continue;
                    // Bytes are clamped to 0..255. A line with a bad number ends the read, and the
                    // words read before it are still kept and cached.
                    int f = Math.max(0, Math.min(255,
                            Integer.parseInt(line.substring(tab + 1).trim())));
                    // Words that differ only in case keep the higher byte. Example: "Paris\t200"
                    // and "paris\t90" give paris → 200.
                    best.merge(line.substring(0, tab).toLowerCase(fallback), f, Math::max);
                }
            } catch (Exception miss) {
                Log.w(TAG, "no open word bytes for " + lang);
            }
        }
        String[] ws = best.keySet().toArray(new String[0]);   // TreeMap order = sorted, binary-searchable
        short[] bs = new short[ws.length];
        int i = 0;
        // TreeMap values iterate in key order, so bs[i] is the byte of ws[i].
        for (int v : best.values()) bs[i++] = (short) v;
        Object[] entry = new Object[]{ws, bs};
        // An empty result is cached too, so a missing list is not reread until oursDrop or
        // oursForgetLang.
        OPEN.put(lang, entry);
        return entry;
    }

    /** Load the chat corpus of ONE language into {@link ChatWords} once. A missing pack
     *  loads the empty corpus, so the miss is not retried. */
    private static void chat(String lang) {
        Context c = sContext;
        if (c == null || ChatWords.loaded(lang)) return;
        InputStream in = null;
        try {
            try {
                in = LangData.open(c, LangPack.file("chat", lang));
            } catch (Exception ignored) {}       // no pack: the load below gets null
            ChatWords.load(lang, in);
        } catch (Exception miss) {
            Log.w(TAG, "no chat word list for " + lang);
            try {
                ChatWords.load(lang, null);      // cache the EMPTY corpus: don't retry the miss
            } catch (Exception ignored) {}       // on every keypress
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Does the chat keep list of {@code locale} keep {@code word} as a spelling? Gated by
     * rule {@code tap.chat_keep}; the list loads once per language. Null/empty-safe → false.
     */
    public static boolean chatKept(Locale locale, String word) {
        if (locale == null || word == null || word.isEmpty()) return false;
        final Context c = sContext;
        if (c == null) return false;
        final String lang = locale.getLanguage();
        if (!LangRules.on("tap.chat_keep", lang)) return false;
        if (!ChatWords.keepLoaded(lang)) {
            InputStream in = null;
            try {
                try {
                    in = LangData.open(c, LangPack.file("chatkeep", lang));
                } catch (Exception ignored) {}   // no pack: the load below gets null
                ChatWords.loadKeep(lang, in);
            } catch (Exception miss) {
                Log.w(TAG, "no chat keep list for " + lang);
                try {
                    ChatWords.loadKeep(lang, null);   // cache EMPTY: don't retry the miss per key
                } catch (Exception ignored) {}
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignored) {}
            }
        }
        return ChatWords.keep(lang, word, locale);
    }

    /** Chat-corpus byte for ONE word, looked up lowercased. -1 when the rule is off or
     *  the input is empty. */
    public static int chatByte(Locale locale, String word) {
        if (locale == null || word == null || word.isEmpty()) return -1;
        final String lang = locale.getLanguage();
        if (!LangRules.on("tap.chat_word", lang)) return -1;
        chat(lang);
        return ChatWords.chatByte(lang, word.toLowerCase(locale));
    }

    /**
     * The chat-corpus lane of {@link #decide}: for a word no dictionary vouches for
     * ({@code dict == null}), let {@link ChatWords#slipTarget} pick among the word itself
     * (index 0) and the candidates; a candidate pick is returned, else null.
     */
    private static SuggestedWords.SuggestedWordInfo chatWord(
            String word, Dictionary dict, List<SuggestedWords.SuggestedWordInfo> good,
            Locale locale, String lang) {
        if (dict != null || !LangRules.on("tap.chat_word", lang)) return null;
        chat(lang);
        final String[] good2 = new String[good.size() + 1];
        good2[0] = word;
        for (int i = 0; i < good.size(); i++) good2[i + 1] = good.get(i).mWord;
        final int target = ChatWords.slipTarget(lang, word, good2, locale);
        // Index 0 is the typed word itself, so only targets of 1 or more map back into good,
        // shifted down by one.
        return target > 0 ? good.get(target - 1) : null;
    }

    /** The sorted open word list of a locale. */
    public static String[] openWords(Locale locale) {
        // A null locale gets a fresh empty array that is not cached.
        return locale == null ? new String[0] : (String[]) open(locale.getLanguage(), locale)[0];
    }

    /** The ctx_unseen back-off value of a language. */
    public static int unseenValue(String lang) {
        return unseen(lang);
    }

    /** A word's open-list byte (looked up lowercased), -1 when the word is not on it. */
    public static int openByte(Locale locale, String word) {
        if (locale == null || word == null) return -1;
        final Object[] m = open(locale.getLanguage(), locale);
        // The list was lowercased with the locale of its first load. Lookups lowercase with the
        // caller's locale.
        final int i = java.util.Arrays.binarySearch(
                (String[]) m[0], word.toLowerCase(locale));
        return i < 0 ? -1 : ((short[]) m[1])[i];
    }

    // ── the whole-pad decision rule ──────────────────────────────────
    /** A word's dictionary byte (the better of its own and its lowercase form), capped at
     *  255; -1 when absent. */
    private static int dictByte(Dictionary dict, String word, Locale locale) {
        if (dict == null) return -1;
        // The better of the exact and lowercase forms counts. Example: "Paris" at 180 with no
        // "paris" entry gives 180.
        int v = dict.getFrequency(word);
        int lo = dict.getFrequency(word.toLowerCase(locale));
        if (lo > v) v = lo;
        if (v < 0) return -1;
        return Math.min(v, 255);
    }

    /** The n-th previous word of the context: "<s>" at a sentence start, null when
     *  absent or empty. */
    private static String prev(NgramContext ctx, int n) {
        if (ctx == null || ctx.getPrevWordCount() < n) return null;
        // The sentence-start check comes before the word, so "<s>" is returned even if a word is
        // stored.
        if (ctx.isNthPrevWordBeginningOfSentence(n)) return "<s>";
        CharSequence cs = ctx.getNthPrevWord(n);
        return cs == null || cs.length() == 0 ? null : cs.toString();
    }

    /** The word reduced to its key-plane spelling: a lowercased char stays when the pad
     *  has a key for it, otherwise its NFD non-spacing marks are stripped. */
    private static String fold(String word, Keyboard kb, Locale locale) {
        final String lower = word.toLowerCase(locale);
        final StringBuilder sb = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); ) {
            final int cp = lower.codePointAt(i);
            i += Character.charCount(cp);
            // A code point with its own key stays as typed. Otherwise NFD drops its non-spacing
            // marks. Example: "é" on a pad without an é key folds to "e".
            if (kb == null || keyOf(kb, cp) == null) {
                String part = new String(Character.toChars(cp));
                String plain = java.text.Normalizer.normalize(part, java.text.Normalizer.Form.NFD);
                for (int j = 0; j < plain.length(); ) {
                    int pc = plain.codePointAt(j);
                    j += Character.charCount(pc);
                    if (Character.getType(pc) != Character.NON_SPACING_MARK) sb.appendCodePoint(pc);
                }
            } else sb.appendCodePoint(cp);
        }
        return sb.toString();
    }

    private static Key keyOf(Keyboard kb, int cp) {
        Key k = kb.getKey(cp);
        // Some pads hold a letter's key only under its uppercase code.
        return k != null ? k : kb.getKey(Character.toUpperCase(cp));
    }

    /** The effective threshold for callers with no word in hand. */
    public static float threshold(Locale locale, float base) {
        return LangRows.threshold(locale == null ? null : locale.getLanguage(), base);
    }

    /** The effective threshold for a typed word, by its code-point length (0 for null). */
    public static float threshold(Locale locale, float base, String typed) {
        return LangRows.threshold(locale == null ? null : locale.getLanguage(), base,
                typed == null ? 0 : typed.codePointCount(0, typed.length()));
    }

    /** Is the tap rule on for this language? Needs a row whose tap kind is neither CTX
     *  nor BAR, and the row switched on. */
    public static boolean on(Locale locale) {
        final String lang = locale == null ? null : locale.getLanguage();
        final LangRows.Row row = LangRows.row(lang);
        return row != null && row.tap != LangRows.Tap.CTX && row.tap != LangRows.Tap.BAR
                && LangRows.tapOn(lang);
    }

    /**
     * A tapped word's candidate set to a pick, {@link #KEEP} for the typed word, or null
     * for "leave the classifier's top alone". Faults are logged and give null.
     *
     * @param dict         the word's dictionary (null = no dictionary has it)
     * @param geometricCap handed to the OUTWEIGH rule
     * @param scorer       each candidate's geometric score
     */
    public static SuggestedWords.SuggestedWordInfo decide(String word, Dictionary dict,
            double geometricCap, List<SuggestedWords.SuggestedWordInfo> good,
            NgramContext ctx, Locale locale, float minFreq,
            ToDoubleFunction<SuggestedWords.SuggestedWordInfo> scorer) {
        try {
            if (locale == null || word == null || word.isEmpty() || good == null || good.isEmpty())
                return null;
            final String lang = locale.getLanguage();
            // The chat lane runs before the on(locale) check, so it can pick a word even where the
            // tap rule is off.
            final SuggestedWords.SuggestedWordInfo chatFix =
                    chatWord(word, dict, good, locale, lang);
            if (chatFix != null) return chatFix;
            if (!on(locale)) return null;
            // The typed word with ae/oe/ue for its umlauts ("schoen") is the top word as the
            // dictionary reads it (REQUIRES_GERMAN_UMLAUT_PROCESSING), not a tap to re-spell.
            final String top = good.get(0).mWord.toLowerCase(locale);
            if (!top.equalsIgnoreCase(word) && word.equalsIgnoreCase(
                    top.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue"))) return null;
            final LangRows.Row row = LangRows.row(lang);
            final float effMin = LangRows.threshold(
                    lang, minFreq, word.codePointCount(0, word.length()));
            // Only the main dictionary (or none) is decided here.
            if (dict != null && !"main".equals(dict.mDictType)) return null;
            // Only candidates from the main dictionary get a dictionary byte here. Candidates from
            // other sources get -1.
            final List<SuggestedWords.SuggestedWordInfo> ok =
                    CapsGuard.filter(lang, word, good,
                            c -> c.mWord,
                            c -> (c.mSourceDict != null
                                    && "main".equals(c.mSourceDict.mDictType))
                                    ? dictByte(c.mSourceDict, c.mWord, locale) : -1);
            if (ok.isEmpty()) return null;
            final List<dravilio.LangTapRules.Cand> cands =
                    new java.util.ArrayList<>(ok.size());
            for (SuggestedWords.SuggestedWordInfo c : ok) {
                final boolean main = c.mSourceDict != null
                        && "main".equals(c.mSourceDict.mDictType);
                cands.add(new dravilio.LangTapRules.Cand(
                        c.mWord, scorer.applyAsDouble(c), c.mScore,
                        main ? dictByte(c.mSourceDict, c.mWord, locale) : -1, main));
            }
            // The typed word's byte comes from its own dictionary, or -1 when no dictionary
            // vouches for it.
            final int typedDict = dict != null ? dictByte(dict, word, locale) : -1;
            final int winner;
            switch (row.tap) {
                case FLOOR: winner = LangTapRules.floor(word, typedDict, cands, row, effMin); break;
                case OUTWEIGH:
                    winner = LangTapRules.outweigh(word, typedDict, geometricCap, cands, row, effMin);
                    break;
                case ROW14:
                    winner = row14(word, dict != null, dict, cands, row, effMin,
                            ctx, locale, lang);
                    break;
                default: return null;
            }
            // -2: keep the filtered top; -1: keep the typed word; else the index of the pick.
            if (winner == -2) {
                // When the filtered top is the classifier's own top, nothing changes, so null
                // leaves it alone.
                if (ok.get(0) == good.get(0)) return null;
                // The typed word has a dictionary, so it is kept rather than swapped for the
                // filtered top.
                if (dict != null) return KEEP;
                return ok.get(0);
            }
            if (winner == -1) return KEEP;
            return ok.get(winner);
        } catch (Throwable t) {
            Log.w(TAG, "tap rule failed", t);
            return null;
        }
    }

    /** The ROW14 rule: scores each candidate with a language model (open-list or
     *  dictionary byte plus the context n-gram byte) and, when the recorded taps spell the
     *  typed word on the pad, with the taps' Gaussian distance to the candidate's keys. */
    private static int row14(String word, boolean typedPath,
                             final Dictionary dict, final List<LangTapRules.Cand> cands,
                             final LangRows.Row row, float effMin, final NgramContext ctx,
                             final Locale locale, final String lang) {
        final Keyboard kb; final int n; final double[] xs, ys; final int[] codes;
        // static synchronized methods lock LangTap.class, so this snapshot is consistent with
        // touched/setComposing. The copies are cut to n, so later taps cannot change the arrays
        // being scored.
        synchronized (LangTap.class) {
            kb = sKb; n = sCount;
            xs = Arrays.copyOf(sX, n); ys = Arrays.copyOf(sY, n); codes = Arrays.copyOf(sCode, n);
        }
        final PairTable pairs = TorroLia.pairTable(locale);
        final String last = prev(ctx, 1), last2 = prev(ctx, 2);
        // When the last word is a sentence start, the word before it belongs to an earlier
        // sentence, so no triple is used.
        final String last2m = "<s>".equals(last) ? null : last2;
        // With no previous word, or at a sentence start, the model is the word byte alone.
        final boolean bos = last == null || "<s>".equals(last);
        final int unseen = unseen(lang);
        // Every candidate's dictionary byte (the best per word), plus the typed word's.
        final java.util.Map<String, Integer> padByte = new java.util.HashMap<>();
        for (dravilio.LangTapRules.Cand c : cands)
            if (c.dictByte >= 0) padByte.merge(c.word, c.dictByte, Math::max);
        // The typed word's own byte joins the candidates', keeping the higher value.
        if (typedPath) padByte.merge(word, dictByte(dict, word, locale), Math::max);

        final LangTapRules.Lm lm = w -> {
            int b = openByte(locale, w);
            if (b < 0) {
                final Integer p = padByte.get(w);
                b = p != null ? p : 0;
            }
            // Example: byte 124 gives 124 / 12.39 ≈ 10.0. With a context pair byte of 60 it adds
            // 60 / 12 = 5.0. With no pair and no triple it adds the unseen value, which is -12 /
            // 12 = -1.0 by default.
            double lp = b / dravilio.TouchScoreRules.BYTE_PER_EFOLD;
            if (!bos && pairs != null) {
                // The triple is tried first, then the pair, then the unseen floor. The previous
                // words are looked up as given and only the candidate is lowercased.
                final Integer tri = last2m == null ? null
                        : pairs.tripleOrNull(last2m, last, w.toLowerCase(locale));
                final Integer cp2 = tri != null ? tri
                        : pairs.pairOrNull(last, w.toLowerCase(locale));
                lp += (cp2 != null ? cp2 : unseen) / dravilio.TapRecorrectRules.GAIN_PER_EFOLD;
            }
            return lp;
        };
        final double kw = kb == null ? 0 : kb.mMostCommonKeyWidth;
        final double kh = kb == null ? 0 : kb.mMostCommonKeyHeight;
        // Distances are measured in key widths and heights, so sigma is in key units. Example:
        // with sigma 1 (s2 = 2), a tap half a key wide off centre adds -0.25 / 2 = -0.125.
        final double s2 = 2.0 * row.sigma * row.sigma;
        final String fold = fold(word, kb, locale);
        // Geometry applies only with one recorded tap per code point, and only when folding did
        // not change the word's length.
        boolean padSpells = kb != null && kw > 0 && kh > 0
                && n == word.codePointCount(0, word.length())
                && n == fold.codePointCount(0, fold.length());
        if (padSpells) {
            String lc = word.toLowerCase(locale);
            int i = 0;
            for (int k = 0; k < n && padSpells; k++) {
                final int cp = lc.codePointAt(i);
                i += Character.charCount(cp);
                // Letters with a -1 code pass this check. They still give NaN inside the candidate
                // scorer below.
                if (codes[k] >= 0 && codes[k] != cp) padSpells = false;
            }
        }
        final boolean geometric = padSpells;
        return LangTapRules.row14(word, typedPath, cands, row, effMin, lm,
                w -> {
                    // NaN means the taps give no reading for this candidate.
                    if (!geometric) return Double.NaN;
                    final String ww = fold(w, kb, locale);
                    // A candidate must fold to exactly as many code points as there are taps,
                    // because tap k is paired with letter k.
                    if (ww.codePointCount(0, ww.length()) != n) return Double.NaN;
                    double spatial = 0;
                    for (int i = 0, k = 0; i < ww.length(); k++) {
                        final int cp = ww.codePointAt(i);
                        i += Character.charCount(cp);
                        if (codes[k] < 0) return Double.NaN;   // only real taps anchor the geometry
                        final Key key = keyOf(kb, cp);
                        if (key == null) return Double.NaN;
                        // Each tap is compared with the centre of the key for that letter.
                        final double dx = (xs[k] - (key.getX() + key.getWidth() / 2.0)) / kw;
                        final double dy = (ys[k] - (key.getY() + key.getHeight() / 2.0)) / kh;
                        spatial -= (dx * dx + dy * dy) / s2;
                    }
                    return spatial;
                },
                cf -> fold(cf, kb, locale));
    }
}
