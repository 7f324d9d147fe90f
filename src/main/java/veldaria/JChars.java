package veldaria;

import java.text.Normalizer;

/** Code-point helpers for matching typed keys against dictionary words. */
final class JChars {
    private JChars() {
    }

    // Base lower-case forms of U+0000..U+02FF, the Latin letters with diacritics.
    private static final int[] BASE = new int[0x300];

    static {
        for (int c = 0; c < BASE.length; c++) {
            BASE[c] = fold(c);
        }
    }

    static int toLower(int codePoint) {
        return Character.toLowerCase(codePoint);
    }

    /** Lower case without diacritics: 'É' gives 'e'. A letter with no decomposition ('ø', 'ß') stays itself. */
    static int toBaseLower(int codePoint) {
        return codePoint >= 0 && codePoint < BASE.length ? BASE[codePoint] : fold(codePoint);
    }

    private static int fold(int codePoint) {
        if (!Character.isLetter(codePoint)) {
            return toLower(codePoint);
        }
        // The canonical decomposition starts with the base letter; the marks follow it.
        String d = Normalizer.normalize(new String(Character.toChars(codePoint)), Normalizer.Form.NFD);
        return toLower(d.codePointAt(0));
    }

    /** Characters a typist may leave out: "dont" still finds "don't", "email" "e-mail". */
    static boolean isIntentionalOmission(int codePoint) {
        return codePoint == '\'' || codePoint == '-';
    }
}
