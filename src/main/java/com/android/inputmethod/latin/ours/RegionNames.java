package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import history.LocaleNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import dravilio.LangRules;

/** Given names by region, read once from a gzipped asset and reused. */
public final class RegionNames {
    private static final String TAG = "OursRegionNames";
    /** The gzipped asset; an uncompressed copy without the ".gz" suffix is the fallback. */
    public static final String ASSET = dravilio.LangPack.file("names_regions", "en");
    /**
     * sData is volatile for the lock-free reads below; sTried is touched only under the class
     * lock.
     */
    private static volatile LocaleNames.Data sData; private static boolean sTried;
    private RegionNames() {}

    private static java.io.InputStream openData(Context c) throws java.io.IOException {
        // The fallback name drops the last three characters, the ".gz" suffix.
        try { return new java.util.zip.GZIPInputStream(c.getAssets().open(ASSET)); }
        catch (java.io.IOException e) {
            // fall back to the uncompressed asset
            return c.getAssets().open(ASSET.substring(0, ASSET.length() - 3));
        }
    }

    private static synchronized LocaleNames.Data data(Context c) {
        if (sData != null) return sData;
        // Only one load is tried: after a failure later calls return null without retrying, but a
        // null context does not use up the attempt.
        if (sTried || c == null) return sData; sTried = true;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(openData(c), StandardCharsets.UTF_8), 65536)) {
            sData = LocaleNames.Data.read(r);
            Log.i(TAG, "names by region: " + sData.size() + " names, " + sData.regions.length + " regions");
        } catch (Exception e) { Log.e(TAG, "no names-by-region data", e); }
        return sData;
    }

    /** Sets the data from the given reader instead of the asset, and marks it loaded. */
    static synchronized void oursRecipeData(BufferedReader r) throws IOException {
        // Replaces data already loaded, and stops data() from ever reading the asset.
        sData = LocaleNames.Data.read(r); sTried = true;
    }

    public static void load(Context c) { data(c); }

    /** Whether the word, in any case, is a known given name; false until the data is loaded. */
    public static boolean isGivenName(String word) {
        // One read of the volatile field, so the null check and the lookup see the same table.
        // The data holds names in lower case.
        final LocaleNames.Data d = sData;
        return d != null && d.has(word.toLowerCase(Locale.ROOT));
    }

    /** Whether the word is in the data's world list; false until the data is loaded. */
    public static boolean isWorldListName(String word) {
        final LocaleNames.Data d = sData;
        return d != null && d.inWorldList(word);
    }

    /**
     * Adds the names, first letter capitalized, to the swipe lexicon at the given
     * value, where the language allows it; names already present are left alone.
     */
    public static void addNames(Context c, Locale locale, HashMap<String, Integer> w, int value) {
        if (locale == null || !LangRules.on("names.region", locale.getLanguage())) return;
        final LocaleNames.Data table = data(c);
        if (table == null) return;
        int added = 0;
        for (final String n : table.words()) {
            // Only the capitalized form is added: "anna" becomes "Anna".
            final String forms[] = { Character.toUpperCase(n.charAt(0)) + n.substring(1) };
            for (final String form : forms) {
                if (w.containsKey(form)) continue; // already in the lexicon
                // Every added name gets the same value.
                w.put(form, value); added++;
            }
        }
        Log.i(TAG, "added " + added + " names to the swipe lexicon");
    }
}
