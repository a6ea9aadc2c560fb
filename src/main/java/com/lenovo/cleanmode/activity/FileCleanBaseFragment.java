/*
 * Drives the shared layout of a file-cleaning screen, which holds a tip line, a list with an empty
 * view and a scan/clean button, and keeps its controls in step with the global
 * FileCleaner.currentState. onAttach needs the host activity to implement CleanStateListener, and
 * updateSelectAllButton casts it to FileCleanMainActivity. initViews builds the last-clean tip and
 * sets the button states. updateCleanButton and updateSelectAllButton read the counters
 * foundCount, selectedCount and allCount to pick labels and enablement. startClean wraps
 * fileItems, handler and callback in a CleanTask that runs on a ProgressWorkerThread behind a
 * non-cancelable progress dialog. These three fields are not assigned in this class.
 */
package com.lenovo.cleanmode.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.CleanModeManager;
import com.lenovo.cleanmode.CleanTask;
import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.cleanmode.FileItem;
import com.lenovo.common.ui.AlertDialogHelper;
import com.lenovo.common.ui.ListViewEx;
import com.lenovo.common.ui.SimpleProgressDialog;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.ProgressWorkerThread;

import java.util.List;

public abstract class FileCleanBaseFragment extends Fragment implements OnScrollListener {

	// Visual Components
	protected View rootView;
	protected Activity activity;

	protected TextView emptyView = null;
	protected TextView tipView;
	protected ListViewEx listView;
	protected CleanListAdapter fileAdapter = null;
	private ForegroundColorSpan preColorSpan = null;
	private ForegroundColorSpan posColorSpan = null;
	protected Button scanButton;
	protected SimpleProgressDialog loadingDialog;
	protected AlertDialogHelper listAdapter;

	protected CleanModeManager cleanManager = null;
	protected CleanTask cleanTask = null;
	protected Handler handler;

	protected List<FileItem> fileItems = null;
	protected boolean cleaning = false;

	protected String country = null;
	protected boolean chineseLocale = false;

	protected int allCount = 0;
	protected int selectedCount = 0;
	/**
	 * foundCount and cachedCount start at -1; updateCleanButton treats any foundCount <= 0 as
	 * nothing found, so an unscanned -1 disables the button just as 0 does.
	 */
	protected int cachedCount = -1;
	protected int foundCount = -1;
	protected long totalSize;

	protected boolean paused = false;
	protected boolean detached = false;

	protected FileCleaner.CleanMode callback;
	protected CleanStateListener listener;

	public interface CleanStateListener{
		public void onCleanModeChanged(FileCleaner.CleanMode mode);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = activity;
		// The host activity is cast here, so attaching to an activity that does not implement
		// CleanStateListener throws ClassCastException.
		this.listener = (CleanStateListener) activity;

		// Reset on every attach so that detached only reflects the most recent onAttach/onDetach
		// pair.
		detached = false;
		Log.v("FileBrowser", "FileCleanBaseFragment onAttach");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cleanManager = CleanModeManager.getInstance();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		detached = true;
		Log.v("FileBrowser", "FileCleanBaseFragment onDetach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fileclean_crash, container, false);
		initViews();

		return rootView;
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
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		// Stops the adapter's decoding and clears its cache before super.onDestroy, then drops the
		// reference.
		if (fileAdapter != null) {
			fileAdapter.stopDecoding();
			fileAdapter.clearCache();
			fileAdapter = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	private void initViews() {
		country = getResources().getConfiguration().locale.getCountry();
		// Only the country code is checked: TW, CN or HK set chineseLocale, whatever the language
		// code is.
		chineseLocale = (country.equals("TW") || country.equals("CN") || country
				.equals("HK"));

		tipView = (TextView) rootView.findViewById(R.id.viewTip);

		listView = (ListViewEx) rootView.findViewById(R.id.myList);
		listView.setOnScrollListener(this);

		listView.setDividerHeight(0);
		listView.setDivider(null);

		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		listView.setEmptyView(emptyView);

		scanButton = (Button) rootView.findViewById(R.id.scan_button);

		preColorSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.clean_btn_color_pre));
		posColorSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.clean_btn_color_pos));

		// A stored last-clean size of zero or less shows the no-clean tip; otherwise the tip joins
		// the last-clean label, the formatted date, a space, the count label and the formatted
		// size.
		long cleanSize = AppState.fbHelper.getCleanLastSize();
		String tip = null;
		if (cleanSize <= 0) {
			tip = getString(R.string.File_NoCleanFileTip);
		} else {
			long cleantime = AppState.fbHelper.getCleanLastTime();
			tip = getString(R.string.File_CleanLast)
					+ FileUtils.formatDate(cleantime) + " "
					+ getString(R.string.File_CleanLastNum)
					+ FileUtils.formatFileSize(activity, cleanSize);
		}
		// setTipText writes only in the IDLE or SCANING state, so in any other state this tip is
		// not shown.
		setTipText(tip);

		// Runs last so the button reflects the current global state as soon as the view exists;
		// updateSelectAllButton does nothing while fileAdapter is still null.
		updateCleanButton();
		updateSelectAllButton();
	}
	
	protected void updateSelectAllButton(){
		if(((FileCleanMainActivity)activity).selectAllImage != null && fileAdapter != null){
			((FileCleanMainActivity)activity).selectAllImage.setVisibility(View.VISIBLE);
			// Select-all is enabled only after a scan has ended and found at least one file; with
			// 5 of 5 selected (selectedCount == allCount) it shows the deselect-all image, and
			// with 3 of 5 it shows select-all.
			if((FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END.ordinal()) 
					&& foundCount > 0){
				((FileCleanMainActivity)activity).selectAllImage.setEnabled(true);
				if(selectedCount == allCount){
					((FileCleanMainActivity)activity).selectAllImage.setImageResource(R.drawable.multi_dselall_bg);
				}else{
					((FileCleanMainActivity)activity).selectAllImage.setImageResource(R.drawable.multi_selall_bg);
				}
			}else{
				((FileCleanMainActivity)activity).selectAllImage.setEnabled(false);
			}			
		}	
	}
	
    /**
     * Marks every item in fileItems with the same flag; when selecting, selectedCount is taken
     * from the adapter's row count rather than from the list size.
     */
    protected void setAllSelected(boolean bIsSel) {
    	int fileListSize = fileItems.size();
    	for (int i=0; i < fileListSize; i++ ) {
    		fileItems.get(i).setSelected(bIsSel);
    	}
    	
    	if ( bIsSel ) {
    		selectedCount = fileAdapter.getCount();
    	}
    	else {
    		selectedCount = 0;
    	}
    }

	public void startClean() {
		cleanTask = new CleanTask();
		cleanTask.setFileItems(fileItems);
		cleanTask.setHandler(handler);
		cleanTask.setCleanMode(callback);
		// The task starts in the SCAN_END state, the same state in which updateCleanButton enables
		// cleaning.
		cleanTask.setCleanState(FileCleaner.CleanState.CLEAN_STATE_SCAN_END);

		loadingDialog = new SimpleProgressDialog(activity,
				getString(R.string.File_Cleaning));
		// The dialog cannot be cancelled, so it stays up until something outside this method
		// closes it.
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		// cleaning is set before the worker thread starts, so it already reads true while the task
		// runs.
		cleaning = true;
		(new ProgressWorkerThread(activity, cleanTask)).start();
	}

	public void setTipText(String str) {
		if ((!TextUtils.isEmpty(str)) && tipView != null) {
			// Both states are compared by ordinal; the text is set only while idle or scanning,
			// and empty text or a missing tipView leaves the tip unchanged.
			if ((FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_IDLE
					.ordinal())
					|| (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCANING
							.ordinal())) {
				tipView.setText(str);
			}
		}
	}
	
	/**
	 * Colours the first part with preColorSpan and the rest with posColorSpan; for "Clean" and "(
	 * 3 )" the joined text is 10 characters long, so the spans cover 0–5 and 5–10.
	 */
	private SpannableStringBuilder buildHighlightText(String one, String two){
		String str = one + two;
		int onelen= one.length();
		int allLen = str.length();
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		style.setSpan(preColorSpan, 0, onelen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(posColorSpan, onelen, allLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		return style;
	}

	public void updateCleanButton() {
		String cleanBtnTxt = null;

		// The IDLE and SCANING branches never call setEnabled, so the button keeps whatever
		// enabled state an earlier SCAN_END branch left.
		if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_IDLE
				.ordinal()) {
			scanButton.setText(R.string.File_ScanImmediately);
			scanButton.setBackgroundResource(R.drawable.clean_white_btn_bg);
			scanButton.setTextColor(getResources().getColor(
					R.color.clean_btn_color_pre));
		} else if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCANING
				.ordinal()) {
			cleanBtnTxt = getResources().getString(R.string.File_Scaning2);
			scanButton.setText(cleanBtnTxt);
			scanButton.setBackgroundResource(R.drawable.clean_white_btn_bg);
			scanButton.setTextColor(getResources().getColor(
					R.color.clean_btn_color_pre));
		} else if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END
				.ordinal()) {
			// After a scan ends there are three cases: nothing found disables the button, nothing
			// selected shows a disabled "( 0 )" count, and otherwise the count is highlighted and
			// the button is enabled.
			if (foundCount <= 0) {
				scanButton.setText(R.string.File_Clean_no_need);
				scanButton
						.setBackgroundResource(R.drawable.clean_btn_white_color_dis);
				scanButton.setTextColor(getResources().getColor(
						R.color.clean_btn_white_dis_color));
				scanButton.setEnabled(false);
			} else if (selectedCount <= 0) {
				cleanBtnTxt = getResources().getString(R.string.File_CleanAll)
						+ "( " + selectedCount + " )";
				scanButton.setText(cleanBtnTxt);
				scanButton
						.setBackgroundResource(R.drawable.clean_btn_white_color_dis);
				scanButton.setTextColor(getResources().getColor(
						R.color.clean_btn_white_dis_color));
				scanButton.setEnabled(false);
			} else {
				scanButton.setText(buildHighlightText(getResources().getString(R.string.File_CleanAll), "( " + selectedCount + " )"));
				scanButton.setBackgroundResource(R.drawable.clean_white_btn_bg);
				scanButton.setTextColor(getResources().getColor(
						R.color.clean_btn_color_pre));
				scanButton.setEnabled(true);
			}
		}
	}

	/**
	 * Empty hooks; subclasses can override them to react to the start and end of a scan.
	 */
	public void onScanStarted() {
	}

	public void onScanFinished() {
	}

	/**
	 * Subclasses decide whether a clean is currently allowed.
	 */
	public abstract boolean canClean();

	@Override
	public void onScrollStateChanged(AbsListView v, int s) {
		// During a fling the adapter switches to simple mode; on idle it returns to full mode and
		// refreshes the visible rows; a touch scroll restores full mode without a refresh.
		switch (s) {
		case OnScrollListener.SCROLL_STATE_FLING:
			fileAdapter.setSimpleMode(true);
			break;

		case OnScrollListener.SCROLL_STATE_IDLE:
			fileAdapter.setSimpleMode(false);
			fileAdapter.notifyDataSetChanged();
			break;

		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			fileAdapter.setSimpleMode(false);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
