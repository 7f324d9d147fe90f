package torrolia;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** Compact, immutable list of (word, frequency) pairs held in two arrays instead of N pair objects.
    Ordering is given by the source list. */
public final class WordFreqList extends AbstractList<Object[]> implements RandomAccess {

    private final String[] mWords;
    private final int[] mFreq;

    public WordFreqList(List<Object[]> pairs) {
        mWords = new String[pairs.size()];
        mFreq = new int[pairs.size()];
        for (int i = 0; i < mWords.length; i++) {
            Object[] p = pairs.get(i);
            mWords[i] = (String) p[0];
            // A non-Integer or null frequency throws here.
            mFreq[i] = (Integer) p[1];
        }
    }

    @Override
    public Object[] get(int index) {
        // Each call builds a fresh pair, so writing into it never changes the list. add and set
        // are unsupported.
        return new Object[]{mWords[index], mFreq[index]};
    }

    @Override
    public int size() {
        return mWords.length;
    }
}
