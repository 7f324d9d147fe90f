package hangul;

/**
 * Hangul syllables and the compatibility jamo (U+3131-U+318E) that the keys of a 2-set Korean
 * layout send. A compound vowel or final splits into the jamo typed for it: 왜 is ㅇ ㅗ ㅐ, 닭
 * is ㄷ ㅏ ㄹ ㄱ. Any other text passes through unchanged.
 */
public final class Hangul {
    private Hangul() {
    }

    private static final int SYLLABLE_FIRST = 0xAC00;
    private static final int SYLLABLE_LAST = 0xD7A3;
    private static final char VOWEL_FIRST = 'ㅏ';
    private static final char VOWEL_LAST = 'ㅣ';
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    // The vowels run from U+314F in syllable order; finals are 1-27, 0 is none.
    private static final String FINALS = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
    // Triples: a compound jamo, then the two jamo typed for it.
    private static final String COMPOUNDS = "ㅘㅗㅏㅙㅗㅐㅚㅗㅣㅝㅜㅓㅞㅜㅔㅟㅜㅣㅢㅡㅣ"
            + "ㄳㄱㅅㄵㄴㅈㄶㄴㅎㄺㄹㄱㄻㄹㅁㄼㄹㅂㄽㄹㅅㄾㄹㅌㄿㄹㅍㅀㄹㅎㅄㅂㅅ";

    /** The text with every syllable and compound jamo split into the jamo typed for it. */
    public static String decompose(CharSequence text) {
        StringBuilder out = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < SYLLABLE_FIRST || c > SYLLABLE_LAST) {
                split(out, c);
                continue;
            }
            int index = c - SYLLABLE_FIRST;
            out.append(INITIALS.charAt(index / (21 * 28)));
            split(out, (char) (VOWEL_FIRST + index / 28 % 21));
            if (index % 28 != 0) {
                split(out, FINALS.charAt(index % 28));
            }
        }
        return out.toString();
    }

    /** Jamo put together into syllables as a 2-set layout composes them while typing. */
    public static String compose(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // The syllable being built: initial, vowel, final; 0 where there is none yet.
        char l = 0, v = 0, t = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 'ㄱ' && c < VOWEL_FIRST) {
                if (l != 0 && v != 0 && t == 0 && FINALS.indexOf(c) > 0) {
                    t = c;
                } else if (t != 0 && combine(t, c) != 0) {
                    t = combine(t, c);
                } else {
                    flush(out, l, v, t);
                    l = c;
                    v = 0;
                    t = 0;
                }
            } else if (c >= VOWEL_FIRST && c <= VOWEL_LAST) {
                if (t != 0) {
                    // The final moves on to start the next syllable; of a compound final only its
                    // second jamo moves.
                    int k = compound(t);
                    char next = t;
                    t = 0;
                    if (k >= 0) {
                        t = COMPOUNDS.charAt(k + 1);
                        next = COMPOUNDS.charAt(k + 2);
                    }
                    flush(out, l, v, t);
                    l = next;
                    v = c;
                    t = 0;
                } else if (v != 0 && combine(v, c) != 0) {
                    v = combine(v, c);
                } else if (v == 0 && l != 0) {
                    v = c;
                } else {
                    flush(out, l, v, t);
                    l = 0;
                    v = c;
                }
            } else {
                flush(out, l, v, t);
                l = v = t = 0;
                out.append(c);
            }
        }
        flush(out, l, v, t);
        return out.toString();
    }

    private static void flush(StringBuilder out, char l, char v, char t) {
        int initial = l == 0 ? -1 : INITIALS.indexOf(l);
        if (initial >= 0 && v != 0) {
            out.append((char) (SYLLABLE_FIRST + (initial * 21 + v - VOWEL_FIRST) * 28
                    + (t == 0 ? 0 : FINALS.indexOf(t))));
            return;
        }
        for (char c : new char[] {l, v, t}) {
            if (c != 0) {
                out.append(c);
            }
        }
    }

    /** The index of c's triple in COMPOUNDS, -1 when c is no compound. */
    private static int compound(char c) {
        for (int k = 0; k < COMPOUNDS.length(); k += 3) {
            if (COMPOUNDS.charAt(k) == c) {
                return k;
            }
        }
        return -1;
    }

    private static void split(StringBuilder out, char c) {
        int k = compound(c);
        if (k < 0) {
            out.append(c);
        } else {
            out.append(COMPOUNDS, k + 1, k + 3);
        }
    }

    /** The compound of a then b, 0 when they make none. */
    private static char combine(char a, char b) {
        for (int k = 0; k < COMPOUNDS.length(); k += 3) {
            if (COMPOUNDS.charAt(k + 1) == a && COMPOUNDS.charAt(k + 2) == b) {
                return COMPOUNDS.charAt(k);
            }
        }
        return 0;
    }
}
