/*
 * Shows one category of key-transfer scan results, as a grid for images and a list for every other
 * mode, and keeps a running count and byte total of the selected items. Items come from the
 * ScanResult singleton, looked up by the mode ordinal, but only once the global scan state is
 * SCAN_END; before that only the tip and empty texts are set. loadItems fills items and selects
 * them all, refresh builds a fresh adapter, and reload runs both in that order. Item clicks and
 * adapter checkbox callbacks adjust the totals, notify the host, and switch the host's select-all
 * image, reached by casting the activity to FilekeytransferMainActivity.
 */
package com.lenovo.keytransfer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.GridViewEx;
import com.lenovo.common.ui.ListViewEx;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileUtils;
import com.lenovo.keytransfer.ScanConstants;
import com.lenovo.keytransfer.ScanConstants.KeyTransferMode;
import com.lenovo.keytransfer.ScanConstants.KeyTransferState;
import com.lenovo.keytransfer.ScanItem;
import com.lenovo.keytransfer.ScanResult;

import java.util.List;

/**
 * Hosts must implement SelectionListener, because onAttach casts the activity to it. Before the
 * view is created, a subclass must set mode.
 */
public abstract class FilekeytransferBaseFragment extends Fragment implements AbsListView.OnScrollListener, KeyTransferListAdapter.OnSelectionChangedListener {
	
	/**
	 * Called with the mode ordinal after a single item's selection changes in onSelectionChanged;
	 * setAllSelected does not call it.
	 */
	public interface SelectionListener {
		public void onSelectionChanged(int mode);
	}
	
	protected View rootView = null;
	protected TextView tipView;
	protected ListViewEx listView;
	protected GridViewEx gridView;
	protected TextView emptyView = null;
	
	protected ScanResult manager = null;
	/**
	 * Null until loadItems runs; the same list is handed to the adapter, so selection flags set
	 * here are what the adapter shows.
	 */
	protected List<ScanItem> items = null;
	protected Activity hostActivity;
	protected KeyTransferMode mode;
	protected KeyTransferListAdapter adapter;
	protected SelectionListener listener = null;
	
	/**
	 * selectedCount and selectedSize are running totals that must match the items' selected flags;
	 * setAllSelected recomputes them and onSelectionChanged adjusts them by one item, so changing
	 * a flag any other way leaves them out of step.
	 */
	protected int selectedCount = 0;
	protected long selectedSize = 0;
	
	
	/**
	 * Time of the last accepted item click; 0 means the next click is never treated as a repeat.
	 */
	protected long lastClickTime;
	
	protected boolean loadPending = false;
	protected boolean detached = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    this.hostActivity = activity;
	    this.listener = (SelectionListener) activity;
	    
	    this.detached = false;
	    
	    Log.v("FileBrowser", "FileCleanBaseFragment onAttach");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("FileBrowser", "FileCleanBaseFragment onActivityCreated");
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
		Log.v("FileBrowser", "FileCleanBaseFragment onCreate");
		// Taken in onCreate, which runs before onCreateView, so loadItems called from initViews
		// can already read from it.
		this.manager = ScanResult.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.v("FileBrowser", "FileCleanBaseFragment onCreateView");
		this.rootView = inflater.inflate(R.layout.filekeytransfer_fragment, container, false);
		initViews();
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v("FileBrowser", "FileCleanBaseFragment onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v("FileBrowser", "FileCleanBaseFragment onResume");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.v("FileBrowser", "FileCleanBaseFragment onDestroy");
		// The adapter is shut down and dropped here; setupAdapter likewise shuts down any adapter
		// it replaces.
		if (adapter != null) {
			adapter.shutdown();
			adapter.noop();
			adapter = null;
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
		tipView = (TextView) rootView.findViewById(R.id.viewTip);
		listView = (ListViewEx) rootView.findViewById(R.id.myList);
		listView.setOnScrollListener(this);
    	listView.setDividerHeight(0);
    	listView.setDivider(null);
    	listView.setOnItemClickListener(itemClickListener);
    	emptyView = (TextView) rootView.findViewById(android.R.id.empty);
    	emptyView.setVisibility(View.VISIBLE);
    	listView.setEmptyView(emptyView);
    	
    	gridView = (GridViewEx) rootView.findViewById(R.id.myGrid);//Images show on gridView
    	gridView.setOnScrollListener(this);
    	gridView.setOnItemClickListener(itemClickListener);
    	gridView.setEmptyView(emptyView);
    	
		// Both views share emptyView, but only the one matching the mode is visible and later
		// receives the adapter.
		if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal()) {
			this.gridView.setVisibility(View.VISIBLE);
			this.listView.setVisibility(View.GONE);
		} else {
			this.gridView.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
		}
		
		// If the scan has not ended, neither view gets an adapter here; reload can bring the items
		// in later.
		if (ScanConstants.keyTransferState.ordinal() == KeyTransferState.KEYTRANSFER_STATE_SCAN_END.ordinal()) {
			// a tab first shown after the scan loads its items here
			if (items == null) {
				this.loadItems();
			}
			this.refresh();
		} else {
			this.updateTipText();
			this.updateEmptyText();
		}
	}
	
	/**
	 * Reads the last transfer size and time from AppState.fbHelper; a size of 0 or less shows the
	 * no-file tip, otherwise the label, formatted date, second label and formatted size are joined
	 * into one line.
	 */
	public void updateTipText() {
		long keyTransferLastSize = AppState.fbHelper.getKeyTransferLastSize();
		String headView = null;
		if (keyTransferLastSize <= 0) {
			headView = getString(R.string.File_NoKeyTransferFileTip);
		} else {
			long keyTransferLastTime = AppState.fbHelper.getKeyTransferLastTime();
			headView = getString(R.string.File_KeyTransferLast) + FileUtils.formatDate(keyTransferLastTime) + " " + getString(R.string.File_KeyTransferLastNum) + FileUtils.formatFileSize(hostActivity, keyTransferLastSize);
		}
		if (!TextUtils.isEmpty(headView) && tipView != null) {
			tipView.setText(headView);
		}
	}
	
	public long getSelectedSize() {
		return selectedSize;
	}
	
	/**
	 * Sets every item's flag and recomputes the totals from scratch; for items of 10, 20 and 30
	 * bytes, passing true gives count 3 and size 60, passing false gives 0 and 0. items must be
	 * non-null; bUpdate false skips the redraw, as loadItems does.
	 */
	public void setAllSelected(boolean bIsSel, boolean bUpdate) {
		selectedSize = 0;
	    for(int j = 0, itemsSize = items.size(); j < itemsSize; j++) {
    	    items.get(j).setSelected(bIsSel);
    	    if(bIsSel) {
    	    	selectedSize += items.get(j).getSize();
    	    }
	    }
	    if(bIsSel) {
	    	selectedCount = items.size();
	    } else {
	    	selectedCount  = 0;
	    }
	    if(bUpdate) {
	    	if(adapter != null) {
	    		adapter.notifyDataSetChanged();
	    	}
	    }
	}
	
	/**
	 * When manager is null, items keeps its old value; either way every item ends up selected.
	 */
	protected void loadItems () {
		if (manager != null) {
			items = manager.getItems(mode.ordinal());
		}
		setAllSelected(true, false);
	}
	
	/**
	 * The new adapter always gets SCAN_END as its state and shares the items list, so its checkbox
	 * changes flow back through onSelectionChanged.
	 */
	private void setupAdapter() {
		if (adapter != null) {
			adapter.shutdown();
			adapter = null;
		}
		adapter = new KeyTransferListAdapter(hostActivity);
		adapter.setItems(items);
		adapter.setMode(mode);
		adapter.setState(KeyTransferState.KEYTRANSFER_STATE_SCAN_END);
		adapter.setListener(this);
		if (mode.ordinal() != KeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal()) {
			listView.setAdapter(adapter);
		} else {
			gridView.setAdapter(adapter);
		}
		this.updateEmptyText();
	}
	
	private void updateEmptyText() {
		// The image scanning text is the fallback for any mode not matched below.
		int emptyStr = R.string.File_ImageScanEmptyScaning;
		if (ScanConstants.keyTransferState.ordinal() == KeyTransferState.KEYTRANSFER_STATE_SCAN_END.ordinal()) {
			if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal()) {
				emptyStr = R.string.File_KeytransferNoImageFile;
			} else if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_MUSIC.ordinal()) {
				emptyStr = R.string.File_KeytransferNoMusicFile;
			} else if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_VIDEO.ordinal()) {
				emptyStr = R.string.File_KeytransferNoVideoFile;
			} else if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_OTHER.ordinal()) {
				emptyStr = R.string.File_KeytransferNoOtherFile;
			}
		} else {
			if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal()) {
				emptyStr = R.string.File_ImageScanEmptyScaning;
			} else if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_MUSIC.ordinal()) {
				emptyStr = R.string.File_MusicScanEmptyScaning;
			} else if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_VIDEO.ordinal()) {
				emptyStr = R.string.File_VideoScanEmptyScaning;
			} else if (mode.ordinal() == KeyTransferMode.KEYTRANSFER_MODE_OTHER.ordinal()) {
				emptyStr = R.string.File_OtherScanEmptyScaning;
			}
		}
		emptyView.setText(emptyStr);
	}
	
	/**
	 * Does not reload items; it needs the views from initViews, since setupAdapter sets the
	 * adapter on them.
	 */
	public void refresh() {
		this.updateTipText();
		this.setupAdapter();
	}
	
	public void reload () {
		this.loadItems();
		this.refresh();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A fling pauses the adapter; touch scrolling and idle resume it, and idle also redraws so
		// rows shown while paused get updated.
		switch(scrollState) {  
		    //SCROLL_STATE_FLING 
		    case AbsListView.OnScrollListener.SCROLL_STATE_FLING :  
		    	adapter.setPaused(true);
	    	    break;  
		    //SCROLL_STATE_TOUCH_SCROLL
		    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
		    	adapter.setPaused(false);
		    	break;
		    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
		    	adapter.setPaused(false);
		    	//update data if needed.
		    	adapter.notifyDataSetChanged();
		    	break;
		    default :  
		    	break;  
		}
	}
	
	@Override
	public void onSelectionChanged(boolean check, int pos) {
		long filesize = items.get(pos).getSize();
		if(check) {
			selectedCount ++;
			selectedSize += filesize;
		} else {
			selectedCount --;
			selectedSize -= filesize;
		}
		
		if(listener != null) {
			listener.onSelectionChanged(mode.ordinal());
		}
		boolean bSelCheckBox = false;
	    // When every item is selected the icon switches to the deselect-all image; an empty list
	    // with count 0 also matches.
	    if (selectedCount == items.size()) {
		    bSelCheckBox = true;
	    }
	    if(bSelCheckBox) {
    	    ((FilekeytransferMainActivity)hostActivity).selectAllImage.setImageResource(R.drawable.multi_dselall_bg);
	    } else {
    	    ((FilekeytransferMainActivity)hostActivity).selectAllImage.setImageResource(R.drawable.multi_selall_bg);
	    }
	}
	
	/**
	 * Returns early when the host has no select-all image or no adapter exists; with no items the
	 * button stays visible but disabled.
	 */
	protected void updateSelectAllButton() {
        if (((FilekeytransferMainActivity)hostActivity).selectAllImage == null || adapter == null) {
        	return;
        }
        ((FilekeytransferMainActivity)hostActivity).selectAllImage.setVisibility(View.VISIBLE);
        if (items.size() == 0) {
        	((FilekeytransferMainActivity)hostActivity).selectAllImage.setEnabled(false);
        } else {
           ((FilekeytransferMainActivity)hostActivity).selectAllImage.setEnabled(true);
           if (selectedCount == items.size()) {
        	   ((FilekeytransferMainActivity)hostActivity).selectAllImage.setImageResource(R.drawable.multi_dselall_bg);
           } else {
        	   ((FilekeytransferMainActivity)hostActivity).selectAllImage.setImageResource(R.drawable.multi_selall_bg);
           }
        }
    }
	
	/**
	 * Selects all unless everything is already selected, in which case it clears all; the icon is
	 * set to match the state after the toggle, and the result is true in both cases.
	 */
	public boolean toggleSelectAll() {
		boolean bSelCheckBox = false;
		if(selectedCount == items.size()) {
			bSelCheckBox = true;
		}
		if(!bSelCheckBox) {
			((FilekeytransferMainActivity)hostActivity).selectAllImage.setImageResource(R.drawable.multi_dselall_bg);
		} else {
			((FilekeytransferMainActivity)hostActivity).selectAllImage.setImageResource(R.drawable.multi_selall_bg);
		}
		// bUpdate is true here, so the adapter redraws with the new flags.
		setAllSelected(bSelCheckBox == true ? false : true, true);
		return true;
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A click within 200 ms of the last accepted one is dropped and the timer reset, so
			// clicks at 1000, 1150 and 1250 ms are accepted, dropped, then accepted because
			// lastClickTime is 0.
			if (lastClickTime != 0 && (System.currentTimeMillis() - lastClickTime) < 200) { //avoid frequent action
				lastClickTime = 0;
				return;
			}
			// Positions at or past the end of items are ignored, as are clicks on an empty or
			// missing list.
			if (items == null || items.size() == 0 || position >= items.size()) {
				return;
			}
			
			lastClickTime = System.currentTimeMillis();
			int pos = position;
			boolean old = items.get(pos).isSelected();
    	    items.get(pos).setSelected(!old);
            // Passes the new state so onSelectionChanged adds or subtracts this item's size.
            onSelectionChanged(old == true ? false : true, pos);
            adapter.notifyDataSetChanged();
		}
		
	};
	
}
