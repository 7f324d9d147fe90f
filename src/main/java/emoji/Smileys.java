package emoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Turns typed smileys into emoji.
 * <p>
 * The table is read as UTF-8 {@code SMILEY<TAB>EMOJI} lines. Empty lines, lines starting with
 * {@code #}, and lines whose tab is first, last or missing are skipped.
 */
public final class Smileys {
    /** Characters of text before the cursor to look at. */
    public static final int LOOKBACK = 16;

    private final HashMap<String, String> mTable = new HashMap<>();

    /**
     * Each line is one entry. A later line with the same smiley replaces the earlier one, because
     * HashMap.put overwrites.
     */
    public Smileys(InputStream asset) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(asset, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            int tab = line.indexOf('\t');
            // A tab at index 0 would give an empty smiley, a missing tab gives -1, and a last tab
            // would give an empty emoji. All three are skipped.
            if (tab <= 0 || tab == line.length() - 1) {
                continue;
            }
            mTable.put(line.substring(0, tab), line.substring(tab + 1));
        }
    }

    public int size() {
        return mTable.size();
    }

    /**
     * The emoji for an exact smiley, else for that smiley with its nose dropped, else for that
     * smiley with its trailing run of a repeated character cut to one, else for the nose-free
     * form with its run cut. {@code null} if none.
     */
    public String lookup(String smiley) {
        // An empty string never matches, even if the table somehow held an empty key.
        if (smiley == null || smiley.isEmpty()) {
            return null;
        }
        String hit = mTable.get(smiley);
        if (hit != null) {
            return hit;
        }
        String base = dropNose(smiley);
        if (base != null) {
            hit = mTable.get(base);
            if (hit != null) {
                return hit;
            }
        }
        // This cuts the run on the smiley as typed, not on the nose-free form, so ";-)))" tries
        // ";-)" before ";)".
        String short_ = cutRepeat(smiley);
        if (short_ != null) {
            hit = mTable.get(short_);
            if (hit != null) {
                return hit;
            }
        }
        // The nose-free smiley can itself carry a repeat, so try it once more.
        if (base != null) {
            short_ = cutRepeat(base);
            if (short_ != null) {
                hit = mTable.get(short_);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Cuts a trailing run of two or more identical characters down to one: {@code ;(((} to
     * {@code ;(}, {@code ^^::} to {@code ^^:}, {@code ;))} to {@code ;)}. Returns {@code null}
     * when the string is shorter than three characters or does not end in such a run.
     */
    static String cutRepeat(String s) {
        int n = s.length();
        // Fewer than three characters are left alone, so a two-character smiley such as "((" is
        // never cut to a single character.
        if (n < 3 || s.charAt(n - 1) != s.charAt(n - 2)) {
            return null;
        }
        int start = n - 1;
        // The repeated character itself is the final one, so back up through the run of it.
        while (start > 0 && s.charAt(start - 1) == s.charAt(n - 1)) {
            start--;
        }
        // For ";(((" (n = 4), start backs up from 3 to 1, and substring(0, 2) gives ";(". For
        // "(((", start reaches 0 and the result is "(".
        return s.substring(0, start + 1);
    }

    /** {@code ;-)} to {@code ;)}, dropping the first {@code -} that is neither first nor last. */
    static String dropNose(String smiley) {
        int dash = smiley.indexOf('-');
        // Only the first dash is looked at. "-_-" has its first dash at index 0, so it returns
        // null even though another dash follows.
        if (dash > 0 && dash < smiley.length() - 1) {
            return smiley.substring(0, dash) + smiley.substring(dash + 1);
        }
        return null;
    }

    public static final class Match {
        /** The smiley text that matched, as typed. */
        public final String smiley;
        public final String emoji;
        /**
         * Characters to delete before inserting {@link #emoji}: the smiley and any spaces typed
         * after it.
         */
        public final int deleteLength;

        Match(String smiley, String emoji, int deleteLength) {
            this.smiley = smiley;
            this.emoji = emoji;
            this.deleteLength = deleteLength;
        }
    }

    /** Characters that may come before a smiley in the same word: whitespace, opening brackets and quotes. */
    private static boolean opener(char c) {
        // Both the straight quote and the left curly quote count. A closing curly quote does not.
        return Character.isWhitespace(c) || c == '(' || c
                == '[' || c == '{' || c == '"' || c == '“';
    }

    /**
     * A smiley that ends {@code tail}, trailing spaces aside. It is taken from the last word,
     * starting after the last whitespace or after opening brackets and quotes at the start of
     * that word. {@code null} if none.
     */
    public Match atEnd(CharSequence tail) {
        if (tail == null) {
            return null;
        }
        int end = tail.length();
        // Only plain spaces are stripped here. Tabs or newlines after the smiley stop it from
        // being found.
        while (end > 0 && tail.charAt(end - 1) == ' ') {
            end--;
        }
        int start = end;
        while (start > 0 && !Character.isWhitespace(tail.charAt(start - 1))) {
            start--;
        }
        // The whole last word is tried first. Then leading openers are dropped one at a time, so
        // "(:)" tries "(:)" and then ":)". The first character that is not an opener ends the
        // search.
        for (int k = start; k < end; k++) {
            String emoji = lookup(tail.subSequence(k, end).toString());
            if (emoji != null) {
                // deleteLength runs to the very end of tail, trailing spaces included. For "hi :)
                // " it is 6 - 3 = 3.
                return new Match(tail.subSequence(k, end).toString(), emoji,
                        tail.length() - k);
            }
            if (!opener(tail.charAt(k))) {
                return null;
            }
        }
        return null;
    }

    /**
     * Whether the last word of {@code typed}, followed by {@code emoji}, forms a known smiley,
     * with opening brackets and quotes at the start of that word optionally left out.
     * {@code false} when {@code typed} ends in whitespace.
     *
     * @param typed the text before the cursor.
     * @param emoji text appended to the last word before the lookup.
     */
    public boolean keepAsTyped(CharSequence typed, String emoji) {
        if (typed == null || emoji == null || emoji.isEmpty()) {
            return false;
        }
        int start = typed.length();
        while (start > 0 && !Character.isWhitespace(typed.charAt(start - 1))) {
            start--;
        }
        // This also covers empty text, where start and length are both 0.
        if (start == typed.length()) {
            return false;
        }
        for (int k = start; k < typed.length(); k++) {
            // The emoji is appended after every candidate suffix, from the whole word down to the
            // part after the skipped openers.
            if (lookup(typed.subSequence(k, typed.length()).toString() + emoji) != null) {
                return true;
            }
            // Only opening brackets and quotes may be skipped at the start of the word.
            if (!opener(typed.charAt(k))) {
                return false;
            }
        }
        return false;
    }
}
