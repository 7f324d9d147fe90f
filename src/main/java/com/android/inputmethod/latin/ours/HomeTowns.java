package com.android.inputmethod.latin.ours;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Locates the bundled per-country raw resources (towns_<iso2>, names_<iso2>). */
public final class HomeTowns {
    private HomeTowns() {}

    /** Resource name prefixes, in lookup order. */
    private static final String[] KINDS = {"towns_", "names_"};

    /** Registered region file fingerprints ("<id>|<size>|<lastModified>"). */
    private static final Set<String> REGION_FILES = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** "us" -> "towns_us"; null for anything that is not exactly two letters. */
    public static String resourceName(final String countryIso) {
        return resourceName("towns_", countryIso);
    }

    static String resourceName(final String kindPrefix, final String countryIso) {
        // For example, "US" gives "towns_us", while "u1", "usa" and "" give null.
        if (countryIso == null || countryIso.length() != 2)
            return null;
        // Lowercased with the root locale, so the default locale cannot alter the letters.
        // Non-ASCII letters are rejected below.
        final String iso = countryIso.toLowerCase(Locale.ROOT);
        for (int i = 0; i < 2; i++) {
            final char c = iso.charAt(i);
            if (c < 'a' || c > 'z') return null;
        }
        return kindPrefix + iso;
    }

    public static String homeCountry() {
        // May be empty when the locale has no country, which leads every lookup to 0.
        return Locale.getDefault().getCountry();
    }

    public static void noteRegionFile(final String id, final long size, final long lastModified) {
        // A file is only recognised while its id, size and modification time all match what was
        // noted here.
        REGION_FILES.add(id + "|" + size + "|" + lastModified);
    }

    public static boolean isRegionFile(final String id, final long size, final long lastModified) {
        return REGION_FILES.contains(id + "|" + size + "|" + lastModified);
    }

    /** The towns resource for the default locale's country, or 0 when none ships. */
    public static int resId(final Context ctx, final String packageName) {
        return id(ctx, packageName, "towns_");
    }

    /** Every shipped resource for the default locale's country. */
    public static int[] resIds(final Context ctx, final String packageName) {
        return resIds(ctx, packageName, homeCountry());
    }

    /** Every shipped resource for `countryIso`, in KINDS order. */
    public static int[] resIds(final Context ctx, final String packageName, final String countryIso) {
        final int[] out = new int[KINDS.length];
        int n = 0;
        for (final String kind : KINDS) {
            final int id = id(ctx, packageName, kind, countryIso);
            // Missing kinds are dropped, so array positions line up with KINDS only when every
            // kind ships.
            if (id != 0) out[n++] = id;
        }
        return Arrays.copyOf(out, n);
    }

    private static int id(final Context ctx, final String packageName, final String kindPrefix) {
        return id(ctx, packageName, kindPrefix, homeCountry());
    }

    // Returns 0 when nothing ships.
    private static int id(final Context ctx, final String packageName, final String kindPrefix, final String countryIso) {
        final String name = resourceName(kindPrefix, countryIso);
        if (name == null || ctx == null) return 0;
        // getIdentifier returns 0 when no such raw resource exists in the package.
        return ctx.getResources().getIdentifier(name, "raw", packageName);
    }
}
