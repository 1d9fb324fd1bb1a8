/*
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric does
 * not have. It is on the test classpath only, registered by the tests and the example through
 * install(). It holds the contacts given to add() and answers, from them, the queries the app
 * makes, and deletes a contact as the phone's provider does.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACT = 1, PHOTO = 2, MAIL_FILTER = 3, PHONE_LOOKUP = 4, MAILS = 5, PHONES = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
    private static final String[] DATA_COLUMNS = { Data.CONTACT_ID, Data.DATA1 };

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails/filter/*", MAIL_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", MAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private static class Contact {
        String id, name;
        byte[] photo;
        String[] phones, mails;
    }

    private final List<Contact> contacts = new ArrayList<>();
    private long lastId;

    public static ContactsProvider install() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; returns its URI, as the contact picker hands it back. */
    public Uri add(String name, byte[] photo, String[] phones, String[] mails) {
        Contact c = new Contact();
        c.id = String.valueOf(++lastId);
        c.name = name;
        c.photo = photo;
        c.phones = phones;
        c.mails = mails;
        contacts.add(c);
        return Uri.withAppendedPath(Contacts.CONTENT_URI, c.id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only selectionArgs[0] is read for the data queries; the selection text and sort order
        // are ignored, unlike the platform provider, which applies them.
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            return null;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                                               : match == CONTACT ? CONTACT_COLUMNS : DATA_COLUMNS);
        // The data queries select "contact_id = ?"; the others carry their key in the path.
        String key = match == MAILS || match == PHONES ? selectionArgs[0]
                     : match == CONTACT || match == PHOTO ? uri.getPathSegments().get(1) : uri.getLastPathSegment();

        for (Contact c : contacts) {
            switch (match) {
                case CONTACT:
                    if (c.id.equals(key)) addRow(cursor, c, null);
                    break;
                case PHOTO:
                    if (c.id.equals(key) && c.photo != null) addRow(cursor, c, null);
                    break;
                case MAIL_FILTER:
                    for (String mail : c.mails)
                        if (mail.equalsIgnoreCase(key)) addRow(cursor, c, mail);
                    break;
                case PHONE_LOOKUP:
                    for (String phone : c.phones)
                        if (PhoneNumberUtils.compare(phone, key)) addRow(cursor, c, phone);
                    break;
                default:
                    if (c.id.equals(key))
                        for (String value : match == MAILS ? c.mails : c.phones) addRow(cursor, c, value);
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, Contact c, String data) {
        cursor.newRow()
            .add(Contacts._ID, c.id)
            .add(Contacts.DISPLAY_NAME, c.name)
            .add(Contacts.HAS_PHONE_NUMBER, c.phones.length > 0 ? 1 : 0)
            .add(Contacts.Photo.PHOTO, c.photo)
            .add(Data.CONTACT_ID, c.id)
            .add(Data.DATA1, data);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = MATCHER.match(uri) == CONTACT ? uri.getLastPathSegment() : null;
        return contacts.removeIf(c -> c.id.equals(id)) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the platform contacts provider, which returns a MIME
        // type for the contact URIs it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns null; the platform provider inserts the row and returns its
        // URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, where the platform provider applies the update.
        return 0;
    }
}
