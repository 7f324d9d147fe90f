package torrolia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dravilio.LangRules;

/**
 * Name-form gates: word-shape tests for proper names and camel-cased words, subject pronouns after which no name
 * is expected, and reorderings of candidate indices by name flags.
 */
public final class NameGate {

    public static final double MARGIN = 2.0;

    public static final int CAMEL_RARE_BYTE = 60;

    // English subject pronouns.
    private static final Set<String> NO_NAME_AFTER = new HashSet<>(Arrays.asList(
            "i", "he", "she", "it", "we", "they"));

    // Subject pronouns per language.
    private static final Map<String, Set<String>> NO_NAME_AFTER_LANG =
            new HashMap<>();

    static {
        // Each list is split on single spaces and compared against the lower-cased previous word.
        addNoNameAfterWords("pl", "ja on ona ono my oni one");
        addNoNameAfterWords("cs", "j\u00e1 on ona ono my oni ony");
        addNoNameAfterWords("sk", "ja on ona ono my oni ony");
        addNoNameAfterWords("sl", "jaz on ona ono mi oni one");
        addNoNameAfterWords("hr", "ja on ona ono mi oni one");
        addNoNameAfterWords("ru", "\u044f \u043e\u043d \u043e\u043d\u0430 \u043e\u043d\u043e \u043c\u044b \u043e\u043d\u0438");
        addNoNameAfterWords("it", "io lui lei noi loro egli ella esso essa");
        addNoNameAfterWords("pt", "eu ele ela n\u00f3s eles elas");
        addNoNameAfterWords("es", "yo \u00e9l ella nosotros nosotras ellos ellas");
        addNoNameAfterWords("fr", "je il elle nous ils elles on");
        addNoNameAfterWords("ca", "jo ell ella nosaltres ells elles");
        addNoNameAfterWords("nl", "ik hij zij ze wij we");
        addNoNameAfterWords("sv", "jag han hon vi");
        addNoNameAfterWords("da", "jeg han hun vi");
        addNoNameAfterWords("nb", "jeg han hun vi");
        addNoNameAfterWords("fi", "min\u00e4 h\u00e4n me he");
        addNoNameAfterWords("hu", "\u00e9n \u0151 mi \u0151k");
        addNoNameAfterWords("ga", "m\u00e9 s\u00e9 s\u00ed muid siad");
    }

    private NameGate() {}

    private static void addNoNameAfterWords(String lang, String words) {
        NO_NAME_AFTER_LANG.put(lang, new HashSet<>(Arrays.asList(words.split(" "))));
    }

    /** A proper-noun form: capitalised, lowercase after. */
    public static boolean nameForm(String text) {
        if (text == null || text.length() < 2 || text.startsWith("I'")) return false;
        if (!Character.isUpperCase(text.charAt(0))) return false;
        for (int i = 1; i < text.length(); i++) {
            // Any later upper-case char rejects the text, so "McDonald" is not a name form.
            // Non-letters such as the hyphen in "Jo-ann" are allowed.
            if (Character.isUpperCase(text.charAt(i))) return false;
        }
        return true;
    }

    /** Whether {@code prev} is an English subject pronoun. */
    public static boolean noNameAfter(String prev) {
        return prev != null && NO_NAME_AFTER.contains(prev.toLowerCase(Locale.ROOT));
    }

    public static boolean noNameAfter(String lang, String prev) {
        if (prev == null || lang == null) return false;
        // English uses its fixed set with no rule check. Other languages need both a list and the
        // "swipe.no_name_after" rule, and an unlisted language gives false.
        if ("en".equals(lang)) return noNameAfter(prev);
        Set<String> words = NO_NAME_AFTER_LANG.get(lang);
        return words != null && LangRules.on("swipe.no_name_after", lang)
                && words.contains(prev.toLowerCase(Locale.ROOT));
    }

    /**
     * Moves to the end of {@code order} every finite name candidate whose score plus {@code commitMargin} is not
     * below the best score of the finite non-name candidates; the other entries keep their order in front.
     * @param order word indices (mutated on success)
     * @param isName parallel flags, true for a name-form candidate
     * @return the number of name candidates moved (0 when untouched)
     */
    public static int reorder(Integer[] order, double[] d, double[] score,
                              boolean[] isName, double commitMargin) {
        // This is the lowest finite non-name score. It stays infinite when there is none, and then
        // no finite-scored name moves.
        double oRank = Double.POSITIVE_INFINITY;
        for (int ix : order) {
            if (!Double.isInfinite(d[ix]) && !isName[ix]) {
                oRank = Math.min(oRank, score[ix]);
            }
        }
        // Buffers are filled and then copied back, so each group keeps its relative order.
        Integer[] rest = new Integer[order.length];
        Integer[] names = new Integer[order.length];
        int nRest = 0, nNames = 0;
        for (int ix : order) {
            if (!Double.isInfinite(d[ix]) && isName[ix]
                    && !(score[ix] + commitMargin < oRank)) {
                names[nNames++] = ix;
            } else {
                rest[nRest++] = ix;
            }
        }
        // When nothing moves, order is left untouched.
        if (nNames == 0) return 0;
        System.arraycopy(rest, 0, order, 0, nRest);
        System.arraycopy(names, 0, order, nRest, nNames);
        return nNames;
    }

    /**
     * A camel-cased word: no apostrophe, some lowercase letter and some uppercase letter past the first, and a
     * lowercase letter left once a trailing {@code s} is dropped.
     */
    public static boolean camelForm(String text) {
        if (text == null || text.length() < 2
                || text.indexOf('\'') >= 0 || text.indexOf('\u2019') >= 0) return false;
        boolean lower = false, inner = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLowerCase(c)) lower = true;
            else if (i > 0 && Character.isUpperCase(c)) inner = true;
        }
        if (!lower || !inner) return false;
        // Only one trailing "s" is dropped. "URLs" leaves "URL" with no lowercase letter and
        // fails, while "iPhone" passes.
        if (text.endsWith("s")) text = text.substring(0, text.length() - 1);
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLowerCase(text.charAt(i))) return true;
        }
        return false;
    }

    /**
     * When the first entry of {@code order} is a finite name candidate, moves the first finite non-name candidate
     * to the front.
     * @param isName parallel flags, true for a name-form candidate
     * @return whether {@code order} changed
     */
    public static boolean nonNameFirst(Integer[] order, double[] d, boolean[] isName) {
        // Order is left unchanged unless it has at least two entries and its first is a finite
        // name candidate.
        if (order.length < 2 || Double.isInfinite(d[order[0]]) || !isName[order[0]]) return false;
        for (int j = 1; j < order.length; j++) {
            int ix = order[j];
            if (!Double.isInfinite(d[ix]) && !isName[ix]) {
                // Entries 0 to j-1 shift down by one and keep their order behind the moved entry.
                System.arraycopy(order, 0, order, 1, j);
                order[0] = ix;
                return true;
            }
        }
        return false;
    }
}
