package com.android.inputmethod.latin.ours;

import java.util.Arrays;
import java.util.Locale;

/** Keeps per-letter touch positions of the composing word, in key-grid units (Q's centre at 0,0). */
public final class TouchScore {
    // the letters being held: last finger position
    private static final double[] pendX = new double[26], pendY = new double[26];
    private static final boolean[] pending = new boolean[26];
    // the composing word: position + the letter each tap should be
    private static final int MAX = 48;
    private static final double[] tapX = new double[MAX], tapY = new double[MAX];
    private static final char[] tapLetter = new char[MAX];
    private static final char[] tapCentred = new char[MAX]; // key at lift (' ' = got none)
    private static final char[] pendCentred = new char[26];
    private static int letterCount;
    private static boolean direct;
    private static volatile String prefix = "";

    private TouchScore() {}

    public static synchronized void touched(char letter, double x, double y) {
        touched(letter, x, y, ' ');
    }

    /** Also records the key the touch was centred on ({@code ' '} for none). */
    public static synchronized void touched(char letter, double x, double y, char centred) {
        if (letter < 'a' || letter > 'z') {
            return;
        }
        pendX[letter - 'a'] = x;
        pendY[letter - 'a'] = y;
        pendCentred[letter - 'a'] = centred;
        pending[letter - 'a'] = true;
        direct = false;
    }

    /**
     * Syncs with the composing text. Only an append is trusted: if the word just grew
     * by one and its last letter has a pending touch, that touch is this letter's
     * position. A shorter word truncates the positions, an append without a touch
     * records an unknown position, and anything else drops them all.
     */
    public static synchronized void setComposing(CharSequence typed) {
        String prev = prefix;
        String text = typed == null ? "" : typed.toString().toLowerCase(Locale.ROOT);
        if (text.equals(prev)) {
            return;
        }
        prefix = text;
        int newLen = text.length();
        if (direct) {
            return;
        }
        if (newLen == 0) {
            return;                     // commit/reset; positions cleared on first tap
        }
        // last letter: record its pending touch if this is a clean append
        char last = text.charAt(newLen - 1);
        if (last >= 'a' && last <= 'z' && pending[last - 'a']
                && (newLen == 1 || newLen == letterCount + 1) && newLen <= MAX) {
            if (newLen == 1) {
                letterCount = 0;        // fresh word
                Arrays.fill(tapLetter, ' ');
            }
            tapX[newLen - 1] = pendX[last - 'a'];
            tapY[newLen - 1] = pendY[last - 'a'];
            tapLetter[newLen - 1] = last;
            tapCentred[newLen - 1] = pendCentred[last - 'a'];
            letterCount = newLen;
            pending[last - 'a'] = false;
            return;
        }
        // anything else — shorter, an append without a touch, or a jump that isn't a
        // clean append
        if (newLen <= letterCount) {
            letterCount = newLen;
        } else if (newLen == letterCount + 1 && newLen <= MAX) {
            tapLetter[newLen - 1] = ' ';   // position unknown
            tapCentred[newLen - 1] = ' ';
            letterCount = newLen;
        } else {
            letterCount = 0;            // positions unknown
        }
    }

    public static String prefix() {
        return prefix;
    }

    /**
     * A tap reported by the host together with the 26 key centres: records it as the
     * nearest key's letter and returns that key's index.
     */
    public static int hostTap(double[] centreX, double[] centreY, double x, double y, String typed) {
        int best = 0;
        double bd = 1E18;
        for (int i = 0; i < 26; i++) {
            double dx = centreX[i] - x, dy = centreY[i] - y;
            if (dx * dx + dy * dy < bd) {
                bd = dx * dx + dy * dy;
                best = i;
            }
        }
        tap(typed, x, y, (char) ('a' + best));
        return best;
    }

    /** Direct entry: records a tap for {@code letter} right after {@code typed}. */
    public static synchronized void tap(String typed, double x, double y, char letter) {
        direct = true;
        int len = typed == null ? 0 : typed.length();
        if (len == 0) {
            Arrays.fill(tapX, 0);
            Arrays.fill(tapY, 0);
            Arrays.fill(tapLetter, ' ');
        }
        if (len >= MAX || len > letterCount) {
            letterCount = 0;
            return;
        }
        tapX[len] = x;
        tapY[len] = y;
        tapLetter[len] = letter;
        letterCount = len + 1;
    }

    /**
     * Per-tap positions for exactly this word, or null if the recorded taps don't
     * spell it. Positions are in key-grid units with Q's centre at (0, 0).
     */
    static synchronized double[][] taps(String word) {
        if (word == null || letterCount != word.length()) {
            return null;
        }
        for (int i = 0; i < letterCount; i++) {
            if (tapLetter[i] != word.charAt(i)) {
                return null;
            }
        }
        return new double[][] {
                Arrays.copyOf(tapX, letterCount),
                Arrays.copyOf(tapY, letterCount)
        };
    }

    /**
     * The key each tap was centred on, per tap of this word, or null if the taps
     * aren't exactly this word's or were entered directly.
     */
    static synchronized char[] centred(String word) {
        return direct || taps(word) == null
                ? null
                : Arrays.copyOf(tapCentred, letterCount);
    }

    // The last verdict: the typed word and the word it was resolved to.
    private static String verdictTyped, verdictWord;
    private static boolean hasVerdict;

    static synchronized void verdict(String typed, String word) {
        verdictTyped = typed;
        verdictWord = word;
        hasVerdict = true;
    }

    static synchronized void noVerdict() {
        verdictTyped = verdictWord = null;
        hasVerdict = false;
    }

    /** New word context: forget everything about touches. */
    public static synchronized void forget() {
        Arrays.fill(pending, false);
        letterCount = 0;
        Arrays.fill(tapX, 0);
        Arrays.fill(tapY, 0);
        Arrays.fill(tapLetter, ' ');
        Arrays.fill(tapCentred, ' ');
        Arrays.fill(pendCentred, ' ');
        noVerdict();
    }

    /**
     * Reads back the last verdict for {@code committed}.
     *
     * @return {@code null} when there is no verdict about this word or the suggestion's
     *         language skips touch verdicts; otherwise whether the verdict's word is
     *         {@code suggestion}.
     */
    public static synchronized Boolean autoCorrect(String committed, String suggestion) {
        if (!hasVerdict || committed == null || !committed.equals(verdictTyped)) {
            return null;
        }
        if (suggestion != null && Languages.touchVerdictSkips(suggestion)) {
            return null;
        }
        return verdictWord != null && verdictWord.equals(suggestion);
    }
}
