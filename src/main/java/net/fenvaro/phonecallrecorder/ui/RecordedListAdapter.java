/*
 * Turns a call-record cursor into a RecyclerView list where each run of same-day recordings is
 * preceded by a date header row. Each new or requeried cursor is parsed by a background task into
 * a full list of header and item entries; the shown list starts as a copy of it and is replaced by
 * filter results. Cursor observers keep the list current: a content change requeries the cursor,
 * and the requery notification starts a fresh parse. Row photos come from the contacts provider,
 * optionally through a shared memory cache, and item clicks reach a listener with the clicked
 * entry.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenvaro.phonecallrecorder.cache.ImageCache;
import net.fenvaro.phonecallrecorder.cache.RecyclingBitmapDrawable;
import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.data.RecordedEntryFactory;
import net.fenvaro.phonecallrecorder.ui.widget.ExViewHolder;
import net.fenvaro.phonecallrecorder.utils.Utils;

public class RecordedListAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{
	private static final String TAG = "RecordedListAdapter";
	private LayoutInflater mInflater = null;
	/**
	 * The shown list, which filter results replace; mDataSet keeps every parsed header and item,
	 * and counting and binding read only this list.
	 */
	private ArrayList<RecordedEntry> mDataSetAlt = new ArrayList<RecordedEntry>();
	private ArrayList<RecordedEntry> mDataSet = new ArrayList<RecordedEntry>();
	private ImageCache mCache;
    private Bitmap photoDef;
	
	// 分类记录：头部key，item
	private final static int TYPE_HEADER = 1;
	/**
	 * The parse stores these values as each entry's display type, so getItemViewType hands them
	 * straight to RecyclerView.
	 */
	private final static int TYPE_ITEM = 2;
	// Context
	private Context mContext;
	private OnRecordedListItemClickListener mOnItemClickListener;
	// The Cursor for this Adapter.
	private Cursor mCursor;
    /**
     * False with no cursor or after invalidation; getDataItem then returns null and binding leaves
     * rows as they were.
     */
    protected boolean mDataValid;
    private int mRowIDColumn;
    protected ChangeObserver mChangeObserver;
    protected DataSetObserver mDataSetObserver;

	public RecordedListAdapter(Context context, Cursor c, ImageCache cache) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		boolean cursorPresent = (c != null);
		mDataValid = cursorPresent;
		mCursor = c;
		// The cursor must have an _id column, or getColumnIndexOrThrow throws.
		mRowIDColumn = cursorPresent ? c.getColumnIndexOrThrow(BaseColumns._ID) : -1;
		mChangeObserver = new ChangeObserver();
        mDataSetObserver = new MyDataSetObserver();

        // With a cursor, observers are registered and the first parse starts at once; without one
        // the list stays empty until swapCursor.
        if (cursorPresent) {
            if (mChangeObserver != null)
            	c.registerContentObserver(mChangeObserver);
            if (mDataSetObserver != null)
            	c.registerDataSetObserver(mDataSetObserver);
            parserDataAsync();
        }
		mCache = cache;
	}

	public RecordedListAdapter(Context context, Cursor c) {
		this(context, c, null);
	}
	
	@Override
	public int getItemCount() {
		return mDataSetAlt.size();
	}

	public RecordedEntry getDataItem(int dataPos) {
		// Returns null while the data is invalid, with no cursor, or for a position outside the
		// shown list.
		if (mDataValid && mCursor != null
				&& dataPos >= 0 && dataPos < mDataSetAlt.size()) {
			return mDataSetAlt.get(dataPos);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		RecordedEntry entry = mDataSetAlt.get(position);
    	return entry != null ? entry.getDisplayType() : super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RecordedEntry entry = getDataItem(position);
		// The view type comes from the holder, and a null entry from getDataItem skips binding
		// entirely.
		int viewType = holder.getItemViewType();
		if (TYPE_HEADER == viewType && entry != null) {
			((HeaderViewHolder) holder).mDate.setText(entry.getDateString());
			((HeaderViewHolder) holder).mDay.setText(entry.getDayString());
		} else if (TYPE_ITEM == viewType && entry != null) {
			// 是否通话中
        	Drawable drawable = ((ItemViewHolder)holder).mSubTitle.getCompoundDrawables()[0];
	        // The subtitle's first compound drawable gets level 0 when the entry reports isInCall
	        // and 1 otherwise.
	        if (entry.isInCall()) {
	        	drawable.setLevel(0);
	        } else  {
	        	drawable.setLevel(1);
	        }
	        if (mCache != null) {
	        	// A cache miss on the content id decodes the contact photo into a
	        	// RecyclingBitmapDrawable and stores it for later rows of that contact.
	        	BitmapDrawable bitmapDrawable = mCache.getBitmapFromMemCache(entry.getContentId());
	        	if (bitmapDrawable == null) {
	        		Log.d(TAG, "photo == null");
	        		InputStream inputStream = Utils.openContactsPhoto(mContext,
						entry.getContentId());
	        		if (inputStream != null) {
	        			BitmapDrawable photoDrawable = new RecyclingBitmapDrawable(mContext.getResources(), BitmapFactory.decodeStream(inputStream));
	        			try {
	        				inputStream.close();
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        			}
	        			mCache.addBitmapToCache(entry.getContentId(), photoDrawable);
	        			bitmapDrawable = photoDrawable;
	        		} else {
						bitmapDrawable = mCache.getBitmapFromMemCache(R.drawable.icon_head_portrait);
						// The cached default portrait is rebuilt when missing or when its bitmap
						// has been recycled, so a recycled bitmap is not handed to the view.
						if (bitmapDrawable == null || bitmapDrawable.getBitmap().isRecycled()) {
							BitmapDrawable photoDrawable = new RecyclingBitmapDrawable(mContext.getResources(), BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_head_portrait));
							mCache.addBitmapToCache(R.drawable.icon_head_portrait, photoDrawable);
							bitmapDrawable = photoDrawable;
	        			}
	        		}
	        	}
	        	((ItemViewHolder)holder).mIcon.setImageDrawable(bitmapDrawable);
			} else {
				InputStream inputStream = Utils.openContactsPhoto(mContext,
						entry.getContentId());
				if (inputStream != null) {
					((ItemViewHolder) holder).mIcon.setImageBitmap(BitmapFactory.decodeStream(inputStream));
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// Without a cache, one default bitmap is decoded and shared by all rows
					// without a photo.
					if (photoDef == null || photoDef.isRecycled()) {
						photoDef = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_head_portrait);
					}
					((ItemViewHolder) holder).mIcon.setImageBitmap(photoDef);
				}
			}
	        ((ItemViewHolder)holder).mTitle.setText(entry.getName());
			String displayName = entry.getDisplayName();
			// A missing contact name shows as the unknown string, so the subtitle reads that
			// string, a comma and the number.
			if (displayName == null) {
				displayName = mContext.getString(R.string.unknown);
			}
			((ItemViewHolder)holder).mSubTitle.setText(displayName + "," + entry.getNumber());
			((ItemViewHolder)holder).mDuration.setText(Utils.changeLongToTimeStr(entry.getDuration()));
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the mark
			// shows.
			if (entry.isFavorite()) {
				((ItemViewHolder)holder).mFavorite.setVisibility(View.VISIBLE);
			} else {
				((ItemViewHolder)holder).mFavorite.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		ExViewHolder holder = null;
		if (TYPE_HEADER == viewType) {
			View v = mInflater.inflate(R.layout.recorded_list_header, null);
			holder = new HeaderViewHolder(v);
		} else if (TYPE_ITEM == viewType) {
			View v = mInflater.inflate(R.layout.recorded_list_item, null);
			holder = new ItemViewHolder(v);
		}
		return holder;
	}

	/*
	 * ViewHolders
	 */
	private class ItemViewHolder extends ExViewHolder implements View.OnClickListener{
		// 标题、次标题(联系人和号码)、时长、头像、收藏与否
		private TextView mTitle;
		private TextView mSubTitle;
		private TextView mDuration;
		private ImageView mIcon;
		private ImageView mFavorite;

		public ItemViewHolder(View itemView) {
			super(itemView, true);
			mTitle = (TextView) itemView.findViewById(R.id.title);
			mSubTitle = (TextView) itemView.findViewById(R.id.subtitle);
			mDuration = (TextView) itemView.findViewById(R.id.duration);
			mIcon = (ImageView) itemView.findViewById(R.id.tag_icon);
			mFavorite = (ImageView) itemView.findViewById(R.id.favorite);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The entry and position come from the shown list, so after filtering the listener
			// gets the filtered entry and its filtered position.
			int itemPosition = getPosition();
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(v, mDataSetAlt.get(itemPosition),
						itemPosition);
			}
		}
	}

	public class HeaderViewHolder extends ExViewHolder implements
			View.OnClickListener {
		public TextView mDay;
		public TextView mDate;

		public HeaderViewHolder(View itemView) {
			super(itemView, false);
			mDay = (TextView) itemView.findViewById(R.id.day);
			mDate = (TextView) itemView.findViewById(R.id.date);
			itemView.setOnClickListener(this);
			itemView.setDrawingCacheEnabled(true);
		}

		@Override
		public void onClick(View v) {
			getPosition();
		}
	}

	/**
	 * Interface definition for a Listener for item in Recorded List.
	 */
	public interface OnRecordedListItemClickListener {
		public void onItemClick(View v, RecordedEntry entry, int position);
	}

	/**
	 * 数据过滤者
	 * @return 过滤器
	 */
	@Override
	public Filter getFilter() {
		return new RecordedFilter();
	}

	private class RecordedFilter extends Filter {
		/**
		 * 过滤数据
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Matching starts from the full parsed list, so each new constraint sees every
			// recording.
			if (mDataSet != null) {
				List<RecordedEntry> newValues = new ArrayList<RecordedEntry>();
				// An empty constraint restores the full list with headers; a non-empty one keeps
				// items only, so filtered results show no date headers.
				if (!TextUtils.isEmpty(constraint)) {
					for (RecordedEntry entry : mDataSet) {
						if (entry.getDisplayType() == TYPE_HEADER)
							continue;
						boolean isOk = false;
						String name = entry.getName();
						String displayName = entry.getDisplayName();
						String dateString = entry.getDateString();
						String number = entry.getNumber();
						// An item matches when the constraint occurs, case-sensitively, in its
						// name, contact name, date string or number; e.g. three digits match every
						// recording whose number contains them.
						if (name != null && name.contains(constraint)) {
							isOk = true;
						}
						if (displayName != null
								&& displayName.contains(constraint)) {
							isOk = true;
						}
						if (dateString != null
								&& dateString.contains(constraint)) {
							isOk = true;
						}
						if (number != null && number.contains(constraint)) {
							isOk = true;
						}
						if (isOk)
							newValues.add(entry);
					}
				} else {
					newValues.addAll(mDataSet);
				}
				results.count = newValues.size();
				results.values = newValues;
			} else {
				results.count = 0;
				results.values = null;
			}
			return results;
		}

		/**
		 * 将数据发表到视图
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// A null result leaves the shown list as it was.
			if (results.values != null) {
				mDataSetAlt = (ArrayList<RecordedEntry>) results.values;
				notifyDataSetChanged();
			}
		}

	}

	public void changeCursor(Cursor cursor) {
		// changeCursor closes the replaced cursor, while swapCursor returns it to the caller open.
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	public Cursor swapCursor(Cursor cursor) {
        // Passing the current cursor does nothing and returns null, so changeCursor never closes
        // the cursor in use.
        if (cursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        // Observers move from the old cursor to the new one so the replaced cursor's changes no
        // longer reach this adapter.
        if (oldCursor != null) {
        	if (mChangeObserver != null)
        		oldCursor.unregisterContentObserver(mChangeObserver);
        	if (mDataSetObserver != null)
        		oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        
        mCursor = cursor;
        if (cursor != null) {
            if (mChangeObserver != null)
            	cursor.registerContentObserver(mChangeObserver);
            if (mDataSetObserver != null)
            	cursor.registerDataSetObserver(mDataSetObserver);
            mRowIDColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            mDataValid = true;
            parserDataAsync();
        } else {
            // A null cursor is parsed too: the task finds no rows and replaces both lists with
            // empty ones, clearing the display.
            mRowIDColumn = -1;
            mDataValid = false;
            parserDataAsync();
        }
        return oldCursor;
    }
	
	private class LoaderTask extends AsyncTask<Cursor, Integer, RecordedEntry> {

		/** Built on the background thread; the adapter's lists take it only in onPostExecute. */
		private final ArrayList<RecordedEntry> mParsed = new ArrayList<RecordedEntry>();

		@Override
		protected RecordedEntry doInBackground(Cursor... params) {
			// Every run builds a new list from the first row. A cursor closed meanwhile gives the
			// rows read so far.
			int i = 0;
			Cursor c = params[0];
			if (c != null && !c.isClosed() && c.moveToFirst()) {
				do {
					// 获取数据库条目
					RecordedEntry entry = RecordedEntryFactory.create(c);
					// 加入头
					if (mParsed.size() == 0) {
						// The header is a clone of the first entry of its day, so it carries that
						// date for getDateString and getDayString.
						RecordedEntry h = entry.clone();
						h.setDisplayType(TYPE_HEADER);
						mParsed.add(h);
						publishProgress(i++);
					} else {
						// 获取最后一项
						RecordedEntry entryPresent = mParsed.get(mParsed
								.size() - 1);
						// 对比日期
						Date datePresent = new Date(entryPresent.getDate());
						Date dateNew = new Date(entry.getDate());
						// A header is added when year, month or day of month in local time differs
						// from the last entry added; rows dated the 5th, 5th and 4th give header,
						// item, item, header, item. Rows of one day share a header only when they
						// arrive together.
						int y = datePresent.getYear() != dateNew.getYear() ? 1
								: 0;
						int m = datePresent.getMonth() != dateNew.getMonth() ? 1
								: 0;
						int d = datePresent.getDate() != dateNew.getDate() ? 1
								: 0;
						int check = y | m | d;
						if (check != 0) {
							RecordedEntry h = entry.clone();
							h.setDisplayType(TYPE_HEADER);
							mParsed.add(h);
							publishProgress(i++);
						}
					}
					// 加入新元素
					entry.setDisplayType(TYPE_ITEM);
					mParsed.add(entry);
					publishProgress(i++);
					// Stops when the cursor has been closed while the loop was running, checked
					// before moveToNext, or when it is exhausted.
					if (c.isClosed() || !c.moveToNext())
						break;
				} while (true);
			}
			// The result is unused; the parsed list is handed over through mParsed.
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress values count the entries added, but nothing is shown from them.
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(RecordedEntry result) {
			// The lists change and the view is refreshed once, on the main thread, after the whole
			// cursor has been parsed.
			mDataSet = mParsed;
			mDataSetAlt = new ArrayList<RecordedEntry>(mParsed);
			notifyDataSetChanged();
		}
		
	}
	
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // The Handler delivers change callbacks on the looper of the thread that creates the
            // adapter.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reacts to change notifications the app itself sends.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }
    
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // mDataValid gates getDataItem, which returns null while the data is invalidated. A
            // requeried cursor is parsed again, so the lists follow it.
            mDataValid = true;
            notifyDataSetChanged();
            parserDataAsync();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            // The lists stay in place, but getDataItem returns null for every position until
            // onChanged.
            notifyDataSetChanged();
        }
    }
    
    /**
     * This is used to parser data asynchronous.
     */
    public void parserDataAsync() {
    	LoaderTask lt = new LoaderTask();
    	// Parses the current mCursor on the serial executor, so parses finish in the order they
    	// start and the newest cursor's rows are shown last.
    	lt.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mCursor);
    }
	
    public void setOnItemClickedListener(OnRecordedListItemClickListener l) {
    	this.mOnItemClickListener = l;
    }
    
    protected void onContentChanged() {
        // A successful requery fires the data set observer's onChanged, which reparses; requery's
        // return value then becomes the validity flag.
        if (mCursor != null && !mCursor.isClosed()) {
            Log.v("Cursor", "Auto requerying " + mCursor + " due to update");
            mDataValid = mCursor.requery();
        }
    }
}
