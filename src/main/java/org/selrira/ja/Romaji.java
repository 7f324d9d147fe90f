/*
 * Converts romaji to hiragana by scanning the lowercased input left to right. convert calls step
 * repeatedly; each call appends one or more kana to a shared builder and returns where the next
 * call must start, so the input is consumed exactly once. step tries a doubled consonant, then an
 * n before a consonant, then the longest KANA_TABLE match, and otherwise copies the char.
 * convertFinal wraps convert to turn a leftover trailing n into ん, and the katakana helpers shift
 * code points between the two kana blocks.
 */
package org.selrira.ja;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Romaji to hiragana transliteration.
 *
 * Rules (in order):
 * - Doubled consonants (other than "n") become a small っ (tsu).
 * - "n" followed by a consonant other than y/n, ",", or "." becomes hiragana ん.
 * - Longest romaji chunks are matched first (up to 4 chars), then shorter.
 */
public final class Romaji {

    /**
     * Longest keys in KANA_TABLE, such as "xtsu" and "ltsu", have 4 chars, so step never needs to
     * try a longer substring.
     */
    private static final int MAX_KEY = 4;

    /**
     * Filled only by the static block; a later put for an existing key replaces the earlier value.
     */
    private static final Map<String, String> KANA_TABLE = new HashMap<String, String>();
    static {
        row("", "あ", "い", "う", "え", "お"); // enables standalone vowels like "ai" -> あい
        row("k", "か", "き", "く", "け", "こ");
        row("s", "さ", "し", "す", "せ", "そ");
        row("t", "た", "ち", "つ", "て", "と");
        row("n", "な", "に", "ぬ", "ね", "の");
        row("h", "は", "ひ", "ふ", "へ", "ほ");
        row("m", "ま", "み", "む", "め", "も");
        row("y", "や", null, "ゆ", "いぇ", "よ"); // yi is added separately below
        row("r", "ら", "り", "る", "れ", "ろ");
        row("l", "ぁ", "ぃ", "ぅ", "ぇ", "ぉ");
        row("x", "ぁ", "ぃ", "ぅ", "ぇ", "ぉ");
        row("w", "わ", "うぃ", "う", "うぇ", "を");
        row("g", "が", "ぎ", "ぐ", "げ", "ご");
        row("z", "ざ", "じ", "ず", "ぜ", "ぞ");
        row("d", "だ", "ぢ", "づ", "で", "ど");
        row("b", "ば", "び", "ぶ", "べ", "ぼ");
        row("p", "ぱ", "ぴ", "ぷ", "ぺ", "ぽ");
        row("f", "ふぁ", "ふぃ", "ふ", "ふぇ", "ふぉ");
        row("v", "ゔぁ", "ゔぃ", "ゔ", "ゔぇ", "ゔぉ");
        row("j", "じゃ", "じ", "じゅ", "じぇ", "じょ");
        row("q", "くぁ", "くぃ", "く", "くぇ", "くぉ");
        row("c", "か", "し", "く", "せ", "こ");

        KANA_TABLE.put("yi", "い");
        KANA_TABLE.put("shi", "し");
        KANA_TABLE.put("chi", "ち");
        KANA_TABLE.put("tsu", "つ");
        KANA_TABLE.put("ji", "じ");
        KANA_TABLE.put("sha", "しゃ");
        KANA_TABLE.put("shu", "しゅ");
        KANA_TABLE.put("sho", "しょ");
        KANA_TABLE.put("she", "しぇ");
        KANA_TABLE.put("cha", "ちゃ");
        KANA_TABLE.put("chu", "ちゅ");
        KANA_TABLE.put("cho", "ちょ");
        KANA_TABLE.put("che", "ちぇ");
        KANA_TABLE.put("tsa", "つぁ");
        KANA_TABLE.put("tsi", "つぃ");
        KANA_TABLE.put("tse", "つぇ");
        KANA_TABLE.put("tso", "つぉ");
        KANA_TABLE.put("thi", "てぃ");
        KANA_TABLE.put("dhi", "でぃ");
        KANA_TABLE.put("twu", "とぅ");
        KANA_TABLE.put("dwu", "どぅ");
        KANA_TABLE.put("thu", "てゅ");
        KANA_TABLE.put("dhu", "でゅ");
        KANA_TABLE.put("wha", "うぁ");
        KANA_TABLE.put("whi", "うぃ");
        KANA_TABLE.put("whe", "うぇ");
        KANA_TABLE.put("who", "うぉ");
        yoon("k", "き");
        yoon("s", "し");
        yoon("t", "ち");
        yoon("c", "ち");
        yoon("n", "に");
        yoon("h", "ひ");
        yoon("m", "み");
        yoon("r", "り");
        yoon("g", "ぎ");
        yoon("z", "じ");
        yoon("j", "じ");
        yoon("d", "ぢ");
        yoon("b", "び");
        yoon("p", "ぴ");
        yoon("f", "ふ");
        yoon("v", "ゔ");
        KANA_TABLE.put("xya", "ゃ");
        KANA_TABLE.put("xyu", "ゅ");
        KANA_TABLE.put("xyo", "ょ");
        KANA_TABLE.put("lya", "ゃ");
        KANA_TABLE.put("lyu", "ゅ");
        KANA_TABLE.put("lyo", "ょ");
        KANA_TABLE.put("xtu", "っ");
        KANA_TABLE.put("ltu", "っ");
        KANA_TABLE.put("xtsu", "っ");
        KANA_TABLE.put("ltsu", "っ");
        KANA_TABLE.put("xwa", "ゎ");
        KANA_TABLE.put("lwa", "ゎ");
        KANA_TABLE.put("xka", "ゕ");
        KANA_TABLE.put("xke", "ゖ");
        KANA_TABLE.put("nn", "ん");
        KANA_TABLE.put("n'", "ん");
        KANA_TABLE.put("xn", "ん");
        KANA_TABLE.put("-", "ー");
        KANA_TABLE.put(",", "、");
        KANA_TABLE.put(".", "。");
        KANA_TABLE.put("[", "「");
        KANA_TABLE.put("]", "」");
        KANA_TABLE.put("?", "？");
        KANA_TABLE.put("!", "！");
        KANA_TABLE.put("~", "〜");
    }

    /**
     * Adds c plus each vowel as a key, skipping null slots; the y row leaves "yi" out this way and
     * sets it afterwards.
     */
    private static void row(String c, String a, String i, String u, String e, String o) {
        String[] vs = {"a", "i", "u", "e", "o"};
        String[] ks = {a, i, u, e, o};
        for (int idx = 0; idx < ks.length; idx++) if (ks[idx] != null) KANA_TABLE.put(c + vs[idx], ks[idx]);
    }

    /**
     * Adds the small-kana combinations for one consonant, e.g. yoon("k", "き") maps "kya" to きゃ and
     * "kyu" to きゅ.
     */
    private static void yoon(String c, String base) {
        KANA_TABLE.put(c + "ya", base + "ゃ");
        KANA_TABLE.put(c + "yu", base + "ゅ");
        KANA_TABLE.put(c + "yo", base + "ょ");
        KANA_TABLE.put(c + "ye", base + "ぇ");
        KANA_TABLE.put(c + "yi", base + "ぃ");
    }

    private Romaji() {}

    /**
     * Passes no offsets array, and a trailing lone n stays a latin 'n'.
     */
    public static String toHiragana(String romaji) {
        return convert(romaji, null);
    }

    /**
     * Like toHiragana, but if {@code offsets} is given, stores for each output
     * char the input position reached after emitting it.
     */
    public static String convert(String romaji, int[] offsets) {
        // Lowercasing lets uppercase input match the all-lowercase table keys.
        String input = romaji.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < input.length()) {
            // Output length is taken before step, so every char appended in one step gets the same
            // offset; for "kya" step returns 3 and offsets[0] and offsets[1] are both 3. When
            // offsets is given, it must be at least as long as the output.
            int outLen = out.length();
            i = step(input, i, out);
            if (offsets != null) for (; outLen < out.length(); outLen++) offsets[outLen] = i;
        }
        return out.toString();
    }

    /**
     * Emit one kana at input position i; return next position.
     */
    private static int step(String input, int i, StringBuilder out) {
        char c = input.charAt(i);
        int next = i + 1;
        // For "kka" the first k emits っ and advances only one position, so the next step reads
        // "ka" and the result is っか. n is excluded so "nn" reaches the table as ん.
        if (next < input.length() && c == input.charAt(next) && isConsonant(c) && c != 'n') {
            out.append('っ');
            return next;
        }
        // && binds tighter than ||, so a following comma or period also gives ん. For "kanji", the
        // n sees j and emits ん, then "ji" gives じ. y and n are excluded so "nya" and "nn" go to
        // the table.
        if (c == 'n' && next < input.length()) {
            char upcoming = input.charAt(next);
            if (isConsonant(upcoming) && upcoming != 'y' && upcoming != 'n' || upcoming == ',' || upcoming == '.') {
                out.append('ん');
                return next;
            }
        }
        // Tries lengths 4, 3, 2, 1 in turn. The loop stops either with kana set and len the
        // matched length, or with len 0 and kana null.
        int len = Math.min(MAX_KEY, input.length() - i);
        String kana = null;
        for (; len >= 1 && (kana = KANA_TABLE.get(input.substring(i, i + len))) == null; len--) ;
        if (kana != null) {
            out.append(kana);
            return i + len;
        }
        // Chars with no table entry, such as digits or a final lone consonant, are copied
        // unchanged.
        out.append(c);
        return next;
    }

    /**
     * Like toHiragana, but a trailing "n" becomes ん.
     */
    public static String toHiraganaFinal(String romaji) {
        return convertFinal(romaji, null);
    }

    /**
     * convert with the same trailing-n handling as toHiraganaFinal.
     */
    public static String convertFinal(String romaji, int[] offsets) {
        // A final n never has a following char, so step falls through and copies it as latin 'n'.
        // The replacement keeps the length, so offsets filled by convert still line up.
        String out = convert(romaji, offsets);
        if (out.endsWith("n")) return out.substring(0, out.length() - 1) + "ん";
        return out;
    }

    private static boolean isConsonant(char c) {
        // Only ASCII a to z outside the vowels count, so y and w are consonants and "yy" yields っ.
        return c >= 'a' && c <= 'z' && "aeiou".indexOf(c) < 0;
    }

    /**
     * Convert Hiragana to Katakana (ひらがな -> カタカナ).
     * 1:1 code-point mapping, so the output has the input's length.
     */
    public static String toKatakana(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ぁ through ゖ sit 0x60 below ァ through ヶ. Other chars, including ー, kanji and ASCII,
            // pass through unchanged.
            if (c >= 'ぁ' && c <= 'ゖ') c = (char) (c + 0x60);
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Convert Katakana to Hiragana (カタカナ -> ひらがな).
     * Mirror of {@link #toKatakana(String)}; long vowel ー is left as is.
     */
    public static String toHiraganaFromKatakana(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ー lies above ヶ, so it is outside the shifted range and stays as it is.
            if (c >= 'ァ' && c <= 'ヶ') c = (char) (c - 0x60);
            out.append(c);
        }
        return out.toString();
    }
}
