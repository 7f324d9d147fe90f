package com.android.inputmethod.latin.ours;

import java.text.Collator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** Sorting, search filtering and button texts for the learned-data
 * sections. No Android framework calls: callers pass plain arrays and
 * every section sorts through {@link #order}. */
public final class LearnedSort {

    /**
     * Sort codes for order: any value other than LEVEL sorts A to Z.
     */
    public static final int AZ = 0;
    public static final int LEVEL = 1;

    /** Section numbers returned by {@link #wordSection}. */
    public static final int WORDS = 0;
    public static final int WAIT = 1;

    private LearnedSort() {}

    /** The word store's row kinds, one letter each. */
    public static final String KNOWN_KINDS = "sbocp";

    /** WORDS for stored ("s") rows, WAIT for every other kind. */
    public static int wordSection(String kind) {
        // A null or unknown kind also lands in WAIT, so only "s" rows reach WORDS.
        return !"s".equals(kind) ? WAIT : WORDS;
    }

    /** Describes what a waiting word-store row waits for. */
    public static String waitState(String kind, int uses, int level,
            boolean inWords, boolean alreadySeen, boolean borderline) {
        if ("o".equals(kind)) {
            return "seen once · suggested from its next use · forgotten at the next batch fold if not used again";
        }
        if (!"b".equals(kind)) {
            return "kept by the word store (" + kind + ")";
        }
        String used = uses == 1 ? "used once in this batch" : "used " + uses + " times in this batch";
        if (inWords) {
            return used + " · added to its level at the next batch fold";
        }
        // Waits only when used once, not seen before, and either unknown to
        // the dictionary or borderline.
        boolean waitingForBatch = uses < 2 && !alreadySeen && (level < 0 || borderline);
        // A second use, an earlier sighting, or a known word that isn't borderline is enough to be
        // suggested now.
        if (!waitingForBatch) {
            return used + " · suggested now · stored at the next batch fold";
        }
        // A negative level stands for a word the dictionary lacks.
        String about = level < 0 ? " · not in the dictionary" : "";
        return used + about + " · suggested from its 2nd use";
    }

    /** Sort value of a waiting row: the batch use count, 1 for a
     * seen-once row, a fraction that shrinks with age for month-list
     * rows, NaN for other kinds. */
    public static double waitUses(String[] line) {
        return waitUses(line, 0);
    }

    public static double waitUses(String[] line, int shift) {
        // A "b" row needs its count in field 2; a malformed count gives NaN, which sorts with the
        // unvalued rows.
        if (line.length >= 3 && "b".equals(line[0])) {
            return num(line[2]);
        }
        if (line.length >= 2 && "o".equals(line[0])) return 1;
        // With shift 0, a "c" row has age 0 and gets (3 - 0) * 0.25 = 0.75, and a "p" row gets
        // 0.5. Age 2 or more gets 0.25. Month rows therefore stay below 1 and sort after seen-once
        // rows.
        if (line.length >= 2 && isMonthKind(line[0])) return (3 - Math.min(2, monthAge(line[0], shift))) * 0.25;
        return Double.NaN;
    }

    /** Rows of the month lists; "p" rows are a month older than "c" rows. */
    public static boolean isMonthKind(String kind) { return "c".equals(kind) || "p".equals(kind); }

    /** A "year-month" text to a comparable month number, -1 when malformed. */
    public static int monthOf(String s) {
        try {
            // Year y and month m become y*12 + m - 1, so months stay consecutive across a year
            // end: month 12 of y is y*12 + 11 and month 1 of y+1 is y*12 + 12. Parts after the
            // second are ignored.
            String[] p = s.trim().split("-");
            int y = Integer.parseInt(p[0]);
            int m = Integer.parseInt(p[1]);
            return (m < 1 || m > 12) ? -1 : y * 12 + m - 1;
        } catch (RuntimeException e) {
            // This covers a null text, a missing "-" and a non-numeric part.
            return -1;
        }
    }

    public static int monthNow() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, which matches the m - 1 in monthOf.
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /** Months since the kept list's month; 0 when that month is unknown. */
    public static int monthShift(int fileMonth, int nowMonth) {
        if (fileMonth < 0) return 0;
        // A clock set behind the saved month gives 0 rather than a negative age.
        return Math.max(0, nowMonth - fileMonth);
    }

    public static int monthAge(String kind, int shift) {
        // A "p" row is always one month older than a "c" row at the same shift.
        return shift + ("p".equals(kind) ? 1 : 0);
    }

    /** Describes a month-list row by its age; the flag says whether
     * "Remember words used once" is on. */
    public static String monthState(String kind, int shift, boolean nextMonthReplacement) {
        int age = monthAge(kind, shift);
        // An age of 0, 1, or 2 and above picks one of three texts; the flag only adds the note
        // when the setting is off.
        String state = age == 0 ? "used once this month · kept until the end of next month"
                : age == 1 ? "used once last month · forgotten at month end unless used again"
                : "used once two or more months ago · dropped at the next batch fold";
        return nextMonthReplacement ? state
                : state + " · \"Remember words used once\" is off: dropped at the next batch fold";
    }

    /** Label for an emoji learned after a word but not suggested yet. */
    public static String emojiWaitState(int uses, int threshold) {
        return (uses == 1 ? "used once" : "used " + uses + " times") + " after this word · suggested from use " + threshold;
    }

    /** Parses a number, NaN when absent or malformed. */
    public static double num(String s) {
        if (s == null) return Double.NaN;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /** Raw stored rank value {@code v} (0 to 255, lower = used more) to
     * the strength {@code (255 - v)/255 + 1}: 1 for v = 255 up to 2 for
     * v = 0. */
    public static double storedStrength(String rawV) {
        double v = num(rawV);
        if (Double.isNaN(v)) return Double.NaN;
        // Out-of-range values are clamped first: v = 51 gives 204/255 + 1 = 1.8, and v = 300
        // counts as 255 and gives 1.
        return (255 - Math.max(0, Math.min(255, v))) / 255.0 + 1;
    }

    /** Collator order; ties are broken case-blind, then by the exact
     * text, then by the input position. */
    private static int compareWords(Collator collator,
            String[] words, int i, int j) {
        // A null word compares as empty text.
        String a = words[i] == null ? "" : words[i];
        String b = words[j] == null ? "" : words[j];
        // The collator decides first; the following lines only break its ties.
        int cmp = collator.compare(a, b);
        if (cmp == 0) cmp = String.CASE_INSENSITIVE_ORDER.compare(a, b);
        if (cmp == 0) cmp = a.compareTo(b);
        if (cmp != 0) {
            return cmp;
        }
        // The position tie-break makes the order total, so equal texts keep their input order.
        return Integer.compare(i, j);
    }

    /** True when at least one value is a number. */
    public static boolean anyLevel(double[] value) {
        for (double v : value) if (!Double.isNaN(v)) return true;
        return false;
    }

    /** Row indices in display order: A to Z, or strongest first when
     * sorting by level and some row has a value. Unvalued rows sort
     * last under the level order, A to Z among themselves. */
    public static int[] order(String[] words, double[] level, int sort) {
        final int n = words.length;
        // Boxed indices are needed because Arrays.sort takes a comparator only for objects.
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        // When every level is NaN, LEVEL falls back to A to Z; orderText must apply the same test.
        final boolean byLevel = sort == LEVEL && anyLevel(level);
        // Secondary strength ignores case; the tie chain decides the rest.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        // At SECONDARY strength, accents still count but case does not.
        collator.setStrength(Collator.SECONDARY);
        Arrays.sort(idx, (a, b) -> {
            if (byLevel) {
                double va = level[a], vb = level[b];
                boolean na = Double.isNaN(va), nb = Double.isNaN(vb);
                // Under the level order, NaN rows always sort after valued ones.
                if (na != nb) return na ? 1 : -1;
                // Higher values come first; equal values fall through to the word order.
                if (!na && va != vb) return Double.compare(vb, va);
            }
            return compareWords(collator, words, a, b);
        });
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = idx[i];
        return out;
    }

    /** True when the trimmed query, lowered, appears anywhere in the
     * lowered word. A blank query matches everything, a missing word
     * matches only a blank query. */
    public static boolean matches(String word, String query) {
        // Lowering uses Locale.ROOT, so matching doesn't depend on the device language.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return true;
        }
        return word != null && word.toLowerCase(Locale.ROOT).contains(q);
    }

    /** True once the query has any visible text. */
    public static boolean searching(String query) {
        return query != null && !query.trim().isEmpty();
    }

    /** Display order, visible rows, counts and open state of a section
     * for a query. Hidden rows are left out of the counts. */
    public static Shown view(String[] words, String[] texts, double[] level,
            boolean[] hidden, int sort, String query, boolean openAtStart) {
        // texts, level and hidden, when given, are indexed by the same row numbers as words and
        // must be at least as long.
        int total = words.length;
        int[] order = order(words, level, sort);
        boolean[] shown = new boolean[total];
        int matches = 0, base = 0;
        for (int i = 0; i < total; i++) {
            // A null hidden array hides nothing; hidden rows are never shown and never counted.
            if (hidden != null && hidden[i]) {
                continue;
            }
            base++;
            // The query is tested against texts, which may differ from the sorted words.
            if (matches(texts[i], query)) {
                shown[i] = true;
                matches++;
            }
        }
        boolean filtered = searching(query);
        // While searching, a section is open exactly when something matches; otherwise it keeps
        // its start state.
        boolean open = filtered ? matches > 0 : openAtStart;
        return new Shown(order, shown, matches, base, open, filtered);
    }

    /** The count after a section heading: the total, or the matches of
     * the total while searching. */
    public static String countText(Shown s) {
        // total here is the count of non-hidden rows.
        if (!s.searching) return "(" + fmt(s.total) + ")";
        if (s.matches == 0) return "(no matches)";
        return "(" + fmt(s.matches) + " of " + fmt(s.total) + ")";
    }

    /** A chip label followed by the number of rows it acts on. */
    public static String chipText(String base, Shown s) {
        return base + " " + fmt(s.searching ? s.matches : s.total);
    }

    /** Name of the order {@link #order} uses for these arguments. */
    public static String orderText(int sort, double[] level) {
        boolean byLevel = sort == LEVEL && anyLevel(level);
        return byLevel ? "strongest first" : "A to Z";
    }

    /** Share of the largest value, 0 when there is none. */
    public static float bar(double level, double max) {
        // Writing !(max > 0) also catches a NaN max.
        if (Double.isNaN(level) || !(max > 0)) return 0f;
        // A level of 3 with a max of 4 gives 0.75; a value above the max is capped at 1.
        return (float) Math.max(0, Math.min(1, level / max));
    }

    /** Largest valued entry, 0 when there is none. */
    public static double max(double[] level) {
        // Starting at 0 means negative or all-NaN input returns 0, and bar then returns 0.
        double max = 0;
        for (double v : level) if (!Double.isNaN(v) && v > max) max = v;
        return max;
    }

    /** A section title as a lower-case key part: runs of other
     * characters become one underscore, none at either end. */
    public static String slug(String title) {
        if (title == null) title = "";
        // "Casing of words (CaseForms)" becomes "casing_of_words_caseforms". Letters outside a to
        // z also become underscores, so titles that differ only in such letters share a key.
        return title.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    }

    /** Preference key for a section's sort order. */
    public static String sortKey(String title) { return "sort." + slug(title); }

    /** Preference key for whether a section is open. */
    public static String openKey(String title) { return "open." + slug(title); }

    /** Only the learned words section starts open. */
    public static boolean defaultOpen(String title) {
        // This holds for the title "Learned words", whatever its case or punctuation.
        return "learned_words".equals(slug(title));
    }

    private static String fmt(int count) {
        // Digits are grouped by the default locale, so 1000 may show as "1,000".
        return String.format(Locale.getDefault(), "%,d", count);
    }

    /** Result of {@link #view}. */
    public static final class Shown {
        /**
         * order lists row indices in display order; shown is indexed by row, not by display
         * position.
         */
        public final int[] order;
        public final boolean[] shown;
        public final int matches, total;
        public final boolean open, searching;
        Shown(int[] order, boolean[] shown, int matches, int total,
                boolean open, boolean searching) {
            this.order = order;
            this.shown = shown;
            this.matches = matches;
            this.total = total;
            this.open = open;
            this.searching = searching;
        }
    }
}
