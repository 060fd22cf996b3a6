/*
 * Static helpers with no shared state. They check whether the recording service runs, locate the
 * recordings folder on external storage and format timestamps and durations as text. Others look
 * up a contact's name or photo through the contacts provider, create empty files and keep only the
 * digits of a string.
 */
package net.fenvaro.phonecallrecorder.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;

import app.tools.phone.automatic.callrecorder.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    private static final String DEFAULT_DIR_NAME = "CooCallStoreRecords";// default file save dic

    public static final String DEFAULT_CLOUD_DIR_NAME = "FenvaroCallStorer";// clound dir

    public static final int TRUE = 1;

    public static final int FALSE = 0;

    // permission
    public static final String PERMISSION_FENVARO_PHONECALL_APP = "fenvaro.permission.phonecall_app";

    public static final String ACTION_RECORDER_SERVICE_STARTED = "fenvaro.intent.action.ACTION_RECORDER_SERVICE_STARTED";


    /**
     * Scans the services that ActivityManager reports as running and matches the recording service
     * by its fully qualified class name; returns false when none matches.
     */
    public static boolean isPhoneCallRecordServiceStarted(Context context) {
        // 获取正在运行的service列表
        List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE);
        // 判断是否为记录服务开始
        for (int i = 0; i < serviceList.size(); i++) {
            if ("net.fenvaro.phonecallrecorder.PhoneCallRecordService".equals(serviceList.get(i).service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The folder sits directly under the external storage root. mkdir creates only that one level
     * and its result is not checked, so the returned folder may still be missing.
     */
    public static File getDefaultDir() {
        File defaultDir = new File(Environment.getExternalStorageDirectory(),
                DEFAULT_DIR_NAME);

        if (!defaultDir.exists()) {
            defaultDir.mkdir();
        }
        return defaultDir;
    }

    /**
     * For example, 0 ms in a UTC default zone gives "1970_01_01_00_00_00". The pattern has no
     * spaces or colons, so the text can be used in file names.
     */
    public static String formatDateToStr(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        return sdf.format(new Date(date));
    }

    /**
     * Looks the number up through the phone filter URI and returns the display name of the first
     * matching row. No row, or an empty name, gives the localized R.string.unknown text instead.
     */
    public static String queryContactsNameByNumber(Context context, String number) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                number);
        Cursor cursor = resolver.query(uri, new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME

        }, null, null, null);

        String reStr = "";
        try {
            if (cursor.moveToFirst()) {
                reStr = cursor.getString(1);
                if(reStr==null || "".equals(reStr)){
                    reStr = context.getResources().getString(R.string.unknown);
                }
            } else {
                reStr = context.getResources().getString(R.string.unknown);
            }
        } finally {
            cursor.close();
        }

        return reStr;
    }

    public static InputStream openContactsPhoto(Context context, long contactId) {
        InputStream inputStream = null;
        ContentResolver cr = null;
        // From API 23 the photo is read only when READ_CONTACTS has been granted at run time;
        // without it the method returns null without querying.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CONTACTS);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                cr = context.getContentResolver();
            }
        } else {
            cr = context.getContentResolver();
        }

        if (cr != null) {
            final Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);

            final Uri photoUri = Uri.withAppendedPath(contactUri,
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            final Cursor cursor = cr
                    .query(photoUri,
                            new String[]{ContactsContract.Contacts.Photo.PHOTO},
                            null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The PHOTO column holds the stored image bytes, which are wrapped in
                        // memory so the stream outlives the closed cursor. The result is null when
                        // there is no photo row or blob.
                        final byte[] data = cursor.getBlob(0);
                        if (data != null) {
                            inputStream = new ByteArrayInputStream(data);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return inputStream;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops the fraction. Example:
     * 3,725,000 ms gives s=3725, then m=62 and s=5, then h=1 and m=2, so "01:02:05". Each part is
     * padded to two digits, 100 hours prints "100:00:00" and negative input prints "00:00:00".
     */
    public static String changeLongToTimeStr(long l) {
        int s = (int) (l / 1000);
        int m = 0;
        int h = 0;
        if (s >= 60) {
            m = s / 60;
            s = s - m * 60;

            if (m >= 60) {
                h = m / 60;
                m = m - h * 60;
            }
        }

        StringBuilder sb = new StringBuilder();
        String hStr = (h > 0) ? (h > 9 ? h + "" : "0" + h) : "00";
        String mStr = (m > 0) ? (m > 9 ? m + "" : "0" + m) : "00";
        String ssStr = (s > 0) ? (s > 9 ? s + "" : "0" + s) : "00";
        sb.append(hStr).append(":");
        sb.append(mStr).append(":");
        sb.append(ssStr);
        return sb.toString();
    }

    /**
     * The parent folder must exist. A failed creation is only printed, so callers cannot tell it
     * from success.
     */
    public static void touch(File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String findNumberFromStr(String str) {
        StringBuilder strBuilder = new StringBuilder();
        // str must not be null, because it is trimmed before any check. Only ASCII digits are
        // kept, so "+1 (555) 010-2" gives "15550102", and a string with no digits gives "".
        String str1 = str.trim();
        if (str1!=null && !"".equals(str1)) {
            for (int i = 0; i < str1.length(); i++) {
                char item = str1.charAt(i);
                if (item >= '0' && item <= '9') {
                    strBuilder.append(item);
                }
            }
        }
        return strBuilder.toString();
    }


}
