/*
 * Shows contacts that have a phone number behind a three-way radio filter and passes search text
 * to the current filter page. Once READ_CONTACTS is granted, a CursorLoader queries those
 * contacts. ParserContactsAsync parses each finished load off the main thread into mContactsList,
 * then the saved filter mode picks the child fragment placed in contacts_container. Radio changes
 * replace that child and save the mode in ComboPreferences. A static field holds one shared
 * instance: it is set on attach and cleared on destroy.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import app.tools.phone.automatic.callrecorder.R;

import java.util.ArrayList;
import java.util.List;

import net.fenvaro.phonecallrecorder.data.ComboPreferences;
import net.fenvaro.phonecallrecorder.data.ContactsEntry;
import net.fenvaro.phonecallrecorder.data.ContactsEntryFactory;

public class SectionContactsFilters extends SearchableFragment implements
LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener {
	
	private static SectionContactsFilters instance;
	
	/**
	 * Indexes 0, 1 and 2 match filter modes 1, 2 and 3 stored in the preferences.
	 */
	private int[] mRadioButtonIds = {R.id.radio_all,R.id.radio_contacts,R.id.radio_unknown};
	
	/**
	 * Only the id, display name and sort key columns are read from each contact row.
	 */
	private String[] projection = new String[]{
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.SORT_KEY_PRIMARY,
	};

	private LoaderManager mLoaderManager;
	
	private RadioGroup mRadioGroup;
	
	private SearchableFragment mSection;

	private Context mContext;
	
	private ComboPreferences mPrefs;
	
	private ProgressBar mProgressBar;
	
	/**
	 * This one list object is shared with every section built here, and parsing refills it in
	 * place instead of replacing it.
	 */
	private List<ContactsEntry> mContactsList = new ArrayList<ContactsEntry>();
	

	public SectionContactsFilters(){
		
	}
	
	/**
	 * Lazily creates one shared instance and returns that same fragment on every call, until it is
	 * destroyed. A page the framework restores becomes the shared instance when it attaches.
	 */
	public static SectionContactsFilters getInstance() {
		if (instance == null) {
			instance = new SectionContactsFilters();
		}
		return instance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		instance = this;
		mContext = activity;
		mPrefs = ComboPreferences.fromContext(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLoaderManager = getLoaderManager();
		// Below Android M the permission is granted at install, so the loader starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(mContext, Manifest.permission
				.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Request code 103 is matched in onRequestPermissionsResult, and 10001 is the loader
			// id used in both places.
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 103);
		}else {
			mLoaderManager.initLoader(10001, null, this);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 103) {
			boolean isOK = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			// A denial leaves the loader unstarted, so no contacts are parsed and no section is
			// built.
			if (isOK) {
				mLoaderManager.initLoader(10001, null, this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.section_contacts_filters, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.filters_group);
		mProgressBar = (ProgressBar) view.findViewById(R.id.loading);
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static is cleared only if it still points here, so a newer attached instance is
		// kept.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (mRadioGroup == group) {
			// Each branch builds a new section over the shared list, swaps it in and saves the
			// mode. Choosing radio_contacts, for example, saves 2, which onPostExecute later
			// restores by checking that same button.
			if (mRadioButtonIds[0] == checkedId) {
				mSection = new ContactsFilterSectionAll(mContactsList);
				changedSection(mSection);
				mPrefs.setContactsFilterMode(1);
			}else if (mRadioButtonIds[1] == checkedId) {
				mSection = new ContactsFilterSectionContacts(mContactsList);
				changedSection(mSection);
				mPrefs.setContactsFilterMode(2);
			}else if (mRadioButtonIds[2] == checkedId) {
				mSection = new ContactsFilterSectionUnknown(mContactsList);
				changedSection(mSection);
				mPrefs.setContactsFilterMode(3);
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection HAS_PHONE_NUMBER = 1 keeps only contacts with a number. No sort order is
		// given.
		return new CursorLoader(
				mContext,
				ContactsContract.Contacts.CONTENT_URI,
				projection,
				ContactsContract.Data.HAS_PHONE_NUMBER+" =? ",
				new String[]{String.valueOf(1)},
				null
				);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		// Rows are parsed on the serial executor, one parse after another, and each finished load
		// starts a new parse.
		ParserContactsAsync task = new ParserContactsAsync();
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,result);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// mSection stays null until parsing finishes or a filter is picked; until then the text
		// changes nothing.
		if (mSection != null) {
			mSection.onQueryTextChange(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (mSection != null) {
			mSection.onQueryTextSubmit(query);
		}
		return true;
	}
	
	private void changedSection(final SearchableFragment section) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.contacts_container, section);
		// The commit happens only while attached. commitAllowingStateLoss also lets it run after
		// state is saved, and the change may then be missing after a restore.
		if (null != getActivity()) {
			ft.commitAllowingStateLoss();
		}
	}
	


	private class ParserContactsAsync extends AsyncTask<Cursor, Integer, Boolean>{

		/** Built on the background thread; mContactsList takes it on the main thread. */
		private final List<ContactsEntry> mParsed = new ArrayList<ContactsEntry>();
		
		@Override
		protected Boolean doInBackground(Cursor... params) {
			// The entries go to a list of this task's own; onPostExecute refills mContactsList in
			// place. Sections built earlier hold that same list and see the new contents.
			Cursor cursor = params[0];
			
			try {
				if (null != cursor && cursor.moveToFirst()) {
					do {
						// The factory returns a list for each row, so one contact can add several
						// entries.
						List<ContactsEntry> items = ContactsEntryFactory.create(mContext, cursor);
						mParsed.addAll(items);
					} while (cursor.moveToNext());
					return true;
				}
				// The result is false for a null or empty cursor and also when parsing throws.
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}finally{
				Log.d("aaa", "aaaa");
				// The cursor stays open: the loader owns it and delivers it again on a restart.
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// This runs on the main thread. After a failed parse the list holds whatever was
			// parsed before the failure, and no section is chosen.
			mContactsList.clear();
			mContactsList.addAll(mParsed);
			if (result) {
				mProgressBar.setVisibility(View.INVISIBLE);
				// Mode 1 swaps in the All section directly. Modes 2 and 3 check the matching radio
				// button, whose listener builds the section. Any other value picks none.
				int filterMode = mPrefs.getContactsFilterMode();
				if (1 == filterMode) {
					mSection = new ContactsFilterSectionAll(mContactsList);
					changedSection(mSection);
				}else if(2 == filterMode ){
					mRadioGroup.check(mRadioButtonIds[1]);
				}else if (3 == filterMode){
					mRadioGroup.check(mRadioButtonIds[2]);
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}

}
