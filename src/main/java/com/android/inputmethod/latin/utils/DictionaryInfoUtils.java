package com.android.inputmethod.latin.utils;

import android.content.res.Resources;

import com.android.inputmethod.latin.ours.AppId;

import java.util.Locale;

import dravilio.LangPack;

public final class DictionaryInfoUtils {
    private DictionaryInfoUtils() {
    }

    /**
     * The raw resource of the built-in main dictionary of a locale, {@code raw/main_<lang>_<country>}
     * or else {@code raw/main_<lang>}; 0 when the app has none.
     */
    public static int getMainDictionaryResourceIdIfAvailableForLocale(final Resources res,
            final Locale locale) {
        final String lang = LangPack.lang(locale.getLanguage());
        if (!locale.getCountry().isEmpty()) {
            final int id = res.getIdentifier("main_" + lang + "_"
                    + locale.getCountry().toLowerCase(Locale.ROOT), "raw", AppId.ID);
            if (id != 0) {
                return id;
            }
        }
        return res.getIdentifier("main_" + lang, "raw", AppId.ID);
    }
}
