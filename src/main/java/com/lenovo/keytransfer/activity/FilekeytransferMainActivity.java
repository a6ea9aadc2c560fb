/*
 * Shows a tabbed screen that scans storage, lets the user choose files per category, and hands the
 * chosen set to the transfer progress screen. onCreate resets the process-wide
 * ScanConstants.keyTransferState to idle, builds the views and schedules a scan 500 ms later.
 * startScan runs ScanTask on a low-priority worker thread, which reports back through handler. An
 * "update_over" message moves the state to SCAN_END, saves sizes in the shared ScanResult and
 * reloads the page fragments. Every selection change re-sums selectedSize, which drives the scan
 * button's label and enabled state. Once the scan has ended, the button opens a confirm dialog
 * whose OK starts the progress screen.
 */
package com.lenovo.keytransfer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.AlertDialogHelper;
import com.lenovo.common.ui.BaseFragmentActivity;
import com.lenovo.common.ui.PagerTabStripEx;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.BitmapCache;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.ProgressWorkerThread;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.ScanConstants;
import com.lenovo.keytransfer.ScanResult;
import com.lenovo.keytransfer.ScanTask;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.Locale;

public class FilekeytransferMainActivity extends BaseFragmentActivity implements PagerTabStripEx.OnTabClickListener, MountReceiver.MountStateListener, FilekeytransferBaseFragment.SelectionListener{
    
	private TextView titleView;
	private ImageView backImage;
	private Button scanButton;
	
	private ViewPager viewPager;
	private PagerTabStrip pagerTabStrip;
	private FrameLayout listContainer;//内容显示的View（可以是一个FrameLayout类型的容器，也可以是TextView等控件）
	private TextView errorText;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * Page fragment last selected. getItem sets it for page 0 and onPageSelected sets it for later
	 * pages; it can be null until that page's fragment exists.
	 */
	private FilekeytransferBaseFragment currentFragment;
	public ImageView selectAllImage= null;
	
	/**
	 * One slot per category, indexed by page position. A null slot means that page's fragment was
	 * not created yet, and size sums then fall back to ScanResult's saved size for that index.
	 */
	private FilekeytransferBaseFragment fragments[];
	private ScanTask scanner;
	private AlertDialogHelper confirmDialog;
	private Locale locale;
	private ProgressBar progressBar;

	private int currentPage = 0;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private MountReceiver mountReceiver = null;
	private Handler handler;
        
    private ScanResult dataFactory = null;
    private boolean scanStarted = false;
    /**
     * Total selected size across all categories, recomputed in onSelectionChanged and shown on the
     * scan button after the scan ends.
     */
    private long selectedSize = 0;
    private int pendingIndex = 0;
    /**
     * Set first in onDestroy so scan messages the handler receives afterwards are dropped instead
     * of touching views and fragments.
     */
    private boolean destroyed = false;
	

	private DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Replaces this screen with the progress screen, so going back from the transfer does not
	 * return to the selection list.
	 */
	private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(FilekeytransferMainActivity.this, FilekeytransferProgressActivity.class);
			startActivity(intent);
			finish();
		}
	};	
	
	private Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			Log.v("FileBrowser", "wuyg startScan");
			startScan();
		}
	};
	/**
	 * Only records the new orientation; nothing is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig != null && orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.v("FileBrowser","FilekeytransferMainActivity onCreate ");
        // Acquired here and released in onDestroy, as is BitmapCache.
        AppState.FileBrowserHolder.acquire(this);    
        // the tabs' icon cache, held here as the browser holds it
        BitmapCache.init(this);
        // The state is process-wide: a new screen starts idle, or its tabs would show a list not
        // loaded yet.
        ScanConstants.keyTransferState = ScanConstants.KeyTransferState.KEYTRANSFER_STATE_IDLE;
        // Sized before setContentView and initViews because the pager adapter created there writes
        // into this array.
        fragments = new FilekeytransferBaseFragment[ScanConstants.categoryNameResIds.length];
        setContentView(R.layout.filekeytransfer_main);
        orientation = getResources().getConfiguration().orientation;
        initViews();
        // Analytics events are sent only while AppState.trackingEnabled is set; the same check guards every
        // trackEvent call here.
        if (AppState.trackingEnabled) {
     	   AnalyticsTracker.getInstance().trackEvent("KeyTransferActivity", "Enter", null, 0);
        } 
    }

    @Override    
    public void onStart() {        
    	super.onStart();    
    
    }

    @Override    
    public void onPause() {        
    super.onPause();
    
    }

    @Override    
    public void onResume() {        
    super.onResume();
   // Check if have external storage, if not, we exit the activity
   String nativelPath = StorageUtils.getNativePath(this);
   String externelPath = StorageUtils.getExternalPath(this);
   // Either path being empty ends the screen, so scanning only goes ahead with both internal and
   // external storage present; onMountStateChanged applies the same rule while the screen is open.
   if(TextUtils.isEmpty(nativelPath) || TextUtils.isEmpty(externelPath)) {
	   	StorageUtils.ToastHelper.show(this, R.string.File_NoExternalStorage);
	   	finish();
   }
   }

    @Override    
    public void onStop() {        
    super.onStop();
  
    }

    @Override    
    public void onDestroy() {       
    this.destroyed = true;
    if(scanner!=null){
    	// Asks a running scan to stop so it no longer reports to this screen.
    	scanner.cancel();
    }    
    super.onDestroy();
    // Drops a scan still waiting out its 500 ms delay, which would otherwise start after the
    // screen is gone.
    handler.removeCallbacks(scanRunnable);
   
    StorageUtils.unregisterMountReceiver(this, mountReceiver, this);
    AppState.FileBrowserHolder.release();
    BitmapCache.release();
    } 

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }    

    private void initViews() {
    StorageUtils.initWindowStyle(this, null, true);
	
    // ScanResult is one shared instance; the progress screen reads its sizes when it is destroyed.
    dataFactory = ScanResult.getInstance();   
    titleView = (TextView) findViewById(R.id.title);      
    backImage = (ImageView) findViewById(R.id.actionbarBackImage);     
    scanButton = (Button) findViewById(R.id.scan_button);    
    scanButton.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {   
			// Only opens the confirm dialog once the scan has ended; taps while idle or scanning
			// do nothing.
			if(ScanConstants.keyTransferState.ordinal()==ScanConstants.KeyTransferState.KEYTRANSFER_STATE_SCAN_END.ordinal()){
    		   showTransferConfirm();
    	       }		    
		}    	
    });
  
    titleView.setText(R.string.file_keytransfer);    
    backImage.setOnClickListener(new OnClickListener() {        
        @Override        
        public void onClick(View view) {   

        	FilekeytransferMainActivity.this.finish();            
       }    
       }  
     );
    locale = getResources().getConfiguration().locale; 
     
    viewPager = (ViewPager) findViewById(R.id.pager);        
    pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagertabstrip);
    pagerTabStrip.setTabIndicatorColorResource(R.color.clean_sub_tab_indicatorcolor);  
    
    
    int categoryCount = ScanConstants.categoryNameResIds.length;      
    for (int i=0; i<categoryCount; i++) {        
    	if (locale!=null && (locale.getLanguage().equals("ar")||locale.getLanguage().equals("iw"))) {
    	// mirrored tab index for right-to-left languages; computed but not used
        	int reversedIndex = categoryCount-1-i; 
        }           
    }    
    
    listContainer = (FrameLayout) findViewById(R.id.listview);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    progressBar.setVisibility(View.GONE);
    errorText = (TextView) findViewById(R.id.error_text);      
    // The adapter also serves as page-change listener so it can track currentPage and
    // currentFragment.
    pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(pagerAdapter);   
    selectAllImage = (ImageView) findViewById(R.id.selAllImage);
    selectAllImage.setVisibility(View.VISIBLE);
    selectAllImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(currentFragment!=null) {
					currentFragment.toggleSelectAll();
				}
				// onSelectionChanged ignores its argument; this call only re-sums sizes after the
				// toggle.
				onSelectionChanged(0);
			}
		});
	
    mountReceiver = StorageUtils.registerMountReceiver(this, this);

    // Created on the main thread in onCreate, so messages ScanTask sends from its worker thread
    // are handled on the main thread where views may be changed.
    handler = new Handler() {        
    	@Override        
    	public void handleMessage(Message message) {
    		Bundle data = message.getData();
    		if (destroyed) {
    			return;
    		}
             
    		// Only a message carrying update_over is acted on; any other message is ignored.
    		String updateOver = data.getString("update_over");    
    		if (updateOver!= null) {
    			// Marks the scan finished, stores per-category sizes, reloads each created
    			// fragment, then re-sums the selection, which switches the button to its transfer
    			// label.
    			ScanConstants.keyTransferState = ScanConstants.KeyTransferState.KEYTRANSFER_STATE_SCAN_END;
    			dataFactory.saveSizes();         
    			for(int i = 0;i<fragments.length;i++){        			
    				if (fragments[i] != null) {
    					fragments[i].reload();
    					}    
    			}           
    			onSelectionChanged(0);
    			}    
    	}
    };
    
    // Runs last because scheduleScan does nothing until handler exists.
    scheduleScan(); 
    }

	/**
	 * Builds a per-category size breakdown from the same sources onSelectionChanged uses, then
	 * shows it in a dialog titled with the total.
	 */
	private void showTransferConfirm() {
		
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().trackEvent("KeyTransferActivity", "StartKeyTransfer", null, 0);
		}
		int titleId = R.string.File_keytransferaskTitle;
		int messageId = 0;
		int posBtnId = android.R.string.ok;
		int negBtnId = android.R.string.cancel;

		// prepare for information dialog;
		View dialogview = LayoutInflater.from(this).inflate(R.layout.filekeytransfer_info_dlg, null);
		// The four views are indexed by category position, so categoryNameResIds must have at most
		// four entries, ordered pictures, music, videos, others.
		TextView [] textViewList = {
				(TextView) dialogview.findViewById(R.id.ImageInfo),
				(TextView) dialogview.findViewById(R.id.MusicInfo),
				(TextView) dialogview.findViewById(R.id.VideoInfo),
				(TextView) dialogview.findViewById(R.id.OtherInfo)
		};
		
		String [] infoPreList = {
				getString(R.string.File_Pictures), getString(R.string.File_Music),getString(R.string.File_Videos), getString(R.string.File_Others)
		};
		long totalSize = 0;
		// For example, page 0 created with 10 MB selected and pages 1 to 3 not created with saved
		// sizes 5, 0 and 2 MB give rows of 10, 5, 0 and 2 MB and a title total of 17 MB.
		for (int i=0; i<fragments.length; i++) 
		{
			long size ;
			if (fragments[i] != null) {
				size = fragments[i].getSelectedSize();
			} else {
				size = dataFactory.getSize(i);
			}
			totalSize += size;
			textViewList[i].setText(infoPreList[i] + ": " + FileUtils.formatFileSize(this, size));
		}      
		// An earlier dialog is dismissed first so only one confirm or free-space dialog is on
		// screen.
		if(confirmDialog!=null) {
			confirmDialog.dismiss();
		}      
		confirmDialog = new AlertDialogHelper(this);
		confirmDialog.setTitle(getString(titleId) + "(" + FileUtils.formatFileSize(this, totalSize) + ")");
		confirmDialog.setTextResources(messageId, 0, posBtnId, negBtnId);
		confirmDialog.setView(dialogview);
		// OK moves to the progress screen; Cancel only closes the dialog.
		confirmDialog.setButtonListeners(confirmListener, noOpListener);
		confirmDialog.show();
    }
 
   /**
    * Removing before posting keeps at most one pending scan, which then starts 500 ms after the
    * latest call.
    */
   private void scheduleScan() {        
     if (handler != null) {            
        handler.removeCallbacks(scanRunnable);            
        handler.postDelayed(scanRunnable, 500);        
      }    
   }
   
   /**
    * Idle and scanning look the same and show the scanning text; only SCAN_END shows the selected
    * size and changes enabled state.
    */
   public void updateButtonState() {
		if(ScanConstants.keyTransferState.ordinal()==ScanConstants.KeyTransferState.KEYTRANSFER_STATE_IDLE.ordinal()) {
			String scaning = getResources().getString(R.string.File_Scaning2);
			scanButton.setText(scaning);
			scanButton.setBackgroundResource(R.drawable.clean_white_btn_bg);
			scanButton.setTextColor(getResources().getColor(R.color.clean_btn_color_pre));
		} else if(ScanConstants.keyTransferState.ordinal()==ScanConstants.KeyTransferState.KEYTRANSFER_STATE_SCANING.ordinal()){
			String scaning = getResources().getString(R.string.File_Scaning2);
			scanButton.setText(scaning);
			scanButton.setBackgroundResource(R.drawable.clean_white_btn_bg);
			scanButton.setTextColor(getResources().getColor(R.color.clean_btn_color_pre));
		} else if (ScanConstants.keyTransferState.ordinal() == ScanConstants.KeyTransferState.KEYTRANSFER_STATE_SCAN_END.ordinal()) {
			String scaning = getResources().getString(R.string.file_keytransfer_button) + "( " + FileUtils.formatFileSize(this, selectedSize) + " )";
			scanButton.setText(scaning);
			// if the size exceed the external free space, and not mounted
			String externelPath = StorageUtils.getExternalPath(this);
			long externalSpace = StorageUtils.getAvailableSize(externelPath);
			// Nothing selected disables the button. A selection larger than free external space
			// while AppState.sdcardMounted is false also disables it and shows the free space in a
			// dialog, and that dialog is shown again on each call while this holds.
			if(selectedSize<=0) {
				scanButton.setBackgroundResource(R.drawable.clean_btn_white_color_dis);
				scanButton.setTextColor(getResources().getColor(R.color.clean_btn_white_dis_color));
				scanButton.setEnabled(false);
			} else if(selectedSize>externalSpace && !AppState.sdcardMounted) {
				scanButton.setBackgroundResource(R.drawable.clean_btn_white_color_dis);
				scanButton.setTextColor(getResources().getColor(R.color.clean_btn_white_dis_color));
				scanButton.setEnabled(false);
				// pop up info.
				if (confirmDialog != null) {
					confirmDialog.dismiss();
				}
				confirmDialog = new AlertDialogHelper(this);
				String info = getResources().getString(R.string.File_NoFreeSpaceExternalStorage);
				info = String.format(info, FileUtils.formatFileSize(this, externalSpace));
				confirmDialog.setMessage(info);
				confirmDialog.setTextResources(R.string.file_keytransfer, 0, android.R.string.ok, 0);
				confirmDialog.setButtonListeners(null, null);
				confirmDialog.show();
			} else {
				scanButton.setBackgroundResource(R.drawable.clean_white_btn_bg);
				scanButton.setTextColor(getResources().getColor(R.color.clean_btn_color_pre));
				scanButton.setEnabled(true);
			}
		}
	}
	

	/**
	 * Clears earlier results, then starts a scan only if this activity has none yet; a later call
	 * leaves the first scanner in place.
	 */
	private void startScan(){   
		 
		    dataFactory.clear();      
			if(scanner==null)
			{  
				scanner = new ScanTask();
				scanner.setHandler(handler);
				// The scan runs on a minimum-priority worker thread and reports back through
				// handler.
				ProgressWorkerThread thread = new ProgressWorkerThread(this,scanner);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
				// State becomes scanning here; the handler later moves it to SCAN_END.
				ScanConstants.keyTransferState = ScanConstants.KeyTransferState.KEYTRANSFER_STATE_SCANING;
				updateButtonState();
				if (AppState.trackingEnabled) {
					AnalyticsTracker.getInstance().trackEvent("KeyTransferActivity", "StartScan", null, 0);
				}
			}  
	    }
	

	/**
	 * typeMode is the page index. Tapping the tab of the page already shown selects all its items,
	 * since !bCheckAll is always true; tapping another tab scrolls to that page.
	 */
	@Override
	public void onTabClick(int typeMode) {    
		if (currentPage == typeMode) {
			boolean bCheckAll = false;
			if (fragments[typeMode] != null) {                
				fragments[typeMode].setAllSelected(!bCheckAll, true);           
			}           
			onSelectionChanged(0);
		} else {
			viewPager.setCurrentItem(typeMode, true);
		}    
	}    	
	
	public class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {       
			
		private int pageCount = ScanConstants.categoryNameResIds.length;        
		public ViewPagerAdapter(FragmentManager fm) {            
			super(fm);        
			}

		/**
		 * Records the fragment even when the FragmentManager returns one it already holds and
		 * getItem is not called, keeping fragments in step with the pages shown.
		 */
		@Override        
		public Object instantiateItem(ViewGroup container, int position) {            
			Fragment fragment = (Fragment) super.instantiateItem(container, position);            
			fragments[position] = (FilekeytransferBaseFragment) fragment;           
			return fragment;        
			}        
		
		@Override        
		public long getItemId(int position) {           
			return position;        
			}        
		       
		/**
		 * Only positions 0 to 3 create a fragment. Page 0 also becomes currentFragment because
		 * onPageSelected only runs on a later page change.
		 */
		@Override        
		public Fragment getItem(int position) {
			Log.v("FileBrowser","getItem position = "+position);
			if (fragments[position] == null) {            
				if(position == 0){                
					fragments[position] =  FilekeytransferImageFragment.newInstance(0L);                
					currentFragment = fragments[position];           
					} else if(position == 1){
						fragments[position] = FilekeytransferMusicFragment.newInstance(0L);                
				} else if(position == 2){
						fragments[position] = FilekeytransferVideoFragment.newInstance(0L);                
				} else if(position == 3){ 
						fragments[position] = FilekeytransferOtherFragment.newInstance(0L);                
				} 
			}           
			return fragments[position];        
		    }
			
		@Override        
		public int getCount() {            
			return pageCount;        
			}
			
		@Override        
		public CharSequence getPageTitle(int position) {           
			// Returns null, so no title, when there is a single page or the category has no name
			// resource.
			CharSequence text = null;            
			if (pageCount != 1) {                
				int resId = ScanConstants.categoryNameResIds[position];               
				if (resId != 0) {                    
					text = getResources().getText(resId);                
				}           
			}            
			return text;        
			}       

		@Override        
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {        
			}        
		
		@Override        
		public void onPageSelected(int position) {
			// Refreshes the select-all icon for the new page; the fragment may still be null if it
			// was not created yet.
			Log.v("FileBrowser","onPageSelected enter position = "+position);
			currentPage = position;  
			currentFragment = fragments[position];
			if(currentFragment!=null) {
				currentFragment.updateSelectAllButton();
			}
		}        
		
		@Override        
		public void onPageScrollStateChanged(int state) {
			}    }

	/**
	 * Re-sums selectedSize over every category: a created fragment gives its selected size, an
	 * uncreated one its saved scan size. For example, 10 MB and 5 MB selected on pages 0 and 1
	 * plus saved sizes of 20 MB and 0 for pages 2 and 3 give 35 MB.
	 */
	@Override
	public void onSelectionChanged(int selectMode) {
		if (fragments != null) {
			selectedSize = 0;
			for (int i=0; i<fragments.length; i++) {                
				if (fragments[i] != null) {
					selectedSize += fragments[i].getSelectedSize();               
				} else {
					selectedSize += dataFactory.getSize(i);
				} 
			}           
			updateButtonState();
		}  
	}

	@Override
	public void onMountStateChanged(String nativePath, String externelPath,
			Intent intent) {
		Log.v("FileBrowser","FilekeytransferMainActivity onMountStateChangeReceiver");
		// Unlike the progress screen, losing either path ends this screen.
		if(TextUtils.isEmpty(nativePath) || TextUtils.isEmpty(externelPath)) {
			   	finish();
		}
        
	}    
	
	   }
