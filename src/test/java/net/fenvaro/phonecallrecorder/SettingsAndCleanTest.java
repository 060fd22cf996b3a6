/*
 * Covers the settings screen and the clean-all service. One test opens settings from the launcher,
 * checks the values shown and that changed preferences reach both the recording service and the
 * clean schedule. The others bind CleanAllService through its AIDL interface, run clean-alls and
 * check callbacks, rows, files and the stored schedule time, or read its private mTimer by
 * reflection to see whether a periodic clean is scheduled. The callback field appends each event
 * to heard in order, so assertions compare whole sequences. tearDown destroys any clean service
 * still held in clean and resets shared state.
 */
package net.fenvaro.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.data.SettingsActivity;
import net.fenvaro.phonecallrecorder.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndCleanTest {

    private final List<String> heard = new ArrayList<>();
    private ServiceController<CleanAllService> clean;

    private final IRemoteCleanServiceCallback.Stub callback = new IRemoteCleanServiceCallback.Stub() {
        @Override
        public void onBeginClean(int count) {
            heard.add("begin " + count);
        }

        @Override
        public void onProgressUpdate(int progress) {
            heard.add("progress " + progress);
        }

        @Override
        public void onFinishClean() {
            heard.add("finish");
        }
    };

    @After
    public void tearDown() throws Exception {
        if (clean != null) {
            clean.destroy();
        }
        TestSupport.resetSingletons();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    private Object timer() throws Exception {
        // The service's private timer; in these tests null means no periodic clean is scheduled.
        Field field = CleanAllService.class.getDeclaredField("mTimer");
        field.setAccessible(true);
        return field.get(clean.get());
    }

    @Test
    public void settingsScreenShowsValuesAndHandsChangesToBothServices() throws Exception {
        net.fenvaro.phonecallrecorder.stubs.ContactsStubProvider.register();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Selecting the settings item does not open the screen itself; the started intent is
        // captured and used to build SettingsActivity below.
        launcher.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        Intent open = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        SettingsActivity settings = controller.get();
        Toolbar toolbar = (Toolbar) settings.findViewById(android.support.design.R.id.action_bar);
        assertEquals("Settings", toolbar.getTitle().toString());
        ListView rows = settings.getListView();
        // Row 0 shows 0 and row 2 shows MPEG with nothing yet stored.
        View cleanRow = rows.getAdapter().getView(0, null, rows);
        assertEquals("0", ((TextView) cleanRow.findViewById(R.id.prefs_value)).getText().toString());
        assertEquals("MPEG", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.prefs_value)).getText().toString());

        TestSupport.grantRecordPermissions();
        long before = System.currentTimeMillis();
        // Committed while settings is open; idling delivers the change, and a seven-day cycle
        // stores a schedule time no earlier than the moment before.
        prefs().edit().putString("pref_output_format", "3GPP").putBoolean("pref_enable_notification", false)
                .putString("pref_auto_clean", "7").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getLong("pref_date_of_clean_task_schedule", 0) >= before);

        // The listener held by the shadow TelephonyManager is the recording service's, so a .3gp
        // file and no notices show the format and notification settings reached it.
        PhoneStateListener recorder = shadowOf((TelephonyManager) settings.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        recorder.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551");
        recorder.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5551");
        assertTrue(Utils.getDefaultDir().list()[0].endsWith(".3gp"));
        assertTrue(shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());

        // Clicks every ImageButton child of the toolbar, which includes its navigation button;
        // afterwards the activity must be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
        launcher.pause().stop().destroy();
    }

    @Test
    public void cleanAllDeletesRowsAndFilesAndTellsRegisteredCallbacks() throws Exception {
        TestSupport.addRecording("first", 1000, "5551", false, null, new byte[1]);
        TestSupport.addRecording("second", 2000, "5552", true, null, new byte[1]);
        ServiceController<PhoneCallRecordService> recorder = Robolectric.buildService(PhoneCallRecordService.class).create();
        clean = Robolectric.buildService(CleanAllService.class).create();
        // Closing the database for one service leaves it open for the other.
        recorder.destroy();

        // asInterface on a binder from the same process hands back the service's own object, so
        // these calls run without any IPC.
        IRemoteCleanService service = IRemoteCleanService.Stub.asInterface(clean.get().onBind(new Intent()));
        List<String> other = new ArrayList<>();
        IRemoteCleanServiceCallback.Stub second = new IRemoteCleanServiceCallback.Stub() {
            @Override
            public void onBeginClean(int count) {
                other.add("begin");
            }

            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onFinishClean() {
            }
        };
        // Both callbacks are registered, so both hear the start of the clean.
        service.registerCleanServiceCallback(callback);
        service.registerCleanServiceCallback(second);
        service.doCleanAllEvent();
        // The clean runs off the test thread, so the test waits for the finish callback.
        TestSupport.waitUntil(() -> heard.contains("finish"));
        // One progress call per deleted recording, counted 1 and 2 after the begin count of 2.
        assertEquals(List.of("begin 2", "progress 1", "progress 2", "finish"), heard);
        assertEquals(List.of("begin"), other);
        assertEquals(0, TestSupport.count(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, null));
        assertEquals(0, Utils.getDefaultDir().list().length);
        // A clean-all also stores the time of the clean schedule.
        assertTrue(prefs().getLong("pref_date_of_clean_task_schedule", 0) > 0);

        // An unregistered callback hears nothing of the next clean.
        service.unRegisterCleanServiceCallback(second);
        heard.clear();
        TestSupport.addRecording("third", 3000, "5553", false, null, new byte[1]);
        service.doCleanAllEvent();
        TestSupport.waitUntil(() -> heard.contains("finish"));
        // The second callback still holds only the begin from the first clean.
        assertEquals(List.of("begin"), other);
    }

    @Test
    public void storedCycleSchedulesTheTimerWhoseTaskCleans() throws Exception {
        TestSupport.addRecording("old", 1000, "5551", false, null, new byte[1]);
        // A one-day cycle with the last schedule two days back, 2 × 86400000 ms.
        prefs().edit().putString("pref_auto_clean", "1")
                .putLong("pref_date_of_clean_task_schedule", System.currentTimeMillis() - 2 * 86400000L).commit();
        clean = Robolectric.buildService(CleanAllService.class).create();
        // Creating the service is enough to set up the timer for the stored cycle.
        assertNotNull(timer());

        // The task class is private, and its constructor takes the outer service; running it
        // directly does the clean without waiting for the timer.
        Class<?> taskClass = Class.forName(CleanAllService.class.getName() + "$CleanTimerTask");
        Constructor<?> constructor = taskClass.getDeclaredConstructor(CleanAllService.class);
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance(clean.get())).run();
        TestSupport.waitUntil(() -> TestSupport.count(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, null) == 0);
        // The file name is the row's name plus .mp3.
        assertFalse(new File(Utils.getDefaultDir(), "old.mp3").exists());

        // Destroying the service cancels its pending clean.
        java.util.Timer pending = (java.util.Timer) timer();
        clean.destroy();
        clean = null;
        // A cancelled Timer throws IllegalStateException on schedule, so reaching the
        // AssertionError means destroy left the timer running.
        try {
            pending.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 1);
            throw new AssertionError("timer still running");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void cycleZeroOrAnUnknownValueSchedulesNothing() throws Exception {
        IRemoteCleanService service;
        // 0 disables cleaning and 3 is not a recognised cycle; neither schedules a timer at
        // creation. Setting 14 schedules one, and setting the value back cancels it and clears the
        // field.
        for (String days : new String[] { "0", "3" }) {
            prefs().edit().putString("pref_auto_clean", days).commit();
            clean = Robolectric.buildService(CleanAllService.class).create();
            assertNull(days, timer());
            service = IRemoteCleanService.Stub.asInterface(clean.get().onBind(new Intent()));
            service.setCleanCycle("14");
            assertNotNull(timer());
            service.setCleanCycle(days);
            assertNull(days, timer());
            // Each pass destroys its own service; clean is then cleared so tearDown does not
            // destroy the last one again.
            clean.destroy();
        }
        clean = null;
    }
}
