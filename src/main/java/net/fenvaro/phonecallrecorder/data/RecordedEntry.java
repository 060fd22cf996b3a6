/*
 * Holds one call recording as read from the recorded table or the call_filter view, together with
 * the matched contact's id, name and sort key. RecordedEntryFactory builds it from a cursor row,
 * and the Parcel constructor and writeToParcel carry it between components; those two must read
 * and write the thirteen fields in the same order. The in-call and favorite flags are kept as 0 or
 * 1 ints, and mDate is derived from date so the string getters can format it.
 */
package net.fenvaro.phonecallrecorder.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecordedEntry implements Parcelable, Cloneable{



	private final long id;
	private final String name;
	private final String data;
	private final long duration;
	private final long date;
	/**
	 * Made from date in both constructors, reading date as milliseconds since the epoch.
	 */
	private Date mDate;
	private final String number;
	private final int isInCall;
	private final int favorite;
	private final int hasUpload;
	private final String driveId;
	private final long contentId;
	private final String displayName;
	private final String sortKey;

	/**
	 * The only field a caller can change after construction; writeToParcel skips it, so a parceled
	 * copy starts at 0.
	 */
	private int displayType;


	@Override
	public String toString() {
		return name +", " + data +", "+ number +", " + duration+", "+getDateString() +" , "+contentId;
	}

	/**
	 * displayName comes before the contact id in this argument list, while the parcel holds
	 * contentId first.
	 */
	public RecordedEntry(long id, String name, String data, long duration,
			long date, String number, boolean isInCall, boolean favorite,
			int hasUpload, String driveId,String displayName, long contactContentId,String sortKey) {

		super();
		this.id = id;
		this.name = name;
		this.data = data;
		this.duration = duration;
		this.date = date;
		this.number = number;
		this.isInCall = isInCall ? 1 : 0;
		this.favorite = favorite ? 1 : 0;
		this.hasUpload = hasUpload;
		this.driveId = driveId;
		this.displayName = displayName;
		this.contentId = contactContentId;
		this.sortKey = sortKey;
		mDate = new Date(date);
	}

	public static final Parcelable.Creator<RecordedEntry> CREATOR = new Parcelable.Creator<RecordedEntry>() {
		@Override
		public RecordedEntry createFromParcel(android.os.Parcel in) {
			return new RecordedEntry(in);
		}

		@Override
		public RecordedEntry[] newArray(int size) {
			return new RecordedEntry[size];
		}

	};

	private RecordedEntry(Parcel in) {
		id = in.readLong();

		name = in.readString();

		data = in.readString();

		duration = in.readLong();

		date = in.readLong();

		number = in.readString();

		isInCall = in.readInt();

		favorite = in.readInt();

		hasUpload = in.readInt();

		driveId = in.readString();

		contentId = in.readLong();

		displayName = in.readString();

		sortKey = in.readString();
		mDate = new Date(date);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public long getDuration() {
		return duration;
	}


	public long getDate() {
		return date;
	}

	public String getDateString(){
		// Formats in the default locale and time zone as full weekday name, full stand-alone month
		// name, two-digit day and four-digit year; a new formatter is made on each call.
		SimpleDateFormat format = new SimpleDateFormat("EEEE, LLLL dd, yyyy", Locale.getDefault());
		return format.format(mDate);
	}

	public String getDayString(){
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(mDate);
		// String.valueOf of the day number has no leading zero, so the ninth gives 9.
		return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	}

	public String getNumber() {
		return number;
	}

	public String getDisplayName(){
		return displayName;
	}


	public boolean isInCall() {
		return isInCall != 0;
	}

	public boolean isFavorite() {
		return favorite != 0;
	}

	/**
	 * Any nonzero stored value counts as uploaded.
	 */
	public boolean getHasUpload() {
		return hasUpload != 0;
	}

	public String getDriveId() {
		return driveId;
	}

	public long getContentId() {
		return contentId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(name);
		out.writeString(data);
		out.writeLong(duration);
		out.writeLong(date);
		out.writeString(number);
		out.writeInt(isInCall);
		out.writeInt(favorite);
		out.writeInt(hasUpload);
		out.writeString(driveId);
		out.writeLong(contentId);
		out.writeString(displayName);
		out.writeString(sortKey);
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	@Override
	public RecordedEntry clone(){
		RecordedEntry recordedEntry = null;
		try {
			recordedEntry = (RecordedEntry)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return recordedEntry;
	}
}
