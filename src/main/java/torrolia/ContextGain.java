package torrolia;

import nextword.NextWordRules;

/**
 * Context scoring: the better of the contact-link gain and the gain from the pair table and the next-word rules.
 */
public final class ContextGain {

    /** Lower bound on the rule-based gain. */
    public static final int LO = -24;

    /** The gain when the table has no entry for the context. */
    public static final int UNSEEN_PAIR = -12;

    /** The sentence-start context token. */
    public static final String BOS = "<s>";

    private ContextGain() {}

    /** The context gain for {@code word} after {@code prev2 prev1}; 0 when either word is missing. */
    public static int gain(PairTable table, NextWordRules rules, String prev2, String prev1, String word) {
        if (prev1 == null || word == null) return 0;
        // With no contact link the table and rule gain decides. A link lifts the result to at
        // least LINK.
        return Math.max(ContactLinks.gain(prev2, prev1, word), tableGain(table, rules, prev2, prev1, word));
    }

    /** The table entry (triple over pair over fill over {@link #UNSEEN_PAIR}), raised by any listed rule gain. */
    private static int tableGain(PairTable table, NextWordRules rules, String prev2, String prev1, String word) {
        Integer best = null;
        if (table != null) {
            // The triple is only consulted when prev2 is known.
            Integer fill = prev2 != null ? table.tripleOrNull(prev2, prev1, word) : null;
            if (fill == null) fill = table.pairOrNull(prev1, word);
            if (fill == null) fill = table.fillOrNull(prev1, word);
            // Once a table is given, a context with no entry scores UNSEEN_PAIR rather than 0.
            best = fill != null ? fill : UNSEEN_PAIR;
        }
        // The sentence-start token as prev1 never gets a rule gain.
        if (rules != null && !BOS.equals(prev1) && rules.lists(prev2, prev1, word)) {
            // The rule gain is floored at LO, so -30 becomes -24. It can only raise a table value,
            // never lower it.
            int lex = Math.max(LO, rules.contextGainBytes(prev2, prev1, word));
            best = best != null ? Math.max(best, lex) : lex;
        }
        // With no table and no listed rule, the gain is 0.
        return best != null ? best : 0;
    }
}
