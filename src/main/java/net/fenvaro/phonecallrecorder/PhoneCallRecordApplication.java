package net.fenvaro.phonecallrecorder;

import android.app.Application;

import net.fenvaro.phonecallrecorder.data.DatabaseManager;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;

/**
 * Sets up DatabaseManager before any activity, service or receiver runs.
 */
public class PhoneCallRecordApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseManager.initializeInstance(PhoneCallRecordDBHelper.fromContext(this));
	}
}
