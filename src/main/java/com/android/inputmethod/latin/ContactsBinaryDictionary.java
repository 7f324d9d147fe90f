package com.android.inputmethod.latin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.android.inputmethod.latin.ours.ContactNames;

import java.util.Locale;

import torrolia.ContactLinks;

/**
 * The words of the contacts' names (ContactsContract.Contacts, DISPLAY_NAME), held in memory
 * while the keyboard may read contacts, and read again after the contacts changed. The names also
 * go to {@link ContactNames}, which respells suggestions the way the names are written.
 */
public final class ContactsBinaryDictionary extends ExpandableBinaryDictionary {
    private final Context mContext;
    private final ContentObserver mObserver = new ContentObserver(null) {
        @Override
        public void onChange(final boolean selfChange) {
            setNeedsToReload();
        }
    };

    public ContactsBinaryDictionary(final Context context, final Locale locale) {
        super(locale, "contacts");
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mContext.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        reloadDictionaryIfRequired();
    }

    /** Whether the keyboard may read the contacts. */
    public static boolean allowed(final Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void loadDictionaryContent() {
        ContactNames.begin(this);
        try (Cursor c = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                final String name = c.getString(0);
                if (name == null) continue;
                ContactNames.name(this, name);
                for (final String word : ContactLinks.words(name)) {
                    addUnigramEntry(word, ContactLinks.BYTE, false, false, -1);
                }
            }
        } catch (final RuntimeException unavailable) {
            // Without the provider, or without the permission now, no names are read.
        }
        ContactNames.end(this);
    }

    @Override
    public void close() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        ContactNames.closed(this);
        super.close();
    }
}
