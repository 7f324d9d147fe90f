package dravilio;

/** Finds digits typed in place of letters inside a word.
 *  - ENABLED turns the check off.
 *  - MAX_DIGITS caps the digits per word.
 *  - MIN_LETTERS is the letters a word needs in general; MIN_LETTERS_END
 *    the fewer letters allowed when a single digit ends the word. */
public final class NumberSlipRules {
    /**
     * Only ENABLED is volatile; setting it false makes slipDigits return null.
     */
    public static volatile boolean ENABLED = true;
    public static int MAX_DIGITS = 2;
    public static int MIN_LETTERS = 4;
    public static int MIN_LETTERS_END = 3;

    private NumberSlipRules() {}

    /** Positions of the digits in a word, or null: when the word holds any
     *  symbol other than letters, digits and apostrophes, has no digit or
     *  more than MAX_DIGITS, has too few letters, or has a digit that is
     *  neither between two letters nor a single digit right after a letter
     *  at the end. */
    public static int[] slipDigits(String run) {
        if (!ENABLED || run == null) return null;
        int digits = 0, letters = 0;
        for (int i = 0; i < run.length(); i++) {
            char c = run.charAt(i);
            // Only ASCII digits count. Any other digit is neither a letter nor an apostrophe, so
            // it rejects the word.
            if (c >= '0' && c <= '9') digits++;
            else if (Character.isLetter(c)) letters++;
            else if (c != '\'') return null;
        }
        if (digits < 1 || digits > MAX_DIGITS
                || letters < Math.min(MIN_LETTERS, MIN_LETTERS_END)) return null;
        // A word with 3 letters needs exactly one digit, and that digit must be last: "hom3"
        // passes, but "he1o" fails.
        if (letters < MIN_LETTERS) {
            if (digits != 1 || !(run.charAt(run.length() - 1) >= '0'
                    && run.charAt(run.length() - 1) <= '9')) return null;
        }
        int[] pos = new int[digits];
        int j = 0;
        for (int i = 0; i < run.length(); i++) {
            char c = run.charAt(i);
            if (c < '0' || c > '9') continue;
            // The run ends in a digit and holds letters, so i is at least 1 and i - 1 is in range.
            // "home1" gives {4}.
            if (digits == 1 && i == run.length() - 1 && letters >= MIN_LETTERS_END
                    && Character.isLetter(run.charAt(i - 1)))
                pos[j++] = i;                                // trailing digit
            else if (i == 0 || i == run.length() - 1
                    || !Character.isLetter(run.charAt(i - 1))
                    || !Character.isLetter(run.charAt(i + 1)))
                return null;
            else pos[j++] = i;
        }
        return pos;
    }

    /** {@code positions} is exactly the trailing digit slot. */
    public static boolean atEnd(String run, int[] positions) {
        return run != null && positions != null
                && positions.length == 1 && positions[0] == run.length() - 1;
    }

}
