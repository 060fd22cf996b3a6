/*
 * Shows one recording in a dialog fragment and drives its playback through the host activity,
 * which must implement RecordedItemController. Taps on the play indicator, seek bar, favorite box
 * and the dial, edit and delete buttons call into that controller. The controller reports back
 * through updatePlaybackState, updateProgress, correctMaxProgress and onCompleted. The last three
 * post messages to mHandler, so their view updates run on the handler's thread. mCurrentState,
 * shared by the click handler and these callbacks, decides whether a tap plays or pauses, and all
 * of them need the views that onViewCreated looks up.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import net.fenvaro.phonecallrecorder.control.RecordedItemController;
import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.utils.PlaybackState;
import net.fenvaro.phonecallrecorder.utils.Utils;

public class RecordedPlaybackDialog extends DialogFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener{
	
	private static final String LOG_TAG = "RecordedPlaybackDialog";
	
	/**
	 * Message codes for mHandler; for the first two, arg1 carries milliseconds.
	 */
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_CORRECT_MAX_PROGRESS = 2;
	private static final int MSG_DO_ONCOMPLETED = 3;

	public static final String ARG_ENTRY = "entry";

	private Activity mActivity;

	private TextView mItemTitle;
	private TextView mItemSubTitle;
	private TextView mItemRecordedTime;
	private TextView mItemPlayTime;
	private ImageButton mPhoneBtn;
	private ImageButton mEditBtn;
	private ImageButton mDeleteBtn;
	private ImageView mPlayStateIndicator;
	private CheckBox mFavoriteIndicator;
	private SeekBar mSeekBar;
	private View mEmpty;
	
	private RecordedItemController mController;
	
	/**
	 * Formatted total length, shown alone or after the slash in the play time; correctMaxProgress
	 * can replace it.
	 */
	private String mDurationStr;
	
	// Playback state: PlaybackState.IDLE (completed), STARTED or PAUSED.
	private int mCurrentState;
	
	/**
	 * True only between onResume and onPause; guards changes to the play indicator.
	 */
	private boolean mIsOnResumed;

	/**
	 * Set by the private constructor, then read back from the arguments in onCreate.
	 */
	private RecordedEntry entry;

	/**
	 * Built without a looper, so messages run on the thread that created the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

				case MSG_UPDATE_PROGRESS: {
					int msec = msg.arg1;
					mSeekBar.setProgress(msec);

					// The label is the position text, a slash, then the total text, both formatted
					// by changeLongToTimeStr.
					String msecLabel = Utils.changeLongToTimeStr(msec) + "/" + mDurationStr;
					mItemPlayTime.setText(msecLabel);

					break;
				}

				case MSG_CORRECT_MAX_PROGRESS: {
					int maxMsec = msg.arg1;
					mSeekBar.setMax(maxMsec);
					// Later progress labels use the corrected length. Until the next progress
					// message, the label shows only the length.
					mDurationStr = Utils.changeLongToTimeStr(maxMsec);
					mItemPlayTime.setText(Utils.changeLongToTimeStr(maxMsec));

					break;
				}

				case MSG_DO_ONCOMPLETED: {
					// Views are touched only while resumed, but the state still returns to IDLE so
					// the next tap plays again.
					if (mIsOnResumed) {
						mPlayStateIndicator.setImageLevel(0);
						mItemPlayTime.setText(mDurationStr);
					}

					mCurrentState = PlaybackState.IDLE;
					break;
				}

			}
		}
	};
	
	/**
	 * For the framework, which makes the dialog again when it restores it; onCreate reads the entry
	 * back from the arguments.
	 */
	public RecordedPlaybackDialog() {
	}

	/**
	 * Create through newInstance. The entry is also kept in the arguments, so a restored dialog
	 * has it.
	 */
	private RecordedPlaybackDialog(RecordedEntry entry) {
		this.entry = entry;
		Bundle args = new Bundle();
		args.putParcelable(ARG_ENTRY, entry);
		setArguments(args);
	}
	
	public static RecordedPlaybackDialog newInstance(RecordedEntry entry) {
		return new RecordedPlaybackDialog(entry);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		
		try {
			mController = (RecordedItemController) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the interface the host must implement.
			throw new ClassCastException("Must implements RecordedItemController in attach activity.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading the entry from the arguments covers both a new dialog and one the framework
		// rebuilt with the public constructor.
		entry = getArguments().getParcelable(ARG_ENTRY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view itself.
		View v = inflater.inflate(R.layout.fragment_playback, container, false);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consumes clicks so they don't reach the views below.
			}
		});
		return v;
	}
	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mItemTitle = (TextView) view.findViewById(R.id.item_title);
		mItemSubTitle = (TextView) view.findViewById(R.id.item_subtitle);
		mItemRecordedTime = (TextView) view.findViewById(R.id.recorded_time);
		mItemPlayTime = (TextView) view.findViewById(R.id.playing_duration);
		mPhoneBtn = (ImageButton) view.findViewById(R.id.phone);
		mEditBtn = (ImageButton) view.findViewById(R.id.edit);
		mDeleteBtn = (ImageButton) view.findViewById(R.id.delete);
		mPlayStateIndicator = (ImageView) view.findViewById(R.id.playback_indicator);
		mFavoriteIndicator = (CheckBox) view.findViewById(R.id.favorite_indicator);
		mSeekBar = (SeekBar)view.findViewById(R.id.playback_progress);
		
		mItemTitle.setText(entry.getName());
		
		String displayName = entry.getDisplayName();
		// A null display name shows the unknown label instead of the text null.
		if (displayName == null) {
			displayName = mActivity.getString(R.string.unknown);
		}
		mItemSubTitle.setText(displayName + "  " + entry.getNumber());
		mItemRecordedTime.setText(entry.getDateString());
		
		mDurationStr = Utils.changeLongToTimeStr(entry.getDuration());
		mItemPlayTime.setText(mDurationStr);
		
		// Index 0 of getCompoundDrawables is the left drawable, so the layout must give the
		// subtitle one. As in the list rows, level 0 means isInCall and level 1 anything else.
		Drawable d =mItemSubTitle.getCompoundDrawables()[0];
		if (entry.isInCall()) {
			d.setLevel(0);
		}else{
			d.setLevel(1);
		}
		// The box is set before its listener is attached below, so this initial value never calls
		// favorite.
		if (entry.isFavorite()) {
			mFavoriteIndicator.setChecked(true);
		}else{
			mFavoriteIndicator.setChecked(false);
		}
		
		// The range is the entry's duration cast to int, in the same units as the msec progress.
		// correctMaxProgress can replace it.
		mSeekBar.setMax((int) entry.getDuration());
		mSeekBar.setOnSeekBarChangeListener(this);
		mPlayStateIndicator.setOnClickListener(this);
		mFavoriteIndicator.setOnCheckedChangeListener(this);
		mDeleteBtn.setOnClickListener(this);
		mEditBtn.setOnClickListener(this);
		mPhoneBtn.setOnClickListener(this);

		// Starting IDLE makes the first tap on the indicator call play.
		mCurrentState = PlaybackState.IDLE;

		// Tapping the empty area closes the playback dialog.
		mEmpty = view.findViewById(R.id.empty);
		mEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.closePlaybackDialog();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsOnResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsOnResumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Playback stops when the dialog is destroyed. The null check covers a dialog that was
		// never attached.
		if (null != mController) {
			mController.stop();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.playback_indicator == id){
			// IDLE and PAUSED start playback, and STARTED pauses it. Any other value leaves the tap
			// unhandled.
			if (mCurrentState == PlaybackState.IDLE ||
					mCurrentState == PlaybackState.PAUSED){
				if (null != mController) {
					// The indicator and state change only once the controller reports back through
					// updatePlaybackState.
					mController.play();
				}
			}else if (mCurrentState == PlaybackState.STARTED) {
				if (null != mController) {
					mController.pause();
				}
			}
		} else if (R.id.phone == id){
			actionPhoneCall(entry.getNumber());
		} else if (R.id.edit == id){
			editName();
		} else if (R.id.delete == id){
			deleteAlert();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mFavoriteIndicator && mController != null) {
			// Fires on user taps, and on any change made after the listener is set. It passes the
			// entry id and the new value.
			mController.favorite(entry.getId(), isChecked);
		}
	}
	
	/**
	 * STARTED means playing; any other value is stored as PAUSED. It sets views directly, so
	 * it must run on the main thread.
	 */
	public void updatePlaybackState(RecordedEntry entry, int state){
		// Level 1 is shown while STARTED and level 0 otherwise, the same level MSG_DO_ONCOMPLETED
		// sets.
		if (PlaybackState.STARTED == state) {
			if (mIsOnResumed) {
				mPlayStateIndicator.setImageLevel(1);
			}

			mCurrentState = PlaybackState.STARTED;
		}else {
			if (mIsOnResumed) {
				mPlayStateIndicator.setImageLevel(0);
			}

			mCurrentState = PlaybackState.PAUSED;
		}
	}
	
	public void correctMaxProgress(int maxMsec) {
		// Posting through mHandler lets callers on other threads change the seek bar and labels.
		mHandler.obtainMessage(MSG_CORRECT_MAX_PROGRESS, maxMsec, 0).sendToTarget();
	}
	
	public void updateProgress(int msec){
		// Each call posts one message, with the position in milliseconds in arg1.
		mHandler.obtainMessage(MSG_UPDATE_PROGRESS, msec, 0).sendToTarget();
	}


	public void onCompleted() {
		// This is queued behind any progress messages already posted, so its label replaces the
		// last progress text.
		mHandler.obtainMessage(MSG_DO_ONCOMPLETED).sendToTarget();
	}
	
	private void actionPhoneCall(String number){
		// ACTION_DIAL only opens the dialer with the number filled in and places no call. NEW_TASK
		// lets it start in its own task.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	
	
	private void editName(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		View customView = mActivity.getLayoutInflater().inflate(R.layout.dialog_change_name, null);
		final EditText editText = (EditText) customView.findViewById(R.id.edit_change_name);
		// The field starts from the shown title, with the cursor placed at its end.
		editText.setText(mItemTitle.getText());
		editText.setSelection(mItemTitle.getText().length());

		builder.setView(customView)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   String name = editText.getText().toString();
					   // An empty name is ignored. Otherwise the controller stores it and the
					   // title updates at once.
					   if (null != name && !"".equals(name)) {
						   mController.changeItemName(entry.getId(), name);
						   mItemTitle.setText(name);
					   }
				   }
			   });
		// A null listener makes cancel only dismiss the box.
		builder.setNegativeButton(net.fenvaro.promotionsdk.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	private void deleteAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.alert_delete_item);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Runs only after the user confirms; the entry itself goes to the controller.
				mController.deleteItem(entry);
			}
		});
		builder.setNegativeButton(net.fenvaro.promotionsdk.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress from MSG_UPDATE_PROGRESS also fires this callback, with fromUser false. The
		// check keeps those calls from seeking back to the reported position.
		if (fromUser) {
			mController.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
