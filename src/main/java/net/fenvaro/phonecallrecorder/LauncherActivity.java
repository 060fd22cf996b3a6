/*
 * Three pages are built once in onCreate, and search text goes to whichever page the pager shows
 * at that moment. The activity owns the only MediaPlayer. The playback dialog drives it through
 * the RecordedItemController methods, and each new play request first releases the old player with
 * stop(). The recorder service is both started and bound: starting keeps it running, and the
 * binding supplies a Messenger that is used only to send contacts filter mode changes. onDestroy
 * undoes onCreate in turn: it releases the player, drops the listener, unbinds and gives back the
 * database reference.
 */
package net.fenvaro.phonecallrecorder;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import app.tools.phone.automatic.callrecorder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fenvaro.phonecallrecorder.control.RecordedItemController;
import net.fenvaro.phonecallrecorder.data.ComboPreferences;
import net.fenvaro.phonecallrecorder.data.DatabaseManager;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBContrl;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.ui.AllRecordedSection;
import net.fenvaro.phonecallrecorder.ui.BaseRecordedSection;
import net.fenvaro.phonecallrecorder.ui.FavoriteSection;
import net.fenvaro.phonecallrecorder.ui.RecordedPlaybackDialog;
import net.fenvaro.phonecallrecorder.ui.SearchableFragment;
import net.fenvaro.phonecallrecorder.ui.SectionContactsFilters;
import net.fenvaro.phonecallrecorder.ui.SectionsPagerAdapter;
import net.fenvaro.phonecallrecorder.ui.widget.ExtraViewPager;
import net.fenvaro.phonecallrecorder.utils.PlaybackState;
import net.fenvaro.promotionsdk.InterstitialAd;

/**
 * The main screen: all recordings, favourites and the contacts filter on three pages, a search
 * box that filters the page shown, and the player behind the playback dialog. It starts the
 * recorder and clean services and hands a new contacts filter mode to the running recorder.
 */
public class LauncherActivity extends AppCompatActivity implements
		BaseRecordedSection.OnPlayActionListener, RecordedItemController,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String LOG_TAG = "LauncherActivity";

	/**
	 * Only this request code makes onRequestPermissionsResult hand the READ_CONTACTS answer to the
	 * Filters page.
	 */
	private static final int REQUEST_RECORD_PERMISSIONS = 101;
	/**
	 * Delay between progress polls, so the dialog's position moves about five times a second while
	 * playing.
	 */
	private static final int PROGRESS_INTERVAL_MS = 200;

	private ExtraViewPager mViewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private PhoneCallRecordDBContrl mDBControl;
	private SharedPreferences mSharedPrefs;

	private RecordedPlaybackDialog mPlaybackDialog;
	/**
	 * The recording that play() loads; it must be set before play() runs, since play reads its
	 * path when it creates the player.
	 */
	private RecordedEntry mPlaybackEntry;
	/**
	 * Null when nothing is loaded: play() creates and prepares it, and stop() releases it and sets
	 * it back to null, so pause and seekTo do nothing after stop.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Created with the activity on the main thread, so progress polls run on the UI thread and can
	 * touch the dialog.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Null until the binding connects and again after it drops; a filter mode change made in
	 * either state is not sent.
	 */
	private Messenger mRecorderService;
	private final ServiceConnection mRecorderServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRecorderService = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRecorderService = null;
		}
	};

	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while the player is playing, so pausing, stopping or completion
			// ends the loop even if a post is still queued.
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlaybackDialog.updateProgress(mPlayer.getCurrentPosition());
				mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// A playback dialog that the framework restored keeps playing its recording here.
		mPlaybackDialog = (RecordedPlaybackDialog) getSupportFragmentManager().findFragmentByTag("playback");
		if (mPlaybackDialog != null) {
			// The restored dialog's entry is kept so play() has a path; this new activity instance
			// has no player yet, so play() will prepare one anew.
			mPlaybackEntry = mPlaybackDialog.getArguments().getParcelable(RecordedPlaybackDialog.ARG_ENTRY);
		}

		List<Pair<String, Fragment>> pages = new ArrayList<Pair<String, Fragment>>();
		pages.add(new Pair<String, Fragment>(getString(R.string.tab_all), AllRecordedSection.getInstance()));
		pages.add(new Pair<String, Fragment>(getString(R.string.tab_favorite), FavoriteSection.getInstance()));
		pages.add(new Pair<String, Fragment>(getString(R.string.tab_contacts_filter), SectionContactsFilters.getInstance()));
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mSectionsPagerAdapter.setAdapter(pages);
		mViewPager = (ExtraViewPager) findViewById(R.id.pager);
		// With three pages the limit is 2, so no page is destroyed when another is shown.
		mViewPager.setOffscreenPageLimit(pages.size() - 1);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mViewPager);

		// Takes one reference on the shared database; onDestroy returns it with
		// DatabaseManager.close().
		mDBControl = DatabaseManager.getInstance().getDBControl();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered in onDestroy.
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

		startService(new Intent(this, PhoneCallRecordService.class));
		startService(new Intent(this, CleanAllService.class));
		// The binding is undone in onDestroy, but the startService call above keeps the recorder
		// running after that.
		bindService(new Intent(this, PhoneCallRecordService.class), mRecorderServiceConn, BIND_AUTO_CREATE);
		requestRecordPermissions();
	}

	/**
	 * The recorder returns silently without these, needs the contacts for its number lookup and
	 * the call log for the call's number, so they are asked for, in one request, where the
	 * platform asks at run time.
	 */
	private void requestRecordPermissions() {
		// Runtime permissions exist from Android 6.0 (API 23); on older versions they are granted
		// at install.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : new String[] { Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS }) {
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// When all five are already held, nothing is asked and onRequestPermissionsResult is not
		// called.
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]),
					REQUEST_RECORD_PERMISSIONS);
		}
	}

	/**
	 * The Filters page's own READ_CONTACTS request (103) comes while this one is open and is
	 * answered empty, so this answer is handed on to it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The requestCode test is part of the loop condition, so for any other code the body never
		// runs. Example: with RECORD_AUDIO and READ_CONTACTS asked together, only index 1 is
		// handed on.
		for (int i = 0; requestCode == REQUEST_RECORD_PERMISSIONS && i < permissions.length; i++) {
			if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
				SectionContactsFilters.getInstance().onRequestPermissionsResult(103,
						new String[] { permissions[i] }, new int[] { grantResults[i] });
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the player and removes queued polls before the activity goes away.
		stop();
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		unbindService(mRecorderServiceConn);
		// Matches the getDBControl call in onCreate.
		DatabaseManager.getInstance().close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.launcher, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The page is looked up on each key, so text typed after switching tabs goes to
				// the new page.
				return currentSection().onQueryTextSubmit(query);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return currentSection().onQueryTextChange(newText);
			}
		});
		return true;
	}

	private SearchableFragment currentSection() {
		// Relies on every page being a SearchableFragment; otherwise the cast throws
		// ClassCastException.
		return (SearchableFragment) mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, net.fenvaro.phonecallrecorder.data.SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A new contacts filter mode reaches the running recorder at once.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored. The mode is re-read through ComboPreferences, so a missing value
		// gives 1. Mode 2, for example, is sent as arg1 = 2.
		if (ComboPreferences.KEY_CONTACTS_FILTER_MODE.equals(key) && mRecorderService != null) {
			int mode = ComboPreferences.fromContext(this).getContactsFilterMode();
			try {
				mRecorderService.send(Message.obtain(null,
						PhoneCallRecordService.MSG_CHANGE_CONTACTS_FILTER_MODE, mode, 0));
			} catch (RemoteException e) {
				// Thrown when the service's process has gone; the mode is then simply not
				// delivered.
				Log.w(LOG_TAG, "filter mode not sent", e);
			}
		}
	}

	public void showInterstitial() {
		InterstitialAd.show(this);
	}

	@Override
	public void onPlayActionForeground(RecordedEntry entry) {
		// Releases any current player, then replaces the dialog. The "playback" tag is what
		// onCreate looks for after recreation.
		stop();
		mPlaybackEntry = entry;
		mPlaybackDialog = RecordedPlaybackDialog.newInstance(entry);
		mPlaybackDialog.show(getSupportFragmentManager(), "playback");
	}

	@Override
	public void onPlayActionBackground(RecordedEntry entry, boolean isDuration, boolean isListFragment) {
		// Plays without opening a dialog; play() updates a dialog only if mPlaybackDialog is still
		// set.
		stop();
		mPlaybackEntry = entry;
		play();
	}

	@Override
	public void play() {
		try {
			// A paused player resumes from its position; only a missing player is created, and its
			// prepare() blocks until the file is ready.
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(mPlaybackEntry.getData());
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Ends polling and lets the dialog show the end; mPlayer stays set, so a
						// later play() restarts the same file.
						mHandler.removeCallbacks(mProgressUpdater);
						if (mPlaybackDialog != null) {
							mPlaybackDialog.onCompleted();
						}
					}
				});
				mPlayer.prepare();
			}
			mPlayer.start();
		} catch (IOException e) {
			Log.w(LOG_TAG, "cannot play " + mPlaybackEntry.getData(), e);
			stop();
			return;
		}
		if (mPlaybackDialog != null) {
			// The duration is in milliseconds, like getCurrentPosition, so a 65 s recording gives
			// a maximum of 65000.
			mPlaybackDialog.correctMaxProgress(mPlayer.getDuration());
			mPlaybackDialog.updatePlaybackState(mPlaybackEntry, PlaybackState.STARTED);
			// Posting at once shows the start position without waiting 200 ms.
			mHandler.post(mProgressUpdater);
		}
	}

	@Override
	public void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mHandler.removeCallbacks(mProgressUpdater);
			mPlaybackDialog.updatePlaybackState(mPlaybackEntry, PlaybackState.PAUSED);
		}
	}

	@Override
	public void stop() {
		// Removing polls before release leaves none queued for a player that is gone.
		mHandler.removeCallbacks(mProgressUpdater);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void seekTo(int msec) {
		if (mPlayer != null) {
			mPlayer.seekTo(msec);
		}
	}

	@Override
	public void closePlaybackDialog() {
		if (mPlaybackDialog != null) {
			// Allowing state loss lets the dialog close even after the activity's state has been
			// saved.
			mPlaybackDialog.dismissAllowingStateLoss();
			mPlaybackDialog = null;
		}
	}

	@Override
	public void favorite(long id, boolean checked) {
		ContentValues values = new ContentValues();
		// The flag is stored as an integer: checked gives 1 and unchecked gives 0.
		values.put(PhoneCallRecordDBHelper.RecordColumns.IS_FAVORITE, checked ? 1 : 0);
		updateRecorded(id, values);
	}

	@Override
	public void changeItemName(long id, String name) {
		ContentValues values = new ContentValues();
		values.put(PhoneCallRecordDBHelper.RecordColumns.NAME, name);
		updateRecorded(id, values);
	}

	private void updateRecorded(long id, ContentValues values) {
		// Goes through the content resolver, as deletes do in PhoneCallRecordDBContrl. Id 42, for
		// example, becomes the selection "_id =? " with argument "42".
		getContentResolver().update(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, values,
				PhoneCallRecordDBHelper.RecordColumns._ID + " =? ", new String[] { String.valueOf(id) });
	}

	@Override
	public void deleteItem(RecordedEntry entry) {
		// Releases the player before its file is deleted. Passing false as keepFile removes the
		// file as well as the row.
		stop();
		mDBControl.delete(this, entry, false);
		closePlaybackDialog();
	}
}
