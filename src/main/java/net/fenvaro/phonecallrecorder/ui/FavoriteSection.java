/*
 * Lists only recordings marked as favorite, loaded through a CursorLoader on the joined call and
 * phone table and sorted newest first, with its own hint text when there are none.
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

public class FavoriteSection extends BaseRecordedSection {

	/**
	 * Each call returns a fresh section.
	 */
	public static FavoriteSection getInstance() {
		return new FavoriteSection();
	}

	@Override
	protected Cursor onBindData(PhoneCallRecordDBContrl dbContrl) {
		return null;
	}

	@Override
	protected void OnPlayAction(OnPlayActionListener l, RecordedEntry entry) {
		// Playback runs only when a listener is given, after the interstitial, so the hosting
		// activity must be a LauncherActivity.
		if (l != null) {
			((LauncherActivity)getActivity()).showInterstitial();
			l.onPlayActionForeground(entry);
		}
	}

	@Override
	public IRemotePlaybackServiceCallback getPlaybackCallback() {
		return null;
	}

	@Override
	protected Loader<Cursor> onCreateLoader(int id, Context context) {
		// The flag value 1 is passed as a bound argument instead of being written into the
		// selection.
		String selection = "is_favorite = ?";
		String[] selectionArgs = new String[] { String.valueOf(1) };
		return new CursorLoader(context,
				PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI, null, selection, selectionArgs,
				"date DESC");
	}

	@Override
	protected String onHintText() {
		return getContext().getResources().getString(R.string.havent_favorite_record);
	}

}
