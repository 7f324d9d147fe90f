package why;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The WHY panel's vocabulary and the ways a tag set is derived: which rule
 * gave a word its rank, with the rank drops noted.
 *
 * <p>Pure functions and static lookups only.
 */
public final class WhyRules
{
    private WhyRules() {}

    // Candidate tags
    public static final String NATIVE = "native";
    public static final String SPACE_SLIP = "space slip";
    public static final String TOUCH_SCORE = "touch score";
    public static final String SHIFT_HAND = "shift hand";
    public static final String RECORRECTION = "re-correction";
    public static final String TYPED = "typed";
    public static final String SPLIT = "split";
    public static final String REAL_WORD = "real_word";
    public static final String LEARNED = "learned";
    public static final String CONTEXT = "context";
    public static final String WORD_LIST = "word list";
    public static final String NEXT_WORD = "next word";
    public static final String UK = "uk spelling";
    public static final String EMOJI = "emoji";
    public static final String NAME_LIST = "name list";

    public static String plain(final String tag)
    {
        switch (tag)
        {
            case NATIVE:
                return "stock ranking: the keys or swipe shape and the word's own frequency";
            case TOUCH_SCORE:
                return "corrected: the taps sit closer to this word, and it fits the words before";
            case SHIFT_HAND:
                return "read as a hand one key off";
            case SPACE_SLIP:
                return "read as a missed space";
            case RECORRECTION:
                return "changed after you typed the next word";
            case REAL_WORD:
                return "replaced a real word that did not fit the words before it";
            case TYPED:
                return "exactly what you typed";
            case SPLIT:
                return "read as two words";
            case LEARNED:
                return "lifted because you have used it before";
            case CONTEXT:
                return "lifted by the words before it";
            case EMOJI:
                return "emoji for the word before";
            case WORD_LIST:
                return "lifted by the chat word list";
            case NEXT_WORD:
                return "next-word guess from the words before";
            case UK:
                return "UK spelling put first";
            case NAME_LIST:
                return "a name from the name list for your region";
            default:
                // Unknown tags are shown as they are.
                return tag;
        }
    }

    /**
     * Swipe alternates: each candidate's tags come from how far its rank drops
     * when one rule is removed from its cost.
     *
     * @param rawBase    the raw baseline, used for the word-list removal.
     * @param base       the baseline the real ranking used.
     * @param floors     per-candidate learned floor (-1 = none).
     * @param weights    per-candidate context weight.
     * @param noLearn    true for candidates that get no learned lift.
     * @param inApp      true for candidates that get no tags at all.
     * @param isNameList null, or per candidate whether it came from the name list.
     * @return per candidate, the ordered reason tags.
     */
    public static String[][] swipeTags(final Cost cost, final double[] rawBase,
            final double[] base, final int[] floors, final double[] weights,
            final boolean[] noLearn, final boolean[] inApp, final boolean[] isNameList)
    {
        final int n = base.length;

        // Cost of each candidate with all rules, and with one rule removed
        final double[] cNat = new double[n];
        final double[] cLearn = new double[n];
        final double[] cCtx = new double[n];
        final double[] cWord = new double[n];
        for (int i = 0; i < n; i++)
        {
            if (inApp[i])
            {
                // Infinite cost in every array puts this candidate after all finite costs, so it
                // never pushes another candidate down a rank.
                cWord[i] = cCtx[i] = cLearn[i] = cNat[i] = Double.POSITIVE_INFINITY;
                continue;
            }
            // A learned floor, when present, raises the baseline to at least that floor.
            final double featureBase = floors[i] >= 0 ? Math.max(base[i], floors[i]) : base[i];
            cNat[i] = cost.of(i, featureBase, weights[i]);
            cLearn[i] = noLearn[i] ? cNat[i]
                    : cost.of(i, base[i], weights[i]);
            // A weight of 0 removes the context lift.
            cCtx[i] = cost.of(i, featureBase, 0.0);
            // The word-list removal swaps in the raw baseline but keeps the floor.
            cWord[i] = cost.of(i, floors[i] >= 0 ? Math.max(rawBase[i], floors[i])
                    : rawBase[i], weights[i]);
        }
        final String[][] out = new String[n][];
        for (int i = 0; i < n; i++)
        {
            if (inApp[i])
            {
                // Unlike other candidates, these get an empty array rather than NATIVE.
                out[i] = new String[]{};
                continue;
            }
            // A drop is the rank without one rule minus the rank with all rules. For example, rank
            // 0 with all rules and rank 3 without context is a drop of 3, which tags CONTEXT.
            final int rankNat = rankLow(cNat, i);
            final List<Object[]> drops = new ArrayList<>(); // {tag, drop}
            addDrop(drops, LEARNED, rankLow(cLearn, i) - rankNat);
            addDrop(drops, CONTEXT, rankLow(cCtx, i) - rankNat);
            addDrop(drops, WORD_LIST, rankLow(cWord, i) - rankNat);
            out[i] = tags(drops, isNameList != null && isNameList[i]);
        }
        return out;
    }

    /**
     * Tap alternates: tags from how far each candidate's rank drops between
     * the scores given.
     *
     * @param base  the scores the ranking used.
     * @param boost the scores with the context lift removed.
     * @param uk    the scores with the UK-preference lift removed.
     */
    public static String[][] tapTags(final int[] base, final int[] boost, final int[] uk)
    {
        final int n = base.length;
        final String[][] out = new String[n][];
        for (int i = 0; i < n; i++)
        {
            final int rank = rankHigh(base, i);
            final List<Object[]> drops = new ArrayList<>();
            // Same rule as swipes, but with higher scores ranked first. Only positive drops become
            // tags.
            addDrop(drops, CONTEXT, rankHigh(boost, i) - rank);
            addDrop(drops, UK, rankHigh(uk, i) - rank);
            out[i] = tags(drops, false);
        }
        return out;
    }

    private static void addDrop(final List<Object[]> drops, final String tag, final int drop)
    {
        // Zero or negative drops mean the rule did not lift this candidate, so no tag is added.
        if (drop > 0)
        {
            drops.add(new Object[]{tag, drop});
        }
    }

    private static String[] tags(final List<Object[]> drops, final boolean nameList)
    {
        // Biggest drop first; ties keep insertion order
        Collections.sort(drops, (a, b) -> Integer.compare((Integer) b[1], (Integer) a[1]));
        final ArrayList<String> out = new ArrayList<>();
        for (final Object[] d : drops)
        {
            out.add((String) d[0]);
        }
        if (out.isEmpty())
        {
            // NATIVE appears only when no rule lifted the candidate.
            out.add(NATIVE);
        }
        if (nameList)
        {
            // NAME_LIST is appended after any other tags, NATIVE included.
            out.add(NAME_LIST);
        }
        return out.toArray(new String[0]);
    }

    /** 0-based rank of candidate i under a removal cost, lower cost first. */
    static int rankLow(final double[] cost, final int i)
    {
        if (Double.isInfinite(cost[i]))
        {
            // An infinite cost ranks one past the last real position, cost.length.
            return cost.length;
        }
        int r = 0;
        for (int k = 0; k < cost.length; k++)
        {
            if (k == i)
            {
                continue;
            }
            // Ties go to the lower index, so no two candidates ever share a rank.
            if (cost[k] < cost[i] || (cost[k] == cost[i] && k < i))
            {
                r++;
            }
        }
        return r;
    }

    /** 0-based rank of candidate i, higher score first. */
    static int rankHigh(final int[] score, final int i)
    {
        int r = 0;
        for (int k = 0; k < score.length; k++)
        {
            if (k != i && (score[k] > score[i] || (score[k] == score[i] && k < i)))
            {
                r++;
            }
        }
        return r;
    }

    /**
     * One candidate's tag line: the live tags first, with the other set noted
     * when it differs; a word with no tags says so.
     */
    public static String describe(final String word, final String[] passTags,
            final String[] liveTags)
    {
        final StringBuilder sb = new StringBuilder("\"");
        sb.append(word).append("\": ");
        if (liveTags != null && liveTags.length > 0)
        {
            sb.append(join(liveTags));
            if (passTags != null && passTags.length > 0
                    && !Arrays.equals(passTags, liveTags))
            {
                sb.append(" (on the strip now: ").append(join(passTags)).append(')');
            }
        }
        else if (passTags != null && passTags.length > 0)
        {
            sb.append(join(passTags));
        }
        else
        {
            sb.append("no tag (this word was not ranked by the keyboard)");
        }
        return sb.toString();
    }

    private static String join(final String[] tags)
    {
        final StringBuilder sb = new StringBuilder();
        for (final String t : tags)
        {
            if (sb.length() > 0)
            {
                sb.append("; ");
            }
            sb.append(plain(t));
        }
        return sb.toString();
    }

    /** Minimal JSON string escaping (no dependency). */
    public static void str(final StringBuilder sb, final String s)
    {
        if (s == null)
        {
            // Writes a bare null that wordOf tests for with startsWith("null").
            sb.append("null");
            return;
        }
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);
            if (c == '"' || c == '\\')
            {
                sb.append('\\').append(c);
            }
            else if (c < 0x20)
            {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    public static void tagArray(final StringBuilder sb, final String[] tags)
    {
        sb.append('[');
        for (int i = 0; tags != null && i < tags.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            str(sb, tags[i]);
        }
        sb.append(']');
    }

    /** Abstract candidate cost, supplied by the caller. */
    public interface Cost
    {
        double of(int candidate, double baseline, double locWeight);
    }
}
