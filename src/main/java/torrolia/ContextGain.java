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

    /** The context gain for {@code nextId} after {@code prev id}; 0 when either word is missing. */
    public static int gain(PairTable table, NextWordRules rules, String prev, String id, String nextId) {
        if (id == null || nextId == null) return 0;
        // With no contact link the table and rule gain decides. A link lifts the result to at
        // least LINK.
        return Math.max(ContactLinks.gain(prev, id, nextId), tableGain(table, rules, prev, id, nextId));
    }

    /** The table entry (triple over pair over fill over {@link #UNSEEN_PAIR}), raised by any listed rule gain. */
    private static int tableGain(PairTable table, NextWordRules rules, String prev, String id, String nextId) {
        Integer best = null;
        if (table != null) {
            // The triple is only consulted when prev is known.
            Integer fill = prev != null ? table.tripleOrNull(prev, id, nextId) : null;
            if (fill == null) fill = table.pairOrNull(id, nextId);
            if (fill == null) fill = table.fillOrNull(id, nextId);
            // Once a table is given, a context with no entry scores UNSEEN_PAIR rather than 0.
            best = fill != null ? fill : UNSEEN_PAIR;
        }
        // The sentence-start token as id never gets a rule gain.
        if (rules != null && !BOS.equals(id) && rules.lists(prev, id, nextId)) {
            // The rule gain is floored at LO, so -30 becomes -24. It can only raise a table value,
            // never lower it.
            int lex = Math.max(LO, rules.contextGainBytes(prev, id, nextId));
            best = best != null ? Math.max(best, lex) : lex;
        }
        // With no table and no listed rule, the gain is 0.
        return best != null ? best : 0;
    }
}
