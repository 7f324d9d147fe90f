package torrolia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Per-language table of sentence-end gains: word → gain, loaded from a tab-separated stream
 *  ({@link #put}) and looked up by locale ({@link #of} → {@link #gain}). */
public final class SentenceEnd {

    /** The sentence-end token. */
    public static final String END = "</s>";

    /** Loaded tables by language. */
    private static final ConcurrentHashMap<String, SentenceEnd> LOADED = new ConcurrentHashMap<>();

    private final HashMap<String, Integer> gain = new HashMap<>();

    /** Loads {@code word <tab> gain} lines ({@code #}-led lines and lines without a tab skipped). */
    public SentenceEnd(InputStream in) throws IOException {
        // The stream is not closed here; the caller owns it.
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            // This skips lines with no tab and lines whose word is empty (tab at index 0).
            if (tab <= 0) continue;
            // Words are stored as written, and a repeated word keeps its last gain. A non-integer
            // gain throws and aborts the whole load.
            gain.put(line.substring(0, tab), Integer.parseInt(line.substring(tab + 1).trim()));
        }
    }

    /** The word's gain, looked up lower-cased; 0 when absent or null. */
    public int gain(String word) {
        // Lookup lower-cases in the ROOT locale.
        Integer g = word == null ? null : gain.get(word.toLowerCase(java.util.Locale.ROOT));
        return g == null ? 0 : g;
    }

    public int size() {
        return gain.size();
    }

    // === The process-wide loaded tables ===

    /** Registers the loaded table for a language primary subtag. */
    public static void put(String language, SentenceEnd table) {
        // This replaces any table already registered for the language. Null arguments make
        // ConcurrentHashMap throw.
        LOADED.put(language, table);
    }

    public static void drop(String language) {
        // The null guard is needed because ConcurrentHashMap.remove(null) throws.
        if (language != null) LOADED.remove(language);
    }

    /** The loaded table for a locale's language, or {@code null} when none is installed. */
    public static SentenceEnd of(java.util.Locale locale) {
        // Tables are keyed by Locale.getLanguage(), so the region is ignored and put must use that
        // same code form.
        return locale == null ? null : LOADED.get(locale.getLanguage());
    }
}
