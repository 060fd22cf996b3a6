/*
 * Holds one contact's id and name with one of its numbers, so a contact with two numbers gives two
 * entries that share the same id and name.
 */
package net.fenvaro.phonecallrecorder.data;

/**
 * One phone number of a system contact.
 */
public class ContactsEntry {

	private final long contentId;
	private final String displayName;
	private final String phoneNumber;

	public ContactsEntry(long contentId, String displayName, String phoneNumber) {
		this.contentId = contentId;
		this.displayName = displayName;
		this.phoneNumber = phoneNumber;
	}

	public long getContentId() {
		return contentId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
