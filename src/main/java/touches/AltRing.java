package touches;

import java.util.ArrayList;
import java.util.List;

/**
 * Short-term memory of recently committed words and their alternates. A fixed ring of
 * {@link #CAP} entries keeps the last few committed words. Purely in-memory; nothing is written
 * anywhere.
 */
public final class AltRing {
    /** Number of entries kept. */
    public static final int CAP = 8;
    /** Alternates stored per word. */
    public static final int ALTS = 5;

    /** Snapshot of one committed word: the word, where it starts, and what it replaced. */
    public static final class Entry {
        public String word;
        public int start;
        /** What was typed before it was rewritten, or {@code null} if unchanged. */
        public String was;
        /** Other candidates for this word, at most {@link #ALTS}. */
        public final List<String> alts = new ArrayList<>();
    }

    /**
     * mNext wraps modulo CAP, so once the ring is full each new entry overwrites the oldest one.
     */
    private final Entry[] mRing = new Entry[CAP];
    /** Next slot to write; the newest entry is at {@code mNext - 1}. */
    private int mNext;
    /**
     * The number of filled slots, capped at CAP; lookups walk back only this far.
     */
    private int mSize;

    /** Record a committed word, keeping {@code was} as its original typing. */
    public synchronized void committed(String word, int start, String was, List<String> alts) {
        committed(word, start, was, alts, false);
    }

    /**
     * Record a committed word and its alternates. When {@code storeWasAsAlt} is true, {@code was}
     * is not kept as the original and is stored as the first alternate instead.
     */
    public synchronized void committed(String word, int start, String was, List<String> alts, boolean storeWasAsAlt) {
        if (word == null || word.isEmpty()) return;
        Entry e = new Entry();
        e.word = word;
        e.start = start;
        // Counts as changed only when was is non-empty and differs from word.
        boolean changed = was != null && !was.isEmpty() && !was.equals(word);
        // With storeWasAsAlt, the original is not kept here; it goes first among the alternates
        // and is skipped when it appears again below.
        e.was = changed && !storeWasAsAlt ? was : null;
        if (storeWasAsAlt && changed) add(e, was);
        if (alts != null) for (String a : alts) {
            if (storeWasAsAlt && changed && a != null && a.equals(was)) continue;
            // e.was is set before this, so add also keeps the original out of the alternates.
            add(e, a);
        }
        mRing[mNext] = e;
        mNext = (mNext + 1) % CAP;
        if (mSize < CAP) mSize++;
    }

    private static void add(Entry e, String a) {
        // Alternates never repeat the word, its original, or each other. Past ALTS, later
        // candidates are dropped.
        if (a == null || a.isEmpty() || a.equals(e.word) || a.equals(e.was)
                || e.alts.contains(a)) return;
        if (e.alts.size() < ALTS) e.alts.add(a);
    }

    /** The newest entry for {@code oldWord} now holds {@code newWord}; the old word becomes its original. */
    public synchronized void replaced(String oldWord, String newWord) {
        if (oldWord == null || newWord == null || oldWord.equals(newWord)) return;
        for (int n = 1; n <= mSize; n++) {
            // Walks newest first; with mNext 0, n = 1 reads slot 7.
            Entry e = mRing[(mNext - n + CAP) % CAP];
            if (e == null || !oldWord.equals(e.word)) continue;
            e.alts.remove(newWord);
            // The previous original moves to the front of the alternates so it is not lost. This
            // may exceed ALTS until the trim below.
            if (e.was != null && !e.was.equals(oldWord)) e.alts.add(0, e.was);
            e.word = newWord;
            e.was = oldWord;
            while (e.alts.size() > ALTS) e.alts.remove(e.alts.size() - 1);
            return;
        }
    }

    /**
     * The original typing plus the stored alternates for a word, newest match first.
     *
     * @param cursor the word's start offset, or -1 if unknown; an entry starting there is preferred
     */
    public synchronized List<String> lookup(String word, int cursor) {
        List<String> out = new ArrayList<>();
        if (word == null) return out;
        Entry hit = null;
        for (int n = 1; n <= mSize; n++) {
            Entry e = mRing[(mNext - n + CAP) % CAP];
            if (e == null || !word.equals(e.word)) continue;
            // An entry starting exactly at cursor wins at once. Otherwise the newest entry with
            // the same word is used.
            if (cursor >= 0 && e.start == cursor) { hit = e; break; }
            if (hit == null) hit = e;
        }
        if (hit == null) return out;
        if (hit.was != null) out.add(hit.was);
        for (String a : hit.alts) {
            if (!out.contains(a) && !a.equals(word)) out.add(a);
        }
        return out;
    }

    /** The original typing before this word was rewritten, or {@code null} if unchanged. */
    public synchronized String wasOf(String word, int cursor) {
        if (word == null) return null;
        Entry hit = null;
        for (int n = 1; n <= mSize; n++) {
            Entry e = mRing[(mNext - n + CAP) % CAP];
            if (e == null || !word.equals(e.word)) continue;
            if (cursor >= 0 && e.start == cursor) { hit = e; break; }
            if (hit == null) hit = e;
        }
        return hit == null ? null : hit.was;
    }

    /**
     * Finds a rewritten multi-word entry whose last word is {@code tail} and starts at
     * {@code oldWordStart}.
     *
     * @return {entry word, original typing, entry start} or null
     */
    public synchronized Object[] splitTyped(String tail, int oldWordStart) {
        if (tail == null || tail.isEmpty() || oldWordStart < 0) return null;
        for (int n = 1; n <= mSize; n++) {
            Entry e = mRing[(mNext - n + CAP) % CAP];
            // Only rewritten entries made of several space-separated words qualify.
            if (e == null || e.was == null || e.word.indexOf(' ') < 0
                    || !e.word.endsWith(' ' + tail)) continue;
            // The tail starts at end - tail.length(). For example, entry "a bc" at 10 ends at 14,
            // so "bc" starts at 12.
            int end = e.start + e.word.length();
            if (end - tail.length() == oldWordStart)
                return new Object[] { e.word, e.was, e.start };
        }
        return null;
    }

    public synchronized int size() { return mSize; }

    public synchronized void clear() {
        // Clearing the slots releases the entries, not just the counters.
        for (int i = 0; i < CAP; i++) mRing[i] = null;
        mNext = 0;
        mSize = 0;
    }
}
