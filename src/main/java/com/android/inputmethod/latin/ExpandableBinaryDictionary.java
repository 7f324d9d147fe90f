package com.android.inputmethod.latin;

import com.android.inputmethod.latin.ours.VeldaRia;

import java.util.Locale;

/**
 * A dictionary held in memory whose words change while it is in use, such as the personal and
 * the history dictionary. A subclass fills it from its source in {@link #loadDictionaryContent}.
 */
public class ExpandableBinaryDictionary extends BinaryDictionary {
    private volatile boolean mNeedsToReload = true;

    public ExpandableBinaryDictionary(final Locale locale, final String dictType) {
        super(null, 0, 0, false, locale, dictType, true);
    }

    /** Adds the words of the source to the emptied dictionary. */
    protected void loadDictionaryContent() {
    }

    /** The source changed: the next {@link #reloadDictionaryIfRequired} fills it again. */
    protected void setNeedsToReload() {
        mNeedsToReload = true;
    }

    public synchronized void reloadDictionaryIfRequired() {
        if (!mNeedsToReload || mVeldaRia == null) {
            return;
        }
        mNeedsToReload = false;
        clear();
        loadDictionaryContent();
    }

    /** @param frequency 0-255 */
    public synchronized boolean addUnigramEntry(final String word, final int frequency,
            final boolean isNotAWord, final boolean isPossiblyOffensive, final int timestamp) {
        final VeldaRia v = mVeldaRia;
        return v != null && v.mem().addUnigram(word, frequency, isNotAWord, isPossiblyOffensive);
    }

    public synchronized boolean removeUnigramEntryDynamically(final String word) {
        final VeldaRia v = mVeldaRia;
        return v != null && v.mem().removeUnigram(word);
    }

    public synchronized void clear() {
        if (mVeldaRia != null) {
            mVeldaRia = newMemory();
        }
    }
}
