/*
 * Shows call recordings loaded through the support LoaderManager. onViewCreated starts loader
 * 1000001, which the subclass builds in onCreateLoader(int, Context). Every result goes to
 * onLoadFinished. The first result builds a RecordedListAdapter, registers a content observer that
 * restarts the loader when recordings change, and attaches the adapter; later results swap the
 * cursor. An empty result shows the hint view with the subclass's text. Item clicks reach the
 * host, which must implement OnPlayActionListener, through the subclass's OnPlayAction.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import net.fenvaro.phonecallrecorder.IRemotePlaybackServiceCallback;
import net.fenvaro.phonecallrecorder.cache.ImageCache;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBContrl;
import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.ui.widget.ExRecyclerView;
import net.fenvaro.phonecallrecorder.ui.widget.RecyclerViewHeadersDecoration;

public abstract class BaseRecordedSection extends SearchableFragment implements RecordedListAdapter.OnRecordedListItemClickListener, PhoneCallRecordDBContrl.OnPhoneCallRecordDatabaseChangedListener, LoaderManager.LoaderCallbacks<Cursor>{
	
	private static final String TAG = "BaseRecordedSection";
	
	private ExRecyclerView mListView;
	private RecordedListAdapter mAdapter;
	private Context mContext;
	private OnPlayActionListener mOnPlayActionListener;
	
	private TextView mFriendHint;
	
	private LoaderManager mLoaderManager;

	/** Restarts the loader when a recording changes; registered after the first load. */
	private ContentObserver mRecordsObserver;
	
	/**
	 * Implemented by the host activity; onAttach stops with ClassCastException if it is not.
	 */
	public static interface OnPlayActionListener {
		public void onPlayActionForeground(RecordedEntry entry);
		public void onPlayActionBackground(RecordedEntry entry, boolean isDuration, boolean isListFragment);
	}
	
	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
		
		@Override
		public Cursor runQuery(CharSequence constraint) {
			
			String selectionStr;
			// The constraint matches anywhere in the file name, called number or display name; for
			// "55" each of the three placeholders is bound to "%55%".
			String selectionArg = "%" + constraint + "%";
			
			StringBuilder selection = new StringBuilder();
			selection.append("file_name")
				.append(" like? ")
				.append(" or ")
				.append("called_number")
				.append(" like? ")
				.append(" or ")
				.append("display_name")
				.append(" like? ");
				
			selectionStr = selection.toString();
			
					
			Cursor cursor = mContext.getContentResolver().query(PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI, 
					null, 
					selectionStr, 
					new String[] {selectionArg, selectionArg, selectionArg}, 
					null);
			
			return cursor;
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnPlayActionListener = (OnPlayActionListener) activity;
			
		} catch (ClassCastException e) {
			// Rethrown with a message naming the interface the host must implement.
			throw new ClassCastException("Attach must implements OnPlayActionListener");
		}
		
		if (activity instanceof AppCompatActivity) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
			mImageCache = ImageCache.getInstance(((AppCompatActivity) activity).getSupportFragmentManager(), cacheParams);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loader owns and closes its cursors; a recreated screen gets the same loader back.
		if (mRecordsObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mRecordsObserver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.section_recorded_base, null);
		
		// The context comes from the inflated view; the loader, the observer and the getContext
		// override all use it.
		mContext = v.getContext();
		
		return v;
	}

	private ImageCache mImageCache;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mListView = (ExRecyclerView) view.findViewById(R.id.listView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
		mListView.addItemDecoration(new RecyclerViewHeadersDecoration());
		mListView.setTextFilterEnabled(true);
		
		
		mFriendHint = (TextView) view.findViewById(R.id.friend_hint);
		// A view made again for this fragment shows the adapter it already has.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		}
		
		// If a loader with this id survives a recreated view, initLoader reuses it and delivers
		// its last result again instead of calling onCreateLoader.
		mLoaderManager = getLoaderManager();
		mLoaderManager.initLoader(1000001, null, this);
	}

	protected abstract Cursor onBindData(PhoneCallRecordDBContrl dbContrl);

	@Override
	public void OnPhoneCallRecordDatabaseChanged() {
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Delegates to the subclass's overload; a null loader loads nothing, so the hint is shown
		// at once.
		Loader<Cursor> loader = onCreateLoader(id, mContext);
		if (loader == null) {
			mFriendHint.setVisibility(View.VISIBLE);
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		if (mAdapter != null) {
			// Only later results take this branch, so the observer is registered once, together
			// with the first adapter.
			mAdapter.changeCursor(result);
		} else {
			mAdapter = new RecordedListAdapter(mContext, result, mImageCache);
			mAdapter.setOnItemClickedListener(this);
			
			// A change at the RecordColumns URI restarts the loader so the list reloads. With
			// notifyForDescendants false, only changes at that exact URI count. onDestroy
			// unregisters it.
			mRecordsObserver = new ContentObserver(new Handler()) {
						@Override
						public void onChange(boolean selfChange) {
							super.onChange(selfChange);
							Log.v("Cursor", "onContentChanged onLoadFinished");
							mLoaderManager.restartLoader(1000001, null, BaseRecordedSection.this);
						}
					};
			mContext.getContentResolver().registerContentObserver(
					PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, false, mRecordsObserver);
			
			mListView.setAdapter(mAdapter);
		}
		
		// A null cursor or zero rows shows the hint; if onHintText returns null, the view keeps
		// its current text.
		if (result != null && result.getCount() > 0) {
			mFriendHint.setVisibility(View.INVISIBLE);
		} else {
			mFriendHint.setVisibility(View.VISIBLE);
			String hintText = onHintText();
			if (hintText != null) {
				mFriendHint.setText(hintText);
			}
		}
	}

	protected abstract String onHintText();

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	protected abstract Loader<Cursor> onCreateLoader(int id, Context context);

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the submit as handled, so the search view takes no default action.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		mListView.setFilterText(newText);
		return true;
	}


	@Override
	public void onItemClick(View view, RecordedEntry entry, int position) {
		
		// A click with no host listener or no entry does nothing.
		if (mOnPlayActionListener != null) {
			if (entry != null) {
				OnPlayAction(mOnPlayActionListener, entry);
			}
		}
	}
	
	protected abstract void OnPlayAction(OnPlayActionListener list,
			RecordedEntry entry);

	@Override
	public Context getContext() {
		// Returns the context taken in onCreateView rather than the framework's, so it is null
		// before the view exists.
		return mContext;
	}

	public abstract IRemotePlaybackServiceCallback getPlaybackCallback();
	
}
