package stubs;

import android.provider.ContactsContract;

/**
 * Android's contacts provider ({@link ContactsContract.Contacts}), which Robolectric lacks: one
 * SQLite table in memory of the contacts' display names, the column the keyboard reads. Register
 * it with {@code Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY)}; a row is added with {@code insert} and
 * {@code Contacts.DISPLAY_NAME}.
 */
public final class ContactsProvider extends TableProvider {
    public ContactsProvider() {
        super("contacts", "display_name TEXT", ContactsContract.Contacts.CONTENT_URI);
    }
}
