package com.android.inputmethod.latin.utils;

import android.icu.lang.UScript;
import android.icu.util.ULocale;

import java.util.Locale;

public final class ScriptUtils {
    private ScriptUtils() {}

    /** The writing system the locale's language is written in, as a {@link UScript} code. */
    public static int getScriptFromSpellCheckerLocale(final Locale locale) {
        final String script = ULocale.addLikelySubtags(ULocale.forLocale(locale)).getScript();
        return script.isEmpty() ? UScript.UNKNOWN : UScript.getCodeFromName(script);
    }
}
