package net.fenvaro.phonecallrecorder.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps what is inserted in an in-memory SQLite database and answers the URIs
 * the app queries: contacts, contacts/#/photo (the photo in column data15), data/phones and data/phones/filter/*. Registered
 * by the tests and the start class only, never by the manifest.
 */
public class ContactsStubProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int PHONES = 3;
    private static final int PHONES_FILTER = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
    }

    private SQLiteDatabase db;

    /** Registers a fresh, empty provider for the running test or start. */
    public static ContactsStubProvider register() {
        return Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with the given numbers (and photo bytes, or null); returns its id. */
    public long addContact(String name, byte[] photo, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.SORT_KEY_PRIMARY, name);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        contact.put(ContactsContract.Contacts.Photo.PHOTO, photo);
        long id = ContentUris.parseId(insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " sort_key TEXT, has_phone_number INTEGER, data15 BLOB)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " data1 TEXT)");
        db.execSQL("CREATE VIEW phone_view AS SELECT phones._id, contact_id, data1, display_name,"
                + " sort_key FROM phones JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.query("contacts", projection, "_id = ?",
                        new String[] { uri.getPathSegments().get(1) }, null, null, null);
            case PHONES:
                return db.query("phone_view", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES_FILTER:
                // Matches a number only when its text is exactly equal, whereas the system
                // contacts provider's filter also finds the same number written in another format.
                return db.query("phone_view", projection, "data1 = ?",
                        new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = MATCHER.match(uri) == CONTACTS ? "contacts" : "phones";
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type, where the system contacts provider returns one for each URI it
        // serves.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, while the system provider removes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike the system provider, which updates the matching
        // rows.
        return 0;
    }
}
