/*
 * Records phone calls. A PhoneStateListener registered in onCreate follows call states, starts an
 * encoder when a call goes off-hook and the number passes its filters, and stores the file in the
 * app's record table when the call returns to idle. Settings are read from preferences at creation
 * and can be changed later by messages sent through the Messenger that onBind returns. Those
 * messages and the debug broadcasts all pass through one Handler. The listener and the service
 * share the recording state, the flag saying the number is in the app table, and the output
 * suffix.
 */
package net.fenvaro.phonecallrecorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.tools.phone.automatic.callrecorder.R;

import java.io.File;
import java.lang.ref.WeakReference;

import net.fenvaro.phonecallrecorder.core.EncodeAudioRecorder;
import net.fenvaro.phonecallrecorder.data.ComboPreferences;
import net.fenvaro.phonecallrecorder.data.DatabaseManager;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBContrl;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.utils.Utils;

/**
 * Runs both as a started, sticky service and as a bound one, and both paths use the same instance
 * and its fields.
 */
public class PhoneCallRecordService extends Service {

    private static final String LOG_TAG = "PhoneCallRecordService";

    /**
     * The recording and failure notices share one ID, so each replaces the other. The finish
     * notice has its own ID and can appear beside them.
     */
    private static final int ID_NOTIFY_START_RECORD = 1001;
    private static final int ID_NOTIFY_FINISH_RECORD = 1002;

    /**
     * The what codes for Messenger clients. arg1 carries 0 or 1 for the two toggles and the filter
     * mode for code 4, and obj carries a Bundle for code 3.
     */
    public static final int MSG_OPEN_RECORD = 1;
    public static final int MSG_ENABLE_NOTIFICATION = 2;
    public static final int MSG_OUTPUT_FORMAT = 3;
    public static final int MSG_CHANGE_CONTACTS_FILTER_MODE = 4;

    /**
     * Suffix choices picked from the "pref_output_format" value: "3GPP" gives .3gp, and any other
     * stored value gives .mp3 at creation.
     */
    private static final String SUFFIX_3GPP = ".3gp";
    private static final String SUFFIX_MPEG = ".mp3";

    private ComboPreferences mPrefs;
    private PhoneCallRecorder mRecorder;
    private NotificationManager mNotificationManager;
    private PhoneCallRecordDBContrl mPhoneCallRecordDBContrl;

    /**
     * These settings mirror the preferences and are updated by handler messages; the listener
     * reads them at each off-hook.
     */
    private boolean mIsOpenRecorder;
    private boolean mEnableNotification;
    /**
     * The values 1, 2 and 3 select the rules applied in the OFFHOOK branch, and any other value
     * lets every call be recorded.
     */
    private int mCallNumberFilterMode;
    /**
     * Set at each filtered OFFHOOK and read again at IDLE to decide whether the record row is
     * linked to a phone row.
     */
    private boolean mIsNumberInAppDB;

    /**
     * Row id of the phone row matched or inserted by the latest OFFHOOK lookup.
     */
    private long mPhoneColumnsID;

    private String mOutputSuffix = SUFFIX_MPEG;

    /**
     * RECORDING only between a successful start and the next IDLE, which keeps a second recording
     * from starting on top of the first.
     */
    private State mCurrentState = State.IDLE;

    /**
     * Clients reach the service only through messages; the binder belongs to the Messenger that
     * wraps the service's handler.
     */
    @Override public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "onCreate");

        // The listener must exist before any test message arrives, because the handler calls it
        // directly.
        mRecorder = new PhoneCallRecorder();
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mRecorder, PhoneStateListener.LISTEN_CALL_STATE);

        mPhoneCallRecordDBContrl = DatabaseManager.getInstance().getDBControl();

        mPrefs = ComboPreferences.fromContext(getApplicationContext());
        openRecorder(mPrefs.isRecorderOpened());
        enableNotification(mPrefs.enableNotification());
        setCallNumberFilterMode(mPrefs.getContactsFilterMode());
        // Any stored value other than "3GPP", including the default "MPEG", selects the .mp3
        // suffix.
        changeOutputFileSuffix("3GPP".equals(mPrefs.getString("pref_output_format", "MPEG"))
                ? SUFFIX_3GPP : SUFFIX_MPEG);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        IntentFilter filter = new IntentFilter(TEST_START);
        filter.addAction(TEST_STOP);
        // Only senders holding the app permission can deliver the two test actions.
        registerReceiver(testBroadcastReceiver, filter, Utils.PERMISSION_FENVARO_PHONECALL_APP, null);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        // Sent on every start request, not only the first, to receivers holding the app
        // permission.
        Intent i = new Intent(Utils.ACTION_RECORDER_SERVICE_STARTED);
        sendBroadcast(i, Utils.PERMISSION_FENVARO_PHONECALL_APP);

        // START_STICKY asks the system to recreate the service after it is killed, so the listener
        // keeps running between calls.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();

        // Releases the encoder if one was ever obtained, so a recording in progress at destruction
        // does not stay open.
        mRecorder.insureRelease();
        // The listener stops hearing call states, so a destroyed service records nothing.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mRecorder,
                PhoneStateListener.LISTEN_NONE);

        // Clears the failed flag so a stale failure is not reported after the service stops.
        mPrefs.setLastRecordFailed(false);

        DatabaseManager.getInstance().close();

        unregisterReceiver(testBroadcastReceiver);
    }

    private static final String TEST_START = "fenvaro.start";
    private static final String TEST_STOP = "fenvaro.stop";
    // Debug hooks: broadcasts that simulate the start and end of a call.
    private BroadcastReceiver testBroadcastReceiver = new BroadcastReceiver() {
        // Work is posted to the handler rather than done here, so test events take the same path
        // as Messenger messages.
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(LOG_TAG,"testBroadcastReceiver " + action);
                if(TEST_START.equals(action)){
                    mHandler.obtainMessage(MSG_TEST_START).sendToTarget();

                }else if(TEST_STOP.equals(action)){
                    mHandler.obtainMessage(MSG_TEST_STOP).sendToTarget();
                }
            }
        }
    };

    private static final int MSG_TEST_START = 100001;
    private static final int MSG_TEST_STOP = 100002;
    /**
     * Both the test receiver and the Messenger post to this one handler.
     */
    private Handler mHandler = new IncomingHandler(this);
    final Messenger mMessenger = new Messenger(mHandler);

    private void test(String incomingNumber) {
        Cursor cursor =
                getContentResolver().query(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, new String[]{
                        BaseColumns._ID, "all_call_filter",
                        "contacts_filter",
                        "unknown_filter"
                }, "phone_number =? ",
                        new String[]{ incomingNumber }, null);

        Log.d(LOG_TAG,
                "onCallStateChanged OFFHOOK filter mode " + mCallNumberFilterMode);
        if (cursor != null && cursor.moveToFirst()) {
            Log.d(LOG_TAG, "onCallStateChanged OFFHOOK mIsNumberInAppDB ");
            mPhoneColumnsID = cursor.getLong(0);
            int allCallFilter = cursor.getInt(1);
            int contactsFilter = cursor.getInt(2);
            int unknownFilter = cursor.getInt(3);
            Log.d(LOG_TAG, "onCallStateChanged OFFHOOK mIsNumberInAppDB filterAll "
                    + allCallFilter + " filterContact " + contactsFilter + " filterUnknown "
                    + unknownFilter);
            mIsNumberInAppDB = true;
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Called from the handler. The change takes effect at the next off-hook and does not affect a
     * recording already running.
     */
    public void openRecorder(boolean open) {
        mIsOpenRecorder = open;
    }

    public void enableNotification(boolean enable) {
        mEnableNotification = enable;
    }

    /**
     * Only the next file name uses the new suffix; stopRecord strips whatever suffix the current
     * file has.
     */
    public void changeOutputFileSuffix(String suffix) {
        mOutputSuffix = suffix;
    }

    public void setCallNumberFilterMode(int filterMode) {
        mCallNumberFilterMode = filterMode;
    }

    /**
     * Posted only when notifications are enabled. It has no tap action and is replaced by either
     * the failure notice or the finish notice.
     */
    private void notifyRecording(String number) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getBaseContext()).setSmallIcon(R.drawable.notify_logo)
                        .setContentTitle(getResources().getString(R.string.notify_recording))
                        .setContentText(getResources().getString(R.string.notify_number, number));

        mNotificationManager.notify(ID_NOTIFY_START_RECORD, builder.build());
    }

    /**
     * Shown whatever the notification setting is. It reuses the recording ID, cancels itself on
     * tap and opens LauncherActivity once.
     */
    private void notifyFailedRecord(String number) {
        Intent resultIntent = new Intent(this, LauncherActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getBaseContext()).setSmallIcon(R.drawable.notify_logo)
                        .setContentTitle(getResources().getString(R.string.notify_failed_to_record))
                        .setContentText(getResources().getString(R.string.notify_number, number))
                        .setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(ID_NOTIFY_START_RECORD, notification);
    }

    private void notifyFinishRecord(String number) {
        // The recording notice is removed first, because the finish notice uses its own ID and
        // would otherwise appear next to it.
        mNotificationManager.cancel(ID_NOTIFY_START_RECORD);

        Intent resultIntent = new Intent(this, LauncherActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getBaseContext()).setSmallIcon(R.drawable.notify_logo)
                        .setContentTitle(getResources().getString(R.string.notify_finish_record,
                                number))
                        .setContentText(getResources().getString(R.string.notify_number, number))
                        .setContentIntent(resultPendingIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(ID_NOTIFY_FINISH_RECORD, notification);
    }

    private enum State {
                RECORDING, IDLE
        }

    /**
     * Holds the data for one call: the encoder, file, number and start time live here from OFFHOOK
     * until IDLE.
     */
    private final class PhoneCallRecorder extends PhoneStateListener {

        private EncodeAudioRecorder mRecorder;
        private File file;
        private String phoneNo;
        private long startTime;
        private long duration;
        /**
         * True when RINGING arrived before OFFHOOK and no recording was running. It is false for
         * calls that go off-hook without ringing and after a failed start, and its value is stored
         * with the record.
         */
        private boolean isInCall = false;

        @Override public void onCallStateChanged(int state, String number) {
            super.onCallStateChanged(state, number);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(LOG_TAG, "onCallStateChanged IDLE number " + number);
                    // IDLE means no call is left: a recording stops and is stored under the number
                    // that started it, whatever number IDLE reports. The state and the in-call flag
                    // are reset in every case, so the next call starts fresh.
                    if (mCurrentState == State.RECORDING) {
                        stopRecord(phoneNo);
                    }
                    isInCall = false;
                    mCurrentState = State.IDLE;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(LOG_TAG, "onCallStateChanged RINGING number " + number);
                    // A ring while a recording runs leaves the flag of the current call unchanged.
                    if (mCurrentState != State.RECORDING) {
                        isInCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    Log.d(LOG_TAG, "onCallStateChanged OFFHOOK number " + number);

                    // From Android 6 on, these permissions are granted at runtime. Without both
                    // microphone and storage access the call is skipped with no failure notice,
                    // and phoneNo is left as it was.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        boolean canRecord =
                                (ActivityCompat.checkSelfPermission(PhoneCallRecordService.this,
                                        Manifest.permission.RECORD_AUDIO)
                                        == PackageManager.PERMISSION_GRANTED)
                                        && (ActivityCompat.checkSelfPermission(
                                        PhoneCallRecordService.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED);

                        if (!canRecord) {
                            return;
                        }
                    }

                    // This check also ignores a repeated OFFHOOK while a recording runs, so the
                    // current file keeps going.
                    if (!mIsOpenRecorder || mCurrentState == State.RECORDING) {
                        return;
                    }

                    // The number is saved before filtering so that IDLE stores the recording under
                    // the call that started it.
                    phoneNo = number;

                    // The filter values default to 0, so a number found in neither table has every
                    // filter off.
                    boolean allowRecord = true;

                    int allCallFilter = 0;
                    int contactsFilter = 0;
                    int unknownFilter = 0;

                    Cursor cursor = getContentResolver().query(
                            PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, new String[]{
                                    BaseColumns._ID, "all_call_filter",
                                    "contacts_filter",
                                    "unknown_filter"
                            }, "phone_number =? ",
                            new String[]{ number }, null);

                    // Only the first row matching the number is used.
                    if (cursor != null && cursor.moveToFirst()) {
                        Log.d(LOG_TAG, "onCallStateChanged OFFHOOK mIsNumberInAppDB ");
                        mPhoneColumnsID = cursor.getLong(0);
                        allCallFilter = cursor.getInt(1);
                        contactsFilter = cursor.getInt(2);
                        unknownFilter = cursor.getInt(3);
                        mIsNumberInAppDB = true;
                    } else {
                        // The number is not yet in the app table, so it is looked up in the system
                        // contacts. If a contact is found, a row is added with all=1, contacts=0
                        // and unknown=0, so later calls find it in the app table.
                        Uri uri = Uri.withAppendedPath(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, number);
                        ContentResolver cr = PhoneCallRecordService.this.getContentResolver();
                        Cursor contactsCursor = cr.query(uri, new String[]{
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
                        }, null, null, null);
                        // Only the first matching contact is used, and its id, name and sort key
                        // are copied into the new row.
                        if (contactsCursor.moveToFirst()) {//查询到此联系人
                            long contactsID = contactsCursor.getLong(0);

                            String phoneNoName = contactsCursor.getString(1);
                            String sortKey = contactsCursor.getString(2);
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("phone_number",
                                    number);
                            initialValues.put("content_id",
                                    contactsID);
                            initialValues.put("display_name",
                                    phoneNoName);
                            initialValues.put("sort_key",
                                    sortKey);
                            initialValues.put("all_call_filter",
                                    1);
                            initialValues.put("contacts_filter",
                                    0);
                            initialValues.put("unknown_filter",
                                    0);

                            // insert returns the new row's URI, and the id at its end becomes
                            // mPhoneColumnsID.
                            Uri idUri = getContentResolver().insert(
                                    PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, initialValues);
                            mPhoneColumnsID = ContentUris.parseId(idUri);
                            allCallFilter = 1;
                            contactsFilter = 0;
                            unknownFilter = 0;
                            initialValues.clear();
                            mIsNumberInAppDB = true;
                        } else {
                            // No row is added for an unknown number, so every later call from it
                            // repeats the contacts lookup.
                            mIsNumberInAppDB = false;
                            Log.d(LOG_TAG, "onCallStateChanged OFFHOOK mIsNumberInAppDB false");
                        }
                        contactsCursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    // Mode 1 records every call unless the number's row has all_call_filter 0. For
                    // example, a contact just inserted with all=1 is recorded.
                    if (1 == mCallNumberFilterMode) {
                        Log.d(LOG_TAG, "onCallStateChanged OFFHOOK mIsNumberInAppDB VALUE_PREF_CONTACTS_FILTER_ALL");
                        if (mIsNumberInAppDB) {
                            Log.d(LOG_TAG, "onCallStateChanged OFFHOOK mIsNumberInAppDB VALUE_PREF_CONTACTS_FILTER_ALL" + allCallFilter);
                            allowRecord = allCallFilter > 0;

                        } else {
                            allowRecord = true;
                        }
                    } else if (2
                            == mCallNumberFilterMode) {
                        // Mode 2 records only numbers that have a row with contacts_filter above
                        // 0. A freshly inserted contact row holds 0, so that contact is not
                        // recorded until the value is raised.
                        allowRecord = mIsNumberInAppDB && contactsFilter > 0;
                    } else if (3
                            == mCallNumberFilterMode) {
                        // Mode 3 records numbers that have no row, plus rows with unknown_filter
                        // above 0. A fresh contact row (unknown=0) is therefore skipped.
                        allowRecord = !mIsNumberInAppDB || unknownFilter > 0;
                    }

                    // When the filters reject the call, the state stays IDLE, so the following
                    // IDLE stores nothing; a failed start also clears the ringing flag.
                    if (allowRecord && !startRecord(phoneNo)) {
                        isInCall = false;
                    }

                    break;
            }
        }

        /**
         * Returns whether the encoder was prepared. Only a prepared start sets RECORDING, which
         * IDLE needs before it calls stopRecord.
         */
        private boolean startRecord(String number) {
            boolean prepared = false;
            startTime = System.currentTimeMillis();
            // The file goes in the default directory, named from the formatted start time plus the
            // current suffix.
            file = new File(Utils.getDefaultDir(),
                    Utils.formatDateToStr(startTime) + mOutputSuffix);

            Utils.touch(file);

            // The encoder comes from getInstance and is kept in the field, so stop and release
            // reach the same object.
            mRecorder = EncodeAudioRecorder.getInstance();
            prepared = mRecorder.prepare(file);

            if (prepared) {
                mRecorder.start();
                mCurrentState = State.RECORDING;
                mPrefs.setLastRecordFailed(false);
                if (mEnableNotification) {
                    notifyRecording(number);
                }
            } else {
                // The failure is saved in preferences and the touched file is deleted, so a failed
                // call leaves no record row.
                mPrefs.setLastRecordFailed(true);
                notifyFailedRecord(number);
                file.delete();
            }
            return prepared;
        }

        /**
         * Called only at IDLE after a successful start. It uses the file and start time from
         * startRecord and the mIsNumberInAppDB value set at the same OFFHOOK.
         */
        private void stopRecord(String number) {
            mRecorder.stop();

            String phoneName =
                    Utils.queryContactsNameByNumber(getApplicationContext(), number);
            // For example, a start at 1000 ms and an IDLE at 61000 ms give a duration of 60000 ms.
            duration = System.currentTimeMillis() - startTime;

            String fileName = file.getName();
            // The stored name is the file name up to its first dot, so "abc.mp3" becomes "abc".
            fileName = fileName.substring(0, fileName.indexOf("."));

            // The row id is looked up again by number instead of being taken from mPhoneColumnsID.
            // If no row matches, no record is inserted.
            if (mIsNumberInAppDB) {
                Cursor cursorPhone = getContentResolver().query(
                        PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, null,
                        "phone_number =? ",
                        new String[]{ number }, null);

                int idPhoneIndex = cursorPhone.getColumnIndex(BaseColumns._ID);
                if (cursorPhone.moveToFirst()) {
                    long phoneId = cursorPhone.getLong(idPhoneIndex);

                    PhoneCallRecordDBContrl.insert(getContentResolver(),
                            PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, fileName,
                            file.getAbsolutePath(), duration, startTime, number, phoneName, isInCall,
                            false, String.valueOf(phoneId));
                }
                cursorPhone.close();
            } else {
                // A number without a phone row gets a record with a null phone id.
                PhoneCallRecordDBContrl.insert(getContentResolver(),
                        PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, fileName,
                        file.getAbsolutePath(), duration, startTime, number, phoneName, isInCall,
                        false, null);
            }

            if (mEnableNotification) {
                notifyFinishRecord(number);
            }
        }

        /**
         * Called from onDestroy; it does nothing if no recording was ever started.
         */
        public void insureRelease() {
            if (mRecorder != null) {
                mRecorder.insureRelease();
            }
        }
    }

    /**
     * The handler is static and holds the service through a weak reference, so queued messages do
     * not keep the service alive after it is destroyed.
     */
    static class IncomingHandler extends Handler {
        private WeakReference<PhoneCallRecordService> serviceRef;

        public IncomingHandler(PhoneCallRecordService service) {
            serviceRef = new WeakReference<PhoneCallRecordService>(service);
        }

        @Override public void handleMessage(Message msg) {
            // These defaults turn the option off for any arg1 other than 0 or 1.
            boolean isOpenRecorder = false;
            boolean enableNotification = false;
            switch (msg.what) {
                case MSG_OPEN_RECORD:
                    if (msg.arg1 == 0) {
                        isOpenRecorder = false;
                    } else if (msg.arg1 == 1) {
                        isOpenRecorder = true;
                    }
                    serviceRef.get().openRecorder(isOpenRecorder);
                    break;
                case MSG_ENABLE_NOTIFICATION:
                    if (msg.arg1 == 0) {
                        enableNotification = false;
                    } else if (msg.arg1 == 1) {
                        enableNotification = true;
                    }
                    serviceRef.get().enableNotification(enableNotification);
                    break;
                case MSG_OUTPUT_FORMAT:
                    // Only a Bundle whose value is "3GPP" or "MPEG" changes the suffix; any other
                    // value or object leaves it unchanged.
                    Object object = msg.obj;
                    if (object instanceof Bundle) {
                        String value = ((Bundle) object).getString("pref_output_format");
                        if ("3GPP".equals(value)) {
                            serviceRef.get().changeOutputFileSuffix(SUFFIX_3GPP);

                        } else if ("MPEG".equals(value)) {
                            serviceRef.get().changeOutputFileSuffix(SUFFIX_MPEG);
                        }
                    }

                    break;
                case MSG_CHANGE_CONTACTS_FILTER_MODE:
                    // The mode is passed on unchecked, and a value outside 1 to 3 lets every call
                    // through the filter.
                    int mode = msg.arg1;
                    serviceRef.get().setCallNumberFilterMode(mode);
                    break;
                // Drives the listener directly with a fixed number: OFFHOOK starts a recording and
                // IDLE stores it.
                case MSG_TEST_START:
                    serviceRef.get().mRecorder.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK,
                            "5550100123");
                    break;
                case MSG_TEST_STOP:
                    serviceRef.get().mRecorder.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE,
                            "5550100123");
                    break;
            }
        }
    }
}
