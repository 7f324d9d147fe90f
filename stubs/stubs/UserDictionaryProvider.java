package stubs;

import android.provider.UserDictionary;

/**
 * Android's user dictionary ({@link UserDictionary.Words}), which Robolectric lacks: one SQLite
 * table in memory with the columns the keyboard uses. Register it with
 * {@code Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY)}.
 */
public final class UserDictionaryProvider extends TableProvider {
    public UserDictionaryProvider() {
        super("words", "word TEXT, frequency INTEGER, locale TEXT, appid INTEGER, shortcut TEXT",
                UserDictionary.Words.CONTENT_URI);
    }
}
