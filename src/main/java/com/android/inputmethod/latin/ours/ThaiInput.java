package com.android.inputmethod.latin.ours;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import dravilio.LangPack;

import melvalia.MelvaLia;

/**
 * Finds word boundaries in Thai text, which has no spaces between words,
 * using a word list with frequencies loaded in the background.
 */
public final class ThaiInput {

    private static final String TAG = "ThaiInput";

    private static volatile MelvaLia sWords;
    private static volatile boolean sLoading;
    private static volatile boolean sFailed;

    private ThaiInput() {}

    public static boolean on(Locale locale) {
        return locale != null && "th".equals(locale.getLanguage());
    }

    /**
     * Where {@code text}'s last word begins. Returns 0 for other languages
     * and while the word list is not loaded yet; starts loading it then.
     */
    public static int startOfLastWord(Locale locale, CharSequence text) {
        if (!on(locale)) return 0;
        MelvaLia words = sWords;
        // Callers get 0 until the list has loaded; this call only starts the load.
        if (words == null) { load(); return 0; }
        return words.startOfLastWord(text);
    }

    private static InputStream open() throws IOException {
        String path = LangPack.file("words", "th");
        try {
            // the uncompressed file first, then the gzipped one
            return LangData.open(OursCe.app(),
                    path.substring(0, path.length() - 3));
        } catch (IOException absent) {
            return new GZIPInputStream(LangData.open(OursCe.app(), path), 65536);
        }
    }

    private static synchronized void load() {
        // One load at a time; after a failure it is never retried.
        if (sWords != null || sLoading || sFailed) return;
        // No app yet: nothing is flagged, so a later call tries again.
        if (OursCe.app() == null) return;
        sLoading = true;
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(open(), StandardCharsets.UTF_8))) {
                ArrayList<String> words = new ArrayList<>();
                ArrayList<Long> counts = new ArrayList<>();
                String line;
                // each line: word, tab, count
                while ((line = r.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Lines without a tab or with an empty word are skipped; a bad count throws
                    // and fails the whole load.
                    if (tab <= 0) continue;
                    words.add(line.substring(0, tab));
                    counts.add(Long.parseLong(line.substring(tab + 1)));
                }
                long[] freqs = new long[counts.size()];
                for (int i = 0; i < freqs.length; i++) freqs[i] = counts.get(i);
                // Published only when fully built; readers see null until then.
                sWords = new MelvaLia(words.toArray(new String[0]), freqs);
            } catch (Exception e) {
                sFailed = true;
                Log.w(TAG, "Thai word list not loaded");
            } finally {
                sLoading = false;
            }
        }, "ours-melvalia").start();
    }
}
