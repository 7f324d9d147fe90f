/*
 * Loads a table of accented spellings keyed by folded word form and picks one from the
 * neighbouring words. `read` builds a fresh instance and fills its private `keys` map. `spelling`
 * looks up the folded typed word, then tries its context entries in a fixed priority. `choose`
 * screens the token and its next word first. It then calls `spelling` with a filter and accepts
 * only a result that differs from the typed word by accents alone. Finally it restores the typed
 * word's casing.
 */
package dravilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/** Context table choosing accented (fada) spellings of a folded key. */
public final class FadaRules {
    /** Word-list lookup used by {@link #choose}. */
    public interface Words {
        boolean isListWord(String word);
    }

    /**
     * Stands for a missing previous word in the context keys; `choose` also accepts it as the next
     * word.
     */
    private static final String BOS = "<s>";

    /** Sentence-boundary context marker. */
    public static final String END = "<s>";

    /**
     * Spelling with its evidence count; only one-sided context entries carry one.
     */
    private static final class Ev {
        final String sp;
        final long ev;

        Ev(String s, long e) {
            sp = s;
            ev = e;
        }
    }

    /**
     * Per folded key: `both` keyed "prev next", `left2` keyed "prev2 prev", `ctxL` by previous
     * word, `ctxR` by next word. A later row for the same context replaces an earlier one.
     */
    private static final class Key {
        String def;
        final Map<String, String> both = new HashMap<>(2);
        final Map<String, String> left2 = new HashMap<>(2);
        final Map<String, Ev> ctxL = new HashMap<>(2);
        final Map<String, Ev> ctxR = new HashMap<>(2);
    }

    private final Map<String, Key> keys = new HashMap<>();

    /** Number of distinct folded keys loaded. */
    public int size() {
        return keys.size();
    }

    /** Parses tab-separated rows: key, kind, side, context, spelling, evidence. */
    public static FadaRules read(BufferedReader in) throws IOException {
        FadaRules rules = new FadaRules();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            // The limit of -1 keeps empty trailing fields, so a row with empty final columns still
            // counts six fields.
            String[] f = line.split("\t", -1);
            if (f.length < 6) continue;
            // The key is created before the evidence is parsed, so a row with bad evidence still
            // adds an empty key seen by `size` and `knows`.
            Key k = rules.keys.computeIfAbsent(f[0], x -> new Key());
            String sp = f[4];
            long ev;
            try {
                ev = Long.parseLong(f[5].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            switch (f[1]) {
                case "both":
                    k.both.put(f[3], sp);
                    break;
                case "left2":
                    k.left2.put(f[3], sp);
                    break;
                case "default":
                    k.def = sp;
                    break;
                case "ctx":
                    ("L".equals(f[2]) ? k.ctxL : k.ctxR).put(f[3], new Ev(sp, ev));
                    break;
                default:
            }
        }
        return rules;
    }

    public boolean knows(String word) {
        return word != null && keys.containsKey(FormNextRules.fold(word));
    }

    private static boolean use(String sp, Predicate<String> allowed) {
        return sp != null && (allowed == null || allowed.test(sp));
    }

    /** Allowed table spelling for {@code typed} in context: two-sided, then two-left, then
     *  the stronger one-sided entry, then the default; or null. */
    public String spelling(String typed, String before2, String before, String after,
                           Predicate<String> allowed) {
        if (typed == null || after == null) return null;
        Key k = keys.get(FormNextRules.fold(typed));
        if (k == null) return null;
        // With no previous word, `p1` becomes the marker and `p2` stays null, so the `left2`
        // lookup is skipped.
        String p1 = before == null ? BOS : FormNextRules.fold(before);
        String p2 = before == null ? null : before2 == null ? BOS : FormNextRules.fold(before2);
        String n = FormNextRules.fold(after);
        String s;
        if (use(s = k.both.get(p1 + " " + n), allowed)) return s;
        if (use(s = p2 == null ? null : k.left2.get(p2 + " " + p1), allowed)) return s;
        Ev l = k.ctxL.get(p1);
        Ev r = k.ctxR.get(n);
        if (l != null && !use(l.sp, allowed)) l = null;
        if (r != null && !use(r.sp, allowed)) r = null;
        if (l == null && r == null) return use(k.def, allowed) ? k.def : null;
        if (l == null) return r.sp;
        if (r == null) return l.sp;
        // Ties go to the left entry, e.g. evidence 5 against 5 returns `l.sp`.
        return r.ev > l.ev ? r.sp : l.sp;
    }

    /** Accent-only repair that keeps a diacritic the user typed. */
    public String choose(String typed, String raw, String before2, String before,
                         String after, Words words) {
        if (typed == null || raw == null || after == null || after.isEmpty()) return null;
        if (!BOS.equals(after) && !Character.isLetter(after.codePointAt(0))) return null;
        for (int i = 0; i < typed.length(); i++) {
            if (!Character.isLetter(typed.charAt(i))) return null;
        }
        // Only a token with no previous word may start with a capital.
        if (before != null && Character.isUpperCase(typed.codePointAt(0))) return null;
        String k = typed.toLowerCase(Locale.ROOT);
        String raw0 = raw.toLowerCase(Locale.ROOT);
        // Only the user's own raw spelling or a list word is allowed.
        String s = spelling(k, before2, before, after, w ->
                w.equals(raw0) || words != null && words.isListWord(w));
        if (s == null || s.equals(k)) return null;
        // The result must fold to the same key as the typed word, so only diacritics change.
        if (!FormNextRules.fold(s).equals(FormNextRules.fold(k))) return null;
        if (FormNextRules.dropsTypedMark(raw, k, s)) return null;
        return FormNextRules.caseLike(s, typed);
    }
}
