package com.android.inputmethod.latin;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.UserDictionary;

import com.android.inputmethod.latin.ours.Diagnostics;
import com.android.inputmethod.latin.ours.Shortcuts;
import com.android.inputmethod.latin.ours.UserDictWords;

import java.io.File;
import java.util.Locale;

/**
 * The words of Android's user dictionary for one language (rows of the locale, of its language
 * and of all languages), held in memory and read again after the provider changed. The rows'
 * shortcuts go to {@link Shortcuts}.
 */
public final class UserBinaryDictionary extends ExpandableBinaryDictionary {
    private final Context mContext;
    private final String mShortcutOwner;
    private final ContentObserver mObserver = new ContentObserver(null) {
        @Override
        public void onChange(final boolean selfChange) {
            setNeedsToReload();
        }
    };

    private UserBinaryDictionary(final Context context, final Locale locale,
            final String dictNamePrefix) {
        super(locale, "user");
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mShortcutOwner = (dictNamePrefix == null ? "" : dictNamePrefix) + "user." + locale;
        mContext.getContentResolver().registerContentObserver(
                UserDictionary.Words.CONTENT_URI, true, mObserver);
        UserDictWords.live(this, locale, this::setNeedsToReload);
        reloadDictionaryIfRequired();
    }

    /**
     * @param dictFile unused: the words are held in memory
     * @param dictNamePrefix tells two dictionaries of one language apart
     * @param account unused
     */
    public static UserBinaryDictionary getDictionary(final Context context, final Locale locale,
            final File dictFile, final String dictNamePrefix, final String account) {
        return new UserBinaryDictionary(context, locale, dictNamePrefix);
    }

    @Override
    protected void loadDictionaryContent() {
        final String name = mLocale.toString();
        final Shortcuts.Builder shortcuts = new Shortcuts.Builder();
        UserDictWords.begin(name);
        try (Cursor c = mContext.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] {UserDictionary.Words.WORD, UserDictionary.Words.FREQUENCY,
                        UserDictionary.Words.SHORTCUT},
                UserDictionary.Words.LOCALE + " is null or " + UserDictionary.Words.LOCALE
                        + "=? or " + UserDictionary.Words.LOCALE + "=?",
                new String[] {name, mLocale.getLanguage()}, null)) {
            // Without the provider nothing is read, and what the history holds stays.
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                final String word = c.getString(0);
                addUnigramEntry(word, Math.max(0, Math.min(255, c.getInt(1))), false, false, -1);
                UserDictWords.row(name, word);
                if (c.getString(2) != null) {
                    shortcuts.add(word, c.getString(2));
                }
            }
        } catch (final RuntimeException unavailable) {
            Diagnostics.noteError("user dictionary", unavailable);
            return;
        }
        UserDictWords.end(name);
        Shortcuts.replace(mShortcutOwner, shortcuts);
    }

    @Override
    public void close() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        UserDictWords.gone(this);
        Shortcuts.replace(mShortcutOwner, null);
        super.close();
    }
}
