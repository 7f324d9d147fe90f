package nextword;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nextword.NextWordRules.Flat;
import nextword.NextWordRules.Flat.Words;
import nextword.NextWordRules.Flat.Writer;

/**
 * Words sorted into groups, and a gap table keyed by the pair of groups
 * of the word before the gap and the word after it.
 */
public final class WordGroups {

    public static final double PAT_WEIGHT = 0.3;

    private static final String[] SUFFIXES = { "ing", "ed", "ly", "er", "est", "s" };

    private final Map<String, Integer> number = new HashMap<>();
    private Map<String, Integer> group = new HashMap<>();
    private int pairs = 0;
    // Pair number by group number * number.size() + group number, or -1
    private int[] pairId;

    // Sorted by word
    private Words groupWords;
    // Parallel to groupWords
    private IntBuffer groupOf;
    // Pair number by group number * number.size() + group number
    private IntBuffer pairIds;

    private GapTriples table;

    private WordGroups(InputStream groups, InputStream pairs, Writer table) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(groups, StandardCharsets.UTF_8), 1 << 16);
        // These take numbers 0 to 8 in this order; groups from the file follow in order of first
        // appearance.
        number("<s>");
        number("#num");
        number("#x");
        for (String s : SUFFIXES)
            number("#" + s);

        String line;
        while (null != (line = reader.readLine())) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int sep0 = line.indexOf('\t');
            if (sep0 <= 0) continue;
            // A repeated word keeps its last group.
            group.put(line.substring(0, sep0), number(line.substring(1 + sep0)));
        }

        // Sized only after all groups are numbered, since a pair index is group * count + group.
        this.pairId = new int[number.size() * number.size()];
        Arrays.fill(this.pairId, -1);
        // The right field of each pair line is "group1|group2"; lines naming an unknown group are
        // dropped. The "p." prefix keeps the gap columns apart from the group columns in the same
        // writer.
        new GapTriples(pairs, this::numberPair, table, "p.");

        // Group names by number, and words sorted for search
        String[] groupNames = new String[number.size()];
        for (Map.Entry<String, Integer> number : number.entrySet())
            groupNames[number.getValue()] = number.getKey();

        String[] words = group.keySet().toArray(new String[0]);
        // Sorted here, so of() can search gw with no order column.
        Arrays.sort(words);
        int[] groups2 = new int[words.length];
        for (int i = 0; i < words.length; ++i)
            groups2[i] = group.get(words[i]);

        table
            .words("gn", Arrays.asList(groupNames))
            .words("gw", Arrays.asList(words))
    	    .ints("gv", groups2)
            .ints("pi", this.pairId);
    }

    public WordGroups(Flat file) throws IOException {
        this.pairs = 0;
        Words groupNames = file.words("gn");
        for (int i = 0; i < groupNames.size(); ++i)
            number.put(groupNames.get(i), i);
        this.group = null;
        this.groupWords = file.words("gw");
        this.groupOf = file.ints("gv");
        this.pairIds = file.ints("pi");
        this.table = new GapTriples(file, "p.");
    }

    public WordGroups(InputStream groups, InputStream pairs) throws IOException {
        this(table(groups, pairs).toFlat());
    }

    /** Builds the columns of the group table and its gap table. */
    public static Writer table(InputStream groups, InputStream pairs) throws IOException {
        Writer table = new NextWordRules.Flat.Writer();
        new WordGroups(groups, pairs, table);
        return table;
    }

    private int number(String number) {
        Integer n = this.number.get(number);
        if (n != null) return n;
        this.number.put(number, this.number.size());
        return this.number.size() - 1;
    }

    /** Numbers a pair written as group1|group2, or returns -1 if either group is unknown. */
    @SuppressWarnings("boxing")
    private int numberPair(String pair) {
        int compound = pair.indexOf('|');
		Integer w1 = compound < 0 ? null : number.get(pair.substring(0, compound));
		Integer w2 = compound < 0 ? null : number.get(pair.substring(1 + compound));
        if (w1 == null || w2 == null) return -1;

        int p = w1 * number.size() + w2;
        // Pair numbers go by first appearance; pairs that never occur keep -1.
        if (pairId[p] < 0) pairId[p] = pairs++;
        return pairId[p];
    }

    /** Group number of a word: its listed group, else #num, a suffix group or #x. */
    int of(String word) {
        if ("<s>".equals(word)) {
            // "<s>" is matched as is, before lowercasing.
            return number.get(word);
        }
        word = word.toLowerCase(Locale.ROOT);
        int i = NextWordRules.search(groupWords, (IntBuffer)null, word);
        int g = i < 0 ? -1 : groupOf.get(i);
        if (g >= 0) return g;
        // "42nd" falls in #num.
        if (!word.isEmpty() && word.charAt(0) >= '0' && word.charAt(0) <= '9') {
            return number.get("#num");
        }
        for (String s : SUFFIXES) {
            // The word must be more than two letters longer than the suffix: "singing" falls in
            // #ing, "sing" in #x.
            if (word.endsWith(s) && word.length() > 2 + s.length())
                return number.get("#" + s);
        }
        return number.get("#x");
    }

    public GapTriples.Entry get(String left, String word, String right) {
        // A pair never seen has id -1, which the gap table turns into null.
        return left == null || word == null || right == null
            ? null
            : table.get(left, pairIds.get(of(word) * number.size() + of(right)));
    }
}
