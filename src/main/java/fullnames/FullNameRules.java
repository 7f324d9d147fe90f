package fullnames;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * A set of full names used to capitalize names as they are typed.
 * <p>
 * Keys are space-joined, stemmed ({@code 's} / {@code s'} stripped), lowercased words.
 */
public final class FullNameRules {
    public static final int LOOKBACK = 96;
    /** The most words of the text {@link #fix} looks at. */
    public static final int MAX_WORDS = 3;

    private final HashSet<String> mKeys;

    public FullNameRules(HashSet<String> keys) {
        // The set is kept as given, not copied, so later changes the caller makes to it show up
        // here.
        mKeys = keys;
    }

    public int size() {
        return mKeys.size();
    }

    /** Whether the two words, lowercased, form a key. */
    public boolean has(String prev, String word) {
        // Unlike endsName and fix, this does not stem, so "smith's" is looked up as written.
        return prev != null && word != null
                && mKeys.contains(prev.toLowerCase(Locale.ROOT)
                + " " + word.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether {@code word} followed by {@code before}, or {@code prev}, {@code word} and
     * {@code before}, stemmed and lowercased, form a key.
     */
    public boolean endsName(CharSequence prev, CharSequence word, String before) {
        if (word == null || before == null || before.isEmpty()) {
            return false;
        }
        // The key order is word, then before. The three-word key with prev in front is tried
        // before the two-word key.
        String first = stem(before).toLowerCase(Locale.ROOT);
        String last = stem(word.toString()).toLowerCase(Locale.ROOT);
        if (prev != null
                && mKeys.contains(stem(prev.toString()).toLowerCase(Locale.ROOT)
                        + " " + last + " " + first)) {
            return true;
        }
        return mKeys.contains(last + " " + first);
    }

    /** Reads one key per line, ignoring empty lines, lines starting with {@code #}, and anything after a tab. */
    public static FullNameRules read(BufferedReader r) throws IOException {
        HashSet<String> keys = new HashSet<>(16384);
        String line;
        while ((line = r.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            int tab = line.indexOf('\t');
            // Keys are stored exactly as read. They must already be lowercased and stemmed, or
            // lookups will never match them.
            keys.add(tab >= 0 ? line.substring(0, tab) : line);
        }
        return new FullNameRules(keys);
    }

    /** A name word character: a letter, an apostrophe, or a hyphen. */
    private static boolean wordChar(char c) {
        return Character.isLetter(c) || c == '\'' || c == '’' || c == '-';
    }

    public static final class Fix {
        public final String original;
        public final String replacement;

        Fix(String original, String replacement) {
            this.original = original;
            this.replacement = replacement;
        }

        public int length() {
            return original.length();
        }

        @Override
        public String toString() {
            return original + " -> " + replacement;
        }
    }

    /**
     * Capitalizes a name of two or three words that ends {@code tail}, trying the longest first.
     * Only words typed all in lowercase get their first letter title-cased; the rest are kept.
     *
     * <p>{@code null} if no name ends the text, or if none of its words is all lowercase.
     */
    public Fix fix(CharSequence tail) {
        if (tail == null) {
            return null;
        }
        int n = tail.length();
        int[] ws = new int[MAX_WORDS];
        int[] we = new int[MAX_WORDS];
        int found = 0;
        int end = n;
        // Words are gathered right to left. ws[0] and we[0] always hold the last word of tail.
        while (found < MAX_WORDS) {
            if (found > 0) {
                // Words must be separated by spaces; a single letter followed by a dot counts
                // as an initial and the dot is left out of the word.
                int k = end;
                while (k > 0 && tail.charAt(k - 1) == ' ') {
                    k--;
                }
                // Only spaces may separate words. A comma or other mark before the spaces stops
                // collecting, so a name never spans it.
                if (k == end) {
                    break;
                }
                // In "j. smith", the dot after "j" is skipped and "j" becomes a word. "ab." is not
                // treated as an initial, because the letter before the dot must stand alone.
                if (k > 0
                        && tail.charAt(k - 1) == '.'
                        && k >= 2
                        && Character.isLetter(tail.charAt(k - 2))
                        && (k == 2 || !wordChar(tail.charAt(k - 3)))) {
                    end = k - 1;
                } else {
                    end = k;
                }
            }
            int start = end;
            while (start > 0 && wordChar(tail.charAt(start - 1))) {
                start--;
            }
            // A word must start with a letter. A leading apostrophe or hyphen ends the run.
            if (start == end || !Character.isLetter(tail.charAt(start))) {
                break;
            }
            ws[found] = start;
            we[found] = end;
            found++;
            end = start;
        }
        // A trailing space or punctuation mark leaves found at 0, so a name is only fixed while it
        // still ends the text.
        if (found < 2 || we[0] != n) {
            return null;
        }

        // Longest run of words first.
        for (int use = Math.min(MAX_WORDS, found); use >= 2; use--) {
            StringBuilder key = new StringBuilder();
            for (int i = use - 1; i >= 0; i--) {
                if (key.length() > 0) {
                    key.append(' ');
                }
                key.append(stem(tail.subSequence(ws[i], we[i]).toString().toLowerCase(Locale.ROOT)));
            }
            if (!mKeys.contains(key.toString())) {
                continue;
            }
            // The replacement covers everything from the first word of the name to the end of
            // tail, including the spaces and initial dots between words.
            int from = ws[use - 1];
            int to = tail.length();
            StringBuilder sb = new StringBuilder(tail.subSequence(from, to));
            boolean fixed = false;
            for (int i = use - 1; i >= 0; i--) {
                String w = tail.subSequence(ws[i], we[i]).toString();
                if (w.equals(w.toLowerCase(Locale.ROOT))) {
                    // Offsets are relative to from. Working on code points keeps letters outside
                    // the BMP intact.
                    int c0 = sb.codePointAt(ws[i] - from);
                    int n2 = Character.charCount(c0);
                    sb.replace(ws[i] - from, ws[i] - from + n2,
                            new String(Character.toChars(Character.toTitleCase(c0))));
                    fixed = true;
                }
            }
            if (!fixed) {
                // A matching name with nothing in lowercase ends the search here. Shorter runs of
                // words are not tried.
                return null; // nothing typed in lowercase
            }
            return new Fix(tail.subSequence(from, to).toString(), sb.toString());
        }
        return null;
    }

    /** Strips a trailing {@code 's}, {@code ’s} or the apostrophe of {@code s'}. */
    static String stem(String raw) {
        // "smith's" and "smith’s" become "smith", and "james'" becomes "james".
        if (raw.endsWith("'s") || raw.endsWith("’s")) {
            raw = raw.substring(0, raw.length() - 2);
        } else if (raw.endsWith("s'")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return raw;
    }

    public ArrayList<String> keys() {
        // The copy follows HashSet order, which is unspecified.
        return new ArrayList<>(mKeys);
    }
}
