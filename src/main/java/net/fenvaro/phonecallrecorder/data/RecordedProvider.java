/*
 * Exposes the call recording database to content resolvers under one authority. A static
 * UriMatcher turns each URI into one of five codes: the recorded and phone tables, each as a whole
 * or by numeric id, and the call_filter view as a whole. query serves all five; insert, update and
 * delete act only on the two whole-table URIs, and only recorded changes notify observers. Each
 * call fetches the shared helper's writable database into the db field before working on it.
 */
package net.fenvaro.phonecallrecorder.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class RecordedProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher; a URI of any other shape gives UriMatcher.NO_MATCH.
     */
    private static final int recordeds = 1;
    private static final int recorded = 2;
    private static final int phones = 3;
    private static final int phone = 4;
    private static final int callFilter = 5;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(PhoneCallRecordDBHelper.RecordColumns.AUTHORITY,
                PhoneCallRecordDBHelper.RecordColumns.TABLE_NAME,
                recordeds);
        // The # wildcard matches only a numeric path segment, so recorded/abc matches nothing and
        // ContentUris.parseId later sees digits.
        sUriMatcher.addURI(PhoneCallRecordDBHelper.RecordColumns.AUTHORITY,
                PhoneCallRecordDBHelper.RecordColumns.TABLE_NAME + "/#",
                recorded);
        sUriMatcher.addURI(PhoneCallRecordDBHelper.PhoneColumns.AUTHORITY,
                PhoneCallRecordDBHelper.PhoneColumns.TABLE_NAME,
                phones);
        sUriMatcher.addURI(PhoneCallRecordDBHelper.PhoneColumns.AUTHORITY,
                PhoneCallRecordDBHelper.PhoneColumns.TABLE_NAME + "/#",
                phone);
        // The view has no per-row pattern, so call_filter/5 matches nothing.
        sUriMatcher.addURI(PhoneCallRecordDBHelper.CallPhoneJoinColumns.AUTHORITY,
                PhoneCallRecordDBHelper.CallPhoneJoinColumns.TABLE_NAME,
                callFilter);
    }
    private PhoneCallRecordDBHelper mHelper;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // fromContext always returns an instance, so this reports success; the database itself is
        // not opened until the first query or write.
        mHelper = PhoneCallRecordDBHelper.fromContext(getContext());
        return mHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        // The writable database is used even for reads. If the database file does not exist yet
        // this creates the schema through the helper's onCreate, and if DATABASE_VERSION rose it
        // runs onUpgrade first.
        db = mHelper.getWritableDatabase();
        String tableName;
        switch (sUriMatcher.match(uri)) {
            case recordeds:
                tableName = PhoneCallRecordDBHelper.RecordColumns.TABLE_NAME;
                c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case recorded:
                tableName = PhoneCallRecordDBHelper.RecordColumns.TABLE_NAME;
                String where = whereWithId(PhoneCallRecordDBHelper.RecordColumns._ID, uri, selection);
                c = db.query(tableName, projection, where, selectionArgs, null, null, sortOrder);
                break;
            case phones:
                tableName = PhoneCallRecordDBHelper.PhoneColumns.TABLE_NAME;
                c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case phone:
                String phoneWhere = whereWithId(PhoneCallRecordDBHelper.PhoneColumns._ID, uri, selection);
                c = db.query(PhoneCallRecordDBHelper.PhoneColumns.TABLE_NAME, projection, phoneWhere,
                        selectionArgs, null, null, sortOrder);
                break;
            case callFilter:
                c = db.query(PhoneCallRecordDBHelper.CallPhoneJoinColumns.TABLE_NAME, projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                // Unknown URIs raise IllegalArgumentException here, unlike update and delete,
                // which return 0.
                throw new IllegalArgumentException("query unknown uri " + uri.toString());
        }
        return c;
    }

    /**
     * The id from the path is joined to the caller's selection, in parentheses, with "and". For
     * example, recorded/5 with is_favorite=1 gives "_id=5 and (is_favorite=1)". selectionArgs
     * still fill placeholders in the caller's part.
     */
    private static String whereWithId(String idColumn, Uri uri, String selection) {
        long _id = ContentUris.parseId(uri);
        StringBuffer builder = new StringBuffer(idColumn)
                .append('=').append(_id);
        // A null or empty selection leaves just the id test, for example _id=5.
        if (selection != null && !"".equals(selection)) {
            builder.append(" and (").append(selection).append(')');
        }
        return builder.toString();
    }

    @Override
    public String getType(Uri uri) {

        String type = null;
        // The dir types mark URIs that can return many rows and the item types mark single-row id
        // URIs; call_filter has only a dir type as it has no id pattern.
        switch (sUriMatcher.match(uri)) {
            case recordeds:
                type = "vnd.android.cursor.dir/recorded";
                break;
            case recorded:
                type = "vnd.android.cursor.item/recorded";
                break;
            case phones:
                type = "vnd.android.cursor.dir/phone";
                break;
            case phone:
                type = "vnd.android.cursor.item/phone";
                break;
            case callFilter:
                type = "vnd.android.cursor.dir/call_filter";
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri:" + uri.toString());
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        long rowId = -1;
        db = mHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case recordeds:
                // Passing _ID as the null column hack lets an empty ContentValues still form a
                // valid INSERT, with _id left NULL so SQLite assigns the next id; the NOT NULL
                // columns of recorded must still be supplied.
                rowId = db.insert(PhoneCallRecordDBHelper.RecordColumns.TABLE_NAME,
                        PhoneCallRecordDBHelper.RecordColumns._ID, values);
                // SQLiteDatabase.insert returns -1 when the row is rejected, and that value is
                // appended to the URI as is.
                insertUri = ContentUris.withAppendedId(uri, rowId);
                // Observers of the recorded collection URI hear of the new row; inserts into phone
                // below send no notification.
                getContext().getContentResolver().notifyChange(uri,null);
                break;
            case phones:
                rowId = db.insert(PhoneCallRecordDBHelper.PhoneColumns.TABLE_NAME,
                        PhoneCallRecordDBHelper.PhoneColumns._ID, values);
                insertUri = ContentUris.withAppendedId(uri, rowId);
                break;
            default:
                throw new IllegalArgumentException("insert Unknown Uri:" + uri.toString());
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // delete and update have no default case: item URIs, the call_filter view and unknown URIs
        // fall through and return 0 without changing anything.
        int deleteCount = 0;
        db = mHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case recordeds:
                // A null selection deletes every row of the table.
                deleteCount = db.delete(PhoneCallRecordDBHelper.RecordColumns.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri,null);
                break;
            case phones:
                deleteCount = db.delete(PhoneCallRecordDBHelper.PhoneColumns.TABLE_NAME,
                        selection,selectionArgs);
                break;
        }
        return deleteCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount = 0;
        db = mHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case recordeds:
                // As with delete, a null selection updates every row; the returned count is what
                // SQLiteDatabase.update reports.
                updateCount = db.update(PhoneCallRecordDBHelper.RecordColumns.TABLE_NAME,
                        values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case phones:
                updateCount = db.update(PhoneCallRecordDBHelper.PhoneColumns.TABLE_NAME,
                        values,selection,selectionArgs);
                break;
        }
        return updateCount;
    }
}
