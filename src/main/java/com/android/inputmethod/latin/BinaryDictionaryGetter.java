package com.android.inputmethod.latin;

import android.content.Context;

import com.android.inputmethod.latin.ours.LangData;

import java.util.ArrayList;
import java.util.Locale;

/** Finds the main dictionary files of a language. */
public final class BinaryDictionaryGetter {
    private BinaryDictionaryGetter() {
    }

    /**
     * The main dictionary of the locale, from this app or a language pack ({@link LangData}); empty
     * when there is none.
     * @param notifyDictionaryPackForUpdates unused: language packs update as installed packages
     */
    public static ArrayList<AssetFileAddress> getDictionaryFiles(final Locale locale,
            final Context context, final boolean notifyDictionaryPackForUpdates) {
        final ArrayList<AssetFileAddress> files = new ArrayList<>();
        final AssetFileAddress main = LangData.mainDict(context, locale);
        if (main != null) {
            files.add(main);
        }
        return files;
    }
}
