/*
 * Defines, creates and opens the SQLite database that stores call recordings. Its SQL strings
 * build a phone table, a recorded table whose phone_numner_id column refers to phone rows, and a
 * call_filter view that left-joins the two; onCreate runs them in that order and onUpgrade
 * rebuilds them. The nested column classes hold the names and content URIs, all under one
 * authority, that RecordedProvider and RecordedEntryFactory rely on, so a schema change must keep
 * those strings in step. fromContext hands out one shared helper.
 */
package net.fenvaro.phonecallrecorder.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PhoneCallRecordDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    /**
     * SQLiteOpenHelper stores DATABASE_VERSION in the file it creates under this name; opening
     * later with a higher value calls onUpgrade.
     */
    public static final String DATABASE_NAME = "PhoneCallRecord.db";

    private static final String TEXT_TYPE = " TEXT";
    /**
     * Dates and longs share the INTEGER type; RecordedEntry reads the stored date as milliseconds
     * since the epoch.
     */
    private static final String DATE_TYPE = " INTEGER";
    private static final String LONG_TYPE = " INTEGER";
    private static final String TINYINT = " TINYINT";
    private static final String COMMA_SEP = ",";
    /**
     * None of the phone columns is NOT NULL. SQLite ignores the (1) size on the three filter
     * columns, so they get integer affinity and can hold any integer.
     */
    private static final String SQL_CREATE_PHONE_TABLE =
            "CREATE TABLE " + PhoneColumns.TABLE_NAME + " (" +
                    PhoneColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    PhoneColumns.PHONE_NUMBER + TEXT_TYPE + COMMA_SEP +
                    PhoneColumns.CONTENT_ID + LONG_TYPE + COMMA_SEP +
                    PhoneColumns.DISPLAY_NAME + TEXT_TYPE + COMMA_SEP +
                    PhoneColumns.SORT_KEY + TEXT_TYPE + COMMA_SEP +
                    PhoneColumns.ALL_CALL_FILTER + " INTEGER" + "(1)" + COMMA_SEP +
                    PhoneColumns.CONTACTS_FILTER + " INTEGER" + "(1)" + COMMA_SEP +
                    PhoneColumns.UNKNOWN_FILTER + " INTEGER" + "(1)" +
                    ");";

    /**
     * Name, path, date, called number and the in-call flag are NOT NULL, so an insert missing any
     * of them fails. SQLite checks the FOREIGN KEY clause only on connections where foreign key
     * support is switched on.
     */
    private static final String SQL_CREATE_RECORDED_TABLE =
            "CREATE TABLE " + RecordColumns.TABLE_NAME + " (" +
                    RecordColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    RecordColumns.NAME + TEXT_TYPE + " NOT NULL " + COMMA_SEP +
                    RecordColumns.PATH + TEXT_TYPE + " NOT NULL " + COMMA_SEP +
                    RecordColumns.SIZE + LONG_TYPE + COMMA_SEP +
                    RecordColumns.DURATION + LONG_TYPE + COMMA_SEP +
                    RecordColumns.DATE_TAKEN + DATE_TYPE + " NOT NULL " + COMMA_SEP +
                    RecordColumns.CALLED_NUMBER + TEXT_TYPE + " NOT NULL " + COMMA_SEP +
                    RecordColumns.INCALL_OUTCALL + " INTEGER" + "(1) NOT NULL " + COMMA_SEP +
                    RecordColumns.IS_FAVORITE + " INTEGER" + "(1)" + COMMA_SEP +
                    RecordColumns.HAS_UPLOAD_CLOUD + " INTEGER" + "(1)" + COMMA_SEP +
                    RecordColumns.DRIVE_ID + TEXT_TYPE + COMMA_SEP +
                    RecordColumns.PHONE_NUMBER_ID + LONG_TYPE + COMMA_SEP +
                    " FOREIGN KEY (" +RecordColumns.PHONE_NUMBER_ID +") REFERENCES " +
                    PhoneColumns.TABLE_NAME + "(" + PhoneColumns._ID + ")" +
                    ");";

    /**
     * The left outer join keeps every recorded row, with NULL content_id, display_name and
     * sort_key where phone_numner_id is null or matches no phone row. The link column,
     * phone_number and the filter flags are not selected, so the view does not expose them.
     */
    private static final String SQL_CREATE_RECORDED_PHONE_TABLE =
            "CREATE VIEW " + CallPhoneJoinColumns.TABLE_NAME + " AS " +
                    "SELECT " + RecordColumns.TABLE_NAME + "." + RecordColumns._ID + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.NAME + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.PATH + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.SIZE + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.DATE_TAKEN + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.DURATION + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.INCALL_OUTCALL + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.IS_FAVORITE + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.CALLED_NUMBER + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.HAS_UPLOAD_CLOUD + ", " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.DRIVE_ID + ", " +
                    PhoneColumns.TABLE_NAME + "." + PhoneColumns.CONTENT_ID + ", " +
                    PhoneColumns.TABLE_NAME + "." + PhoneColumns.DISPLAY_NAME + ", " +
                    PhoneColumns.TABLE_NAME + "." + PhoneColumns.SORT_KEY +
                    " from " + RecordColumns.TABLE_NAME +  " "+
                    " left outer join " + PhoneColumns.TABLE_NAME + " on " +
                    RecordColumns.TABLE_NAME + "." + RecordColumns.PHONE_NUMBER_ID +" = " +
                    PhoneColumns.TABLE_NAME+"."+ PhoneColumns._ID+";";

    /**
     * SQLite drops one table or view per statement. The view goes first, as onCreate makes it
     * again.
     */
    private static final String[] SQL_DELETE_ENTRIES = {
            "DROP VIEW IF EXISTS " + CallPhoneJoinColumns.TABLE_NAME,
            "DROP TABLE IF EXISTS " + RecordColumns.TABLE_NAME,
            "DROP TABLE IF EXISTS " + PhoneColumns.TABLE_NAME };

    /**
     * Stays null until the first fromContext call, then is shared by all callers.
     */
    private static PhoneCallRecordDBHelper helper = null;

    /**
     * Builds the helper from the first context passed and returns that same instance on every
     * later call, whatever context is given then. The database file is not opened here but on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public static PhoneCallRecordDBHelper fromContext(Context context) {
        if(helper == null) {
            helper = new PhoneCallRecordDBHelper(context);
        }
        return helper;
    }

    private PhoneCallRecordDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // phone is created before recorded, which refers to it, and the view comes last, as it
        // selects from both.
        db.execSQL(SQL_CREATE_PHONE_TABLE);
        db.execSQL(SQL_CREATE_RECORDED_TABLE);
        db.execSQL(SQL_CREATE_RECORDED_PHONE_TABLE);
    }

    /**
     * Runs when DATABASE_VERSION is higher than the stored version. It executes each of
     * SQL_DELETE_ENTRIES and then onCreate, so no rows are migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String sql : SQL_DELETE_ENTRIES) {
            db.execSQL(sql);
        }
        onCreate(db);
    }

    /**
     * Names for the recorded table, one row per recording. The provider matches CONTENT_URI for
     * the whole table and CONTENT_URI plus a numeric id for one row.
     */
    public static abstract class RecordColumns {
        public static final String TABLE_NAME = "recorded";
        public static final String AUTHORITY = "net.fenvaro.phonecallrecorder.provider.second";
        public final static Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
        public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        public static final String _ID = "_id";
        /**
         * The name of the Record
         * <P>Type: TEXT</P>
         */
        public static final String NAME = "file_name";
        /**
         * The data of the Record
         * <P>Type: TEXT</P>
         */
        public static final String PATH = "file_path";
        /**
         * The size of the Record
         * <P>Type: INTEGER (long)</P>
         */
        public static final String SIZE = "file_size";
        /**
         * The date of the Record
         * <P>Type: INTEGER (long)</P>
         */
        public static final String DATE_TAKEN = "date";

        public static final String DURATION = "duration";

        public static final String CALLED_NUMBER = "called_number";

        /**
         * RecordedEntry.isInCall returns true for any nonzero value stored here.
         */
        public static final String INCALL_OUTCALL = "incall_or_outcall";

        public static final String IS_FAVORITE = "is_favorite";

        public static final String HAS_UPLOAD_CLOUD = "has_upload_cloud";

        public static final String DRIVE_ID = "drive_id";

        /**
         * Holds a phone._id; the view joins on it but does not select it.
         */
        public static final String PHONE_NUMBER_ID = "phone_numner_id";

    }

    /**
     * Names for the phone table; its _id is the value recorded rows store in phone_numner_id. The
     * provider matches the same two URI shapes as for RecordColumns.
     */
    public static abstract class PhoneColumns {
        public static final String TABLE_NAME = "phone";
        public static final String AUTHORITY = "net.fenvaro.phonecallrecorder.provider.second";
        public final static Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
        public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        public static final String _ID = "_id";
        /**
         * The display name of the phone entry
         * <P>Type: TEXT</P>
         */
        public static final String DISPLAY_NAME = "display_name";

        public static final String SORT_KEY = "sort_key";


        public static final String CONTENT_ID = "content_id";

        public static final String PHONE_NUMBER = "phone_number";

        public static final String ALL_CALL_FILTER = "all_call_filter";

        public static final String CONTACTS_FILTER = "contacts_filter";

        public static final String UNKNOWN_FILTER = "unknown_filter";
    }

    /**
     * Column names of the call_filter view. Each is the same string as the RecordColumns or
     * PhoneColumns constant it is selected from, which lets RecordedEntryFactory read view rows
     * with the table constants. The provider has no per-row URI for the view and no insert, update
     * or delete for it.
     */
    public static abstract class CallPhoneJoinColumns {
        public static final String TABLE_NAME = "call_filter";
        public static final String AUTHORITY = "net.fenvaro.phonecallrecorder.provider.second";
        public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        public static final String RECORDED_ID = "_id";

        public static final String FILE_NAME_ALT = "file_name";

        public static final String FILE_PATH_ALT = "file_path";

        public static final String FILE_SIZE_ALT = "file_size";

        public static final String DATE_ALT = "date";

        public static final String DURATION_ALT = "duration";

        public static final String CALL_NUMBER_ALT = "called_number";

        public static final String IS_IN_CALL_ALT = "incall_or_outcall";

        public static final String IS_FAVORITE_ALT = "is_favorite";

        public static final String HAS_UPLOAD_CLOUD = "has_upload_cloud";

        public static final String DRIVE_ID = "drive_id";

        public static final String CONTACT_CONTENT_ID = "content_id";

        public static final String DISPLAY_NAME_ALT = "display_name";

        public static final String SORT_KEY_ALT = "sort_key";
    }
}
