package net.fenvaro.phonecallrecorder.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;

import java.util.List;

import net.fenvaro.phonecallrecorder.data.ContactsEntry;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;

public class ContactsFilterSectionContacts extends BaseContactsFilterSection {

	/**
	 * For the framework when it restores the page; the page then shows a section with its list.
	 */
	public ContactsFilterSectionContacts() {
		super(null);
	}

	public ContactsFilterSectionContacts(List<ContactsEntry> dataSet) {
		super(dataSet);
	}

	/**
	 * Sets the switch from the contacts_filter column of the phone row with this number, where any
	 * nonzero value means on. If no row matches, it shows off, the flag that the recorder gives a
	 * contact's number on its first call.
	 */
	@Override
	public void onExtraBindSwitch(SwitchCompat switchBtn, ContactsEntry entry) {
		
		Context ctx = switchBtn.getContext();
		
		String phoneNumber = entry.getPhoneNumber();
		
		Cursor cursor = ctx.getContentResolver().query(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, 
				new String[] {"contacts_filter"}, 
				"phone_number =? ", 
				new String[] {phoneNumber}, 
				null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int filter = cursor.getInt(0);
				switchBtn.setChecked(filter != 0);
			} else {
				switchBtn.setChecked(false);
			}
			cursor.close();
		}
	}

	/**
	 * Writes 1 or 0 to contacts_filter on every phone row with this number. Nothing is inserted
	 * when no row matches.
	 */
	@Override
	public void onSwitchToggle(Context context, ContactsEntry entry, boolean isChecked) {
		
		ContentValues values = new ContentValues();
		values.put("contacts_filter", isChecked ? 1 : 0);
		context.getContentResolver().update(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, 
				values, 
				"phone_number =? ", 
				new String[] {entry.getPhoneNumber()});
	}

}
