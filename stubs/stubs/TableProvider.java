/*
 * Serves queries and changes from one in-memory SQLite table and ignores the URI each call gets,
 * unlike Android's providers, which match it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A system provider that Robolectric lacks, as one SQLite table in memory: the stand-ins of this
 * folder name the table, its columns and the provider's content URI.
 */
abstract class TableProvider extends ContentProvider {
    private final String mTable;
    private final String mColumns;
    private final Uri mContentUri;
    private SQLiteDatabase mDb;

    /** @param columns the table's columns after its _id, as SQL */
    TableProvider(final String table, final String columns, final Uri contentUri) {
        mTable = table;
        mColumns = columns;
        mContentUri = contentUri;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY, " + mColumns + ")");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return mDb.query(mTable, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final long id = mDb.insert(mTable, null, values);
        changed();
        return ContentUris.withAppendedId(mContentUri, id);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int n = mDb.delete(mTable, selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final int n = mDb.update(mTable, values, selection, selectionArgs);
        changed();
        return n;
    }

    /**
     * Null for every URI, whereas Android's contacts and user dictionary providers return MIME
     * types.
     */
    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(mContentUri, null);
    }
}
