package emoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Emoji sozlugu arama mantigi (saf Java). */
public final class EmojiFind {
    private final TreeMap<String, String[]> mTable = new TreeMap<>();

    public EmojiFind(InputStream in) throws IOException {
        // A null stream leaves the table empty, so every search returns nothing.
        if (in == null) return;
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int tab = line.indexOf('\t');
            // Lines with no tab or an empty key are skipped. A repeated key keeps its last line.
            if (tab <= 0) continue;
            mTable.put(line.substring(0, tab), line.substring(tab + 1).split(" "));
        }
    }

    public int size() {
        return mTable.size();
    }

    /**
     * Karsilastirma anahtari: sonundaki '*' (tonlanabilir isareti) ve varyasyon secici (U+FE0F)
     * kaldirilir.
     */
    public static String key(String a) {
        String k = a == null ? "" : a;
        if (k.endsWith("*")) k = k.substring(0, k.length() - 1);
        return k.replace("\uFE0F", "");
    }

    /** Kucuk harf, noktalama sade, tek bosluk — sozluk anahtarlariyla uyum icin. */
    static String clean(String s) {
        if (s == null) return "";
        // For example, "Thumbs-Up!!" becomes "thumbs-up", because '-', '\'', '&' and spaces
        // survive but "!!" turns into a space that is then trimmed.
        return s.toLowerCase(Locale.ROOT)
                .replace('’', '\'')
                .replaceAll("[^\\p{L}\\p{N}' &-]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Sorguya uyan emojileri dondurur: tam anahtar (bulunamazsa varyantlari), sorguyla baslayan
     * anahtarlar (kisa olan once), kelime-basi eslesen anahtarlar, sonra gorunen metinler.
     * Tekrarsiz, en cok max kadar.
     */
    public List<String> find(String rawQuery, Map<String, String[]> shown, int max) {
        String q = clean(rawQuery);
        LinkedHashSet<String> results = new LinkedHashSet<>();
        // An empty query, a null shown map or a non-positive max all give an empty list.
        if (q.isEmpty() || shown == null || max <= 0) return new ArrayList<>(results);
        String[] tokens = q.split(" ");

        // 1) Tam sorgu, bulunamazsa varyantlari.
        add(results, mTable.get(q), shown, max);
        // Variants are tried only when the exact query yielded nothing visible, not merely when
        // the key is absent.
        if (results.isEmpty()) {
            for (String v : EmojiRules.variants(q)) add(results, mTable.get(v), shown, max);
        }
        // 2) Sorguyla baslayan anahtarlar; esit uzunlukta alfabetik, kisa anahtar once.
        ArrayList<String> starts = new ArrayList<>(mTable.subMap(q, true, q + '￿', false).keySet());
        // Shorter keys come first. For example, "cat", "cat face" and "cats" are ordered "cat",
        // "cats", "cat face".
        Collections.sort(starts, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        for (String k : starts) {
            add(results, mTable.get(k), shown, max);
        }
        // 3) Sorgunun her kelimesi anahtarin bir kelimesinin basinda olan anahtarlar.
        for (Map.Entry<String, String[]> e : mTable.entrySet()) {
            if (results.size() >= max) break;
            // Keys starting with q were already offered in step 2, so they are skipped here rather
            // than re-tested.
            if (e.getKey().startsWith(q)) continue; // 2)'den tekrar etme
            if (wordsMatch(tokens, e.getKey())) add(results, e.getValue(), shown, max);
        }
        // 4) Gorunen emojilerin metni (pair[1]) sorguyla eslesenler.
        for (String[] pair : shown.values()) {
            if (results.size() >= max) break;
            if (pair.length <= 1) continue;
            String text = pair[1];
            if (text != null && wordsMatch(tokens, text)) results.add(pair[0]);
        }
        return new ArrayList<>(results);
    }

    private static void add(LinkedHashSet<String> set, String[] emojis, Map<String, String[]> shown, int max) {
        if (emojis == null) return;
        for (String e : emojis) {
            if (set.size() >= max) break;
            // Dictionary entries may end in '*' or carry U+FE0F, so key() normalises them before
            // lookup. Only emojis present in shown are returned, as pair[0].
            String[] pair = shown.get(key(e));
            if (pair != null) set.add(pair[0]);
        }
    }

    /** Sorgunun HER kelimesi anahtarin bir kelimesinin basinda olmali
     *  (ayirici: bosluk, ':' ',' '-'). */
    static boolean wordsMatch(String[] tokens, String key) {
        // Each query token must prefix some word, in any order, and two tokens may match the same
        // word. For example, tokens ["th", "up"] match "thumbs up: sign".
        String[] words = key.split("[ :,-]+");
        outer:
        for (String t : tokens) {
            for (String w : words) {
                if (w.startsWith(t)) continue outer;
            }
            return false;
        }
        return true;
    }

    /** Emojinin kucuk harfli adi. */
    public static String name(String canonical) {
        return canonical == null ? null : canonical.toLowerCase(java.util.Locale.ROOT);
    }

    /** Yerel arama icin gorunen emoji sozlugu. */
    public static Map<String, String[]> newShown() {
        return new LinkedHashMap<>();
    }
}
