package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.NgramContext;
import com.android.inputmethod.latin.SuggestedWords;
import com.android.inputmethod.latin.settings.Settings;
import com.android.inputmethod.latin.settings.SettingsValues;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import nextword.GapTriples;
import nextword.NextWordRules;
import nextword.WordGroups;

import dravilio.LangPack;
import dravilio.LangRules;

/**
 * Predicts the next word from per-language bigram/trigram tables, filling the strip
 * before the user types the next word. Tables load lazily, once per language.
 */
public final class NextWord {

    private static final String TAG = "NextWord";
    /**
     * Top score for the first prediction; each later one scores one less, so the strip keeps table
     * order (1,000,000, then 999,999, … 999,996 for the fifth).
     */
    private static final int SCORE_TOP = 1_000_000;

    // Rules loaded per language, lazily.
    private static volatile Context sContext;
    private static final Map<String, NextWordRules> sRules =
            new ConcurrentHashMap<String, NextWordRules>();
    // Markers for "asked, no table" — without them every miss would re-read two streams.
    private static final Map<String, Boolean> sMissing = new ConcurrentHashMap<String, Boolean>();

    private NextWord() {
    }

    /** Stores the application context. Loads nothing. */
    public static void init(Context app) {
        sContext = app.getApplicationContext();
    }

    /** The init context; null before init(). */
    private static Context ctx() {
        return sContext;
    }

    /** Drop one language's rule table so the next read loads fresh. */
    static void oursForgetLang(String lang) {
        // Locking on sRules orders this removal against a load in rules(), which holds the same
        // lock until its put, so a removal never lands in the middle of a load.
        synchronized (sRules) {
            sRules.remove(lang);
            sMissing.remove(lang);
        }
        // The cached block set is dropped too, so it is rebuilt from the dictionary on next use.
        OffensiveNext.forgetLang(lang);
    }

    /** The table only if it is already in memory — never triggers a load. */
    public static NextWordRules loadedRules(Locale lang) {
        // Never loads, so lm() callers never wait on file reads.
        return lang == null ? null : sRules.get(lang.getLanguage());
    }

    /** Loads the language's table if needed; returns when it is in memory (or known missing). */
    static void warm(Locale lang) {
        rules(lang);
    }

    /**
     * Our bigram/trigram rules behind the Languages.Lm interface. Stateless: reads the
     * loaded-rules slot live, so a later load or reset reaches an instance handed out
     * earlier. NaN = no rules loaded.
     */
    static Languages.Lm lm(final Locale lang) {
        return new Languages.Lm() {
            @Override
            public double lp(String w1Neg, String w2Neg, String w) {
                NextWordRules r = loadedRules(lang);
                if (r == null) return Double.NaN;
                return r.logProb(w1Neg, w2Neg, w);
            }

            @Override
            public double lp1(String w) {
                NextWordRules r = loadedRules(lang);
                if (r == null) return Double.NaN;
                return r.logProb1(w);
            }
        };
    }

    /** Lazy load, thread-safe. Null = no table for this language (asked once). */
    private static NextWordRules rules(Locale lang) {
        if (lang == null) return null;
        String l = lang.getLanguage();
        NextWordRules r = sRules.get(l);
        // Lock-free fast path: a loaded table or a missing marker answers without touching files.
        if (r != null || sMissing.containsKey(l)) return r;
        Context c = ctx();
        // Before init() nothing is loaded and no missing marker is set, so a call after init()
        // still tries.
        if (c == null) return null;
        synchronized (sRules) {
            // Check again under the lock: another thread may have finished the load while this one
            // waited.
            r = sRules.get(l);
            if (r == null) {
                // The flat table file first; the text-table stream is the fallback.
                NextWordRules.Flat flat = table(c, LangPack.file("nwp", l));
                try {
                    if (flat != null) r = new NextWordRules(flat);
                } catch (Exception e) {
                    Log.w(TAG, "unreadable next-word table file", e);
                }
                // Reached only when the flat file is absent or failed. If the text table also
                // fails, the language is marked missing and the trigram and pattern steps are
                // skipped.
                if (r == null) try (InputStream in = openTable(c, l)) {
                    r = new NextWordRules(in);
                    if (c != null) Log.w(TAG, "no table file nextword/nwp-" + l
                            + ".bin: read the text table (slow start)");
                } catch (Exception e) {
                    Log.i(TAG, "no next-word table for " + l);
                    sMissing.put(l, Boolean.TRUE);
                    return null;
                }
                // Trigrams second, then the pattern table; either may be absent.
                GapTriples gap = null;
                NextWordRules.Flat flatGap = table(c, LangPack.file("gap", l));
                try {
                    if (flatGap != null) gap = new GapTriples(flatGap, "");
                } catch (Exception e) {
                    Log.w(TAG, "unreadable gap table file", e);
                }
                // The trigram table is optional: a failure only logs and the rules stay usable
                // without it.
                if (gap != null) r.setGap(gap); else try (InputStream in = openGap(c, l)) {
                    r.setGap(new GapTriples(in));
                    if (c != null) Log.w(TAG, "no table file nextword/gap-" + l
                            + ".bin: read the text table (slow start)");
                } catch (Exception e) {
                    Log.i(TAG, "no gap table for " + l);
                }
                WordGroups pats = null;
                NextWordRules.Flat flatPat = table(c, LangPack.file("pat", l));
                try {
                    if (flatPat != null) pats = new WordGroups(flatPat);
                } catch (Exception e) {
                    Log.w(TAG, "unreadable pattern table file", e);
                }
                // Both text streams must open; if the second fails, the first is closed by
                // try-with-resources.
                if (pats != null) r.setPatterns(pats); else try (
                        InputStream g = openAsset(c, LangPack.file("groups_tsv", l));
                        InputStream p = openAsset(c, LangPack.file("pat_tsv", l))) {
                    r.setPatterns(new WordGroups(g, p));
                    if (c != null) Log.w(TAG, "no table file nextword/pat-" + l
                            + ".bin: read the text tables (slow start)");
                } catch (Exception e) {
                    Log.i(TAG, "no pattern table for " + l);
                }
                // Given-name and full-name hooks, only where the language rules enable them.
                if (LangRules.on("nextword.first_names", l)) {
                    RegionNames.load(c);
                    r.setFirstNames(RegionNames::isGivenName, FullNameCaps::isFullName);
                }
                // Published only after every setter has run, so lock-free readers never see a
                // half-built table.
                sRules.put(l, r);
            }
        }
        return r;
    }

    /** The third word back ("<s>" at a sentence start); null when the context is shorter
     *  or the second word back is missing or a sentence start. */
    private static String prev3(NgramContext context, String prev2) {
        // A second word back of "<s>" already marks the sentence start, so there is no third word.
        if (context == null || prev2 == null || "<s>".equals(prev2)
                || context.getPrevWordCount() < 3) return null;
        if (context.isNthPrevWordBeginningOfSentence(3)) return "<s>";
        CharSequence w = context.getNthPrevWord(3);
        return w == null ? null : w.toString();
    }

    /** Flat table file for the given name. Null = no file or an unreadable one; callers
     *  fall back to the text-table readers. */
    private static NextWordRules.Flat table(Context c, String name) {
        ByteBuffer buf = TableFiles.asset(c, name);
        if (buf == null) return null;
        try {
            return new NextWordRules.Flat(buf);
        } catch (Exception e) {
            Log.w(TAG, "unreadable table file " + name, e);
            return null;
        }
    }

    private static InputStream openAsset(Context c, String name) throws IOException {
        try {
            return new BufferedInputStream(LangData.open(c, name), 65536);
        } catch (IOException e) {
            // If the gzipped file also fails to open, its IOException reaches the caller.
            return new GZIPInputStream(LangData.open(c, name + ".gz"), 65536);
        }
    }

    /** Trigram-table stream: the plain file first, then the gzipped one. */
    private static InputStream openGap(Context c, String l) throws IOException {
        try {
            return new BufferedInputStream(LangData.open(c, LangPack.file("gap_tsv", l)), 65536);
        } catch (IOException e) {
            return new GZIPInputStream(LangData.open(c, LangPack.file("gap_tsv_gz", l)), 65536);
        }
    }

    /** Table stream: the plain file first, then the gzipped one. */
    private static InputStream openTable(Context c, String l) throws IOException {
        try {
            return new BufferedInputStream(LangData.open(c, LangPack.file("nwp_tsv", l)), 65536);
        } catch (IOException e) {
            return new GZIPInputStream(LangData.open(c, LangPack.file("nwp_tsv_gz", l)), 65536);
        }
    }

    /** Deletes the learned files (<files>/nextword-*.txt and their .txt.tmp copies). */
    public static void clearLearned() {
        // Falls back to OursCe.app(), so clearing can still run when init() has not been called.
        Context c = sContext != null ? sContext : OursCe.app();
        if (c == null) return;
        File dir = OursCe.filesDir(c);
        File[] fs = dir == null ? null : dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            // Deletion results are ignored; files that cannot be deleted stay in place.
            if (f.getName().startsWith("nextword-")
                    && (f.getName().endsWith(".txt") || f.getName().endsWith(".txt.tmp")))
                f.delete();
        }
    }

    /** Hard reset: drops every loaded table and missing marker; tables re-read lazily. */
    static void oursCeReset() {
        synchronized (sRules) {
            sRules.clear();
            sMissing.clear();
        }
    }

    /** {word before last, last word}; either may be null when the context is short,
     *  and either may be "<s>" at a sentence start. */
    private static String[] context(NgramContext ctx) {
        // A null context counts as a sentence start.
        if (ctx == null) return new String[] { null, "<s>" };
        if (ctx.isBeginningOfSentenceContext()) return new String[] { null, "<s>" };
        // {null, null} makes suggestions() return an empty list rather than null.
        if (!ctx.isValid() || ctx.getPrevWordCount() <= 0) return new String[] { null, null };
        CharSequence p1 = ctx.getNthPrevWord(1);
        String w1 = p1 == null ? null : p1.toString();
        String w2 = null;
        // The second word is looked up only when the first one exists.
        if (w1 != null && ctx.getPrevWordCount() >= 2) {
            if (ctx.isNthPrevWordBeginningOfSentence(2)) {
                w2 = "<s>";
            } else {
                CharSequence p2 = ctx.getNthPrevWord(2);
                w2 = p2 == null ? null : p2.toString();
            }
        }
        return new String[] { w2, w1 };
    }

    /** The word in the form the dictionary knows: Titlecase first, then all caps;
     *  a word known in neither form is returned unchanged. */
    static String dictForm(Dictionary dict, String lower, Locale lang) {
        // Precondition: lower is non-empty. The first letter is cut by code point, so a surrogate
        // pair stays whole.
        String title = lower.substring(0, lower.offsetByCodePoints(0, 1)).toUpperCase(lang)
                + lower.substring(lower.offsetByCodePoints(0, 1));
        if (dict.getFrequency(title) > 0) return title;
        String up = lower.toUpperCase(lang);
        if (dict.getFrequency(up) > 0) return up;
        return lower;
    }

    /** How many next-words are kept after filtering. */
    private static final int SUG_STRIP_SIZE = 5;

    /** Drops blocked words (when the Potentially Offensive switch is on) and caps the list. */
    private static List<String> noOffensive(List<String> words, Locale lang) {
        SettingsValues sv = Settings.getInstance().getCurrent();
        // With no current settings the block list still applies; it is skipped only when the
        // switch is explicitly off.
        Set<String> deny = (sv != null && !sv.mBlockPotentiallyOffensive)
                ? Collections.<String>emptySet() : OffensiveNext.blocked(ctx(), lang);
        ArrayList<String> out = new ArrayList<>(Math.min(SUG_STRIP_SIZE, words.size()));
        for (String w : words) {
            if (out.size() >= SUG_STRIP_SIZE) break;
            // Matched in ROOT lowercase, the same form OffensiveNext stores.
            if (!deny.contains(w.toLowerCase(Locale.ROOT))) out.add(w);
        }
        return out;
    }

    /** Words for the next slot. Null = no table for this language, so the caller falls
     *  through; an empty list is a real verdict and paints the strip empty. */
    public static ArrayList<SuggestedWords.SuggestedWordInfo>
            suggestions(NgramContext ngc, Locale lang, Dictionary dict) {
        NextWordRules rules = rules(lang);
        if (rules == null) return null;
        String[] ctx = context(ngc);
        // No usable context is still a verdict: an empty list, not a fall-through.
        if (ctx[1] == null) {
            Log.i(TAG, "predict ctx=none n=0");
            return new ArrayList<>();
        }
        // Ask for more than are kept, so the block-list walk below has survivors.
        List<String> words = noOffensive(
                rules.predict(prev3(ngc, ctx[0]), ctx[0], ctx[1], 8), lang);
        Log.i(TAG, "predict ctx=" + ("<s>".equals(ctx[1]) ? "start" : "word")
                + " n=" + words.size());
        boolean bos = "<s>".equals(ctx[1]);
        ArrayList<SuggestedWords.SuggestedWordInfo> out = new ArrayList<>(words.size());
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i);
            // Words the dictionary doesn't know as-is surface in its form when it has one.
            if (!w.isEmpty() && dict != null && dict.getFrequency(w) <= 0) {
                w = dictForm(dict, w, lang);
            }
            // Sentence-initial prediction lands capitalized.
            if (bos && !w.isEmpty()) {
                // Applied after dictForm, so a word in the dictionary's case keeps the rest of its
                // letters.
                w = w.substring(0, 1).toUpperCase(lang) + w.substring(1);
            }
            out.add(new SuggestedWords.SuggestedWordInfo(
                    w, "", SCORE_TOP - i, 8, dict, SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
                    SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
        }
        return out;
    }
}
