package net.fenvaro.phonecallrecorder.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one row of the system contacts (_id, display name, sort key) into one entry per phone
 * number of that contact. Each number gets a phone row, with the flags that the recorder gives a
 * number it finds in the contacts, so that the filter switches have a row to read and write.
 */
public class ContactsEntryFactory {

	public static List<ContactsEntry> create(Context context, Cursor cursor) {
		long contactId = cursor.getLong(0);
		String displayName = cursor.getString(1);
		String sortKey = cursor.getString(2);
		List<ContactsEntry> entries = new ArrayList<ContactsEntry>();
		ContentResolver resolver = context.getContentResolver();
		Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =? ",
				new String[] { String.valueOf(contactId) }, null);
		if (phones == null) {
			return entries;
		}
		try {
			while (phones.moveToNext()) {
				String number = phones.getString(0);
				entries.add(new ContactsEntry(contactId, displayName, number));
				Cursor row = resolver.query(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI,
						new String[] { PhoneCallRecordDBHelper.PhoneColumns._ID },
						PhoneCallRecordDBHelper.PhoneColumns.PHONE_NUMBER + " =? ",
						new String[] { number }, null);
				boolean known = row.moveToFirst();
				row.close();
				if (!known) {
					ContentValues values = new ContentValues();
					values.put(PhoneCallRecordDBHelper.PhoneColumns.PHONE_NUMBER, number);
					values.put(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_ID, contactId);
					values.put(PhoneCallRecordDBHelper.PhoneColumns.DISPLAY_NAME, displayName);
					values.put(PhoneCallRecordDBHelper.PhoneColumns.SORT_KEY, sortKey);
					values.put(PhoneCallRecordDBHelper.PhoneColumns.ALL_CALL_FILTER, 1);
					values.put(PhoneCallRecordDBHelper.PhoneColumns.CONTACTS_FILTER, 0);
					values.put(PhoneCallRecordDBHelper.PhoneColumns.UNKNOWN_FILTER, 0);
					resolver.insert(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, values);
				}
			}
		} finally {
			phones.close();
		}
		return entries;
	}
}
