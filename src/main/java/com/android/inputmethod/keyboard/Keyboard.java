package com.android.inputmethod.keyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A keyboard built from rows of key labels. Each code point of a row string is one key; a letter
 * key is two half-units wide and sends its code point. A few signs stand for function keys:
 * ⇧ shift (-1), ⌫ delete (-5), ☺ emoji (-11), ⏎ enter (10) and ⌨ the symbols page's key (-3,
 * labelled ?123, or abc on the symbols page) are three half-units wide, and a space is the space
 * bar (32), seven half-units wide. The widest row fills the width; shorter rows are centred. The
 * rows share the height equally.
 */
public class Keyboard {
    /** The English letters: {@code new Keyboard(new KeyboardId(true), width, height, Keyboard.QWERTY)}. */
    public static final String[] QWERTY = {"qwertyuiop", "asdfghjkl", "⇧zxcvbnm⌫", "⌨☺, .⏎"};
    /** The Russian letters, ЙЦУКЕН with ё and ъ. */
    public static final String[] CYRILLIC = {"йцукенгшщзхё", "фывапролджэ", "⇧ячсмитьъбю⌫", "⌨☺, .⏎"};
    /** The Thai letters and marks, Kedmanee order, with the shifted ones used most on a row of
     *  their own. */
    public static final String[] THAI = {"ภถุึคตจขชู", "ๆไำพะัีรนยบล", "ฟหกดเ้่าสวง",
            "⇧ผปแอิืทมใฝ⌫", "็์โซฉธณญ", "⌨☺, .⏎"};
    /** The Korean 2-set (dubeolsik) layout; its keys send compatibility jamo. */
    public static final String[] KOREAN = {"ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔ", "ㅁㄴㅇㄹㅎㅗㅓㅏㅣ", "⇧ㅋㅌㅊㅍㅠㅜㅡ⌫", "⌨☺, .⏎"};
    /** The symbols page: {@code new Keyboard(new KeyboardId(false), width, height, SYMBOLS)}. */
    public static final String[] SYMBOLS = {"1234567890", "@-()/:;'\"", "!?⌫", "⌨☺, .⏎"};
    /** The symbols page's key, which goes to the symbols page and back. */
    public static final int CODE_SYMBOLS = -3;
    /** The letters with the keys a phonetic conversion reads: the syllable separator and ー. */
    public static final String[] CONVERSION = {"qwertyuiop", "asdfghjkl'", "⇧zxcvbnm-⌫", "⌨☺, .⏎"};

    private static final String FUNCTION_SIGNS = "⇧⌫☺⏎⌨";
    private static final int[] FUNCTION_CODES = {-1, -5, -11, 10, CODE_SYMBOLS};

    public final KeyboardId mId;
    public final int mOccupiedWidth;
    public final int mOccupiedHeight;
    public final int mMostCommonKeyWidth;
    public final int mMostCommonKeyHeight;
    private final List<Key> mSortedKeys;
    private ProximityInfo mProximityInfo;

    public Keyboard(final KeyboardId id, final int width, final int height, final String... rows) {
        mId = id;
        mOccupiedWidth = width;
        mOccupiedHeight = height;
        int units = 0;
        for (final String row : rows) {
            units = Math.max(units, halfUnits(row));
        }
        final ArrayList<Key> keys = new ArrayList<>();
        final HashMap<Integer, Integer> widths = new HashMap<>();
        final HashMap<Integer, Integer> heights = new HashMap<>();
        for (int r = 0; r < rows.length; r++) {
            final int top = r * height / rows.length;
            final int bottom = (r + 1) * height / rows.length;
            int at = (units - halfUnits(rows[r])) / 2;
            for (int i = 0; i < rows[r].length(); i += Character.charCount(rows[r].codePointAt(i))) {
                final int cp = rows[r].codePointAt(i);
                final int left = at * width / units;
                at += halfUnits(cp);
                final int right = at * width / units;
                final int f = FUNCTION_SIGNS.indexOf(cp);
                final String label = cp != '⌨' ? new String(Character.toChars(cp))
                        : id.isAlphabetKeyboard() ? "?123" : "abc";
                keys.add(new Key(label, f >= 0 ? FUNCTION_CODES[f] : cp,
                        left, top, right - left, bottom - top));
                widths.merge(right - left, 1, Integer::sum);
                heights.merge(bottom - top, 1, Integer::sum);
            }
        }
        mSortedKeys = Collections.unmodifiableList(keys);
        mMostCommonKeyWidth = mostCommon(widths);
        mMostCommonKeyHeight = mostCommon(heights);
    }

    private static int halfUnits(final int cp) {
        return cp == ' ' ? 7 : FUNCTION_SIGNS.indexOf(cp) >= 0 ? 3 : 2;
    }

    private static int halfUnits(final String row) {
        return row.codePoints().map(Keyboard::halfUnits).sum();
    }

    private static int mostCommon(final HashMap<Integer, Integer> counts) {
        int best = 0;
        int bestCount = 0;
        for (final java.util.Map.Entry<Integer, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    /** The keys, row by row from the top, left to right. */
    public List<Key> getSortedKeys() {
        return mSortedKeys;
    }

    /** The first key that sends {@code code}, or null. */
    public Key getKey(final int code) {
        for (final Key key : mSortedKeys) {
            if (key.getCode() == code) {
                return key;
            }
        }
        return null;
    }

    /** Made on first use, since only dictionary lookups need it. */
    public synchronized ProximityInfo getProximityInfo() {
        if (mProximityInfo == null) {
            mProximityInfo = new ProximityInfo(mOccupiedWidth, mOccupiedHeight,
                    mMostCommonKeyWidth, mMostCommonKeyHeight, mSortedKeys);
        }
        return mProximityInfo;
    }
}
