package touches;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A persisted word list: duplicate-free and kept alphabetical, optionally case-folded for
 * lookups.
 */
public final class WordSet {
    /**
     * Keyed by the folded form, the value keeps the spelling as added. The TreeMap keeps output
     * ordered by key.
     */
    private final TreeMap<String, String> mWords = new TreeMap<>();
    private final String mHeader;
    private final boolean mFold;

    /** Longest accepted word, in code points. */
    public static final int MAX_LEN = 48;
    /** Maximum number of stored words. */
    public static final int CAP = 2000;

    public WordSet(String header, boolean fold) {
        mHeader = header;
        mFold = fold;
    }

    private String key(String word) {
        // Locale.ROOT keeps folding independent of the device's default locale.
        return mFold ? word.toLowerCase(Locale.ROOT) : word;
    }

    /** Whether a committed token may enter a word list: one token, bounded length, with a letter. */
    public static boolean acceptable(String word) {
        // Length is counted in code points, so a surrogate pair counts once.
        if (word == null || word.isEmpty() || word.codePointCount(0, word.length()) > MAX_LEN) return false;
        boolean letter = false;
        for (int i = 0; i < word.length();) {
            int c = word.codePointAt(i);
            // Steps over both chars of a surrogate pair.
            i += Character.charCount(c);
            // Any space, whitespace or control character means more than one token.
            if (Character.isWhitespace(c) || Character.isISOControl(c)
                    || Character.isSpaceChar(c)) return false;
            if (Character.isLetter(c)) letter = true;
        }
        return letter;
    }

    /** Adds {@code word}; false when ineligible, already present, or the list is full. */
    public boolean add(String word) {
        synchronized (this) {
            // Duplicates are detected by folded key, so the first spelling added is kept.
            if (!acceptable(word) || mWords.containsKey(key(word))
                    || mWords.size() >= CAP) return false;
            mWords.put(key(word), word);
        }
        return true;
    }

    /** Deletes {@code word} from the active list. */
    public synchronized boolean remove(String word) {
        return word != null && mWords.remove(key(word)) != null;
    }

    public synchronized boolean contains(String word) {
        return word != null && mWords.containsKey(key(word));
    }

    public synchronized int size() { return mWords.size(); }
    public synchronized boolean isEmpty() { return mWords.isEmpty(); }

    /** The current contents, alphabetical. */
    public synchronized List<String> words() { return new ArrayList<>(mWords.values()); }

    /** Empties the active list. */
    public synchronized void clear() { mWords.clear(); }

    /** Replaces the active list with file contents; comment lines and non-tokens are skipped. */
    public synchronized void read(BufferedReader in) throws IOException {
        mWords.clear();
        for (String line; (line = in.readLine()) != null; ) {
            // Lines starting with "# " are comments, which skips the header that write emits.
            // A word holds no whitespace, so a saved word such as "#tag" is never taken for one.
            if (line.isEmpty() || line.startsWith("# ")) continue;
            // Past CAP, further lines are ignored. A later line with the same folded key replaces
            // the earlier spelling.
            if (acceptable(line) && mWords.size() < CAP) mWords.put(key(line), line);
        }
    }

    /** Writes a header line and the contents, alphabetical. */
    public synchronized void write(Writer out) throws IOException {
        // The header is written as a "#" line so read skips it on reload.
        out.write("# " + mHeader + "\n");
        for (String w : mWords.values()) out.write(w + "\n");
    }
}
