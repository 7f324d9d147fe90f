package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.UserDictionary;

/**
 * Android's user dictionary ({@link UserDictionary.Words}), which Robolectric lacks: one SQLite
 * table in memory with the columns the keyboard uses. Register it with
 * {@code Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY)}.
 */
public final class UserDictionaryProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER,"
                + " locale TEXT, appid INTEGER, shortcut TEXT)");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return mDb.query("words", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final long id = mDb.insert("words", null, values);
        changed();
        return ContentUris.withAppendedId(UserDictionary.Words.CONTENT_URI, id);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int n = mDb.delete("words", selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final int n = mDb.update("words", values, selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(UserDictionary.Words.CONTENT_URI, null);
    }
}
