package com.android.inputmethod.latin.ours;

import android.view.inputmethod.InputMethodSubtype;

import java.util.List;

import dravilio.MutationRules;

/**
 * Tracks whether the Irish (ga) input follows the Ulster dialect, derived from the current and
 * enabled subtypes and overridable by the user's picks.
 */
public final class GaDialect {
    public static final String ULSTER = "ulster";
    /** The subtype extra value key that marks the dialect. */
    public static final String EXTRA_KEY = "OursDialect";

    /** A learned override; null when none. */
    private static volatile Boolean sOverride;
    /**
     * Both caches are compared by reference, so an equal but newly built list still counts as a
     * change.
     */
    private static InputMethodSubtype sSubtypeSeen;
    private static Object sEnabledSeen;
    private static volatile boolean sFromList;

    private GaDialect() {}

    /**
     * Re-derives the dialect whenever the subtype or the enabled list differs from the cached one.
     * A subtype change forgets the override.
     */
    public static synchronized void entry(final InputMethodSubtype subtype,
            final List<InputMethodSubtype> enabled) {
        if (subtype == sSubtypeSeen && enabled == sEnabledSeen)
            return;
        // Only a subtype change drops the learned override; a change to the enabled list keeps it.
        if (subtype != sSubtypeSeen)
            sOverride = null;
        sSubtypeSeen = subtype;
        sEnabledSeen = enabled;
        // A ga subtype decides by its own extra value. Any other subtype falls back to the enabled
        // list.
        sFromList = isGa(subtype) ? isUlster(subtype) : onlyUlsterEnabled(enabled);
    }

    /** The override if one was learned, otherwise the value derived from the subtypes. */
    public static boolean ulster() {
        final Boolean override = sOverride;
        return override != null ? override : sFromList;
    }

    /** Records an override unless privacy blocks learning. */
    public static void learn(final boolean ulster) {
        // Under a privacy block, no override is set and the derived value stays in effect.
        if (!Privacy.blocked())
            sOverride = ulster;
    }

    /**
     * Learns the dialect from a picked word: an eclipsis in an Ulster slot means Ulster, a lenition
     * there switches Ulster off.
     */
    public static void picked(final String base, final String chosen, final String button, final String kind) {
        if (base == null || chosen == null || !MutationRules.ulsterSlot(button, kind))
            return;
        if (MutationRules.isEclipsisOf(base, chosen))
            learn(true);
        else if (MutationRules.isLenitionOf(base, chosen) && ulster())
            learn(false);
    }

    static boolean isGa(final InputMethodSubtype subtype) {
        final String locale = subtype == null ? null : subtype.getLocale();
        // Matches "ga" and "ga_" followed by a region, but not other locales that merely start
        // with "ga".
        return locale != null && (locale.equals("ga") || locale.startsWith("ga_"));
    }

    static boolean isUlster(final InputMethodSubtype subtype) {
        return subtype != null && subtype.containsExtraValueKey(EXTRA_KEY)
                && ULSTER.equals(subtype.getExtraValueOf(EXTRA_KEY));
    }

    /** True when at least one ga subtype is enabled and all enabled ga subtypes are Ulster. */
    private static boolean onlyUlsterEnabled(final List<InputMethodSubtype> enabled) {
        if (enabled == null)
            return false;
        boolean sawUlster = false;
        for (final InputMethodSubtype subtype : enabled) {
            if (!isGa(subtype))
                continue;
            if (isUlster(subtype))
                sawUlster = true;
            else
                return false;
        }
        return sawUlster;
    }
}
