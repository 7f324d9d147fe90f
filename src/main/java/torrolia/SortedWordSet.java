/*
 * Sorts a copy of the given words once, removes duplicates, and answers membership by binary
 * search; iteration follows sorted order.
 */
package torrolia;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/** Compact immutable word set: sorted unique strings, contains by binary search. */
public final class SortedWordSet extends AbstractSet<String> {

    private final String[] mWords; // sorted unique

    public SortedWordSet(Collection<String> words) {
        String[] sorted = words.toArray(new String[0]);
        Arrays.sort(sorted);
        // Drop adjacent duplicates in place.
        int n = 0;
        for (int i = 0; i < sorted.length; i++) {
            // Sorting makes equal strings adjacent, so comparing with the last kept one suffices:
            // [b, a, b] sorts to [a, b, b] and keeps n = 2.
            if (n == 0 || !sorted[i].equals(sorted[n - 1])) sorted[n++] = sorted[i];
        }
        mWords = n == sorted.length ? sorted : Arrays.copyOf(sorted, n);
    }

    @Override
    public boolean contains(Object o) {
        // Non-String arguments answer false without searching.
        return o instanceof String && Arrays.binarySearch(mWords, (String) o) >= 0;
    }

    @Override
    public int size() {
        return mWords.length;
    }

    @Override
    public Iterator<String> iterator() {
        return Arrays.asList(mWords).iterator();
    }
}
