package net.fenvaro.phonecallrecorder.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * Reads and writes recordings: inserts and deletes go through the provider, so that observers
 * hear of them; queryAll reads the database that DatabaseManager opened.
 */
public class PhoneCallRecordDBContrl {

	/**
	 * Told when the recordings in the database change.
	 */
	public interface OnPhoneCallRecordDatabaseChangedListener {
		void OnPhoneCallRecordDatabaseChanged();
	}

	private final SQLiteDatabase mDatabase;

	PhoneCallRecordDBContrl(SQLiteDatabase database) {
		mDatabase = database;
	}

	/**
	 * Adds one recording. The file size is read from the path; phoneName is not stored, the
	 * call_filter view takes the contact name from the phone row that phoneId names.
	 */
	public static Uri insert(ContentResolver resolver, Uri uri, String name, String path,
			long duration, long date, String number, String phoneName, boolean isInCall,
			boolean favorite, String phoneId) {
		ContentValues values = new ContentValues();
		values.put(PhoneCallRecordDBHelper.RecordColumns.NAME, name);
		values.put(PhoneCallRecordDBHelper.RecordColumns.PATH, path);
		values.put(PhoneCallRecordDBHelper.RecordColumns.SIZE, new File(path).length());
		values.put(PhoneCallRecordDBHelper.RecordColumns.DURATION, duration);
		values.put(PhoneCallRecordDBHelper.RecordColumns.DATE_TAKEN, date);
		values.put(PhoneCallRecordDBHelper.RecordColumns.CALLED_NUMBER, number);
		values.put(PhoneCallRecordDBHelper.RecordColumns.INCALL_OUTCALL, isInCall ? 1 : 0);
		values.put(PhoneCallRecordDBHelper.RecordColumns.IS_FAVORITE, favorite ? 1 : 0);
		values.put(PhoneCallRecordDBHelper.RecordColumns.HAS_UPLOAD_CLOUD, 0);
		values.put(PhoneCallRecordDBHelper.RecordColumns.PHONE_NUMBER_ID, phoneId);
		return resolver.insert(uri, values);
	}

	/**
	 * Deletes the recording's row and, unless keepFile, its file.
	 */
	public int delete(Context context, RecordedEntry entry, boolean keepFile) {
		int count = context.getContentResolver().delete(
				PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI,
				PhoneCallRecordDBHelper.RecordColumns._ID + " =? ",
				new String[] { String.valueOf(entry.getId()) });
		if (!keepFile && entry.getData() != null) {
			new File(entry.getData()).delete();
		}
		return count;
	}

	/**
	 * Every recording with its contact columns, newest first.
	 */
	public Cursor queryAll() {
		return mDatabase.query(PhoneCallRecordDBHelper.CallPhoneJoinColumns.TABLE_NAME, null, null,
				null, null, null, PhoneCallRecordDBHelper.RecordColumns.DATE_TAKEN + " DESC");
	}
}
