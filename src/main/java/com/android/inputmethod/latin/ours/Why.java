package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import com.android.inputmethod.latin.SuggestedWords;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import why.MissRing;
import why.WhyRules;

/**
 * The WHY panel behind a long press on a suggestion: the rules that ranked each word of the strip
 * ({@link WhyRules} tags), and "Wrong", which keeps the miss in the misses log
 * ({@link MissRing}, {@value #FILE} beside the swipe log). Available as the swipe log is.
 */
public final class Why {
    private static final String TAG = "OursWhy";

    public static final String FILE = "miss-log.jsonl";

    private static final Object LOCK = new Object();
    /** The typed word the staged scores and the tags belong to. */
    private static String sTyped;
    /** Word -> {score without the context lift, score without the UK or chat byte}. */
    private static final HashMap<String, int[]> sScored = new HashMap<>();
    /** Word -> its tags for sTyped. */
    private static final HashMap<String, String[]> sTags = new HashMap<>();
    private static volatile MissRing sRing;

    private Why() {}

    public static boolean available() {
        return TorleMex.available();
    }

    /** Starts the staging over for another typed word. Call under LOCK. */
    private static void typed(String typed) {
        if (typed.equals(sTyped)) return;
        sTyped = typed;
        sScored.clear();
        sTags.clear();
    }

    /** Stages a candidate's scores without the context lift and without the UK or chat byte. */
    public static void tapScored(String typed, String word, int withoutContext, int withoutUk) {
        synchronized (LOCK) {
            typed(typed);
            sScored.put(word, new int[] {withoutContext, withoutUk});
        }
    }

    /** The rescored list of a typed word: tags each word by how far it drops without each lift.
     *  A word with nothing staged scores the same in all three. */
    public static void tapRescored(String typed, List<SuggestedWords.SuggestedWordInfo> out) {
        if (!available() || typed == null || out == null) return;
        synchronized (LOCK) {
            typed(typed);
            final int n = out.size();
            final int[] base = new int[n], boost = new int[n], uk = new int[n];
            for (int i = 0; i < n; i++) {
                final int[] s = sScored.get(out.get(i).mWord);
                base[i] = out.get(i).mScore;
                boost[i] = s == null ? base[i] : s[0];
                uk[i] = s == null ? base[i] : s[1];
            }
            final String[][] tags = WhyRules.tapTags(base, boost, uk);
            sTags.clear();
            for (int i = 0; i < n; i++) sTags.put(out.get(i).mWord, tags[i]);
            sScored.clear();
        }
    }

    /** A rule (a WhyRules tag) put {@code word} first for {@code typed}. */
    public static void ruleAdded(String typed, String tag, String word) {
        if (!available() || typed == null || word == null) return;
        synchronized (LOCK) {
            typed(typed);
            final ArrayList<String> tags = new ArrayList<>();
            tags.add(tag);
            final String[] had = sTags.get(word);
            if (had != null) {
                for (String t : had) if (!t.equals(tag) && !t.equals(WhyRules.NATIVE)) tags.add(t);
            }
            sTags.put(word, tags.toArray(new String[0]));
        }
    }

    /** The field changed: drops the staged scores and tags. */
    public static void forget() {
        synchronized (LOCK) {
            sTyped = null;
            sScored.clear();
            sTags.clear();
        }
    }

    /** The tags of a word on the strip, the rules that ranked it; empty when none did. */
    public static String[] tags(String word) {
        synchronized (LOCK) {
            final String[] t = word == null ? null : sTags.get(word);
            return t == null ? new String[0] : t.clone();
        }
    }

    /** The panel's text for a word on the strip. */
    public static String text(String word) {
        return WhyRules.describe(word, null, tags(word));
    }

    /**
     * "Wrong" on the panel: keeps the miss (the word shown, what was typed, the two words before
     * and the strip) in the misses log, while the swipe log is on, learning is personalised
     * (as the swipe log's details need) and the field is not private.
     * @param prev2 the word before prev1, null when none ("<s>" at a sentence start, as prev1)
     * @return whether the miss was kept
     */
    public static boolean wrong(Context c, String word, String typed, String prev2, String prev1,
            List<String> strip) {
        if (!TorleMex.on() || Personalisation.rank(Personalisation.level()) < 2
                || Privacy.blocked() || word == null) {
            return false;
        }
        final MissRing ring = ring(c);
        if (ring == null) return false;
        final StringBuilder sb = new StringBuilder("{\"v\":").append(MissRing.VERSION).append(",\"word\":");
        WhyRules.str(sb, typed);
        sb.append(",\"wrong\":");
        WhyRules.str(sb, word);
        sb.append(",\"tags\":");
        WhyRules.tagArray(sb, tags(word));
        sb.append(",\"prev\":");
        WhyRules.tagArray(sb, new String[] {prev2, prev1});
        sb.append(",\"strip\":");
        WhyRules.tagArray(sb, strip == null ? null : strip.toArray(new String[0]));
        sb.append(",\"time\":").append(System.currentTimeMillis()).append('}');
        ring.add(sb.toString(), typed);
        flush(c);
        return true;
    }

    /** The misses file; null until credential-encrypted storage is ready. */
    public static File file(Context c) {
        if (c == null || !OursCe.ready()) return null;
        final File dir = OursCe.ceNoBackupDir(c);
        return dir == null ? null : new File(dir, FILE);
    }

    /** The misses, read from their file on first use; null while there is no file to use. */
    private static MissRing ring(Context c) {
        final MissRing r = sRing;
        if (r != null) return r;
        final File f = file(c);
        if (f == null) return null;
        synchronized (Why.class) {
            if (sRing == null) sRing = new MissRing(f);
            return sRing;
        }
    }

    public static int count(Context c) {
        final MissRing r = ring(c);
        return r == null ? 0 : r.size();
    }

    /** Saves the misses now and returns their file. */
    public static File flush(Context c) {
        final MissRing r = sRing;
        if (r != null) {
            try {
                r.save();
            } catch (IOException e) {
                Log.w(TAG, "save failed");
            }
        }
        return file(c);
    }

    /** Empties the misses, deletes their file (and a left .tmp) and drops the staged tags. */
    public static void clear(Context c) {
        forget();
        final MissRing r = sRing;
        if (r != null) r.clear();
        final File f = file(c);
        if (f != null) {
            f.delete();
            new File(f.getPath() + ".tmp").delete();
        }
    }
}
