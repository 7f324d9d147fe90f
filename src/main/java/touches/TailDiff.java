package touches;

/**
 * Change describer: turns an editor change into the word region that changed and what fills it.
 */
public final class TailDiff {
    private TailDiff() {}

    /** One changed contiguous region: {@code offset} is where it starts in the after-text. */
    public static final class Change {
        public final int offset;
        public final String was;
        public final String now;
        Change(int offset, String was, String now) {
            this.offset = offset;
            this.was = was;
            this.now = now;
        }
    }

    /**
     * The single contiguous region that changed between {@code before} and {@code after}, or
     * {@code null} when nothing changed or {@code cursor} lies before the end of {@code after}.
     * {@code cursor} is the after-state cursor offset; the after-text is taken to end there.
     * When the word counts differ, the whole texts are returned as the change.
     */
    public static Change of(String before, String after, int cursor) {
        if (before == null || after == null || before.equals(after)) return null;
        // The after-text ends at cursor, so it starts at cursor - after.length().
        if (cursor < after.length()) return null;
        // A limit of -1 keeps trailing empty words, so "a " has two words and positions stay
        // aligned.
        String[] bw = before.split(" ", -1), aw = after.split(" ", -1);
        int offset = cursor - after.length();
        // Different word counts give no alignment, so the whole texts are reported.
        if (bw.length != aw.length) {
            return new Change(offset, before, after);
        }
        int first = 0;
        while (first < bw.length && bw[first].equals(aw[first])) first++;
        int last = bw.length - 1;
        while (last > first && bw[last].equals(aw[last])) last--;
        int off = 0;
        // Each preceding word adds one for its space. With "ab cd ef" and first = 2, off is 6.
        for (int i = 0; i < first; i++) off += aw[i].length() + 1;
        return new Change(offset + off, join(bw, first, last), join(aw, first, last));
    }

    /** The changed words, pairwise (was, now), or an empty array when the counts differ. */
    public static String[] pairs(String before, String after) {
        if (before == null || after == null) return new String[0];
        String[] bw = before.split(" ", -1), aw = after.split(" ", -1);
        if (bw.length != aw.length) return new String[0];
        int n = 0;
        for (int i = 0; i < bw.length; i++) if (!bw[i].equals(aw[i])) n++;
        // Two slots per differing word: was, then now.
        String[] out = new String[n * 2];
        int k = 0;
        for (int i = 0; i < bw.length; i++) {
            if (!bw[i].equals(aw[i])) { out[k++] = bw[i]; out[k++] = aw[i]; }
        }
        return out;
    }

    private static String join(String[] words, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i <= to; i++) {
            if (i > from) b.append(' ');
            b.append(words[i]);
        }
        return b.toString();
    }
}
