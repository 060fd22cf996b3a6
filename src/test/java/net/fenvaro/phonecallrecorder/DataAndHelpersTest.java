/*
 * Checks the recordings data layer and helper code under Robolectric. It covers the content
 * provider's insert, query, update, delete, MIME types and change notifications, the database
 * helper's upgrade, and the DB control's insert and delete. It also covers the phone-state
 * receiver, the older list adapter, and the Utils formatting and contact lookups. Rows are seeded
 * through TestSupport and read back through the application's ContentResolver, so each check runs
 * against the app's own provider and tables. Singletons are reset after every test so each test
 * starts from its own seeded state.
 */
package net.fenvaro.phonecallrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import java.io.File;
import java.io.InputStream;
import java.util.TimeZone;

import net.fenvaro.phonecallrecorder.data.DatabaseManager;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBContrl;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper.CallPhoneJoinColumns;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper.PhoneColumns;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper.RecordColumns;
import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.data.RecordedEntryFactory;
import net.fenvaro.phonecallrecorder.stubs.ContactsStubProvider;
import net.fenvaro.phonecallrecorder.ui.RecordedListViewAdapter;
import net.fenvaro.phonecallrecorder.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataAndHelpersTest {

    /**
     * Queries go through the application's resolver, so they reach the app's provider the same way
     * the app's own code does.
     */
    private final ContentResolver resolver = TestSupport.app().getContentResolver();

    @After
    public void tearDown() throws Exception {
        // Each test seeds its own rows, so singletons held by the app are reset here rather than
        // carried into the next test.
        TestSupport.resetSingletons();
    }

    /**
     * Shorthand for a query with all columns and the provider's default order, taking the
     * selection arguments as varargs.
     */
    private Cursor query(Uri uri, String selection, String... args) {
        return resolver.query(uri, null, selection, args, null);
    }

    @Test
    public void providerInsertsQueriesAndNotifiesForRecordings() throws Exception {
        // A one-element array lets the anonymous observer set a flag that the test reads
        // afterwards, which a plain local could not do.
        boolean[] changed = { false };
        // Watches the recordings URI without descendants, so the flag flips only if the provider's
        // inserts notify that URI.
        resolver.registerContentObserver(RecordColumns.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        long phone = TestSupport.addPhone("5551", "Ann", 0, 0, 1);
        // 'known' is a favorite linked to the phone row and dated 2000; 'unknown' is not a
        // favorite, has no phone row and is dated 1000.
        long known = TestSupport.addRecording("known", 2000, "5551", true, phone, new byte[1]);
        long unknown = TestSupport.addRecording("unknown", 1000, "5552", false, null, new byte[1]);
        // Idling the main looper delivers any pending change notification before the flag is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);

        // An item URI limits the rows to that id and the extra selection narrows them further: the
        // favorite 'known' row matches once, and the non-favorite 'unknown' row yields none.
        try (Cursor c = query(ContentUrisWith(known), "is_favorite = ?", "1")) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = query(ContentUrisWith(unknown), "is_favorite = ?", "1")) {
            assertEquals(0, c.getCount());
        }
        // The join sorted by date DESC puts 'known' (2000) before 'unknown' (1000). The display
        // name comes from the joined phone row, so the recording without one gets null.
        try (Cursor c = resolver.query(CallPhoneJoinColumns.CONTENT_URI, null, null, null, "date DESC")) {
            c.moveToFirst();
            RecordedEntry withContact = RecordedEntryFactory.create(c);
            assertEquals("Ann", withContact.getDisplayName());
            assertTrue(withContact.isFavorite());
            c.moveToNext();
            assertNull(RecordedEntryFactory.create(c).getDisplayName());
        }
        // Read from the plain recordings table, the factory still builds an entry, but no display
        // name is available there, so it is null.
        try (Cursor c = query(RecordColumns.CONTENT_URI, "_id = ?", String.valueOf(known))) {
            c.moveToFirst();
            RecordedEntry fromTable = RecordedEntryFactory.create(c);
            assertEquals("known", fromTable.getName());
            assertNull(fromTable.getDisplayName());
        }
    }

    /**
     * Builds an item URI by appending the row id as a path segment; for example, id 7 gives the
     * recordings URI followed by '/7'.
     */
    private static Uri ContentUrisWith(long id) {
        return Uri.withAppendedPath(RecordColumns.CONTENT_URI, String.valueOf(id));
    }

    @Test
    public void providerUpdatesDeletesAndTypes() throws Exception {
        TestSupport.addPhone("5551", "Ann", 0, 0, 1);
        long id = TestSupport.addRecording("r", 1000, "5551", false, null, new byte[1]);
        ContentValues values = new ContentValues();
        values.put("is_favorite", 1);
        // An update by id returns the number of changed rows, which is 1 here.
        assertEquals(1, resolver.update(RecordColumns.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id) }));
        values.clear();
        values.put("all_call_filter", 1);
        assertEquals(1, resolver.update(PhoneColumns.CONTENT_URI, values, "phone_number = ?", new String[] { "5551" }));
        assertEquals(1, TestSupport.count(PhoneColumns.CONTENT_URI, "all_call_filter = 1"));
        // A null selection deletes every row, so each table's single row is counted once.
        assertEquals(1, resolver.delete(PhoneColumns.CONTENT_URI, null, null));
        assertEquals(1, resolver.delete(RecordColumns.CONTENT_URI, null, null));

        // For both recordings and phones, directory URIs answer a dir MIME type and URIs ending in
        // an id answer an item type.
        assertEquals("vnd.android.cursor.dir/recorded", resolver.getType(RecordColumns.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/recorded", resolver.getType(ContentUrisWith(1)));
        assertEquals("vnd.android.cursor.dir/phone", resolver.getType(PhoneColumns.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/phone", resolver.getType(Uri.withAppendedPath(PhoneColumns.CONTENT_URI, "1")));

        // This path under the authority matches no route. Update and delete report 0 rows instead
        // of failing, while insert on the join view, query and getType throw
        // IllegalArgumentException.
        Uri unknown = Uri.withAppendedPath(RecordColumns.AUTHORITY_URI, "nothing");
        assertEquals(0, resolver.update(unknown, values, null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        try {
            resolver.insert(CallPhoneJoinColumns.CONTENT_URI, values);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.getType(unknown);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void upgradeDropsTheViewAndTablesAndMakesThemAgain() throws Exception {
        TestSupport.addRecording("old", 1000, "5551", false, TestSupport.addPhone("5551", "Ann", 0, 0, 1), new byte[1]);
        PhoneCallRecordDBHelper helper = PhoneCallRecordDBHelper.fromContext(TestSupport.app());
        // Calling onUpgrade directly on the open database drops the view and tables and creates
        // them again, so the seeded recording and phone are gone afterwards.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(0, TestSupport.count(CallPhoneJoinColumns.CONTENT_URI, null));
        assertEquals(0, TestSupport.count(PhoneColumns.CONTENT_URI, null));
    }

    @Test
    public void dbControlInsertsQueriesNewestFirstAndDeletesRowAndFile() throws Exception {
        // A real three-byte file lets the insert record its size and lets the later delete be
        // checked against the disk.
        File file = new File(Utils.getDefaultDir(), "a.mp3");
        java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // Inserted through the DB control with the file's path. 'a' is older than 'b', so the
        // newest-first queryAll puts it last.
        PhoneCallRecordDBContrl.insert(resolver, RecordColumns.CONTENT_URI, "a", file.getAbsolutePath(), 5000, 1000,
                "5551", "Ann", true, false, null);
        TestSupport.addRecording("b", 2000, "5552", false, null, new byte[1]);
        PhoneCallRecordDBContrl control = DatabaseManager.getInstance().getDBControl();
        try (Cursor all = control.queryAll()) {
            assertEquals(2, all.getCount());
            all.moveToLast();
            RecordedEntry a = RecordedEntryFactory.create(all);
            assertEquals("a", a.getName());
            assertTrue(a.isInCall());
            // file_size holds the byte length of the file on disk, which is 3 here.
            assertEquals(3, all.getLong(all.getColumnIndex("file_size")));
            // Removes both the row and the file the entry points to; the checks below run only
            // after the manager is closed.
            control.delete(TestSupport.app(), a, false);
        }
        DatabaseManager.getInstance().close();
        assertFalse(file.exists());
        assertEquals(0, TestSupport.count(RecordColumns.CONTENT_URI, "file_name = ?", "a"));
    }

    @Test
    public void phoneStateReceiverStartsTheRecorderOnRingingButNotOnIdle() {
        // An IDLE state starts nothing, and only RINGING makes the receiver start
        // PhoneCallRecordService. Idling the looper delivers each broadcast before the check.
        TestSupport.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        TestSupport.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneCallRecordService.class.getName(),
                shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void oldListAdapterBindsARowAndGivesItsEntry() throws Exception {
        long phone = TestSupport.addPhone("5551", "Ann", 0, 0, 1);
        TestSupport.addRecording("kept", 1000, "5551", true, phone, new byte[1]);
        // Wraps the join cursor holding a single recording, so position 0 binds it and position 1
        // lies beyond the data.
        RecordedListViewAdapter adapter = new RecordedListViewAdapter(TestSupport.app(),
                query(CallPhoneJoinColumns.CONTENT_URI, null), false);
        ListView list = new ListView(TestSupport.app());
        list.setAdapter(adapter);
        // getView inflates and binds position 0. The title is the file name, the subtitle joins
        // contact name and number with a comma, and the favorite mark shows because the row is a
        // favorite.
        View row = adapter.getView(0, null, list);
        assertEquals("kept", ((TextView) row.findViewById(android.support.design.R.id.title)).getText().toString());
        assertEquals("Ann,5551", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("00:01:01", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite).getVisibility());
        assertEquals("5551", adapter.getItem(0).getNumber());
        // Only one row exists, so position 1 gives null instead of an entry.
        assertNull(adapter.getItem(1));
    }

    @Test
    public void utilsFormatTimesDatesAndNumbers() {
        // Milliseconds become zero-padded hours:minutes:seconds. 3725000 ms is 3725 s, which is 1
        // h 2 min 5 s; 59999 ms truncates to 59 s; 360000000 ms is 100 hours, kept as three
        // digits; a negative time shows as zeros.
        assertEquals("01:02:05", Utils.changeLongToTimeStr(3725000));
        assertEquals("00:00:59", Utils.changeLongToTimeStr(59999));
        assertEquals("100:00:00", Utils.changeLongToTimeStr(360000000L));
        assertEquals("00:00:00", Utils.changeLongToTimeStr(-5000));
        // The date string follows the default zone, so UTC is set for this check and the previous
        // zone is restored afterwards; 1000 ms after the epoch gives its first second as
        // underscore-joined fields.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("1970_01_01_00_00_01", Utils.formatDateToStr(1000));
        TimeZone.setDefault(zone);
        // Only digits are kept, so spaces, the plus sign and brackets drop out: ' +1 (555) 012 '
        // gives '1555012'.
        assertEquals("1555012", Utils.findNumberFromStr(" +1 (555) 012 "));
    }

    @Test
    public void utilsLookUpContactNamesAndPhotos() throws Exception {
        // Contacts come from the stub provider: Ann has a photo, Bob has none, and a third contact
        // has an empty name.
        ContactsStubProvider contacts = ContactsStubProvider.register();
        long ann = contacts.addContact("Ann", new byte[] { 7, 8 }, "5551");
        long bob = contacts.addContact("Bob", null, "5552");
        contacts.addContact("", null, "5553");
        // A matching number returns the contact's name, while an empty name or no match at all
        // both give 'Unknown'.
        assertEquals("Ann", Utils.queryContactsNameByNumber(TestSupport.app(), "5551"));
        assertEquals("Unknown", Utils.queryContactsNameByNumber(TestSupport.app(), "5553"));
        assertEquals("Unknown", Utils.queryContactsNameByNumber(TestSupport.app(), "0000"));

        // Without READ_CONTACTS the photo lookup yields null. Once the permission is granted it
        // streams Ann's stored bytes, and Bob, who has no photo, still gives null.
        assertNull(Utils.openContactsPhoto(TestSupport.app(), ann));
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        try (InputStream photo = Utils.openContactsPhoto(TestSupport.app(), ann)) {
            assertArrayEquals(new byte[] { 7, 8 }, photo.readAllBytes());
        }
        assertNull(Utils.openContactsPhoto(TestSupport.app(), bob));
    }
}
