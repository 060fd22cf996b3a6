/*
 * Lists a supplied set of contacts in a vertical RecyclerView that the search text filters.
 * onAttach fetches the shared ImageCache when the host is an AppCompatActivity, onViewCreated
 * builds a ContactsListAdapter from the list, that cache and this fragment as the adapter's
 * assistant, and each change of query text becomes the list's filter text. The concrete sections
 * supply the assistant's switch binding and toggling, each reading and writing its own filter
 * column.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tools.phone.automatic.callrecorder.R;

import java.util.List;

import net.fenvaro.phonecallrecorder.cache.ImageCache;
import net.fenvaro.phonecallrecorder.data.ContactsEntry;
import net.fenvaro.phonecallrecorder.ui.widget.ExRecyclerView;

public abstract class BaseContactsFilterSection extends SearchableFragment implements ContactsListAdapter.ContactsListAdapterAssistant{
	
	private ExRecyclerView mListView;
	private ContactsListAdapter mAdapter;
	private List<ContactsEntry> mDataSet;
	private Context mContext;
	private ImageCache mImageCache;
	
	/**
	 * The list is kept by reference and given to the adapter as is; the no-argument subclass
	 * constructors pass null.
	 */
	public BaseContactsFilterSection(List<ContactsEntry> dataSet) {
		mDataSet = dataSet;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		if (activity instanceof AppCompatActivity) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
			// For any other host mImageCache stays null and the adapter receives null.
			mImageCache = ImageCache.getInstance(((AppCompatActivity) activity).getSupportFragmentManager(), cacheParams);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.section_contacts_filters_section, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ExRecyclerView) view.findViewById(R.id.listView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
		mListView.setTextFilterEnabled(true);
		
		mAdapter = new ContactsListAdapter(mDataSet, this, mImageCache);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		mListView.setFilterText(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves a submitted query to the search view's default handling.
		return false;
	}

}
