/*
 * Drives the call-recording service under Robolectric by passing call-state changes straight to
 * the phone-state listener it registers and by sending it messages through the Messenger returned
 * from onBind. Each test then checks the files in the default recording folder, the rows behind
 * the record and phone content URIs, the stored preferences and the posted notifications. setUp
 * grants recording permissions, registers a contacts stub and makes every AudioRecord read return
 * a synthetic tone, so each recording has audio to encode. startService must run before any
 * listener call or send, since it fills listener, messenger and controller; tearDown destroys
 * whatever service is left and resets shared state between tests.
 */
package net.fenvaro.phonecallrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import net.fenvaro.phonecallrecorder.core.EncodeAudioRecorder;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.stubs.ContactsStubProvider;
import net.fenvaro.phonecallrecorder.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallRecordServiceTest {

    private ContactsStubProvider contacts;
    /**
     * Set by startService and null until then, so call, send and the listener steps fail if used
     * before it.
     */
    private ServiceController<PhoneCallRecordService> controller;
    private PhoneStateListener listener;
    private Messenger messenger;

    @Before
    public void setUp() {
        TestSupport.grantRecordPermissions();
        contacts = ContactsStubProvider.register();
        // A 440 Hz tone as the call's audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index kept across reads, so the sine wave continues from one buffer
            // to the next instead of restarting at zero each time.
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples two bytes at a time; the i + 1 bound skips a
                // trailing odd byte, so an odd size never writes past offset + size. Sample n is
                // 8000 * sin(2π·440·n/8000), the formula of an 8000-per-second rate: n = 1 gives
                // 8000 * sin(0.3456) ≈ 2709 = 0x0A95 after the cast truncates, stored as low byte
                // 0x95 then high byte 0x0A.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                // Reports the whole requested size as read, so the recorder never sees a short or
                // failed read.
                return size;
            }
        });
    }

    private void startService() {
        // create() alone runs onCreate, and the listener is read back from the shadow
        // TelephonyManager right after it, so the service has to register it there; the binder
        // from onBind is what the Messenger wraps for send.
        controller = Robolectric.buildService(PhoneCallRecordService.class).create();
        listener = shadowOf((TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        messenger = new Messenger(controller.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // A test that destroys the service early sets controller to null so it is not
            // destroyed a second time here.
            controller.destroy();
        }
        ShadowAudioRecord.clearSource();
        TestSupport.resetSingletons();
    }

    private void call(String number) throws Exception {
        // A minimal outgoing call: off-hook starts a recording, 100 ms of real time gives it some
        // length, and idle with the same number ends it.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
        Thread.sleep(100);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
    }

    private void send(int what, int arg1, Object obj) throws Exception {
        // Message.obtain packs what, arg1 and obj, with arg2 left at 0. Idling the main looper
        // runs the handler behind the Messenger, so the setting has taken effect before the next
        // call is simulated.
        messenger.send(Message.obtain(null, what, arg1, 0, obj));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows(String number) {
        // Rows accumulate within a test, so several tests compare this count before and after a
        // call rather than expecting an absolute value.
        return TestSupport.count(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, "called_number = ?", number);
    }

    private String[] recordingNames() {
        // list() returns names in no set order; the timestamp names start with the four-digit
        // year, so sorting puts them in time order, oldest first and newest last.
        String[] names = Utils.getDefaultDir().list();
        Arrays.sort(names);
        return names;
    }

    private Notification notice(int id) {
        // Returns null when no notification with that id is showing; these tests use 1001 for the
        // in-progress notice and 1002 for the finished one.
        return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    @Test
    public void recordsACallToAnMp3FileAndARow() throws Exception {
        startService();
        // Ringing before off-hook makes the call incoming, which is why the row below has
        // incall_or_outcall 1.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5551234");
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertEquals("Recording the call", notice(1001).extras.getString(Notification.EXTRA_TITLE));
        // 300 ms of recording, so the duration column checked below is at least 300 and the
        // encoded file passes 1000 bytes.
        Thread.sleep(300);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5551234");

        String[] names = recordingNames();
        assertEquals(1, names.length);
        // Four digits followed by five underscore-separated two-digit groups, then the extension.
        assertTrue(names[0], names[0].matches("\\d{4}(_\\d\\d){5}\\.mp3"));
        byte[] bytes = Files.readAllBytes(new File(Utils.getDefaultDir(), names[0]).toPath());
        assertTrue(bytes.length > 1000);
        // An MPEG audio frame header begins with eleven set sync bits: all of the first byte and
        // the top three bits of the second.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals(0xE0, bytes[1] & 0xE0);

        try (Cursor row = TestSupport.app().getContentResolver().query(
                PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getCount());
            // file_name holds the name without its extension, file_path the absolute path with it.
            assertEquals(names[0].replace(".mp3", ""), row.getString(row.getColumnIndex("file_name")));
            assertEquals(new File(Utils.getDefaultDir(), names[0]).getAbsolutePath(), row.getString(row.getColumnIndex("file_path")));
            assertEquals("5551234", row.getString(row.getColumnIndex("called_number")));
            assertEquals(1, row.getInt(row.getColumnIndex("incall_or_outcall")));
            assertTrue(row.getLong(row.getColumnIndex("duration")) >= 300);
            assertTrue(row.isNull(row.getColumnIndex("phone_numner_id")));
        }
        // Idle removes the in-progress notice and posts the finished one naming the number.
        assertNull(notice(1001));
        assertEquals("Call with 5551234 recorded", notice(1002).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void ownBroadcastsStartAndStopARecording() throws Exception {
        startService();
        // Each broadcast has to be delivered by idling the main looper before the next step; the
        // sleep between them gives the recording some length.
        TestSupport.app().sendBroadcast(new Intent("fenvaro.start"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        TestSupport.app().sendBroadcast(new Intent("fenvaro.stop"));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither broadcast carries a number, yet the stored row is expected under this one.
        assertEquals(1, rows("5550100123"));
        assertEquals(1, recordingNames().length);
    }

    @Test
    public void aDestroyedServiceNoLongerHearsCallStates() throws Exception {
        startService();
        // Call states now go through the shadow TelephonyManager, which notifies registered
        // listeners only, so an empty folder shows the destroyed service stopped listening.
        controller.destroy();
        // Cleared so tearDown does not destroy the service again.
        controller = null;
        TelephonyManager telephony = (TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        assertEquals(0, recordingNames().length);
    }

    @Test
    public void failedPrepareNotifiesDeletesTheFileAndStaysIdle() throws Exception {
        startService();
        // The output file cannot be opened where a folder stands under each name of the next seconds.
        long now = System.currentTimeMillis();
        // Five names, one per second from now, cover whichever second the off-hook below uses for
        // its file name, even if the clock ticks in between.
        for (int s = 0; s < 5; s++) {
            new File(Utils.getDefaultDir(), Utils.formatDateToStr(now + s * 1000) + ".mp3").mkdir();
        }
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertEquals("Failed to record the call", notice(1001).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getBoolean("pref_last_record_failed", false));
        // One of the five folders is gone: File.delete removes an empty folder, so the service's
        // removal of its failed output path took the one at its own name.
        assertEquals(4, recordingNames().length);

        // Clearing the remaining folders lets the next call open its file; a stored row proves the
        // service went back to idle after the failure, and the flag is reset once a recording
        // succeeds.
        for (File folder : Utils.getDefaultDir().listFiles()) {
            folder.delete();
        }
        call("5551234");
        assertEquals(1, rows("5551234"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getBoolean("pref_last_record_failed", true));
    }

    @Test
    public void idleForAnotherNumberStoresTheRecordingAsOutgoingAfterAMissedCall() throws Exception {
        startService();
        // A missed call from one number, then an off-hook for another, ended by an idle that
        // carries an empty number.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5559999");
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5559999");
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        // No row is stored under the empty idle number; the row goes under the off-hook number,
        // with incall_or_outcall 0, because the earlier ringing belonged to the missed call.
        assertEquals(0, rows(""));
        assertEquals(1, TestSupport.count(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI,
                "called_number = ? AND incall_or_outcall = 0", "5551234"));
    }

    @Test
    public void messagesSwitchRecordingNotificationsAndFormat() throws Exception {
        startService();
        // arg1 0 turns recording off, so a whole call leaves no file.
        send(PhoneCallRecordService.MSG_OPEN_RECORD, 0, null);
        call("5551234");
        assertEquals(0, recordingNames().length);

        // arg1 1 turns recording back on, arg1 0 turns notifications off, and the format travels
        // as a Bundle in obj under the same key as the stored preference.
        send(PhoneCallRecordService.MSG_OPEN_RECORD, 1, null);
        send(PhoneCallRecordService.MSG_ENABLE_NOTIFICATION, 0, null);
        Bundle format = new Bundle();
        format.putString("pref_output_format", "3GPP");
        send(PhoneCallRecordService.MSG_OUTPUT_FORMAT, 0, format);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        // The recorder singleton's private MediaRecorder is read by reflection while the call is
        // live, so its shadow shows the format, encoder and state the 3GPP setting chose.
        Field field = EncodeAudioRecorder.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(EncodeAudioRecorder.getInstance()));
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5551234");
        assertTrue(recordingNames()[0].endsWith(".3gp"));
        assertEquals(1, rows("5551234"));
        // With notifications off no notice is posted, and none stays behind.
        assertTrue(shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());

        // Back to MPEG: the newest file, last in sorted order, gets the .mp3 extension.
        format.putString("pref_output_format", "MPEG");
        send(PhoneCallRecordService.MSG_OUTPUT_FORMAT, 0, format);
        call("5551234");
        assertTrue(recordingNames()[recordingNames().length - 1].endsWith(".mp3"));
    }

    @Test
    public void startsWithTheStoredSettings() throws Exception {
        // commit writes synchronously, so the values are already stored when onCreate reads them.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putBoolean("pref_enable_notification", false).putInt("pref_contacts_filter_mode", 2)
                .putString("pref_output_format", "3GPP").commit();
        startService();
        // Under filter mode 2 a number with no phone row is not recorded; mode 3 below records it.
        call("5551234");
        assertEquals(0, rows("5551234"));
        send(PhoneCallRecordService.MSG_CHANGE_CONTACTS_FILTER_MODE, 3, null);
        call("5551234");
        assertEquals(1, rows("5551234"));
        assertTrue(recordingNames()[0].endsWith(".3gp"));
        // Notifications were stored as off, so no finished notice is posted.
        assertNull(notice(1002));
    }

    /** For each number: whether the current mode records it. */
    private void assertModeRecords(int mode, boolean[] expected, String... numbers) throws Exception {
        send(PhoneCallRecordService.MSG_CHANGE_CONTACTS_FILTER_MODE, mode, null);
        for (int i = 0; i < numbers.length; i++) {
            // Measuring the difference per call keeps rows from earlier modes in this test out of
            // the check.
            int before = rows(numbers[i]);
            call(numbers[i]);
            assertEquals("mode " + mode + " number " + numbers[i], expected[i] ? 1 : 0, rows(numbers[i]) - before);
        }
    }

    @Test
    public void filterModesFollowThePhoneTableFlags() throws Exception {
        startService();
        TestSupport.addPhone("100", "flags off", 0, 0, 0);
        TestSupport.addPhone("111", "flags on", 1, 1, 1);
        String unknown = "999";
        // Across the four modes the all-flags-on number is always recorded, the all-flags-off
        // number only under 7, and the number without a phone row under 1, 3 and 7 but not 2.
        assertModeRecords(1, new boolean[] { false, true, true }, "100", "111", unknown);
        assertModeRecords(2, new boolean[] { false, true, false }, "100", "111", unknown);
        assertModeRecords(3, new boolean[] { false, true, true }, "100", "111", unknown);
        assertModeRecords(7, new boolean[] { true, true, true }, "100", "111", unknown);
    }

    @Test
    public void aNumberFoundInTheContactsGetsItsPhoneRow() throws Exception {
        startService();
        // Ann has two numbers and the call uses her second one, so the lookup has to match a
        // number that is neither the first of a contact nor the other contact's.
        contacts.addContact("Other", null, "200");
        long contactId = contacts.addContact("Ann", null, "201", "5557777");
        assertModeRecords(1, new boolean[] { true }, "5557777");
        try (Cursor phone = TestSupport.app().getContentResolver().query(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI,
                new String[] { "content_id", "display_name", "all_call_filter", "contacts_filter", "unknown_filter" },
                "phone_number = ?", new String[] { "5557777" }, null)) {
            assertTrue(phone.moveToFirst());
            assertEquals(contactId, phone.getLong(0));
            assertEquals("Ann", phone.getString(1));
            // The row made from the contact starts with all_call_filter 1 and the contacts and
            // unknown flags 0.
            assertArrayEquals(new int[] { 1, 0, 0 }, new int[] { phone.getInt(2), phone.getInt(3), phone.getInt(4) });
        }
        // The call-phone join view supplies the contact's display name for the recorded call.
        try (Cursor view = TestSupport.app().getContentResolver().query(PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI,
                new String[] { "display_name" }, "called_number = ?", new String[] { "5557777" }, null)) {
            assertTrue(view.moveToFirst());
            assertEquals("Ann", view.getString(0));
        }
        // Mode 3 leaves a contact with unknown_filter 0 unrecorded.
        assertModeRecords(3, new boolean[] { false }, "5557777");
    }
}
