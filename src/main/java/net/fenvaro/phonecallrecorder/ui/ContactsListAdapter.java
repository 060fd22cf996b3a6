/*
 * Feeds a RecyclerView of contact rows, each with a name, number, photo and a switch whose state
 * an assistant both sets and receives. The first holder creation captures the context and
 * inflater, and binding then uses them for photos and resources. Photos come from the contacts
 * provider, optionally through a shared memory cache, with a default portrait for contacts without
 * one. ContactsFilter reads the full list from this adapter and hands back the subset to show.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.fenvaro.phonecallrecorder.LauncherActivity;
import net.fenvaro.phonecallrecorder.cache.ImageCache;
import net.fenvaro.phonecallrecorder.data.ContactsEntry;
import net.fenvaro.phonecallrecorder.ui.widget.ContactsFilter;
import net.fenvaro.phonecallrecorder.ui.widget.ExViewHolder;
import net.fenvaro.phonecallrecorder.utils.Utils;

/**
 * Adapter for the contact list, where each row has a switch. mBaseDataSet keeps the full list and
 * mDataSet is the list currently shown. The filter replaces mDataSet through updateFilterDataSet.
 */
public class ContactsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements Filterable, ContactsFilter.ContactsFilterClient{
	private static final String TAG = ContactsListAdapter.class.getSimpleName();
	private LayoutInflater mInflater = null;
	private Context mContext;
	private List<ContactsEntry> mBaseDataSet;
	private List<ContactsEntry> mDataSet;
	private ContactsListAdapterAssistant mAssistant; 
    private ImageCache mImageCache = null;
    private Bitmap photoDef;
	

	/**
	 * Both lists start as the same object, so every contact shows until a filter result arrives. A
	 * null cache means photos are decoded on every bind.
	 */
	public ContactsListAdapter(List<ContactsEntry> data, ContactsListAdapterAssistant assistant, ImageCache cache) {
		super();
		mBaseDataSet = data;
		mDataSet = mBaseDataSet;
		mAssistant = assistant;
		mImageCache = cache;
	}
	
	public ContactsListAdapter(List<ContactsEntry> data, ContactsListAdapterAssistant assistant) {
		this(data, assistant, null);
	}
	
	@Override
	public int getItemCount() {
		return mDataSet != null ? mDataSet.size() : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ItemViewHolder) {
			// The holder's own position indexes the shown list, so the row matches the current
			// filtered data.
			final int realPosition = holder.getPosition();
			ContactsEntry entry = mDataSet.get(realPosition);
			((ItemViewHolder) holder).mContactsName.setText(entry.getDisplayName());
			((ItemViewHolder) holder).mPhoneNumber.setText(entry.getPhoneNumber());
			if (mImageCache != null) {
				// A cache miss on the content id opens the contact photo stream, decodes it,
				// closes the stream and stores the drawable, so later binds of that contact skip
				// the decode.
				BitmapDrawable bitmapDrawable = mImageCache.getBitmapFromMemCache(entry.getContentId());
				if (bitmapDrawable == null) {
					InputStream inputStream = Utils.openContactsPhoto(mContext, entry.getContentId());
					if (inputStream != null) {
						BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeStream(inputStream));
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mImageCache.addBitmapToCache(entry.getContentId(), drawable);
						bitmapDrawable = drawable;
					} else {
						// A contact without a photo gets the default portrait, cached under its
						// drawable resource id so it is decoded once.
						bitmapDrawable = mImageCache.getBitmapFromMemCache(R.drawable.icon_head_portrait);
						if (bitmapDrawable == null) {
							BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_head_portrait));
							mImageCache.addBitmapToCache(R.drawable.icon_head_portrait, drawable);
							bitmapDrawable = drawable;
						}
					}
				}
				((ItemViewHolder) holder).mPhoto.setImageDrawable(bitmapDrawable);
			} else {
				InputStream inputStream = Utils.openContactsPhoto(mContext, entry.getContentId());
				if (inputStream != null) {
					((ItemViewHolder) holder).mPhoto.setImageBitmap(BitmapFactory.decodeStream(inputStream));
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					 // Without a cache, one default bitmap is shared by all photo-less rows and
					 // decoded again only if never made or recycled.
					 if (photoDef == null || photoDef.isRecycled()) {
						 photoDef = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_head_portrait);
					 }
					((ItemViewHolder) holder).mPhoto.setImageBitmap(photoDef);
				}
			}
			// If the assistant changes the checked state here, the holder's checked listener fires
			// and reports it back through onSwitchToggle.
			if (mAssistant != null) {
				mAssistant.onExtraBindSwitch(((ItemViewHolder) holder).mSwitch, entry);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// Binding relies on mContext set here; RecyclerView always creates a holder before binding
		// it.
		if (mInflater == null) {
			mContext = parent.getContext();
			mInflater = LayoutInflater.from(mContext);
		}
		View view = mInflater.inflate(R.layout.section_contacts_list_item, null);
		return new ItemViewHolder(view);
	}
	
	private class ItemViewHolder extends ExViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private TextView mContactsName;
		private TextView mPhoneNumber;
		private ImageView mPhoto;
		private SwitchCompat mSwitch;

		public ItemViewHolder(View itemView) {
			super(itemView, true);
			mContactsName = (TextView) itemView.findViewById(R.id.contacts_name);
			mPhoneNumber = (TextView) itemView.findViewById(R.id.phone_number);
			mPhoto = (ImageView) itemView.findViewById(R.id.photo);
			mSwitch = (SwitchCompat) itemView.findViewById(R.id.switch_filter);
			itemView.setOnClickListener(this);
			mSwitch.setOnClickListener(this);
			mSwitch.setOnCheckedChangeListener(this);
		}

		@Override
		public void onClick(View v) {
			// A row click toggles the switch, which fires onCheckedChanged; a click on the switch
			// itself asks the host for an interstitial, so mContext must be a LauncherActivity.
			if (v == itemView) {
				mSwitch.toggle();
			} else {
				((LauncherActivity) mContext).showInterstitial();
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mAssistant != null) {
				// The entry is taken from the shown list, so a toggle after filtering reports the
				// filtered entry.
				final int realPosition = getPosition();
				final ContactsEntry entry = mDataSet.get(realPosition);
				mAssistant.onSwitchToggle(buttonView.getContext(), entry, mSwitch.isChecked());
			}
		}
	}

	@Override
	public Filter getFilter() {
		// A new filter is made on each call. It filters getBaseDataSet and hands the result back
		// through updateFilterDataSet.
		return new ContactsFilter(this);
	}
	
	public interface ContactsListAdapterAssistant {
		public void onExtraBindSwitch(SwitchCompat switchBtn, ContactsEntry entry);
		public void onSwitchToggle(Context context, ContactsEntry entry, boolean checked);
	}

	@Override
	public List<ContactsEntry> getBaseDataSet() {
		return mBaseDataSet;
	}

	@Override
	public void updateFilterDataSet(List<ContactsEntry> filtered) {
		// The full list is kept, so the next filter still starts from every contact; all rows are
		// redrawn since any position may shift.
		mDataSet = filtered;
		notifyDataSetChanged();
	}
}
