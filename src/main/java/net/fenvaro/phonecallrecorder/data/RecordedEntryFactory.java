/*
 * Turns the row a cursor is currently on into a RecordedEntry; it neither moves nor closes the
 * cursor, so callers position it first. It reads rows from the recorded table or the call_filter
 * view, since both use the same column names.
 */
package net.fenvaro.phonecallrecorder.data;

import android.database.Cursor;

public class RecordedEntryFactory {
	public static RecordedEntry create(Cursor cursor) {
		int idColIndex = cursor
				.getColumnIndex(PhoneCallRecordDBHelper.RecordColumns._ID);
		int nameColIndex = cursor
				.getColumnIndex(PhoneCallRecordDBHelper.RecordColumns.NAME);
		int pathColIndex = cursor
				.getColumnIndex(PhoneCallRecordDBHelper.RecordColumns.PATH);
		int durColIndex = cursor
				.getColumnIndex(PhoneCallRecordDBHelper.RecordColumns.DURATION);
		int dateColIndex = cursor
				.getColumnIndex(PhoneCallRecordDBHelper.RecordColumns.DATE_TAKEN);
		int callNoColIndex = cursor
				.getColumnIndex(PhoneCallRecordDBHelper.RecordColumns.CALLED_NUMBER);
		// From here down to drive id the lookups use getColumnIndexOrThrow, so a cursor lacking
		// any of these four columns fails with IllegalArgumentException.
		int incallColIndex = cursor
				.getColumnIndexOrThrow(PhoneCallRecordDBHelper.RecordColumns.INCALL_OUTCALL);
		int favoColIndex = cursor
				.getColumnIndexOrThrow(PhoneCallRecordDBHelper.RecordColumns.IS_FAVORITE);
		int hasUploadIndex = cursor
				.getColumnIndexOrThrow(PhoneCallRecordDBHelper.RecordColumns.HAS_UPLOAD_CLOUD);
		int driveIdIndex = cursor
				.getColumnIndexOrThrow(PhoneCallRecordDBHelper.RecordColumns.DRIVE_ID);
		// The contact columns exist only through the view's join, so these indexes are -1 when the
		// cursor reads the recorded table directly.
		int contactIdColIndex = cursor.getColumnIndex(
				PhoneCallRecordDBHelper.PhoneColumns.CONTENT_ID);
		int displayNameColIndex = cursor.getColumnIndex(
				PhoneCallRecordDBHelper.PhoneColumns.DISPLAY_NAME);
		int sortKeyColIndex = cursor.getColumnIndex(
				PhoneCallRecordDBHelper.PhoneColumns.SORT_KEY);
		long id = cursor.getLong(idColIndex);
		String name = cursor.getString(nameColIndex);
		String path = cursor.getString(pathColIndex);
		long date = cursor.getLong(dateColIndex);
		long duration = cursor.getLong(durColIndex);
		String callNo = cursor.getString(callNoColIndex);
		// Any nonzero value becomes true; hasUpload below is passed on as the raw int.
		boolean isInCall = cursor.getInt(incallColIndex) != 0;
		boolean favorite = (cursor.getInt(favoColIndex) != 0);
		int hasUpload = cursor.getInt(hasUploadIndex);
		String driveId = cursor.getString(driveIdIndex);
		// The recorded table has no content_id column, so its rows get contact id 0.
		long contactId = contactIdColIndex >= 0 ? cursor.getLong(contactIdColIndex) : 0;
		// Display name and sort key stay null when the cursor lacks the column, and the view also
		// gives NULL when its left join found no phone row.
		String displayName = null;
		if(displayNameColIndex >= 0)
			displayName = cursor.getString(displayNameColIndex);
		String sortKey = null;
		if(sortKeyColIndex >= 0)
			sortKey = cursor.getString(sortKeyColIndex);
		return new RecordedEntry(id, name, path, duration, date, callNo,
				isInCall, favorite, hasUpload, driveId,displayName,contactId,sortKey);
	}
}
