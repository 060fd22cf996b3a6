package net.fenvaro.phonecallrecorder.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one open PhoneCallRecord.db among the components that use it. Each getDBControl is
 * matched by one close; the database closes when the last user has closed it.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private final PhoneCallRecordDBHelper mHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	private DatabaseManager(PhoneCallRecordDBHelper helper) {
		mHelper = helper;
	}

	/**
	 * Called once by the Application before any component runs.
	 */
	public static synchronized void initializeInstance(PhoneCallRecordDBHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager(helper);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance first.");
		}
		return instance;
	}

	public synchronized PhoneCallRecordDBContrl getDBControl() {
		if (mOpenCounter++ == 0) {
			mDatabase = mHelper.getWritableDatabase();
		}
		return new PhoneCallRecordDBContrl(mDatabase);
	}

	public synchronized void close() {
		if (mOpenCounter > 0 && --mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
