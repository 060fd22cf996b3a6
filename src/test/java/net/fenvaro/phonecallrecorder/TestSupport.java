/*
 * Gives the Robolectric tests a shared setup: it clears the app's static singletons so each test
 * builds fresh ones, grants the recording permissions, adds recording and phone rows, and waits
 * for background work to finish. Rows go in through the app's content resolver, so the app's own
 * provider writes them. addRecording also writes the audio file into Utils.getDefaultDir() before
 * it inserts the row that points at that file. count queries through the same resolver, so a test
 * can check which rows it added or changed.
 */
package net.fenvaro.phonecallrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContentUris;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import net.fenvaro.phonecallrecorder.core.EncodeAudioRecorder;
import net.fenvaro.phonecallrecorder.data.DatabaseManager;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.ui.SectionContactsFilters;
import net.fenvaro.phonecallrecorder.utils.Utils;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: fresh singletons between tests, permissions, and rows put in through the provider. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app keeps these in statics, which outlive one test's Application in Robolectric's class loader. */
    static void resetSingletons() throws Exception {
        // owners and names are parallel arrays, where the field named at index i is a static on
        // the class at index i; a name that no longer matches makes getDeclaredField throw
        // NoSuchFieldException.
        Class<?>[] owners = { PhoneCallRecordDBHelper.class, DatabaseManager.class, EncodeAudioRecorder.class,
                SectionContactsFilters.class };
        String[] names = { "helper", "instance", "instance", "instance" };
        for (int i = 0; i < owners.length; i++) {
            Field field = owners[i].getDeclaredField(names[i]);
            field.setAccessible(true);
            // Only the recorder gets insureRelease before its reference is dropped; the other
            // three statics are just set to null.
            if (owners[i] == EncodeAudioRecorder.class && field.get(null) != null) {
                ((EncodeAudioRecorder) field.get(null)).insureRelease();
            }
            field.set(null, null);
        }
    }

    static void grantRecordPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Utils.PERMISSION_FENVARO_PHONECALL_APP);
    }

    /** A recording row with a file of the given bytes; returns its id. */
    static long addRecording(String name, long date, String number, boolean favorite, Long phoneId,
            byte[] content) throws IOException {
        // The file is the name plus .mp3 in Utils.getDefaultDir(); FileOutputStream truncates, so
        // a file already there with that name is overwritten by content.
        File file = new File(Utils.getDefaultDir(), name + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ContentValues values = new ContentValues();
        values.put("file_name", name);
        values.put("file_path", file.getAbsolutePath());
        // Duration and direction are fixed, so every recording added here is 61000 ms long with
        // incall_or_outcall 1.
        values.put("duration", 61000L);
        values.put("date", date);
        values.put("called_number", number);
        values.put("incall_or_outcall", 1);
        values.put("is_favorite", favorite ? 1 : 0);
        // A null phoneId stores NULL in phone_numner_id.
        values.put("phone_numner_id", phoneId);
        // parseId reads the id from the last segment of the URI that insert returns; a null URI
        // from a failed insert makes it throw instead of returning an id.
        return ContentUris.parseId(app().getContentResolver().insert(
                PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, values));
    }

    /** A phone row with the three filter flags; returns its id. */
    static long addPhone(String number, String name, int all, int contacts, int unknown) {
        ContentValues values = new ContentValues();
        values.put("phone_number", number);
        values.put("display_name", name);
        values.put("all_call_filter", all);
        values.put("contacts_filter", contacts);
        values.put("unknown_filter", unknown);
        return ContentUris.parseId(app().getContentResolver().insert(
                PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, values));
    }

    /** Runs the main looper until the condition holds; loaders, list parsing and filters run on other threads. */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // There are 500 rounds of 20 ms sleeps, about ten seconds, before the AssertionError. The
        // looper is idled before each check so that callbacks the background threads posted run
        // before the condition is tested.
        for (int i = 0; i < 500; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    static int count(android.net.Uri uri, String selection, String... args) {
        // The query passes no projection or sort order; try-with-resources closes the cursor after
        // it is counted.
        try (Cursor cursor = app().getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }
}
