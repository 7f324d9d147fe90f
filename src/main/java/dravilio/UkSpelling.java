package dravilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** UK/US spelling twins. Resource format: "UK\tUS" lines, '#' lines skipped. */
public final class UkSpelling {
    private UkSpelling() {}

    /** UK-first countries. */
    public static final String[] UK_COUNTRIES = {"GB", "IE", "AU", "NZ", "ZA", "IN"};

    private static volatile Map<String, String> sUkToUs = null;

    /** {uk -> us}. */
    public static synchronized void load(InputStream in) throws IOException {
        // The map is filled locally and published in one volatile write, so readers see either the
        // old map or the whole new one.
        Map<String, String> m = new HashMap<>(4096);
        String line;
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        while ((line = r.readLine()) != null) {
            if (line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            // Lines with no tab, or starting with one, are skipped; only the US side is trimmed,
            // and a repeated UK word keeps its last twin.
            if (tab > 0) m.put(line.substring(0, tab), line.substring(tab + 1).trim());
        }
        sUkToUs = m;
    }

    public static boolean loaded() {
        return sUkToUs != null;
    }

    public static boolean ukFirst(Locale locale) {
        if (locale == null || !LangRules.on("spelling.uk_us", locale.getLanguage())) return false;
        String country = locale.getCountry();
        // Country codes match exactly as the locale reports them.
        for (String c : UK_COUNTRIES) if (c.equals(country)) return true;
        return false;
    }

    /** The US twin of a UK word, for UK-first locales only. */
    public static String usTwin(Locale locale, String word) {
        Map<String, String> m = sUkToUs;
        if (m == null || word == null || !ukFirst(locale)) return null;
        return m.get(word);
    }

    /** The UK twin of a US word, for UK-first locales only. */
    public static String ukTwin(Locale locale, String word) {
        Map<String, String> m = sUkToUs;
        if (m == null || word == null || !ukFirst(locale)) return null;
        for (Map.Entry<String, String> e : m.entrySet()) if (e.getValue().equals(word)) return e.getKey();
        return null;
    }

    /** Case-insensitive, in either direction. */
    public static boolean twins(String a, String b) {
        Map<String, String> m = sUkToUs;
        if (m == null || a == null || b == null) return false;
        // Only the queries are lowercased, so map entries with capitals never match here.
        String la = a.toLowerCase(Locale.ROOT), lb = b.toLowerCase(Locale.ROOT);
        return lb.equals(m.get(la)) || la.equals(m.get(lb));
    }

    /** One past the larger of the two bytes, capped at 255. */
    public static int ukByte(int ukByte, int usByte) {
        // Example: 200 and 180 give 201; 255 stays 255.
        return Math.min(255, Math.max(ukByte, usByte) + 1);
    }

    /** For each UK word whose US twin is also present, sets its value from both.
     *  @return boosted-word count */
    public static int boost(Locale locale, java.util.Map<String, Integer> bytes) {
        java.util.Map<String, String> m = sUkToUs;
        if (m == null || !ukFirst(locale)) return 0;
        int boosted = 0;
        for (java.util.Map.Entry<String, String> e : m.entrySet()) {
            Integer uk = bytes.get(e.getKey()), us = bytes.get(e.getValue());
            if (uk == null || us == null) continue;
            // The UK word ends one above the higher of the pair, so it outranks its US twin unless
            // both sit at 255. bytes is changed in place.
            bytes.put(e.getKey(), ukByte(uk, us));
            boosted++;
        }
        return boosted;
    }
}
