package com.android.inputmethod.latin.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodSubtype;

import java.util.Locale;

/** Locales and display names of subtypes. */
public final class SubtypeLocaleUtils {
    private SubtypeLocaleUtils() {}

    /** The application context the display names are read with. */
    private static volatile Context sContext;

    public static void init(final Context context) {
        sContext = context.getApplicationContext();
    }

    /** The subtype's locale string ("en_US") as a Locale. */
    public static Locale getSubtypeLocale(final InputMethodSubtype subtype) {
        return localeOf(subtype.getLocale());
    }

    /** A locale string ("en_US") as a Locale. */
    public static Locale localeOf(final String localeString) {
        final String[] p = localeString.split("_", 3);
        if (p.length == 1) return new Locale(p[0]);
        if (p.length == 2) return new Locale(p[0], p[1]);
        return new Locale(p[0], p[1], p[2]);
    }

    /** The subtype's name in the language of the phone's screens, e.g. "German (Germany)". */
    public static String getSubtypeDisplayNameInSystemLocale(final InputMethodSubtype subtype) {
        final Context c = sContext;
        return subtype.getDisplayName(c, c.getPackageName(), c.getApplicationInfo()).toString();
    }

    /** A locale's name in its own language, capitalised: "de_DE" gives "Deutsch (Deutschland)". */
    public static String getSubtypeLocaleDisplayName(final String localeString) {
        final Locale locale = localeOf(localeString);
        final String name = locale.getDisplayName(locale);
        return name.isEmpty() ? localeString
                : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
