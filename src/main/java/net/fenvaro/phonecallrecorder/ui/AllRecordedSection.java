/*
 * Lists every recording, newest first, through the base class's loader; tapping an item shows the
 * launcher's interstitial and then asks the host to play the entry in the foreground. It supplies
 * no playback callback and shows the havent_record string when the list is empty.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import app.tools.phone.automatic.callrecorder.R;

import net.fenvaro.phonecallrecorder.IRemotePlaybackServiceCallback;
import net.fenvaro.phonecallrecorder.LauncherActivity;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBContrl;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.data.RecordedEntry;

public class AllRecordedSection extends BaseRecordedSection {
	
	private final static String TAG = "AllRecordedSection"; 
	
	public static AllRecordedSection getInstance() {
		
		return new AllRecordedSection();
	}
	
	@Override
	protected Cursor onBindData(PhoneCallRecordDBContrl dbContrl) {
		
		return dbContrl.queryAll();
	}

	@Override
	protected void OnPlayAction(OnPlayActionListener playActionListener,
			RecordedEntry entry) {
		if (playActionListener != null) {
			// The cast requires the host to be a LauncherActivity; any other host throws
			// ClassCastException here.
			LauncherActivity activity = (LauncherActivity) getActivity();
			activity.showInterstitial();
			playActionListener.onPlayActionForeground(entry);
		}
	}

	@Override
	public IRemotePlaybackServiceCallback getPlaybackCallback() {
		return null;
	}

	@Override
	protected Loader<Cursor> onCreateLoader(int id, Context context) {
		// No projection or selection, so every column of every joined row is loaded, sorted by
		// date descending.
		return new CursorLoader(context, 
				PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI, 
				null, 
				null, 
				null, 
				"date DESC");
	}

	@Override
	protected String onHintText() {
		return getContext().getResources().getString(R.string.havent_record);
	}

}
