package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Android's contacts provider ({@link ContactsContract.Contacts}), which Robolectric lacks: one
 * SQLite table in memory of the contacts' display names, the column the keyboard reads. Register
 * it with {@code Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY)}; a row is added with {@code insert} and
 * {@code Contacts.DISPLAY_NAME}.
 */
public final class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final long id = mDb.insert("contacts", null, values);
        changed();
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int n = mDb.delete("contacts", selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final int n = mDb.update("contacts", values, selection, selectionArgs);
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
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
