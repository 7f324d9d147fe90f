package com.android.inputmethod.latin.ours;

import android.content.Context;
import android.util.Log;

import com.android.inputmethod.latin.AssetFileAddress;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import veldaria.DictV2;

/**
 * Block list for next-word prediction, read from the offensive flags of the language's
 * main dictionary. A language whose dictionary carries no flags borrows English's.
 */
public final class OffensiveNext {

    private static final String TAG = "OursOffensiveNext";

    private OffensiveNext() {
    }

    private static volatile Set<String> sEnglish;
    private static final Map<String, Set<String>> sSets =
            new ConcurrentHashMap<String, Set<String>>();

    /** The block set for one language, cached. Empty when context or locale is missing. */
    static Set<String> blocked(Context ctx, Locale lang) {
        if (ctx == null || lang == null) return Collections.emptySet();
        String l = lang.getLanguage();
        Set<String> s = sSets.get(l);
        if (s != null) return s;
        Set<String> own = flags(ctx, lang, false);
        Set<String> used = own;
        // A language with no flags of its own borrows English's. The choice is cached until
        // forgetLang() drops it.
        if (own.isEmpty() && !"en".equals(l)) used = english(ctx);
        sSets.put(l, used);
        Log.i(TAG, "next-word block list: " + (used == own ? "own" : "English")
                + " flags, " + used.size());
        return used;
    }

    private static Set<String> english(Context ctx) {
        Set<String> english = sEnglish;
        // There is no lock, so two threads may both read the English flags; each stores a complete
        // set, and the last write wins.
        if (english == null) return sEnglish = flags(ctx, Locale.ENGLISH, true);
        return english;
    }

    /** Lowercased words flagged offensive in the language's main dictionary. With
     *  {@code neg}, only flagged words with a positive probability make the set. */
    private static Set<String> flags(Context ctx, Locale lang, boolean neg) {
        Set<String> out = new HashSet<String>();
        try {
            AssetFileAddress d = LangData.mainDict(ctx, lang);
            if (d == null) return out;
            DictV2 dd = DictV2.open(d.mFilename, d.mOffset, d.mLength);
            dd.forEachWord((w, p, flags) -> {
                // In the English fallback, flagged words whose probability is not positive are
                // left out.
                if (DictV2.isOffensive(flags) && (!neg || p > 0))
                    out.add(w.toLowerCase(Locale.ROOT));
            });
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "no flags read for one dictionary");
        }
        return out;
    }

    static void forgetLang(String lang) {
        // Only this language's set is dropped; the English set stays cached.
        sSets.remove(lang);
    }

}
