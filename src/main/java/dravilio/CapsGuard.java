package dravilio;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** Drops ALL-CAPS candidates from a suggestion list when the user typed a lowercase word. */
public final class CapsGuard {
    private CapsGuard() {}

    /** True for an all-CAPS string with at least two letters. */
    public static boolean allCaps(String s) {
        int letters = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (!Character.isUpperCase(c)) return false;
            }
        }
        // A single capital such as "I" or "A" does not count as ALL-CAPS.
        return letters >= 2;
    }

    static boolean typedLower(String typed) {
        // Starts at index 1, so "Hello" still counts as lowercase typing but "HEllo" does not.
        for (int i = 1; i < typed.length(); i++) if (Character.isUpperCase(typed.charAt(i))) return false;
        return true;
    }

    public static <T> List<T> filter(String lang, String typed, List<T> items,
                                     Function<T, String> text) {
        return filter(lang, typed, items, text, null);
    }

    /** True if some other, non-ALL-CAPS item's score reaches the ALL-CAPS candidate's;
     *  false when there is no score function. */
    static <T> boolean commonerOther(List<T> items, Function<T, String> text,
                                     ToIntFunction<T> capsScore, T caps) {
        if (capsScore == null) return false;
        int cs = capsScore.applyAsInt(caps);
        for (T it : items) {
            String t = text.apply(it);
            // A negative caps score is raised to 0 here, so any other item scoring 0 or more then
            // counts as commoner.
            if (it != caps && t != null && !allCaps(t) && capsScore.applyAsInt(it) >= Math.max(0, cs))
                return true;
        }
        return false;
    }

    /** Drops ALL-CAPS items unless they equal the typed word ignoring case and no other
     *  item scores at least as high; returns {@code items} unchanged when the guard is off. */
    public static <T> List<T> filter(String lang, String typed, List<T> items,
                                     Function<T, String> text, ToIntFunction<T> capsScore) {
        // When the guard is off, the same list instance is returned, not a copy.
        if (typed == null || items == null || !LangRules.on("tap.caps_guard", lang) || !typedLower(typed)) {
            return items;
        }
        ArrayList<T> out = new ArrayList<>(items.size());
        for (T it : items) {
            String t = text.apply(it);
            // Items with a null text and items that are not ALL-CAPS are always kept. An ALL-CAPS
            // item stays only when it matches the typed word and nothing else scores as high.
            if (t != null && allCaps(t) && (!t.equalsIgnoreCase(typed) || commonerOther(items, text, capsScore, it))) continue;
            out.add(it);
        }
        return out;
    }
}
