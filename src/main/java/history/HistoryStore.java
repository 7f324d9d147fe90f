/*
 * Defines a store of learned words that can be written to a Writer and read back from a
 * BufferedReader, queried per word, and changed through calls that each return a Changes record of
 * words set, words removed, or a flag for all words. The corrected and demote defaults return an
 * empty Changes, and pendingUses defaults to zero.
 */
package history;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A store of learned words.
 */
public interface HistoryStore {
    void write(Writer out) throws IOException;

    void read(BufferedReader in) throws IOException;

    final class Changes {
        /** Words set, with their values. */
        public final Map<String, Integer> set = new TreeMap<>();

        /** Words removed. */
        public final List<String> removed = new ArrayList<>(1);
        /** Whether every word changed. */
        public boolean all;

        public boolean isEmpty() {
            // A Changes with all set is not empty even when both collections are.
            return set.isEmpty() && removed.isEmpty() && !all;
        }
    }

    TreeMap<String, Integer> offered();

    boolean isDirty();

    Changes flush();

    void clear();

    int prob(String word);

    Changes keep(String word, int has);

    Changes unlearn(String word);

    Changes use(String word, int count);

    default Changes corrected(String word) {
        return new Changes();
    }

    default Changes demote(String word) {
        return new Changes();
    }

    default int pendingUses(String word) {
        return 0;
    }
}
