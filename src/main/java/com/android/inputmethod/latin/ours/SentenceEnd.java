/*
 * Decides whether a suggestion committed by a tap that ends a sentence should be swapped for a
 * related word, using a resource table loaded lazily once. The previous word comes from the n-gram
 * context. Each swap is counted, and status reports that count.
 */
package com.android.inputmethod.latin.ours;

import com.android.inputmethod.latin.NgramContext;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import dravilio.LangRules;
import dravilio.SentenceEndRules;

public final class SentenceEnd {
    public static volatile boolean ENABLED = true;

    private static SentenceEndRules.Table sTwins;
    private static boolean sTried;

    private static int sTapFires;

    private SentenceEnd() {}

    /**
     * The table is read at most once, because sTried is set before reading. A missing or
     * unreadable resource leaves sTwins null, and that is never retried.
     */
    private static synchronized void load() {
        if (sTried) return;
        sTried = true;
        try (InputStream in = SentenceEnd.class.getResourceAsStream("/end_twins_en.tsv")) {
            if (in != null) sTwins = SentenceEndRules.Table.read(new InputStreamReader(in, "UTF-8"));
        } catch (Exception ignored) {
            sTwins = null;
        }
    }

    private static boolean english(java.util.Locale locale) {
        return locale != null && LangRules.on("tap.sentence_end", locale.getLanguage()) && Languages.englishNow();
    }

    public static String tap(String seps, String rawWord, String chosen, boolean capitalized,
            NgramContext ngram, java.util.Locale locale) {
        // Any failed guard returns the chosen word as given. The same happens when the separators
        // do not pass SentenceEndRules.ends.
        if (!ENABLED || !SentenceEndRules.ends(seps) || rawWord == null || chosen == null || !english(locale))
            return chosen;
        load();
        String prev = Recorrect.prevWords(ngram)[0];
        String upgraded = SentenceEndRules.choose(sTwins, chosen, rawWord, capitalized, prev);
        // A null result or a blocked word keeps the original choice and is not counted.
        if (upgraded == null || MyWords.blockedAny(upgraded, null)) return chosen;
        synchronized (SentenceEnd.class) {
            sTapFires++;
        }
        // The upgrade takes on the case of the chosen word.
        return Recorrect.caseLike(upgraded, chosen);
    }

    public static synchronized String status() {
        return "sentence end: taps " + sTapFires;
    }
}
