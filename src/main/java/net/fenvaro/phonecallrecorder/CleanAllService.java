/*
 * Runs a bound, sticky service that periodically deletes each call entry returned by the joined
 * call record query. Remote clients can set the cycle, start a clean at once, and follow its
 * progress. On creation it reads the cycle and the last schedule time from preferences and arms a
 * daemon timer. The timer or a client call starts a background task that deletes entries one by
 * one, reports begin, progress and finish to the registered callbacks, then re-arms the timer from
 * the time the clean finished. The cycle field and the callback list are shared by binder calls,
 * the timer thread and the task.
 */
package net.fenvaro.phonecallrecorder;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fenvaro.phonecallrecorder.data.ComboPreferences;
import net.fenvaro.phonecallrecorder.data.DatabaseManager;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBContrl;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.data.RecordedEntryFactory;

/**
 * Used to periodically clean up all call logs and record files.
 */
public class CleanAllService extends Service {
	private int mCleanCycle; // unit as a day
	/**
	 * Created on the first registration; being copy-on-write, it can be walked while failed
	 * callbacks are removed from it.
	 */
	private List<IRemoteCleanServiceCallback> mCallbackList;
	/**
	 * Milliseconds at which the current cycle started, as stored in preferences; onCreate measures
	 * elapsed time from it.
	 */
	private long mDateOfCleanTaskSchedule;
	private Timer mTimer;
	private ComboPreferences mPrefs;
	private PhoneCallRecordDBContrl mPhoneCallRecordDBContrl;
	
	private final IRemoteCleanService.Stub mBinder = new IRemoteCleanService.Stub() {

		@Override
		public void setCleanCycle(String days) throws RemoteException {
			// An unrecognised string becomes 0, so the old timer is cancelled and no new one is
			// armed.
			mCleanCycle = getDays(days); // Update the days of the clean cycle
			scheduleCleanTimer(mCleanCycle);
		}

		@Override
		public void doCleanAllEvent() throws RemoteException {
			doCleanEvent();
		}

		@Override
		public void registerCleanServiceCallback(
				IRemoteCleanServiceCallback cb) throws RemoteException {
			if (mCallbackList == null) {
				mCallbackList = new CopyOnWriteArrayList<IRemoteCleanServiceCallback>();
			}
			mCallbackList.add(cb);
			
		}

		@Override
		public void unRegisterCleanServiceCallback(
				IRemoteCleanServiceCallback cb) throws RemoteException {
			if (mCallbackList != null) {
				mCallbackList.remove(cb);
			}
			
		}
		
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = ComboPreferences.fromContext(this);
		mPhoneCallRecordDBContrl = DatabaseManager.getInstance()
				.getDBControl();
		String daysStr = mPrefs.getString("pref_auto_clean", "0");
		mCleanCycle = getDays(daysStr);
		mDateOfCleanTaskSchedule = mPrefs.getDateOfCleanTaskSchedule();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		long currentTime = cal.getTimeInMillis();
		if (mCleanCycle > 0) {
			// Example: with a 7-day cycle last scheduled 3 days ago, the clean fires in 4 days; if
			// 8 days have passed, it is overdue.
			long interval = currentTime - mDateOfCleanTaskSchedule;
			long cleanCycleMillis = mCleanCycle * 24L * 60 * 60 * 1000;
			if(interval >= cleanCycleMillis) { // Overdue, the delayed action.
				mTimer = new Timer("CleanAllTaskTimer", true);
				// An overdue clean runs five minutes after creation rather than immediately.
				mTimer.schedule(new CleanTimerTask(), 5 * 60 * 1000);
			}else { // Reschedule
				mTimer = new Timer("CleanAllTaskTimer", true);
				mTimer.schedule(new CleanTimerTask(), cleanCycleMillis - interval);
			}
			
		}
	}
	
	/*
	 * String Equivalent to internal days conversion.
	 */
	private int getDays(String daysStr) {
		// Only the listed strings are accepted; any other value, null included, gives 0, which
		// means no automatic clean.
		int cleanCycle = 0;
		if ("0".equals(daysStr)) {
			cleanCycle = 0; // None
		} else if ("1".equals(daysStr)) {
			cleanCycle = 1;
		} else if ("2".equals(daysStr)) {
			cleanCycle = 2;
		} else if ("7".equals(daysStr)) {
			cleanCycle = 7;
		} else if ("14".equals(daysStr)) {
			cleanCycle = 14;
		} else if ("30".equals(daysStr)) {
			cleanCycle = 30;
		}
		
		return cleanCycle;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed, so the timer is armed again in
		// onCreate.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending clean is cancelled with its timer thread, so none runs after the service.
		if (mTimer != null) {
			mTimer.cancel();
		}
		DatabaseManager.getInstance().close();
	}
	
	/**
	 * Cancels any pending timer first, so at most one clean is scheduled at a time.
	 */
	private void scheduleCleanTimer(int days) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		// The start time is stored even when cleaning is off, so a later onCreate measures the
		// interval from here.
		mPrefs.setDateOfCleanTaskSchedule(cal.getTimeInMillis());
		if (mCleanCycle > 0) {
			mTimer = new Timer("CleanAllTaskTimer", true);
			// Example: days 7 schedules the clean a week from now, counted in calendar days.
			cal.add(Calendar.DATE, days);
			Date schedule = cal.getTime();
			mTimer.schedule(new CleanTimerTask(), schedule);
		}
	}
	
	private void doCleanEvent() {
		CleanAllTask cleanTask = new CleanAllTask();
		cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/*
	 * The timer task, will delete the recording files and logs. 
	 */
	private class CleanTimerTask extends TimerTask {

		@Override
		public void run() {
			doCleanEvent();
		}
		
	}
	
	/*
	 * Asynchronous task to clean up the call logs. And the records.
	 */
	private class CleanAllTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... v) {
			// No selection is given, so the query returns all rows of the joined content.
			Cursor cursor = getContentResolver().query(
					PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI,
					null, null, null, null);
			// The total is sent to onBeginClean so that clients can compare it with the progress
			// counts.
			int size = cursor.getCount();
			int curItem = 0;
			// On an empty cursor no begin callback is sent, but onPostExecute still reports finish
			// and re-arms the timer.
			if (cursor.moveToFirst()) {
				// A callback that throws RemoteException (its client is gone) is dropped; the
				// others are still told. The list may change while it is walked.
				if (mCallbackList != null) {
					for (IRemoteCleanServiceCallback cb : mCallbackList) {
						try {
							cb.onBeginClean(size);
						} catch (RemoteException e) {
							e.printStackTrace();
							mCallbackList.remove(cb);
						}
					}
					
				}
				do {
					RecordedEntry entry = RecordedEntryFactory.create(cursor);
					// Delete Entry
					mPhoneCallRecordDBContrl.delete(CleanAllService.this, entry, false);
					// Progress counts run from 1 to size, one step for each deleted entry.
					publishProgress(++curItem);
				} while (cursor.moveToNext());
				
			}
			cursor.close();
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			super.onProgressUpdate(progresses);
			if (mCallbackList != null) {
				for (IRemoteCleanServiceCallback cb : mCallbackList) {
					try {
						cb.onProgressUpdate(progresses[0]);
					} catch (RemoteException e) {
						e.printStackTrace();
						// The client is gone, so its callback is dropped while the others are
						// still told.
						mCallbackList.remove(cb);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mCallbackList != null) {
				for (IRemoteCleanServiceCallback cb : mCallbackList) {
					try {
						cb.onFinishClean();
					} catch (RemoteException e) {
						e.printStackTrace();
						mCallbackList.remove(cb);
					}
				}
			}
			// Re-arms the timer, so the next clean is measured from the time this one finished.
			scheduleCleanTimer(mCleanCycle);
		}
		
	}

}
