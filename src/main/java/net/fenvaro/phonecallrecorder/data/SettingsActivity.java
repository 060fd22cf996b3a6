/*
 * Shows the preferences from advanced_preferences inside a toolbar layout and pushes some changed
 * values to two background services while the screen is visible. onStart binds the recorder
 * service, reached through a Messenger, and the clean service, reached through its AIDL interface;
 * onStop unbinds both. The preference listener registered in onCreate checks the changed key and
 * sends the new value only if the matching connection has already delivered its binder, so a
 * change made before a service connects is saved but not forwarded.
 */
package net.fenvaro.phonecallrecorder.data;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.tools.phone.automatic.callrecorder.R;

import net.fenvaro.phonecallrecorder.CleanAllService;
import net.fenvaro.phonecallrecorder.IRemoteCleanService;
import net.fenvaro.phonecallrecorder.PhoneCallRecordService;
import net.fenvaro.phonecallrecorder.app.SystemBarTintManager;

/**
 * Settings screen; forwards changed preferences to the recorder and clean services.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String LOG_TAG = "SettingsActivity";
	private Toolbar mToolbar;
	private ViewGroup contentView;
	private SharedPreferences mSharedPrefs;
	/**
	 * Messenger to the recorder service, null until onServiceConnected runs and again after a
	 * disconnect; the preference listener checks it before sending.
	 */
	Messenger mService = null;
	/**
	 * Set from bindService's return value, not only on connection, so it decides whether onStop
	 * has to unbind.
	 */
	private boolean mServiceBound = false;
	private ServiceConnection mRecorderServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOG_TAG, "Recorder Service Disconnected.");
			mService = null;
			mServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(LOG_TAG, "Recorder Service Connected.");
			mService = new Messenger(service);
			mServiceBound = true;
		}
		
	};
	/**
	 * AIDL proxy for the clean service, non-null only between the connect and disconnect
	 * callbacks.
	 */
	private IRemoteCleanService mCleanService;
	private boolean mCleanServiceBound = false;
	private ServiceConnection mCleanServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCleanService = null;
			mCleanServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCleanService = IRemoteCleanService.Stub.asInterface(service);
			mCleanServiceBound = true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.advanced_preferences);
        
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registering here is what routes every later preference write to
        // onSharedPreferenceChanged.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
		
	}
	
	@Override
	public void setContentView(int layoutResID) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			initStatusBar();
		}
		
		// A throwaway LinearLayout parent with attachToRoot false gives the root its layout params
		// without attaching it anywhere.
		contentView = (ViewGroup) LayoutInflater.from(this)
		        .inflate(R.layout.activity_settings, new LinearLayout(this), false);
		
		mToolbar = (Toolbar) contentView.findViewById(R.id.action_bar);
		mToolbar.setTitle(getTitle());
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
		LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
		getWindow().setContentView(contentView);
	}

	/**
	 * Makes the status bar translucent on KitKat and above and has SystemBarTintManager paint a
	 * transparent tint behind it.
	 */
	private void initStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(android.R.color.transparent);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets the translucent bit and AND with the complement clears it, leaving all other
			// window flags as they were.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
	protected void onStart() {
		// Binding in onStart and unbinding in onStop ties both connections to the period the
		// screen is visible.
		bindPhoneCallRecordService();
		bindCleanService();
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		unBindPhoneCallRecordService();
		unBindCleanService();
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void bindPhoneCallRecordService() {
		Intent intent = new Intent(this, PhoneCallRecordService.class);
		mServiceBound = bindService(intent, mRecorderServiceConn, BIND_AUTO_CREATE);
	}
	
	private void unBindPhoneCallRecordService() {
		// Unbinds whenever bindService succeeded, connected or not.
		if (mServiceBound) {
			unbindService(mRecorderServiceConn);
		}
	}
	
	private void bindCleanService() {
		Intent intent = new Intent(this, CleanAllService.class);
		mCleanServiceBound = bindService(intent, mCleanServiceConn, BIND_AUTO_CREATE);
	}
	
	private void unBindCleanService() {
		if (mCleanServiceBound) {
			unbindService(mCleanServiceConn);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		
		if("pref_auto_clean".equals(key)) {
			if(mCleanService != null) {
				// The cleaning cycle is stored as a string, "0" when unset, and handed to
				// setCleanCycle unchanged.
				String value = sharedPreferences.getString(key, "0");
				try {
					mCleanService.setCleanCycle(value);
				} catch (RemoteException e) {
					// A failed remote call is only printed; the preference itself stays saved.
					e.printStackTrace();
				}
			}
		} else if("pref_enable_notification".equals(key)) {
			if(mService != null) {
				boolean enabled = sharedPreferences.getBoolean(key, true);
				// MSG_ENABLE_NOTIFICATION carries the notification flag in arg1 as 1 or 0. An
				// unset key counts as enabled.
				Message msg = Message.obtain(null, 
                        PhoneCallRecordService.MSG_ENABLE_NOTIFICATION,
                        enabled ? 1 : 0, 0);
				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if("pref_output_format".equals(key)) {
			if (mService != null) {
				String format = sharedPreferences.getString(key, 
						"MPEG");
				Bundle data = new Bundle();
				data.putString("pref_output_format", format);
				// MSG_OUTPUT_FORMAT carries the format in a Bundle under the preference key. The
				// value is "MPEG" when the key is unset.
				Message msg = Message.obtain(null, 
						PhoneCallRecordService.MSG_OUTPUT_FORMAT, data);
				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
