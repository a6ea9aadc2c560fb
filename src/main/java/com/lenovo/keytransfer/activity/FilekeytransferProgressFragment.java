/*
 * Shows per-category progress for a file copy job and lets the user drop single categories or
 * leave the screen. onCreateView inflates the layout and calls initViews, which wires the buttons,
 * builds one ProgressHolder per category, creates updateHandler and then starts a FileCopyTask on
 * a ProgressWorkerThread that reports through that handler. Bundle keys in each message choose the
 * action: "update_value" sets a category's percentage, "update_over" marks the whole transfer
 * finished, and "update_filetype_state" hides a category and cancels it in the task. The finished
 * flag decides what the back image and the bottom button do, and destroyed makes the handler
 * ignore messages once onDestroy has cancelled the task.
 */
package com.lenovo.keytransfer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.AlertDialogHelper;
import com.lenovo.common.ui.SimpleProgressDialog;
import com.lenovo.common.ui.SimpleProgressDialog.CancelListener;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.ProgressWorkerThread;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.FileCopyTask;
import com.lenovo.keytransfer.ScanConstants;
import com.lenovo.keytransfer.ScanResult;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class FilekeytransferProgressFragment extends Fragment {
	public Activity activity;
	private View rootView;
	private ImageView backImage = null;
	private TextView titleView = null;
	private TextView tipView;
	private Button scanButton = null;
	private ProgressDialog progressDialog = null;
	private ScanResult transferManager = null;
	private boolean finished = false;
	private FileCopyTask transferTask = null;
	private Handler updateHandler;
	private boolean destroyed = false;

	/**
	 * Tapping a category's state icon does not touch the views directly; it posts an
	 * "update_filetype_state" message carrying the icon's Integer tag, so a user cancel runs
	 * through the same handler path as task messages.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (updateHandler != null) {
				int pos = (Integer) v.getTag();
				Bundle localBundle = new Bundle();
				localBundle.putString("update_filetype_state", Integer.toString(pos));
				Message localMessage = updateHandler.obtainMessage();
				localMessage.setData(localBundle);
				updateHandler.sendMessage(localMessage);
			}
		}
	};

	
	/**
	 * Only finishes the activity; the running task is cancelled later, in onDestroy.
	 */
	private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	};
	
	/**
	 * Cancels only the first worker in workers; an empty list does nothing.
	 */
	CancelListener workerCallback = new CancelListener() {

		@Override
		public void onCancel() {
		    if (workers != null && workers.size() > 0) {
				ProgressWorker progressWorker = workers.get(0);
				if (progressWorker != null) {
					progressWorker.cancel();
				}
			}
		}
	};


	/**
	 * View references for one category row; index equals the slot in progressHolders and the tag
	 * on stateImage, and done, once true, makes updateProgress skip the row for good.
	 */
	public final class ProgressHolder {
		public int index;
		public LinearLayout layout;
		public TextView recordView;
		public ProgressBar progressBar;
		public ImageView stateImage;
		public boolean done;
	}

	private ProgressHolder[] progressHolders;

	private List<ProgressWorker> workers = new ArrayList<ProgressWorker>();
	private SimpleProgressDialog callback;
	
	private AlertDialogHelper dialog;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("FileBrowser", "FilekeytransferProgressFragment onCreate ");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.filekeytransferprogress_fragment, null);
		initViews();
		return rootView;
	}

	private void initViews() {

		StorageUtils.setupWindow(activity, rootView, false);
		backImage = (ImageView) rootView.findViewById(R.id.actionbarBackImage);
		titleView = (TextView) rootView.findViewById(R.id.title);
		tipView = (TextView) rootView.findViewById(R.id.viewTip);
		// Shows the destination as two resource strings joined by "/" with "/FileBrowser"
		// appended.
		String tipStr = getString(R.string.File_KeytransferDestTip) + "/" + getString(R.string.File_ExternelMMC) + "/FileBrowser";
		tipView.setText(tipStr);
		scanButton = (Button) rootView.findViewById(R.id.scan_button);
		scanButton.setTextColor(getResources().getColor(R.color.clean_btn_color_pre));
		titleView.setText(R.string.file_keytransfer);
		backImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!confirmExit()) {
					activity.finish();
				}
			}
		});
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (finished) {
					activity.finish();
				}
			}
		});

		transferManager = ScanResult.getInstance();

		// The holders must exist before updateButtonState and before any handler message reaches
		// updateProgress.
		initProgressHolders();
		updateButtonState();

		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message paramMessage) {
				// Defaults to category 0, so a progress message without "update_filetype_progress"
				// updates the first row.
				int type = 0;
				Bundle localBundle = paramMessage.getData();
				if (!destroyed) {
					String str = localBundle.getString("update_value");
					if (str != null) {
						// Integer.parseInt throws NumberFormatException on text that is not a
						// number.
						int percent = Integer.parseInt(str);
						str = localBundle.getString("update_filetype_progress");
						if (!TextUtils.isEmpty(str)) {
							type = Integer.parseInt(str);
						}
						updateProgress(type, percent, false);
					}  else if (localBundle.getString("update_over") != null) {
						Log.v("FileBrowser", "handleMessage UPDATE_OVER");
						if (callback != null)
							callback.dismissDialog(false);
						finished = true;
						updateProgress(0, 0, true);
						updateButtonState();
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} else {
						// Example: tapping the music icon (tag 1) gives type 1, which hides row 1,
						// marks it done and calls cancelTask.cancelType(1) on the copy task.
						str = localBundle.getString("update_filetype_state");
						if (str != null) {
							Log.v("FileBrowser", "handleMessage UPDATE_FILETYPE_STATE");
							type = Integer.parseInt(str);
							updateProgress(type, 0, true);
							if (transferTask != null)
								transferTask.cancelType(type);
						} 
					}
				}
			}
		};

		// Must run after updateHandler is assigned, otherwise the task would receive a null
		// handler.
		startWorker();

	}
	
	/**
	 * Creates and starts the task only once; later calls do nothing while transferTask is set.
	 */
	public void startWorker() {
		if (transferTask == null) {
			transferTask = new FileCopyTask();
			transferTask.setHandler(updateHandler);
			new ProgressWorkerThread(activity, transferTask).start();
		}
		
	}

	/**
	 * Walks every row not marked done. When finished, each such row gets 100% and the success
	 * icon, and type and percent are ignored. Otherwise only the row whose index equals type
	 * changes: mState true hides it and marks it done, mState false shows the percentage. Example:
	 * type 2, percent 45 sets the video bar to 45 and the text to "45%". A type outside the array
	 * matches no row.
	 */
	private void updateProgress(int type, int percent, boolean mState) {
		ProgressHolder holder;
		for (int i = 0; i < progressHolders.length; i++) {
			holder = progressHolders[i];
			if (holder.done)
				continue;
			if (finished) {
				holder.stateImage.setClickable(false);
				holder.progressBar.setProgress(100);
				holder.recordView.setText("100%");
				holder.stateImage.setImageResource(R.drawable.keytransfer_success_icon);
			} else if (type == i) {
				if (mState) {
					holder.done = true;
					holder.layout.setVisibility(View.GONE);
				} else {
					holder.progressBar.setProgress(percent);
					holder.recordView.setText(percent + "%");
					// At 100% the icon turns to success and stops taking clicks, so a completed
					// category can no longer be cancelled.
					if (percent >= 100) {
						holder.stateImage.setImageResource(R.drawable.keytransfer_success_icon);
						holder.stateImage.setClickable(false);
					}
				}
			}
		}

	}

	private void initProgressHolders() {
		// Exactly four slots are filled below, so this relies on categoryNameResIds having four
		// entries; updateProgress reads every slot.
		progressHolders = new ProgressHolder[ScanConstants.categoryNameResIds.length];

		int i = 0;
		// Image
		progressHolders[i] = new ProgressHolder();
		progressHolders[i].index = i;
		progressHolders[i].layout = (LinearLayout) rootView.findViewById(R.id.kfp_image_linearLayout);
		progressHolders[i].progressBar = (ProgressBar) rootView.findViewById(R.id.kfp_image_progress);
		progressHolders[i].progressBar.setProgress(0);
		progressHolders[i].recordView = (TextView) rootView.findViewById(R.id.kfp_image_progress_record);
		progressHolders[i].stateImage = (ImageView) rootView.findViewById(R.id.kfp_image_StateImage);
		// This tag is the category index that itemClickListener reads back.
		progressHolders[i].stateImage.setTag(i);
		progressHolders[i].done = false;
		progressHolders[i].stateImage.setOnClickListener(itemClickListener);

		// Music
		i++;
		progressHolders[i] = new ProgressHolder();
		progressHolders[i].index = i;
		progressHolders[i].layout = (LinearLayout) rootView.findViewById(R.id.kfp_music_linearLayout);
		progressHolders[i].progressBar = (ProgressBar) rootView.findViewById(R.id.kfp_music_progress);
		progressHolders[i].progressBar.setMax(100);
		progressHolders[i].progressBar.setProgress(0);
		progressHolders[i].recordView = (TextView) rootView.findViewById(R.id.kfp_music_progress_record);
		progressHolders[i].stateImage = (ImageView) rootView.findViewById(R.id.kfp_music_StateImage);
		progressHolders[i].done = false;
		progressHolders[i].stateImage.setOnClickListener(itemClickListener);
		progressHolders[i].stateImage.setTag(i);

		// videos
		i++;
		progressHolders[i] = new ProgressHolder();
		progressHolders[i].index = i;
		progressHolders[i].layout = (LinearLayout) rootView.findViewById(R.id.kfp_video_linearLayout);
		progressHolders[i].progressBar = (ProgressBar) rootView.findViewById(R.id.kfp_video_progress);
		progressHolders[i].progressBar.setProgress(0);
		progressHolders[i].recordView = (TextView) rootView.findViewById(R.id.kfp_video_progress_record);
		progressHolders[i].stateImage = (ImageView) rootView.findViewById(R.id.kfp_video_StateImage);
		progressHolders[i].done = false;
		progressHolders[i].stateImage.setOnClickListener(itemClickListener);
		progressHolders[i].stateImage.setTag(i);

		// other
		i++;
		progressHolders[i] = new ProgressHolder();
		progressHolders[i].index = i;
		progressHolders[i].layout = (LinearLayout) rootView.findViewById(R.id.kfp_other_linearLayout);
		progressHolders[i].progressBar = (ProgressBar) rootView.findViewById(R.id.kfp_other_progress);
		progressHolders[i].progressBar.setProgress(0);
		progressHolders[i].recordView = (TextView) rootView.findViewById(R.id.kfp_other_progress_record);
		progressHolders[i].stateImage = (ImageView) rootView.findViewById(R.id.kfp_other_StateImage);
		progressHolders[i].done = false;
		progressHolders[i].stateImage.setOnClickListener(itemClickListener);
		progressHolders[i].stateImage.setTag(i);

		i++;
	}

	/**
	 * While the transfer runs the button is disabled and labelled as transferring; once finished
	 * it is enabled, and its click listener then finishes the activity.
	 */
	public void updateButtonState() {
		if (scanButton != null) {
			if (!finished) {
				scanButton.setText(R.string.File_keytransfering);
				scanButton.setBackgroundResource(R.drawable.clean_btn_white_color_dis);
				scanButton.setTextColor(getResources().getColor(R.color.clean_btn_white_dis_color));
				scanButton.setEnabled(false);
			} else {
				scanButton.setText(R.string.File_keytransferFinish);
				scanButton.setTextColor(getResources().getColor(R.color.clean_btn_color_pre));
				scanButton.setEnabled(true);
			}
		}
	}

	/**
	 * Builds a stop/continue confirmation whose positive button finishes the activity; an
	 * analytics event is tracked only when AppState.trackingEnabled is set.
	 */
	private void showExitDialog() {
		int titleId;
		int messageId;
		int positiveId;
		int negativeId;

		positiveId = R.string.File_Stop;

		negativeId = R.string.File_Continue;

		titleId = R.string.File_keytransferaskTitle;
		messageId = R.string.File_KeytransferFinishAsk;

	
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().trackEvent("KeyTransferActivity", "StartKeyTransfer", null, 0);
		}

		// Dismisses any earlier dialog so repeated back taps do not stack dialogs.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new AlertDialogHelper(activity);
		dialog.setTextResources(titleId, messageId, positiveId, negativeId);
		dialog.setButtonListeners(exitListener, null);
	    dialog.show();
	}

	/**
	 * Returns true when the transfer is still running and the dialog was shown, so the caller must
	 * not finish itself; returns false once finished.
	 */
	public boolean confirmExit() {
		if (!finished) {
			showExitDialog();
			return true;
		}
		return false;
	}

@Override
public void onDestroy() {
	Log.v("FileBrowser", "FilekeytransferProgressFragment onDestroy ");
	// Set before cancelling so messages already queued on updateHandler are ignored rather than
	// touching the views of a destroyed fragment.
	destroyed = true;
	if (transferTask != null)
		transferTask.cancel();
	super.onDestroy();
	}

}
