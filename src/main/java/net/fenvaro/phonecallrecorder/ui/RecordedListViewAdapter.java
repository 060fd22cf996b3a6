/*
 * Binds rows of a recordings cursor to list item views. newView inflates the item layout once and
 * stores an ItemViewHolder in the view's tag. bindView reuses that holder to fill the views from a
 * RecordedEntry that RecordedEntryFactory builds from the cursor's current row. getItem moves the
 * adapter's cursor to a position and builds the entry the same way, returning null when the
 * position is past the end or the move fails.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.data.RecordedEntryFactory;
import net.fenvaro.phonecallrecorder.utils.Utils;

@Deprecated
public class RecordedListViewAdapter extends CursorAdapter{
	
	
	private LayoutInflater mInflater = null;
	
	public RecordedListViewAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public RecordedListViewAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public RecordedEntry getItem(int position) {
		Cursor cursor = getCursor();
		RecordedEntry entry = null;
		// The count check returns null for a position past the end; with 5 rows, position 5 gives
		// null. A successful call also leaves the shared cursor moved to that position.
		if (cursor.getCount()>position) {
			if (cursor.moveToPosition(position)) {
				entry = RecordedEntryFactory.create(cursor);
			}
		}
		return entry;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The adapter has already placed the cursor on this view's row. The holder cast relies on
		// newView having set the tag.
		RecordedEntry itemEntry = RecordedEntryFactory.create(cursor);
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		// The icon's drawable picks its image by level: 0 when isInCall is true, 1 otherwise.
		if (itemEntry.isInCall()) {
			holder.mIcon.setImageLevel(0);
		}else{
			holder.mIcon.setImageLevel(1);
		}
		holder.mTitle.setText(itemEntry.getName());
		holder.mSubTitle.setText(itemEntry.getDisplayName()+","+itemEntry.getNumber());
		holder.mDuration.setText(Utils.changeLongToTimeStr(itemEntry.getDuration()));
		if (itemEntry.isFavorite()) {
			holder.mFavorite.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the row's layout the same with or without the mark.
			holder.mFavorite.setVisibility(View.INVISIBLE);
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.recorded_list_item, null);
		ItemViewHolder holder = new ItemViewHolder(v);
		v.setTag(holder);
		return v;
	}
	
	/**
	 * Keeps the item's child views after one lookup in newView, so each later bind skips
	 * findViewById.
	 */
	private class ItemViewHolder{
		private ImageView mIcon;
		private TextView mTitle;
		private TextView mSubTitle;
		private TextView mDuration;
		private ImageView mFavorite;
		
		private ItemViewHolder(View container){
			// The item layout's title uses the library id "title", which the app's R also holds.
			mTitle = (TextView) container.findViewById(R.id.title);
			mSubTitle = (TextView) container.findViewById(R.id.subtitle);
			mDuration = (TextView) container.findViewById(R.id.duration);
			mIcon = (ImageView) container.findViewById(R.id.tag_icon);
			mFavorite = (ImageView) container.findViewById(R.id.favorite);
		}
		
	}

}
