/*
 * Suggests an emoji for the end of a sentence, using a word table read once at construction and
 * counts of the user's own picks. The constructor fills mTable from tab-separated lines. suggest
 * tries learned counts for the last word, then the last three- and two-word groups, then the last
 * word and its spelling variants, filtering candidates through pick, withTone and the optional
 * CanDraw. learn, load and dropLowest keep mLearned and mLearnedPairs in step, with the pair count
 * held at or below MAX_LEARNED; methods touching learned state synchronize on the instance, and
 * variants is also called from EmojiFind.find.
 */
package emoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kelime ve kelime grubu tabanli emoji onerisi; kullanicinin secimlerinden ogrenilmis eslesmeler.
 */
public final class EmojiRules {
    /** Ogrenilmis bir eslesmenin onerilmesi icin gereken gozlem sayisi. */
    public static final int MIN_LEARNED = 2;
    /** Ogrenilmis ciftlerin toplam kapasitesi (en az gozlemli dusurulur). */
    public static final int MAX_LEARNED = 300;

    /** Skin-tone degistiricileri: 0 = tonsuz, 1..5 = 🏻🏼🏽🏾🏿. */
    public static final String[] TONES =
            {"", "\uD83C\uDFFB", "\uD83C\uDFFC", "\uD83C\uDFFD", "\uD83C\uDFFE", "\uD83C\uDFFF"};

    /**
     * Key is the text before the first tab; value is the rest split on single spaces, where a
     * trailing '*' marks a toneable emoji. A later line with the same key replaces the earlier
     * one.
     */
    private final HashMap<String, String[]> mTable = new HashMap<>();
    /** Ogrenme: kelime -> (tonsuz emoji -> gozlem sayisi). */
    private final HashMap<String, TreeMap<String, Integer>> mLearned = new HashMap<>();
    /**
     * Total number of (word, emoji) entries across all inner maps of mLearned; learn, load,
     * dropLowest and clearLearned keep it equal to that total.
     */
    private int mLearnedPairs;

    public EmojiRules(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int tab = line.indexOf('\t');
            // tab <= 0 skips both lines with no tab (-1) and lines with an empty key (0).
            if (tab <= 0) continue;
            mTable.put(line.substring(0, tab), line.substring(tab + 1).split(" "));
        }
    }

    public int size() {
        return mTable.size();
    }

    /**
     * tokens: cumle kelimeleri (orijinal buyuk harf olabilir). Once son kelime icin ogrenilmis
     * eslesme, sonra son 3/2 kelimelik grup, sonra son kelime ve varyantlari denenir. Bulunamazsa null.
     */
    public synchronized String suggest(List<String> tokens, int tone, CanDraw canDraw) {
        if (tokens == null || tokens.isEmpty()) return null;
        int n = tokens.size();
        String last = lower(tokens.get(n - 1));
        // A token made only of apostrophes lowers to the empty string, so it yields no suggestion.
        if (last.isEmpty()) return null;
        String t = null;
        TreeMap<String, Integer> learned = mLearned.get(last);
        if (learned != null) {
            // best starts at 0 and the test is strictly greater, so counts below MIN_LEARNED are
            // ignored and ties go to the emoji first in TreeMap order; with {A=2, B=3}, B wins.
            int best = 0;
            for (Map.Entry<String, Integer> e : learned.entrySet()) {
                if (e.getValue() >= MIN_LEARNED && e.getValue() > best && draws(canDraw, e.getKey())) {
                    best = e.getValue();
                    t = e.getKey();
                }
            }
            // Learned emoji are stored without tone, so the tone is reapplied only when some table
            // row lists that emoji with '*'.
            if (t != null) return withTone(t, toneable(last, t), tone);
        }
        // Longer groups win: with five tokens the keys tried are tokens 3..5 joined by spaces,
        // then 4..5; with one token the loop does not run.
        for (int cn = Math.min(3, n); cn >= 2; cn--) {
            StringBuilder key = new StringBuilder();
            for (int i = n - cn; i < n; i++) {
                if (key.length() > 0) key.append(' ');
                key.append(lower(tokens.get(i)));
            }
            t = pick(mTable.get(key.toString()), tone, canDraw);
            if (t != null) return t;
        }
        String[] list = mTable.get(last);
        // Variants are tried only when the exact word is missing, and the first variant with a row
        // wins, so variant order matters.
        if (list == null) {
            for (String v : variants(last)) {
                list = mTable.get(v);
                if (list != null) break;
            }
        }
        return pick(list, tone, canDraw);
    }

    /**
     * Listedeki ilk cizilebilen emojiyi dondurur. '*' ile bitenler tonlanabilir; tonlu hali
     * cizilemiyorsa tonsuz hali denenir.
     */
    private static String pick(String[] list, int tone, CanDraw canDraw) {
        if (list == null) return null;
        for (String e : list) {
            boolean star = e.endsWith("*");
            String base = star ? e.substring(0, e.length() - 1) : e;
            String out = withTone(base, star, tone);
            // For "X*" with tone 2 the toned form is tried first; if CanDraw rejects it, the plain
            // base is tried, a second check skipped when no tone was added.
            if (draws(canDraw, out)) return out;
            if (!out.equals(base) && draws(canDraw, base)) return base; // cizilemiyorsa ton'suz yedege don
        }
        return null;
    }

    /** canDraw null ise filtre yok. */
    private static boolean draws(CanDraw canDraw, String emoji) {
        // A null filter accepts every emoji.
        return canDraw == null || canDraw.test(emoji);
    }

    /** Emoji tabloda '*' ile (tonlanabilir olarak) geciyor mu? Once kelimenin kendi satirina bakilir. */
    private boolean toneable(String word, String emoji) {
        // The word's own row is a quick first check; the full scan then accepts a '*' marking from
        // any row, even when the word's row has none.
        String[] own = mTable.get(word);
        if (own != null) {
            for (String e : own)
                if (e.equals(emoji + "*")) return true;
        }
        for (String[] list : mTable.values()) {
            for (String e : list)
                if (e.equals(emoji + "*")) return true;
        }
        return false;
    }

    /**
     * Ilk kod noktasinin ardina secilen tonu ekler; hemen ardindan gelen varyasyon secici (FE0F)
     * atilir. Tonlanamaz ya da ton gecersizse emoji oldugu gibi doner.
     */
    static String withTone(String base, boolean star, int tone) {
        // Tone outside 1..5 or a non-toneable emoji returns base unchanged; otherwise base must be
        // non-empty, since codePointAt(0) needs a character.
        if (!star || tone <= 0 || tone >= TONES.length) return base;
        int first = Character.charCount(base.codePointAt(0));
        int cut = first;
        // For base U+261D U+FE0F and tone 1: first is 1, cut becomes 2, result is U+261D U+1F3FB.
        // A supplementary first code point gives first = 2.
        if (cut < base.length() && base.charAt(cut) == '\uFE0F') cut++; // ton onceki varyasyon seciciyi de dusur
        return base.substring(0, first) + TONES[tone] + base.substring(cut);
    }

    /** Kelime icin secilen emojiyi (tonsuz) sayar; kapasite asilinca en az gozlemli cift dusurulur. */
    public synchronized void learn(String word, String emoji) {
        word = lower(word);
        // Stripping tones makes toned and untoned picks of the same emoji add to one count.
        emoji = stripTone(emoji);
        if (word.isEmpty() || emoji.isEmpty() || !isWord(word) || !isEmoji(emoji)) return;
        TreeMap<String, Integer> m = mLearned.get(word);
        if (m == null) mLearned.put(word, m = new TreeMap<>());
        Integer c = m.get(emoji);
        m.put(emoji, c == null ? 1 : c + 1);
        // Only a brand-new pair raises the pair count; the pair then dropped may be the one just
        // added, since its count of 1 is the lowest possible.
        if (c == null && ++mLearnedPairs > MAX_LEARNED) dropLowest();
    }

    private void dropLowest() {
        String bw = null, be = null;
        int bc = Integer.MAX_VALUE;
        for (Map.Entry<String, TreeMap<String, Integer>> we : mLearned.entrySet()) {
            for (Map.Entry<String, Integer> e : we.getValue().entrySet()) {
                // Strict less-than keeps the first minimum met in HashMap iteration order, whose
                // order is not specified.
                if (e.getValue() < bc) {
                    bc = e.getValue();
                    bw = we.getKey();
                    be = e.getKey();
                }
            }
        }
        if (bw == null) return;
        TreeMap<String, Integer> m = mLearned.get(bw);
        m.remove(be);
        // Removing an emptied inner map keeps suggest, hasLearned and save from seeing words with
        // no pairs.
        if (m.isEmpty()) mLearned.remove(bw);
        mLearnedPairs--;
    }

    /** Kelime icin en az MIN_LEARNED kez gozlenmis bir eslesme var mi? */
    public synchronized boolean hasLearned(String word) {
        TreeMap<String, Integer> m = mLearned.get(lower(word));
        if (m == null) return false;
        for (int c : m.values()) {
            if (c >= MIN_LEARNED) return true;
        }
        return false;
    }

    public synchronized void clearLearned() {
        mLearned.clear();
        mLearnedPairs = 0;
    }

    public synchronized int learnedPairs() {
        return mLearnedPairs;
    }

    /** Ogrenilenleri "kelime\temoji\tsayi" satirlari olarak yaz. */
    public synchronized void save(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Copying into a TreeMap writes words in sorted order; the inner maps are TreeMaps, so
        // emoji within a word are sorted too. The stream is flushed but left open.
        for (String word : new TreeMap<>(mLearned).keySet()) {
            for (Map.Entry<String, Integer> e : mLearned.get(word).entrySet()) {
                w.write(word + "\t" + e.getKey() + "\t" + e.getValue() + '\n');
            }
        }
        w.flush();
    }

    /** Kaydedilmis ogrenmeleri yukler; mevcutlar silinir. Bozuk satirlar atlanir. */
    public synchronized void load(InputStream in) throws IOException {
        // Clearing first makes load a replacement, not a merge.
        clearLearned();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            String[] p = line.split("\t");
            if (p.length != 3) continue;
            try {
                int c = Integer.parseInt(p[2]);
                if (c <= 0 || !isWord(p[0]) || !isEmoji(p[1])) continue;
                TreeMap<String, Integer> m = mLearned.get(p[0]);
                if (m == null) mLearned.put(p[0], m = new TreeMap<>());
                // put returns null only for a new pair, so a repeated line overwrites the count
                // without raising the pair count. Fields are validated but stored as written.
                if (m.put(p[1], c) == null) mLearnedPairs++;
            } catch (NumberFormatException ignored) {
            }
        }
        while (mLearnedPairs > MAX_LEARNED) dropLowest();
    }

    /** Sade kelime: yalniz Unicode harf, kesme ve tire; bos olmamali. */
    static boolean isWord(String s) {
        // Walks code points, so letters outside the BMP count; "rock-n'roll" passes, "abc1" fails,
        // and the empty string fails at the end.
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (!Character.isLetter(c) && c != '\'' && c != '-') return false;
            i += Character.charCount(c);
        }
        return !s.isEmpty();
    }

    /** ZWJ, varyasyon secici, keycap, ton ve tag karakterleri disinda yalniz sembol iceriyorsa emoji sayilir. */
    public static boolean isEmoji(String s) {
        if (s == null || s.isEmpty()) return false;
        boolean hasGlyph = false;
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            // Joiners, variation selectors, keycap, tone and tag characters are skipped and count
            // as neither glyph nor failure, so a string of only U+200D returns false through
            // hasGlyph.
            if (c == 0x200D || c == 0xFE0F || c == 0x20E3
                    || c >= 0x1F3FB && c <= 0x1F3FF || c >= 0xE0020 && c <= 0xE007F) {
                continue;
            }
            int t = Character.getType(c);
            // A glyph is a code point at or above U+2000 of type OTHER_SYMBOL or MATH_SYMBOL, or a
            // regional indicator, or © or ®; anything else rejects the whole string.
            if (c >= 0x2000 && (t == Character.OTHER_SYMBOL || t == Character.MATH_SYMBOL
                    || c >= 0x1F1E6 && c <= 0x1F1FF) || c == 0xA9 || c == 0xAE) {
                hasGlyph = true;
            } else {
                return false;
            }
        }
        return hasGlyph;
    }

    static String stripTone(String emoji) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < emoji.length(); ) {
            int c = emoji.codePointAt(i);
            i += Character.charCount(c);
            // Removes tone modifiers at any position, not just after the first code point.
            if (c >= 0x1F3FB && c <= 0x1F3FF) continue;
            sb.appendCodePoint(c);
        }
        return sb.toString();
    }

    /**
     * Order: repeated-unit shortening, repeat runs cut to two, runs cut to one, then plural.
     * "hahaha" gives "haha"; "yesss" gives "yess" and "yes" but no plural since it ends in "ss";
     * "cats" gives "cat"; "zzzz" gives "zz" twice and "z".
     */
    static List<String> variants(String key) {
        ArrayList<String> v = new ArrayList<>();
        Matcher r = PAIR.matcher(key);
        if (r.matches()) v.add(r.group(1));
        else if ((r = LAST.matcher(key)).matches()) v.add(r.group(1));
        String dedupRepeats = key.replaceAll("(.)\\1{2,}", "$1$1");
        String singleEach = key.replaceAll("(.)\\1{2,}", "$1");
        if (!dedupRepeats.equals(key)) v.add(dedupRepeats);
        if (!singleEach.equals(key)) v.add(singleEach);
        // Cogul: sondaki tek 's' atilir ("ss" ile bitenler haric).
        if (key.length() >= 4 && key.endsWith("s") && !key.endsWith("ss"))
            v.add(key.substring(0, key.length() - 1));
        return v;
    }

    /**
     * PAIR matches a whole key made of one two-character unit repeated three or more times; LAST
     * does the same for a single character. Group 1 keeps two repeats.
     */
    private static final Pattern PAIR = Pattern.compile("((..)\\2)\\2+");
    private static final Pattern LAST = Pattern.compile("((.)\\2)\\2+");

    static String lower(String s) {
        // Null becomes "", a right single quote becomes an apostrophe, and edge apostrophes are
        // stripped, so "’Tis'" becomes "tis".
        s = s == null ? "" : s.toLowerCase(Locale.ROOT).replace('’', '\'');
        while (s.startsWith("'")) s = s.substring(1);
        while (s.endsWith("'")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Emoji cihazda cizilebilir mi? */
    public interface CanDraw {
        /**
         * Returns whether the emoji can be shown; suggest and pick skip candidates for which it
         * returns false.
         */
        boolean test(String emoji);
    }
}
