/*
 * Runs the clean-mode screen: a pager of cleaning fragments, a background file scan and a
 * follow-up installed-app scan. The ScanListener callbacks leave the views alone and instead pack
 * one keyed string into a Message. The Handler built in initViews dispatches that message on the
 * main thread to the fragments. A scan begins when an "UpdateStartScan" message finds
 * FileCleaner.currentState idle, and startScan runs half a second later. The scan ends when the
 * state values reported to onStateChanged total 3, while the destroyed flag set at the start of
 * onDestroy turns late messages and callbacks into no-ops.
 */
package com.lenovo.cleanmode.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.cleanmode.CleanModeManager;
import com.lenovo.cleanmode.FileScanInstallAppWorker;
import com.lenovo.cleanmode.FileScanTask;
import com.lenovo.common.ui.BaseFragmentActivity;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.ProgressWorkerThread;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.Locale;

public class FileCleanMainActivity extends BaseFragmentActivity implements FileCleanBaseFragment.CleanStateListener,
	FileCleaner.ScanListener, MountReceiver.MountStateListener {
	
	/**
	 * Index of the selected pager page; instantiateItem uses it to pick the first currentFragment,
	 * and onPageSelected updates it.
	 */
	private int currentPage = 0;
	private ViewPagerAdapter pagerAdapter;
	
	private CleanModeManager cleanManager = null;	
	private MountReceiver mountReceiver = null;
	
	private Locale locale;
	private Resources resources;

	private ImageView backImage;
	private TextView titleText;
    private ViewPager viewPager;   
    private PagerTabStrip tabStrip; 
    public  ImageView  selectAllImage = null;
    /**
     * Fragment on the selected page; the select-all button and the scan-end message act on it, and
     * it stays null until the pager creates or selects a page.
     */
    private FileCleanBaseFragment currentFragment;
    private FileCleanCrashFragment crashFragment;
    private FileCleanLargeFileFragment largeFileFragment;
    private FileCleanAppFragment appFragment;

	private FileScanTask scanWorker;
	private FileScanInstallAppWorker installAppWorker;

	private Handler handler;
	private String storagePath = null;
	private String externalPath = null;

	/**
	 * Running total of the state values passed to onStateChanged, compared with 3 to detect the
	 * end of the whole scan.
	 */
	private int installScanCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which fixes the window features; the screen takes its
		// title and back button from its own layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.v("FileBrowser", "FileCleanMainActivity onCreate ");
		setContentView(R.layout.fileclean_main);
		
		initViews();
		
		((AppState.FileBrowserHolder) null).acquire(this);
		// held for the screen's life, so both scan workers share one loaded list of apps
		AppState.InstalledAppCacheHolder.acquire(this);

		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().initialize(this);
			AnalyticsTracker.getInstance().trackEvent("CleanActivity", "Enter", null, 0);
		}
	}	
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);
	    // Only a language change is handled: the crash and large-file fragments rebuild their
	    // views and the title is reloaded so the text follows the new locale, while other
	    // configuration changes are ignored.
	    if(!newConfig.locale.getLanguage().equals(locale.getLanguage())){
	            locale = newConfig.locale;
	            if (crashFragment != null){
	            	crashFragment.initViews();
	            }
	            if (largeFileFragment != null) {
	            	largeFileFragment.initViews();
	            }
	        	titleText.setText(R.string.File_CleanTitle);
	        }  
	}
		
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().trackPause(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().trackResume(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	private boolean destroyed = false;
    @Override
    public void onDestroy() {
    	// Set before anything else so that messages still queued in the handler and late
    	// onStateChanged calls do nothing once teardown starts.
    	destroyed = true;
    	if (installAppWorker != null) {
    		installAppWorker.cancel();
    	}
    	if (scanWorker != null){
	    	scanWorker.cancel();
    	}
    	
        super.onDestroy();        
        // Drops a scan start still waiting out its 500 ms delay, so startScan cannot run on a
        // destroyed screen.
        handler.removeCallbacks(scanRunnable);
                
        StorageUtils.unregisterMountReceiver(this, mountReceiver, this);
        
        // The size and current time are recorded only when the cleanable size is positive, so a
        // screen closed with nothing to clean keeps the previous record.
        long cleanSize = cleanManager.getCleanableSize();
        if (cleanSize > 0){
        	AppState.fbHelper.setCleanLastSize(cleanSize);
        	AppState.fbHelper.setCleanLastTime(System.currentTimeMillis());
        }
        ((AppState.FileBrowserHolder) null).release();
        AppState.InstalledAppCacheHolder.release();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	private void initViews() {
		// Views start disabled, and the scan-end branch of the handler enables them again.
		StorageUtils.setViewsEnabled((Activity)this, null, false);

		locale = getResources().getConfiguration().locale;
		cleanManager = CleanModeManager.getInstance();
		
		titleText = (TextView) findViewById(R.id.title);
        backImage = (ImageView) findViewById(R.id.actionbarBackImage);
        selectAllImage = (ImageView) findViewById(R.id.selAllImage);
        
        titleText.setText(R.string.File_CleanTitle);
        
        backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileCleanMainActivity.this.finish();
			}
		});        
        // Delegates to the fragment on the current page; nothing happens before a page has been
        // created.
        selectAllImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (currentFragment != null) {
					currentFragment.canClean();
				}
			}
		});
                
        viewPager = (ViewPager)findViewById(R.id.pager);
        tabStrip = (PagerTabStrip)findViewById(R.id.pagertabstrip);
        tabStrip.setTabIndicatorColorResource(R.color.clean_sub_tab_indicatorcolor);
        
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager ()); 
        viewPager.setAdapter(pagerAdapter);   
        // The adapter also listens for page changes so it can track currentFragment and request
        // scans.
        viewPager.setOnPageChangeListener(pagerAdapter);
      
        resources = getResources();
        storagePath = StorageUtils.getNativePath(this);
        externalPath = StorageUtils.getExternalPath(this);
        mountReceiver = StorageUtils.registerMountReceiver(this, this);

		// Created on the main thread, so every message from postMessage is handled there whatever
		// thread the scan callbacks run on. Each message holds a single key, tested in order:
		// progress text, scan end, category result, then start request; any other key is ignored.
		handler = new Handler() {
		      public void handleMessage(Message paramMessage) {
		    	  Bundle localBundle = paramMessage.getData();
					if (!destroyed) {
						String path = localBundle.getString("sUpdateScanProgress");
						if (path != null) {
							showScanPath(path);
						} else {
							path = localBundle.getString("sUpdateScanEnd");
							if (path != null) {
								// On scan end the state is marked finished, each existing fragment
								// shows its results and select-all is refreshed for the visible
								// page. The manager's data is then snapshotted and the views
								// disabled in initViews are enabled again.
								FileCleaner.currentState = FileCleaner.CleanState.CLEAN_STATE_SCAN_END;
								
								if (crashFragment != null)
									crashFragment.onScanFinished();

								if (largeFileFragment != null)
									largeFileFragment.onScanFinished();
								
								if (appFragment != null)
									appFragment.onScanFinished();
								
								if (currentFragment != null){
									currentFragment.updateSelectAllButton();
								}
								
								cleanManager.snapshot();
								StorageUtils.setViewsEnabled((Activity)FileCleanMainActivity.this, null, true);
							} else {
								path = localBundle.getString("sUpdateScanDataSize");
								if (path != null) {
									// The value is the ScanType ordinal sent by onCategoryResult:
									// any type other than SCAN_FILE_LARGE goes to the crash page,
									// and the large-file type goes to its own page.
									int type = Integer.valueOf(path).intValue();
									if (type != FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal()
											&& crashFragment != null) {
										crashFragment.onScanStarted();
									} else if (type == FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal()
											&& largeFileFragment != null) {
										largeFileFragment.onScanStarted();	
									}
								} else {
									path = localBundle.getString("UpdateStartScan");
									// A start request acts only from the idle state, and switching
									// to scanning at once makes repeated requests, such as those
									// from page changes, into no-ops until the state is idle
									// again.
									if (path != null && 
											FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_IDLE.ordinal()) {
										FileCleaner.currentState = FileCleaner.CleanState.CLEAN_STATE_SCANING;
										if (crashFragment != null) {
											crashFragment.onScanStarted();
										}
										if (appFragment != null) {
											appFragment.onScanStarted();
										}
										refreshFragments();
										postScanStart();
									}
								}
							}
						}
					}
		      }
		};		
	}
	
	private void showScanPath(String path) {
		// Empty progress text is ignored so the tip line is not blanked.
		if (!TextUtils.isEmpty(path)) {
			if (crashFragment != null) {
				crashFragment.setTipText(path);
			}
			if (largeFileFragment != null) {
				largeFileFragment.setTipText(path);
			}
			if (appFragment != null) {
				appFragment.setTipText(path);
			}
		}
	}
	
	private void refreshFragments(){
		if (crashFragment != null) {
			crashFragment.updateCleanButton();
		}
		if (largeFileFragment != null) {
			largeFileFragment.updateCleanButton();
		}
		if (appFragment != null) {
			appFragment.updateCleanButton();
		}
	}
	
	private void postScanStart() {
		if (handler != null){
			// Removing first keeps at most one pending start, so requests in quick succession lead
			// to a single startScan 500 ms after the last one.
			handler.removeCallbacks(scanRunnable);
			handler.postDelayed(scanRunnable, 500);
		}
	}
	
	Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			Log.v("FileBrowser", "jdoe startScan");
			startScan();
		}
	};
	
	private void startScan(){
		// The manager is reset on every call, but the scan worker is created and started only once
		// per screen, so a later call only performs the reset.
		cleanManager.reset();
		if (scanWorker == null) {
      		scanWorker = new FileScanTask();
      		scanWorker.setHandler(handler);
      		ProgressWorkerThread workingThread = new ProgressWorkerThread(this, scanWorker);
      		workingThread.setPriority(Thread.MIN_PRIORITY);
      		workingThread.start();
      		if (AppState.trackingEnabled) {
      			AnalyticsTracker.getInstance().trackEvent("CleanActivity", "StartScan", null, 0);
      		}
      	}
	}
		
	@Override
	public void onCleanModeChanged(FileCleaner.CleanMode cleanMode) {
		// A mode change asks for a scan through the handler, and it starts only if the state is
		// idle.
		postMessage("UpdateStartScan", "");
	}
	
	@Override
	public void onProgress(int category, String path) {
		// The posted text is the scanning label, a colon and the display form of the path, and a
		// path that StorageUtils renders as empty is not posted.
		String str = resources.getString(R.string.File_Scaning) + ": ";
		String scanningPath = StorageUtils.getDisplayPath(this, path, storagePath, externalPath);
        if (!TextUtils.isEmpty(scanningPath)) {   
        	postMessage("sUpdateScanProgress", str + scanningPath);
        }
	}

	@Override
	public void onCategoryResult(FileCleaner.ScanType scanType, long size, int files) {
		// Only the type's ordinal is passed on; the size and file count are not forwarded.
		postMessage("sUpdateScanDataSize", String.valueOf(scanType.ordinal()));
	}

	@Override
	public void onStateChanged(int state) {
		if (destroyed) {
			return;
		}
		
		// Each report adds its value to the total, so with reports of 1, 1 and 1 the end message
		// is posted on the third. The check is for equality, so a total that jumps past 3, such as
		// 2 then 2, posts nothing.
		installScanCount += state;
		
		// The first report starts the installed-app worker once, on its own low-priority thread,
		// and that worker sends its messages to the same handler.
		if (installAppWorker == null) {
			installAppWorker = new FileScanInstallAppWorker(); 
			installAppWorker.setHandler(handler);
			ProgressWorkerThread workingThread = new ProgressWorkerThread(this, installAppWorker);
      		workingThread.setPriority(Thread.MIN_PRIORITY);
      		workingThread.start();
		}
		
		// the scan is over once the reported states add up to 3
		if (installScanCount == 3) {
			String text = resources.getString(R.string.File_CleanScanPre);
			postMessage("sUpdateScanEnd", text);
		}
	}	
	
	/**
	 * Puts exactly one key in each bundle, which the handler's chain of key tests relies on.
	 */
	private void postMessage(String sKey, String sValue){
    	Bundle data = new Bundle();
    	data.putString(sKey, sValue);
    	Message localMessage = this.handler.obtainMessage();
    	localMessage.setData(data);
    	this.handler.sendMessage(localMessage);
    }

	@Override
	public void onMountStateChanged(String path, String mountPath, Intent intent) {
		// Closes the screen only when the event names neither a path nor a mount path.
		if (TextUtils.isEmpty(path) && TextUtils.isEmpty(mountPath)) {
			finish();
		}
	}
	
    /**
     * Creates the page fragments, keeps them in the activity's fields and tracks which page is
     * selected.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener{
        /**
         * The pager asks for this many pages, so it shows positions 0 and 1, and getPageTitle
         * gives no titles when this value is 1.
         */
        private int pageCount = 2;
        
	    public ViewPagerAdapter(FragmentManager fm) {
	    	super(fm);
	    }	    

	    @Override  
	    public Object instantiateItem(ViewGroup container, int position) {  
	    	// The superclass may hand back a fragment the FragmentManager already holds, for
	    	// example after the activity is recreated, instead of calling getItem. The fields are
	    	// therefore reassigned to the instance actually shown.
	    	Fragment fragment = (Fragment)super.instantiateItem(container, position);
	    	switch(position)  {  
	            case 0 :  
	            	crashFragment = (FileCleanCrashFragment)fragment;
	            	break;                
	            case 1 :  
	            	largeFileFragment = (FileCleanLargeFileFragment)fragment;
	            	break; 
	            case 2 :  
	            	appFragment = (FileCleanAppFragment)fragment;
	            	break; 
	    	} 
	    	// Only the first fragment instantiated for the selected page becomes current; after
	    	// that, changes come from onPageSelected.
	    	if (currentFragment == null && position == currentPage) {
	    		currentFragment = (FileCleanBaseFragment)fragment;
	    	}
	        return fragment;  
	    }  
	        
	    @Override  
	    public long getItemId(int position) {  
	        // The id is the position itself, which FragmentPagerAdapter uses to tag and later find
	        // each page's fragment.
	        return  position;  
	    }     
	    
	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment = null;
	    	Log.v("FileBrowser", "getItem position = " + position);
	        switch(position) {
	            case 0:
	            	// Each page fragment is created once and then kept, and the crash fragment
	            	// also becomes current when first created because page 0 is selected
	            	// initially.
	            	if (crashFragment == null) {
	            		crashFragment = FileCleanCrashFragment.newInstance(0);
	            		currentFragment = crashFragment;
	            	}
	            	fragment = crashFragment;
	                break;
	            case 1:
	            	if (largeFileFragment == null) {
	            		largeFileFragment = FileCleanLargeFileFragment.newInstance(0);
	            	}
	            	fragment = largeFileFragment;
	                break;
	            case 2:
	            	if (appFragment == null) {
	            		appFragment = FileCleanAppFragment.newInstance(0);
	            	}
	            	fragment = appFragment;
	                break;
	            default:
	              throw new IllegalStateException("No fragment at position " + position);
	        }
	        return fragment;
	    }
	    
	    @Override
	    public int getCount() {
	        return pageCount;
	    }
	    
	    @Override  
	    public CharSequence getPageTitle(int position) {  
	    	CharSequence pageTitle = null;	    	
	    	// Positions other than 0 to 2 leave textId at 0 and so return a null title.
	    	if (pageCount != 1) {
	    		int textId = 0;
	    		if (position == 0) {
	    			textId = R.string.File_CleanCrash;
	    		} else if (position == 1) {
	    			textId = R.string.File_CleanLargeFile;
	    		} else if (position == 2) {
	    			textId = R.string.File_CleanApp;
	    		}
	    		
		    	if (textId != 0){
		    		pageTitle = getResources().getText(textId);
		    	}	    		
	    	}
	        return pageTitle;  
	    }	    

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
		@Override
		public void onPageSelected(int position) {
			Log.v("FileBrowser", "onPageSelected enter position = " + position);
			currentPage = position;
			// Selecting page 1 or 2 also requests a scan, which runs only if the state is still
			// idle; page 0 requests none.
			if (position == 0) {
				currentFragment = crashFragment;
			} else if (position == 1) {
				currentFragment = largeFileFragment;
				postMessage("UpdateStartScan", "");
			} else if (position == 2) {
				currentFragment = appFragment;
				postMessage("UpdateStartScan", "");
			} else {
				Log.e("FileBrowser", "FileCleanMainActivity onPageSelected error position = " + position);
			}
			
			if (currentFragment != null){
				currentFragment.updateSelectAllButton();
			}
		}
    }
}
