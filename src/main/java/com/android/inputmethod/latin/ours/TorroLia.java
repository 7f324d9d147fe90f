package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.common.InputPointers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dravilio.LangPack;
import dravilio.LangRows;
import dravilio.LangRules;
import nextword.NextWordRules;
import torrolia.CapsTwin;
import torrolia.DoubleWiggle;
import torrolia.LangSwipe;
import torrolia.NameGate;
import torrolia.PairCounts;
import torrolia.PairTable;
import torrolia.PhraseBonus;
import torrolia.PhraseTable;
import torrolia.SkipTurn;
import torrolia.SortedWordSet;
import torrolia.SuffixForms;
import torrolia.SwipeRules;

/**
 * The per-language tables of package torrolia: the context pair table, the open-word list, the
 * short tokens, and the swipe lexicon with the decoder the gesture path calls
 * ({@link #decodeSwipe}). Tables load off the calling thread; until one is in memory its getter
 * answers null.
 */
public final class TorroLia {
    private static final String TAG = "OursTorroLia";

    /** Most candidates one swipe decodes to. */
    public static final int TOP = 18;
    /** The frequency byte of the region names added to a swipe lexicon: the median byte that the
     *  English open list (freq-en-open, on the lexicon's scale) gives the localenames names it holds
     *  (143 to 191), so a name competes with the words its stroke also fits (lexicon bytes 135 to 255). */
    static final int NAME_BYTE = 169;

    /** One daemon thread loads the tables, one at a time. */
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    private static final Map<String, PairTable> PAIRS = new ConcurrentHashMap<>();
    private static final Map<String, Lexicon> LEXICONS = new ConcurrentHashMap<>();
    /** Language -> lexicon state for the diagnostics line: loading, its size, none. */
    private static final Map<String, String> LEXICON_STATE = new ConcurrentHashMap<>();
    /** Loads asked for ("ctx:en", "lex:en"): each is tried once. */
    private static final Set<String> ASKED = ConcurrentHashMap.newKeySet();
    /** Language -> {the open key list it was made from, its SortedWordSet}. */
    private static final Map<String, Object[]> OPEN = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> SHORT = new ConcurrentHashMap<>();

    private TorroLia() {}

    /** The application context; null before OursApp has started. */
    static Context context() {
        return OursCe.app();
    }

    /** The language's context pair table, or null while it loads or when it has none. */
    public static PairTable pairTable(Locale locale) {
        if (locale == null) return null;
        final String lang = locale.getLanguage();
        final PairTable t = PAIRS.get(lang);
        if (t == null) later("ctx:" + lang, () -> loadPairs(lang));
        later("end:" + lang, () -> loadEnds(lang));
        return t;
    }

    /** A language's data changed: its sentence-end table is dropped, to be read again. */
    static void oursForgetLang(String lang) {
        torrolia.SentenceEnd.drop(lang);
        ASKED.remove("end:" + lang);
    }

    /** The open words (lower case) as a set, or null while there is no open list. */
    @SuppressWarnings("unchecked")
    public static Set<String> openWords(Locale locale) {
        final String[] keys = openKeys(locale);
        if (keys == null) return null;
        final Object[] hit = OPEN.get(locale.getLanguage());
        // The set follows the list: a list reread after a drop gets a new set.
        if (hit != null && hit[0] == keys) return (Set<String>) hit[1];
        final Set<String> set = new SortedWordSet(Arrays.asList(keys));
        OPEN.put(locale.getLanguage(), new Object[] {keys, set});
        return set;
    }

    /** The sorted open-word list, the same array on every call; null while it is empty. */
    public static String[] openKeys(Locale locale) {
        if (locale == null) return null;
        final String[] keys = LangTap.openWords(locale);
        return keys.length == 0 ? null : keys;
    }

    /** A word's open-list byte 0..255 (looked up in lower case), -1 when absent. */
    public static int openByte(Locale locale, String word) {
        return LangTap.openByte(locale, word);
    }

    /** Whether a short token is a word of its own (the language's abbr list), so the
     *  re-correction leaves it as typed. */
    public static boolean oursShortToken(Locale locale, String token) {
        if (locale == null || token == null) return false;
        final String lang = locale.getLanguage();
        Set<String> set = SHORT.get(lang);
        if (set == null) {
            final Context c = context();
            if (c == null) return false;
            set = new HashSet<>();
            for (String[] row : rows(c, LangPack.file("abbr", lang))) set.add(row[0].toLowerCase(locale));
            SHORT.put(lang, set);
        }
        return set.contains(token.toLowerCase(locale));
    }

    /** The position correction the swipe decoder applies, {x, y} in pixels: none, {0, 0}. */
    public static int[] oursCorrection() {
        return new int[] {0, 0};
    }

    /** Starts loading the language's swipe lexicon and pair table, so its first swipe decodes and its first pair is checked. */
    public static void prepareLexicon(Locale locale) {
        if (locale == null) return;
        pairTable(locale);
        later("lex:" + locale.getLanguage(), () -> loadLexicon(locale));
    }

    /** One line: each asked language's swipe lexicon (loading, its word count, or none). */
    public static String oursLexiconStatus() {
        if (LEXICON_STATE.isEmpty()) return "none asked for";
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(LEXICON_STATE).entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append(' ').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * The gesture path's decoder: one swipe to its words, best first.
     * <p>{@code pointers} is the stroke (the batch input's InputPointers: keyboard pixels and
     * milliseconds), {@code keyboard} the keyboard it was drawn on (its letter keys give the
     * geometry; distances are taken in its most common key width and height), {@code locale}
     * the language whose lexicon decodes it, {@code context} the words before (may be null).
     * <p>It returns at most {@link #TOP} candidates, best first; a candidate's {@code word} is the
     * word to show and its {@code freq} its frequency byte. Null means "no decode", for the
     * gesture path to fall back (and count Diagnostics.sColdSwipeFallbacks): the lexicon is still
     * loading (its load is started), the language has none, or the keyboard lacks one of its
     * letters. The decode is logged to TorleMex.decoded with the stroke's last time stamp.
     * <p>Call it off the UI thread; calls for one language run one at a time. Call
     * {@link #prepareLexicon} when the keyboard's language is set, so that its first swipe finds
     * the lexicon loaded.
     */
    public static List<SwipeRules.Cand> decodeSwipe(InputPointers pointers, Keyboard keyboard,
            Locale locale, NgramContext context) {
        if (pointers == null || keyboard == null || locale == null || pointers.getPointerSize() < 1) {
            return null;
        }
        final String lang = locale.getLanguage();
        final Lexicon lex = LEXICONS.get(lang);
        if (lex == null) {
            prepareLexicon(locale);
            return null;
        }
        synchronized (lex) {
            return lex.decode(pointers, keyboard, prev(context, 2), prev(context, 1));
        }
    }

    /** The n-th previous word: "<s>" at a sentence start, null when there is none. */
    private static String prev(NgramContext ctx, int n) {
        if (ctx == null || ctx.getPrevWordCount() < n) return null;
        if (ctx.isNthPrevWordBeginningOfSentence(n)) return "<s>";
        final CharSequence w = ctx.getNthPrevWord(n);
        return w == null || w.length() == 0 ? null : w.toString();
    }

    /** Runs a load on the loader thread once, when there is a context to load with. */
    private static void later(String what, Runnable load) {
        if (context() != null && ASKED.add(what)) sLoader.execute(load);
    }

    private static void loadPairs(String lang) {
        final ByteBuffer buf = TableFiles.asset(context(), LangPack.file("ctx", lang));
        if (buf == null) {
            Log.i(TAG, "no context table for " + lang);
            return;
        }
        try {
            PAIRS.put(lang, new PairTable(buf));
        } catch (IOException e) {
            Log.w(TAG, "unreadable context table for " + lang, e);
        }
    }

    /** The language's sentence-end gains and its pair counts, when it has them. */
    private static void loadEnds(String lang) {
        final Context c = context();
        final torrolia.SentenceEnd end = table(c, "end", lang, torrolia.SentenceEnd::new);
        if (end != null) torrolia.SentenceEnd.put(lang, end);
        final PairCounts counts = table(c, "pairlock", lang, PairCounts::new);
        if (counts != null) PairCounts.install(counts);
    }

    /** The tab-separated fields of a data file's lines, '#' comments left out; none when absent. */
    private static List<String[]> rows(Context c, String path) {
        final List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(LangData.open(c, path),
                StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isEmpty() && line.charAt(0) != '#') rows.add(line.split("\t"));
            }
        } catch (IOException e) {
            // no such file: no rows
        }
        return rows;
    }

    private interface Read<T> {
        T read(InputStream in) throws IOException;
    }

    /** A table of the language read from its file; null when it is absent or unreadable. */
    private static <T> T table(Context c, String kind, String lang, Read<T> reader) {
        try (InputStream in = LangData.open(c, LangPack.file(kind, lang))) {
            return reader.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static void loadLexicon(Locale locale) {
        final String lang = locale.getLanguage();
        final Context c = context();
        LEXICON_STATE.put(lang, "loading");
        try {
            final ByteBuffer buf = TableFiles.asset(c, LangPack.file("lex", lang));
            if (buf == null) {
                LEXICON_STATE.put(lang, "none");
                return;
            }
            final NextWordRules.Flat flat = new NextWordRules.Flat(buf);
            final SwipeRules.Layout layout = layout(flat);
            final SwipeRules.Params params = new SwipeRules.Params();
            if (LangRows.fittedSwipe(lang)) LangSwipe.apply(lang, params);
            final SwipeRules base = withNames(c, locale, flat,
                    new SwipeRules(flat, "", params, layout), params, layout);
            Map<String, String> typos = null;
            if (LangRules.on("swipe.typo_shapes", lang)) {
                typos = new HashMap<>();
                for (String[] row : rows(c, LangPack.file("typos", lang))) {
                    if (row.length >= 2) typos.put(row[0], row[1]);
                }
            }
            final boolean skips = LangRules.on("swipe.skip_turn", lang);
            if (LangRules.on("swipe.phrases", lang)) {
                final PhraseTable phrases = table(c, "phrase", lang, PhraseTable::new);
                if (phrases != null) PhraseTable.install(phrases);
            }
            LEXICONS.put(lang, new Lexicon(lang, base, layout,
                    skips || typos != null ? SkipTurn.build(base, layout, skips, typos) : null,
                    LangRules.on("swipe.careful_ending", lang)
                            ? table(c, "sfx", lang, SuffixForms::new) : null,
                    LangRules.on("swipe.caps_twin", lang)
                            ? table(c, "caps2", lang, CapsTwin::new) : null));
            LEXICON_STATE.put(lang, base.size() + " words");
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "unreadable swipe lexicon for " + lang, e);
            Diagnostics.noteError("swipe lexicon " + lang, e);
            LEXICON_STATE.put(lang, "unreadable");
        }
    }

    /** The key geometry a lexicon table was made for (its sections lk, lx, ly). */
    private static SwipeRules.Layout layout(NextWordRules.Flat flat) throws IOException {
        final CharBuffer k = flat.chars("lk");
        final LongBuffer x = flat.longs("lx"), y = flat.longs("ly");
        final char[] keys = new char[k.limit()];
        final double[] xs = new double[keys.length], ys = new double[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = k.get(i);
            xs[i] = Double.longBitsToDouble(x.get(i));
            ys[i] = Double.longBitsToDouble(y.get(i));
        }
        return new SwipeRules.Layout(keys, xs, ys);
    }

    /** The lexicon with the region's given names added (RegionNames), or as it is when the rule
     *  is off or adds none. */
    private static SwipeRules withNames(Context c, Locale locale, NextWordRules.Flat flat,
            SwipeRules lex, SwipeRules.Params params, SwipeRules.Layout layout) throws IOException {
        if (!LangRules.on("names.region", locale.getLanguage()) || !flat.has("w")) return lex;
        final NextWordRules.Flat.Words words = flat.words("w");
        final HashMap<String, Integer> all = new HashMap<>();
        for (int i = 0; i < words.size(); i++) all.put(words.get(i), lex.freqOf(i));
        RegionNames.addNames(c, locale, all, NAME_BYTE);
        if (all.size() == words.size()) return lex;
        final List<Object[]> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> e : all.entrySet()) {
            entries.add(new Object[] {e.getKey(), e.getKey().toLowerCase(locale), e.getValue()});
        }
        return new SwipeRules(entries, params, layout);
    }

    /** A language's loaded swipe decoders, and the same at the geometry of the last keyboard. */
    private static final class Lexicon {
        final String lang;
        final SwipeRules base, skips;
        final SwipeRules.Layout tableLayout;
        final SuffixForms forms;
        final CapsTwin caps;
        Keyboard kb;
        SwipeRules main, skip;
        SwipeRules.Layout layout;
        double kw, kh;

        Lexicon(String lang, SwipeRules base, SwipeRules.Layout tableLayout, SwipeRules skips,
                SuffixForms forms, CapsTwin caps) {
            this.lang = lang;
            this.base = base;
            this.tableLayout = tableLayout;
            this.skips = skips;
            this.forms = forms;
            this.caps = caps;
        }

        /** Moves the decoders onto the keyboard's keys, in key widths and rows; false when the
         *  keyboard lacks a letter of the lexicon. */
        boolean on(Keyboard keyboard) {
            if (keyboard == kb) return main != null;
            kb = keyboard;
            main = null;
            kw = keyboard.mMostCommonKeyWidth;
            kh = keyboard.mMostCommonKeyHeight;
            final char[] keys = tableLayout.keys;
            final double[] x = new double[keys.length], y = new double[keys.length];
            for (int i = 0; i < keys.length; i++) {
                Key k = keyboard.getKey(keys[i]);
                if (k == null) k = keyboard.getKey(Character.toUpperCase(keys[i]));
                if (k == null || kw <= 0 || kh <= 0) return false;
                x[i] = (k.getX() + k.getWidth() / 2.0) / kw;
                y[i] = (k.getY() + k.getHeight() / 2.0) / kh;
            }
            layout = new SwipeRules.Layout(keys, x, y);
            main = base.withLayout(layout);
            skip = skips == null ? null : skips.withLayout(layout);
            return main != null;
        }

        List<SwipeRules.Cand> decode(InputPointers pointers, Keyboard keyboard, String prev2,
                String prev1) {
            if (!on(keyboard)) return null;
            final int n = pointers.getPointerSize();
            final double[] xs = new double[n], ys = new double[n], ts = new double[n];
            for (int i = 0; i < n; i++) {
                xs[i] = pointers.getXCoordinates()[i] / kw;
                ys[i] = pointers.getYCoordinates()[i] / kh;
                ts[i] = pointers.getTimes()[i];
            }
            final double asp = kh / kw;
            SwipeRules.REV_ON = LangRules.on("swipe.reversal", lang);
            final PhraseTable phrases = LangRules.on("swipe.phrase_bonus", lang)
                    ? PhraseTable.installed() : null;
            // Each candidate's cost d: the fitted rescoring of its word against the stroke
            // (SwipeRules.v10, with the phrase bonus), negated so that lower is better.
            final List<SwipeRules.Cand> list = new ArrayList<>(main.decode(xs, ys, ts, asp, TOP));
            final int nMain = list.size();
            final double[] d = new double[2 * TOP + 1];
            for (int i = 0; i < nMain; i++) {
                final SwipeRules.Cand c = list.get(i);
                d[i] = -main.v10(c.word, asp, c.freq, PhraseBonus.bonus(phrases, prev2, prev1, c.word));
            }
            // Skip-corner and misspelling entries stand for their word, at their penalty.
            if (skip != null) {
                for (SwipeRules.Cand v : skip.decode(xs, ys, ts, asp, TOP)) {
                    final String w = SkipTurn.word(v.word);
                    final double dv = SkipTurn.pen(v.word)
                            - skip.v10(v.word, asp, v.freq, PhraseBonus.bonus(phrases, prev2, prev1, w));
                    final int at = indexOf(list, w);
                    if (at < 0) {
                        d[list.size()] = dv;
                        list.add(SkipTurn.cand(w, v));
                    } else if (dv < d[at]) {
                        d[at] = dv;
                    }
                }
            }
            // An inflected form of a leading word whose ending the stroke reaches.
            if (forms != null && nMain > 0) {
                final List<String> bases = new ArrayList<>();
                for (int i = 0; i < nMain; i++) bases.add(list.get(i).word);
                final double[] a = Arrays.copyOf(d, nMain);
                final Object[] f = forms.pick(bases, a, a,
                        forms.matcher(keyboard.mOccupiedWidth + "x" + keyboard.mOccupiedHeight,
                                main.p, layout), xs, ys, ts, asp,
                        (m, key, byt) -> new double[] {-m.v10(key, asp, 255, 0), byt, 0});
                if (f != null && indexOf(list, (String) f[0]) < 0) {
                    d[list.size()] = (Double) f[4];
                    list.add(SuffixForms.cand((String) f[0], (Double) f[4]));
                }
            }
            final int size = list.size();
            final double[] cost = Arrays.copyOf(d, size);
            if (LangRules.on("swipe.double_wiggle", lang)) {
                DoubleWiggle.promote(list, cost, layout, xs, ys, ts, asp);
            }
            final Integer[] order = new Integer[size];
            final boolean[] isName = new boolean[size];
            final double[] geo = new double[size], lm = new double[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
                isName[i] = NameGate.nameForm(list.get(i).word);
                geo[i] = list.get(i).geo;
                lm[i] = list.get(i).total - list.get(i).geo;
            }
            Arrays.sort(order, (p, q) -> Double.compare(cost[p], cost[q]));
            // No name right after a subject pronoun; elsewhere a name leads only by a margin.
            if (NameGate.noNameAfter(lang, prev1)) NameGate.nonNameFirst(order, cost, isName);
            else NameGate.reorder(order, cost, cost, isName, NameGate.MARGIN);
            TorleMex.decoded(pointers.getTimes()[n - 1], list, order, geo, lm, null);
            final List<SwipeRules.Cand> out = new ArrayList<>();
            for (int i : order) {
                // A candidate that cannot fit the stroke (an infinite cost) is out.
                if (!Double.isInfinite(cost[i]) && out.size() < TOP) out.add(list.get(i));
            }
            if (caps != null) twin(out, list.subList(0, nMain), prev1);
            return out;
        }

        /** Puts the two-letter caps twin (CapsTwin) of a leading word into the list. */
        private void twin(List<SwipeRules.Cand> out, List<SwipeRules.Cand> ladder, String prev1) {
            final List<String> lead = words(out);
            Object[] place = null;
            if (LangRules.on("swipe.caps_context", lang)) {
                final String t = caps.lead(lead, prev1);
                if (t != null && !lead.contains(t)) place = new Object[] {t, 0};
            }
            if (place == null) place = caps.place(lead, words(ladder));
            if (place == null) return;
            final String t = (String) place[0];
            final int at = indexOf(out, t.toLowerCase(Locale.ROOT));
            final SwipeRules.Cand like = at >= 0 ? out.get(at) : ladder.get(indexOf(ladder, t.toLowerCase(Locale.ROOT)));
            out.add((Integer) place[1], SkipTurn.cand(t, like));
            if (out.size() > TOP) out.remove(TOP);
        }
    }

    private static List<String> words(List<SwipeRules.Cand> list) {
        final List<String> words = new ArrayList<>();
        for (SwipeRules.Cand c : list) words.add(c.word);
        return words;
    }

    private static int indexOf(List<SwipeRules.Cand> list, String word) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).word.equals(word)) return i;
        return -1;
    }
}
