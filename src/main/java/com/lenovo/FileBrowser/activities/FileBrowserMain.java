/*
 * Runs a two-pane file browser: a category and storage list on one side, and on the other a detail
 * area that shows either a file listing or storage information. onCreate reads the launching
 * intent and any saved state into pending targets. onStart builds the first view, starts a
 * background init thread and schedules the first category load. onResume then posts runnables on
 * uiHandler to navigate to the pending target or the remembered path. navigateToPath maps a path
 * to a storage category and list item and hands them to onFileListUpdated, which switches the
 * fragments. Media-store changes and broadcasts mark the shared category loaders dirty and
 * reschedule a debounced reload, whose results come back to uiHandler as messages.
 */
package com.lenovo.FileBrowser.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lenovo.FileBrowser.BookmarkManagerHolder;
import com.lenovo.FileBrowser.FileBrowserPrefs;
import com.lenovo.FileBrowser.HistoryHolder;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.categorybrowser.BaseFileLoader;
import com.lenovo.categorybrowser.CategoryFileLoader;
import com.lenovo.categorybrowser.CategoryWorkers;
import com.lenovo.categorybrowser.DirListItem;
import com.lenovo.categorybrowser.FileDirListFragment;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.ui.BaseFragmentActivity;
import com.lenovo.common.ui.SimpleProgressDialog;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.AppState.BrowserCategory;
import com.lenovo.common.util.AppState.OperationType;
import com.lenovo.common.util.BitmapCache;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FilePathDatabase;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.ProgressWorkerThread;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.common.util.StorageUtils.ToastHelper;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the callback target for its fragments' file operations and for storage mount-state
 * changes, and routes both into the same mode and path switching.
 */
public class FileBrowserMain extends BaseFragmentActivity implements
		BaseFragment.FileOperationListener,
		MountReceiver.MountStateListener {
	private FileDirListFragment dirListFragment;
    private FileBrowserStorageInfo storageInfoFragment;
    private FileDetailListFragment detailListFragment;
    private FileToolbar detailPanel;
    /**
     * Last list item passed to onFileListUpdated for a mode other than storage info;
     * checkMountPoint uses its path to fall back to the home list once that storage is unmounted.
     */
    private DirListItem currentHomeItem;

	/**
	 * pendingMode is only read by navigateRunnable, which is posted only after onCreate has
	 * restored both pendingMode and restoredState from saved state.
	 */
	public FileBrowserMain() {
		super();
		detailPanel = null;
        currentMode = BrowserCategory.FB_HOME;
        pendingMode = BrowserCategory.FB_DOC;
        modeChangePending = false;
	}

	public String selectedFilePath;
	public boolean homeListActive;
	public BrowserCategory currentMode, pendingMode;
	public boolean modeChangePending;
	/**
	 * Path restored from saved instance state; navigateRunnable passes it to navigateToPath for
	 * the card modes.
	 */
	private String currentPath = null;
	/**
	 * Validated target of a DOWNLOAD_LOCATION intent, or null when getDownloadPath rejects the
	 * extra.
	 */
	public String downloadPath = null;
	private String selectPath = null;
	/**
	 * Target of an ENTER_SPECIFICPATH intent; a file path is replaced by its parent directory so a
	 * folder is listed.
	 */
	private String enterPath = null;
	private MediaStoreObserver mediaObserver = null;
	private BroadcastReceiver broadcastReceiver;
	private MountReceiver mountReceiver = null;
	/**
	 * Dismissed and cleared by the handler when a category result arrives.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Captured on the init thread so configuration changes can be compared against them.
	 */
	private Locale previousLocale;
	private float previousFontScale;
	private int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Created in initViews on the UI thread; it carries loader and storage messages as well as the
	 * delayed and posted runnables.
	 */
	private Handler uiHandler;
	/**
	 * Set in onDestroy so the handler drops messages from loaders that finish afterwards.
	 */
	private boolean destroyed = false;
    /**
     * Keeps the onStart setup to one run per activity instance, even though onStart repeats on
     * every return to the foreground.
     */
    private boolean started = false;
    /**
     * Shared loader array, slot n holding the loader for ordinal FB_RECENTFILE + n; every read or
     * replacement of a slot here is synchronized on the array.
     */
    private BaseFileLoader[] categoryWorkers;
	public boolean isDirView = false;
	private LinearLayout panelMainLayout;
	private SimpleProgressDialog loadingTask;
    /**
     * Loaders in start order; each "update_over" message removes the head entry.
     */
    private List<ProgressWorker> workerList;
	private boolean selDirMode = false;
	/**
	 * Set when the intent supplied a usable target; onResume clears it and posts openUriRunnable.
	 */
	private boolean pendingNavigate = false;
	/**
	 * True only after a saved non-directory state was read; it makes onResume replay that mode
	 * once.
	 */
	private boolean restoredState = false;
	private boolean defaultFlag = true;
	public BrowserCategory defaultMode = BrowserCategory.FB_HOME;

	/**
	 * Set for ACTION_VIEW; like pendingNavigate it blocks restoring the remembered path.
	 */
	private boolean viewIntentPending = false;
	private Uri pendingUri = null;
	private String intentMimeType = null;
    private long lastBackPressTime;
    private boolean initialFlag = true;
    /**
     * Set once onPause has stored the path, so a later onResume keeps the current view instead of
     * jumping to the stored path.
     */
    private boolean stateSaved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().initialize(this);
		}
		// ADD_FILE turns the activity into a picker; the global isCutting flag makes onPause
		// finish it.
		if ("com.lenovo.filebrowser.ADD_FILE".equals(getIntent().getAction())) {
			AppState.isCutting = true;
			setTitle(R.string.File_SelectFile);
		}
		selectPath = getIntent().getStringExtra("select_path");
		// DOWNLOAD_LOCATION turns it into a folder picker; isZipping likewise makes onPause finish
		// it.
		if ("com.lenovo.filebrowser.DOWNLOAD_LOCATION".equals(getIntent().getAction())) {
			AppState.isZipping = true;
			downloadPath = getDownloadPath();
			setTitle(R.string.File_SelectPath);
		}
		// A pending navigation is armed only when there is a real target, so an invalid download
		// extra leaves the remembered path in effect.
		if ((AppState.isZipping && downloadPath != null)
				|| (selectPath != null)) {
			pendingNavigate = true;
		}
		// For ENTER_SPECIFICPATH, a path that does not exist leaves pendingNavigate unchanged.
		if ("com.lenovo.filebrowser.ENTER_SPECIFICPATH".equals(getIntent().getAction())) {

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				enterPath = bundle.getString("file_path");
			}
			if (!TextUtils.isEmpty(enterPath)
					&& FileRouter.exists(enterPath)) {
				if (FileRouter.isFile(enterPath)) {
					enterPath = FileRouter.getParentPath(enterPath);
				}
				pendingNavigate = true;
			}
		}
		// The URI and MIME type are only stored here; openUriRunnable resolves them in onResume,
		// after the views exist.
		if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
			intentMimeType = getIntent().getType();
			viewIntentPending = true;
			pendingUri = getIntent().getData();
			if (pendingUri == null) {
			}
		}
		// Recorded so onConfigurationChanged can tell a rotation from other configuration changes.
		screenOrientation = getResources().getConfiguration().orientation;
		setContentView(R.layout.panel_main);
		// Must follow setContentView because initViews looks up views and the layout-defined
		// fragment.
		initViews();

		// The mode is stored as an enum ordinal by onSaveInstanceState and mapped back through
		// values(); a saved directory view restores nothing.
		if (savedInstanceState != null) {
			isDirView = savedInstanceState.getBoolean("bIsDirView");
			if (!isDirView) {
                pendingMode = BrowserCategory.values()[savedInstanceState.getInt("mode")];
                currentPath = savedInstanceState.getString("current_path");

				restoredState = true;
			}
		}
		BitmapCache.init(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("FileBrowser", "FileBrowserActivity onConfigurationChanged:");
		StorageUtils.refreshDisplayState(this);
		if (newConfig != null) {
			if ((previousLocale != null && !newConfig.locale.getLanguage()
					.equals(previousLocale.getLanguage()))
					|| (previousFontScale != newConfig.fontScale)) {

			}
			// On rotation, while in directory view, storage is checked again, and the activity
			// finishes if none is available.
			if (screenOrientation != newConfig.orientation) {
				screenOrientation = newConfig.orientation; 
				if (isDirView) { 
					checkSdcard();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(!started){
			// With no remembered path the internal storage listing is shown at once; otherwise
			// restorePathFromPrefs navigates in onResume.
			String currPath = FileBrowserPrefs.getLastViewPath(this);
            if(TextUtils.isEmpty(currPath)){
                showHomeList();
            }
            showDetailFragment();
        	started =true;
        	// initRunnable runs off the UI thread: icons, caches, the storage handler, receiver
        	// registration and the file path database.
        	Thread thr = new Thread(initRunnable);
            thr.start();
            // Removing first keeps a single pending first load; the delay gives the init thread
            // time before the loaders start.
            uiHandler.removeCallbacks(updateDbRunnable);
            uiHandler.postDelayed(updateDbRunnable, 2000L);
		}
	}

	/**
	 * Builds an internal-storage item; when the native path is null the item is left with no path.
	 */
	private void showHomeList(){
		DirListItem homeItem = new DirListItem(null, 0, 0);

		String sdCardNative = StorageUtils.getNativePath(this);

        homeItem.setText(getResources().getString(
                R.string.File_NativeMMC));
        if (null != sdCardNative) {
            homeItem.setPath(sdCardNative);
        }

        // currentHomeItem is not updated on this path, unlike in onFileListUpdated.
        updateDetailList(BrowserCategory.FB_CARD, homeItem);
		currentMode = BrowserCategory.FB_CARD;
        if(dirListFragment != null){
            dirListFragment.selectIndex(0);
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		if (detailPanel != null) {
			detailPanel.resetItemState();
		}
	}

	/**
	 * Chooses the detail fragment from currentMode and keeps one instance of each, reusing it
	 * across switches.
	 */
	private void showDetailFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (currentMode == BrowserCategory.FB_STORAGEINFO) {
			if(storageInfoFragment == null) {
                storageInfoFragment = FileBrowserStorageInfo.newInstance();
            }
			ft.replace(R.id.details, storageInfoFragment);
			// commitAllowingStateLoss lets this run even after the state has been saved, where a
			// plain commit would throw.
			ft.commitAllowingStateLoss();
			if(storageInfoFragment != null) {
            }
		} else {
            if(detailListFragment == null){
                detailListFragment = FileDetailListFragment.newInstance();
            }
            ft.replace(R.id.details, detailListFragment);
            ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onDestroy() {
		// Teardown releases the holders and caches acquired in initStaticLibraries, initRunnable
		// and initMediaLibraries.
		if(loadingTask != null){
			loadingTask.dismissDialog(false);
		}
		// Deletes the contents of the app working directory.
		StorageUtils.cleanDirectory(AppState.appDirectory);
		unregisterReceivers();
		if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
		CategoryWorkers.release();
		// Pending runnables are removed so none of them runs against a destroyed activity.
		uiHandler.removeCallbacks(updateDbRunnable);
		uiHandler.removeCallbacks(navigateRunnable);
		uiHandler.removeCallbacks(openUriRunnable);
		destroyed = true;
		BitmapCache.release();
		AppState.ItemCacheHolder.release();
		AppState.InstalledAppCacheHolder.release();
		AppState.DefaultFolderNames.release();
		FilePathDatabase.release();
		BookmarkManagerHolder.release();
		HistoryHolder.release();
		AppState.FileBrowserHolder.release();
		Log.v("FileBrowser", "FileBrowserActivity onDestroy:");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.v("FileBrowser", "FileBrowserActivity onSaveInstanceState");
		// The keys and the ordinal encoding match what onCreate reads back.
		savedInstanceState.putBoolean("bIsDirView", isDirView);
		savedInstanceState.putInt("mode", currentMode.ordinal());
		savedInstanceState.putString("current_path", detailListFragment != null ? detailListFragment.getCurrentPath() : null);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.v("FileBrowser", "FileBrowserActivity onRestoreInstanceState");

			super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only the card modes record a path; a path whose mount point contains "otg" is not stored, so
	 * removable OTG storage is never restored.
	 */
	private void saveCurrentPath(){
		if(!isDirView){
			if(currentMode == BrowserCategory.FB_CARD
					|| currentMode == BrowserCategory.FB_CARD2){
                String currentPath = detailListFragment.getCurrentPath();
                if(!TextUtils.isEmpty(currentPath)) {
                    String mountPoint = StorageUtils.getMountPoint(FileBrowserMain.this, currentPath);
                    if(!TextUtils.isEmpty(mountPoint) && !mountPoint.contains("otg")) {
					    // toSavedPath stores a form that fromSavedPath turns back into a path in
					    // restorePathFromPrefs.
					    FileBrowserPrefs.setLastViewPath(FileBrowserMain.this,
							    StorageUtils.toSavedPath(FileBrowserMain.this, currentPath));
				    }
                }
			}
		}
		else {
			// Directory view clears the stored path, so the next onStart shows the home list.
			FileBrowserPrefs.setLastViewPath(FileBrowserMain.this, "");
		}
		stateSaved = true;
	}

	private void restorePathFromPrefs(){
		// Runs only on the first resume with nothing else pending; posting defers the navigation
		// until after onResume returns.
		if(!stateSaved && uiHandler != null && !restoredState && !pendingNavigate && !viewIntentPending) {
			uiHandler.post(new Runnable() {
                public void run() {
                    String path = FileBrowserPrefs.getLastViewPath(FileBrowserMain.this);
                    if (path != null && !"".equals(path)) {
                        navigateToPath(StorageUtils.fromSavedPath(FileBrowserMain.this, path));
                    }
                }
            });
		}
	}

	@Override
	public void onPause() {
		Log.v("FileBrowser", "FileBrowserActivity onPause:");
		// The path is saved before a picker finishes, so finishing does not lose it.
		saveCurrentPath();
		StorageUtils.refreshDisplayState(this);
		// Picker launches (ADD_FILE, DOWNLOAD_LOCATION) close whenever the activity leaves the
		// foreground, and the global flags are reset for other callers.
		if (AppState.isZipping || AppState.isCutting) {
			finish();
			AppState.isZipping = false;
			AppState.isCutting = false;
		}
		super.onPause();
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().trackPause(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("FileBrowser", "FileBrowserActivity onResume:");
		// The remembered path is restored only when no saved mode or intent target is pending:
		// both listings run on worker threads, so a later post would not reliably override it.
		restorePathFromPrefs();
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().trackResume(this);
		}
		if (screenOrientation != getResources().getConfiguration().orientation) {
			screenOrientation = getResources().getConfiguration().orientation;
		}
		// Replays the saved mode once; the flag is cleared first so another resume does not repeat
		// it.
		if (restoredState) {
			restoredState = false;
			uiHandler.post(navigateRunnable);
		}
		if (pendingNavigate){
			pendingNavigate = false;
			uiHandler.post(openUriRunnable);
		}
		// An ACTION_VIEW target takes the same route; openUriRunnable prefers pendingUri over the
		// path fields.
		if (viewIntentPending){
			viewIntentPending = false;
			uiHandler.post(openUriRunnable);
		}
	}

	/**
	 * Lets onKeyUp ignore key-up events whose key-down this activity did not receive, such as a
	 * key pressed before it was shown.
	 */
	private boolean keyDownSeen = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyDownSeen = true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(!keyDownSeen) {
			handled = super.onKeyUp(keyCode, event);
			return handled;
		}
		keyDownSeen = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.v("FileBrowser", "onKeyDown enter");
			boolean detailResult = false;
            // a second back press within 200 ms is ignored
            if(lastBackPressTime != 0 && (System.currentTimeMillis() - lastBackPressTime) < 200){
                // The reset means only the immediate second press is ignored: presses at 0 ms and
                // 150 ms drop the second, and a press at 300 ms is handled again.
                lastBackPressTime = 0;
            }
            else{
                lastBackPressTime = System.currentTimeMillis();
                // Back first closes an open toolbar, then moves the listing up one level, and
                // finishes the activity only when neither applies.
                if (!detailResult && detailPanel != null && detailPanel.isOpen()) {
                    detailPanel.closeToolbar();
                    detailResult = true;
                }
                if(!detailResult && detailListFragment != null){
                    detailResult = detailListFragment.upLevel();
                }
                Log.v("FileBrowser", "onKeyDown enter detailResult = " + detailResult);
                if (!detailResult) {
                    finish();
                }
            }
		} else {
			handled =  super.onKeyUp(keyCode, event);
		}
		// A back key-up reports handled whether or not anything changed.
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results are forwarded because the detail fragment starts the activities that produce
		// them.
		if(detailListFragment != null){
            detailListFragment.onActivityResult(requestCode, resultCode, intent);
        }
	}

	/**
	 * Maps a path to a storage category and a list item, then switches through onFileListUpdated.
	 */
	private void navigateToPath(String openPath) {
		// Appending "/" matches "/mnt/sdcard" and its children but not a sibling:
		// "/mnt/sdcard2/a/" does not start with "/mnt/sdcard/".
		if((openPath + "/").startsWith("/mnt/sdcard/")
				|| (openPath + "/").equals("/mnt/sdcard/")){
			openPath = openPath.replace("/mnt/sdcard",
					AppState.rootPathNative);
		}
		String mountPoint = StorageUtils.getMountPoint(this,
				openPath);
        BrowserCategory modeToSwitch = BrowserCategory.FB_CARD;
		DirListItem selectedItem = new DirListItem(null, 0, 0);
        String mNativeRealPath = StorageUtils.getEmmcPath();
		// With no mount point the native card is chosen, and an empty path falls back to the
		// native root.
		if (TextUtils.isEmpty(mountPoint)) {
            modeToSwitch = BrowserCategory.FB_CARD;
			selectedItem.setText(getResources().getString(
                    R.string.File_NativeMMC));
			if (TextUtils.isEmpty(openPath)) {
				selectedItem.setPath(AppState.rootPathNative);
			} else {
				selectedItem.setPath(openPath);
			}
		} else if(!FileRouter.exists(openPath)){
			// if open path doesn't exists, open default native mount
            modeToSwitch = BrowserCategory.FB_CARD;
			selectedItem.setText(getResources().getString(
                    R.string.File_NativeMMC));
			selectedItem.setPath(AppState.rootPathNative);
		} else if (!TextUtils.isEmpty(AppState.rootPathNative)
				&& mountPoint.startsWith(AppState.rootPathNative)) {
			if (mNativeRealPath.equals("/mnt/sdcard")) {
                modeToSwitch = BrowserCategory.FB_CARD;
				selectedItem.setText(getResources().getString(
                        R.string.File_NativeMMC));
			} else {
                modeToSwitch = BrowserCategory.FB_CARD2;
				selectedItem.setText(getResources().getString(
                        R.string.File_ExternelMMC));
			}
			selectedItem.setPath(openPath);
		} else if (!TextUtils.isEmpty(AppState.rootPathExternal)
				&& mountPoint.startsWith(AppState.rootPathExternal)) {
			if (mNativeRealPath.equals("/mnt/sdcard")) {
                modeToSwitch = BrowserCategory.FB_CARD2;
				selectedItem.setText(getResources()
                        .getString(R.string.File_ExternelMMC));
			} else {
                modeToSwitch = BrowserCategory.FB_CARD;
				selectedItem.setText(getResources().getString(
                        R.string.File_NativeMMC));
			}
			selectedItem.setPath(openPath);
		} else if (!TextUtils.isEmpty(AppState.rootPathOtg)
				&& mountPoint.startsWith(AppState.rootPathOtg)) {
			// OTG roots get their own categories and a numbered external label; onFileListUpdated
			// folds both into FB_CARD2 for currentMode.
			modeToSwitch = BrowserCategory.FB_OTG1;
			selectedItem.setText(getResources().getString(
					R.string.File_ExternelMMC) + "1");
			selectedItem.setPath(openPath);
		} else if (!TextUtils.isEmpty(AppState.rootPathOther)
				&& mountPoint.startsWith(AppState.rootPathOther)) {
			modeToSwitch = BrowserCategory.FB_OTG2;
			selectedItem.setText(getResources().getString(
					R.string.File_ExternelMMC) + "2");
			selectedItem.setPath(openPath);
		} else {
            modeToSwitch = BrowserCategory.FB_CARD;
			selectedItem.setText(getResources().getString(
                    R.string.File_NativeMMC));
			selectedItem.setPath(AppState.rootPathNative);
		}

        onFileListUpdated(modeToSwitch, selectedItem);
	}

    /**
     * Called from the init thread; one receiver serves all the filters, while mount changes come
     * through MountReceiver callbacks.
     */
    private void registerReceivers() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(intent);
            }
        };

		mountReceiver = StorageUtils.registerMountReceiver(this, this);

		IntentFilter scanner_filter = new IntentFilter();
		scanner_filter
				.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner broadcast carries a file: URI, and an intent with data does not match a
		// filter that declares no data scheme.
		scanner_filter.addDataScheme("file");
		registerReceiver(broadcastReceiver, scanner_filter);

		IntentFilter theme_filter = new IntentFilter();
		theme_filter.addAction("android.intent.action.SKIN_CHANGE");
		registerReceiver(broadcastReceiver, theme_filter);

		IntentFilter scanner_filter2 = new IntentFilter();
		scanner_filter2
				.addAction("FileBrowser_scanner_finished");
		registerReceiver(broadcastReceiver, scanner_filter2);

		IntentFilter bookmark_update = new IntentFilter();
		bookmark_update.addAction("FileBrowser_update_bookmark");
		registerReceiver(broadcastReceiver, bookmark_update);

		IntentFilter pic_update = new IntentFilter();
		pic_update.addAction("FileBrowser_update_pic");
		registerReceiver(broadcastReceiver, pic_update);

		IntentFilter sdcard_update = new IntentFilter();
		sdcard_update.addAction("FileBrowser_update_sdcard");
		registerReceiver(broadcastReceiver, sdcard_update);

		IntentFilter enterPath_update = new IntentFilter();
		enterPath_update.addAction("update_enter_path");
		// update_enter_path carries the target as a file: URI, so this filter also declares the
		// scheme.
		enterPath_update.addDataScheme("file");

		registerReceiver(broadcastReceiver, enterPath_update);

	}

	private void unregisterReceivers() {

        // Null when the init thread has not yet registered the receivers.
        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        StorageUtils.unregisterMountReceiver(this, mountReceiver, this);
	}

    protected void onBroadcastReceived(Intent intent) {
		final String action = intent.getAction();
		Log.v("FileBrowser", "onBroadcastReceive action = " + action);
		if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
				|| action.equals(Intent.ACTION_MEDIA_EJECT)
				|| action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            checkMountPoint();
            if(dirListFragment != null){
                dirListFragment.refreshMode(BrowserCategory.FB_CARD);
            }
			// The storage info pane refreshes its capacities only while it is the current mode.
			if (currentMode.ordinal() == BrowserCategory.FB_STORAGEINFO.ordinal()) {
				if(storageInfoFragment != null) {
                    storageInfoFragment.updateCapacities();
                }
			}
		} else if (action
				.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            // Both scanner notices go through the same one-second debounce.
            scheduleDbUpdate();
		} else if (action
				.equals("FileBrowser_scanner_finished")) {
            scheduleDbUpdate();
		} else if(action.equals("FileBrowser_update_bookmark")){
            if(dirListFragment != null){
                dirListFragment.refreshMode(BrowserCategory.FB_BOOKMARK);
                dirListFragment.refreshMode(BrowserCategory.FB_HISTORY);
            }
		} else if(action.equals("FileBrowser_update_pic")){
			// Slot of the image loader, e.g. ordinal difference 3 gives slot 3; it is marked dirty
			// so the forced update below rebuilds it.
			int view = (BrowserCategory.FB_IMAGE.ordinal() - BrowserCategory.FB_RECENTFILE.ordinal());
			synchronized (categoryWorkers) {
				if (categoryWorkers[view] != null) {
					categoryWorkers[view].setDirty(true);
				}
			}
			updateCategoryWorker(BrowserCategory.FB_IMAGE, true);
		} else if(action.equals("FileBrowser_update_sdcard")){
            if(detailListFragment != null){
                // A null item asks the listing to reload the current mode in place.
                detailListFragment.updataFileList(currentMode,null);
            }
		} else if(action.equals("update_enter_path")){
			Uri data = intent.getData();
            if (data != null) {
                // The broadcast URI replaces any earlier target and is resolved by
                // openUriRunnable.
                pendingUri = data;
                uiHandler.post(openUriRunnable);
            }
		} else if(action.equals("android.intent.action.SKIN_CHANGE")){
			// A skin change terminates the whole process.
			System.exit(0);
		}
	}

	private void initViews() {
		// The loader array is acquired here and released in onDestroy through
		// CategoryWorkers.release.
		categoryWorkers = CategoryWorkers.acquire();
		workerList = new ArrayList<ProgressWorker>();

		panelMainLayout = (LinearLayout) findViewById(R.id.panelmain);
		// With splitting off, the panes cannot each take a touch from a separate finger at the
		// same moment.
		panelMainLayout.setMotionEventSplittingEnabled(false);
		dirListFragment = (FileDirListFragment) getSupportFragmentManager().findFragmentById(R.id.DirListFragment);
        if(detailListFragment == null){
            detailListFragment = FileDetailListFragment.newInstance();
        }
		View navigationBar = findViewById(R.id.file_navigation_bar_main);
		// The navigation-bar spacer in the layout is shown only on KitKat or later devices that
		// report a navigation bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			boolean k = StorageUtils.hasNavigationBar(this);
			if (k) {
				navigationBar.setVisibility(View.VISIBLE);
			}
		}
        detailPanel = new FileToolbar(this);
		initStaticLibraries(this);
		// Finishes the activity early when neither internal nor external storage is present.
		checkSdcard();
		// Handles two kinds of message: "update_over" ends a load and removes the head of
		// workerList, and "update_category_media" carries a mode ordinal as a string and refreshes
		// every view that shows that mode.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				if (!destroyed) {
					String updated = bundle.getString("update_over");
					if (updated != null) {
                        if(loadingTask != null) {
                            loadingTask.dismissDialog(false);
                        }
						if (workerList.size() > 0) {
							workerList.remove(0);
						}

					} else {
						updated = bundle.getString("update_category_media");
						if (updated != null) {
							int mode = Integer.valueOf(updated);
                            if(loadingTask != null) {
                                loadingTask.dismissDialog(false);
                            }
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							Log.v("FileBrowser",
									"debug UPDATE_CATEGORY_MEIDA: mMode = "
											+ currentMode
											+ " ordinal = "
											+ mode);
							// The detail list reloads only when the finished category is the one
							// on screen; the list entry is refreshed in every case.
							if (currentMode.ordinal() == mode) {
                                detailListFragment.updataFileList(currentMode, null);
							}
                            if(dirListFragment != null){
                                dirListFragment.refreshMode(BrowserCategory.fromOrdinal(mode));
                            }
							if (currentMode.ordinal() == BrowserCategory.FB_STORAGEINFO
									.ordinal()) {
								if(storageInfoFragment != null){
                                    storageInfoFragment.updateCapacities();
								}
							}

						}
					}
				}
			}
		};

		// The observer reports on uiHandler's thread; only the video URI also observes descendant
		// URIs.
		mediaObserver = new MediaStoreObserver(uiHandler);
		getContentResolver().registerContentObserver(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false,
				mediaObserver);
		getContentResolver().registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
				mediaObserver);
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
				mediaObserver);
		getContentResolver()
				.registerContentObserver(
						MediaStore.Files.getMtpObjectsUri("external"), false,
						mediaObserver);
	}

	/**
	 * Static and synchronized so the shared holders are acquired under one lock.
	 */
	public static synchronized void initStaticLibraries(Context context) {
		BookmarkManagerHolder.acquire(context);
		HistoryHolder.acquire(context);
        AppState.FileBrowserHolder.acquire(context);
	}

	private void updateDetailList(BrowserCategory category, DirListItem mountPoint) {
        if(detailListFragment != null){
            detailListFragment.updataFileList(category, mountPoint);
        }
	}

	private void prepareInitMedia() {
		Log.v("FileBrowser", "jdoe prepareInitMedia");
		updateAllCategory();
	}

	/**
	 * Returns the "download path" extra only when it has a mount point and exists on disk, and
	 * null otherwise.
	 */
	private String getDownloadPath() {
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.v("FileBrowser", "Receive data from intent is null");
		} else {
			String path = bundle.getString("download path");
			Log.v("FileBrowser", "Retrieve path from intent: " + path);
			if (path == null) {
				Log.v("FileBrowser",
						"Path retrieved from intent is null");
			} else {
				String mountPoint = StorageUtils.getMountPoint(this, path);
				if (mountPoint == null) {
					Log.v("FileBrowser",
							"Receive Illegal Download Path");
				} else {	
					File dir = new File(path);
					if (dir.exists()) {
						return path;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Starts a loader only for a category mode, and only when forced or when the current mode is
	 * not a category mode.
	 */
	private void updateCategoryWorker(BrowserCategory mode, boolean forced) {
		if ((forced || !StorageUtils
				.isCategoryMode(currentMode))
				&& StorageUtils.isCategoryMode(
						mode)) {
			// workers are indexed from FB_RECENTFILE on
			int view = mode.ordinal() - BrowserCategory.FB_RECENTFILE.ordinal();
			synchronized (categoryWorkers) {
				if (categoryWorkers[view] != null) {
					// A loader that is clean or still loading is kept and only retargeted to this
					// handler; a dirty idle one is cancelled and freed before it is replaced.
					if (!categoryWorkers[view].isDirty()
							|| categoryWorkers[view].isLoading()) {
						categoryWorkers[view].setHandler(uiHandler);
						return;
					} else {
						categoryWorkers[view].cancel();
						categoryWorkers[view].releaseItems();
					}
				}
                // Only the recent-files slot uses CategoryFileLoader; every other slot gets a
                // BaseFileLoader for its ordinal.
                if(mode.ordinal() == BrowserCategory.FB_RECENTFILE.ordinal()){
                    categoryWorkers[view] = new CategoryFileLoader(true, mode.ordinal());
                }
                else {
                    categoryWorkers[view] = new BaseFileLoader(true, mode.ordinal());
                }
				categoryWorkers[view].setHandler(uiHandler);
				workerList.add(categoryWorkers[view]);
				ProgressWorkerThread workerThread = new ProgressWorkerThread(
						this, categoryWorkers[view]);
				workerThread.start();
			}

		}
	}

	/**
	 * Covers slots 0 to 6, that is ordinals FB_RECENTFILE to FB_RECENTFILE + 6, and rebuilds only
	 * the missing or dirty idle loaders.
	 */
	private void updateAllCategory() {
		Log.v("FileBrowser", "jdoe updateAllCategory");
		synchronized (categoryWorkers) {
			for (int index = 0; index < 7; index++) {
				BaseFileLoader loader = categoryWorkers[index];
				if (loader != null) {
					if (!loader.isDirty()
							|| loader.isLoading()) {
						continue;
					} else {
						loader.cancel();
						loader.releaseItems();
					}
				}
                if(index == 0) {
                    categoryWorkers[index] = new CategoryFileLoader(true, BrowserCategory.FB_RECENTFILE.ordinal());
                } else{
                    categoryWorkers[index] = new BaseFileLoader(true, BrowserCategory.FB_RECENTFILE.ordinal() + index);
                }
				categoryWorkers[index].setHandler(uiHandler);
				workerList.add(categoryWorkers[index]);
				ProgressWorkerThread workerThread = new ProgressWorkerThread(
						this, categoryWorkers[index]);
				// Low priority keeps these seven background loads from competing with the UI.
				workerThread.setPriority(Thread.MIN_PRIORITY);
				workerThread.start();
			}
		}
	}

	/**
	 * Loaders that are loading are left unmarked; idle ones become dirty so the next
	 * updateAllCategory rebuilds them.
	 */
	private void refreshCategories() {
        synchronized (categoryWorkers) {
            for (int index = 0; index < 7; index++) {
                BaseFileLoader loader = categoryWorkers[index];
                if (loader != null) {
                    if (!loader.isLoading()) {
                        loader.setDirty(true);
                    }
                }
            }
        }
	}

	/**
	 * Any media-store change marks idle loaders dirty and schedules a debounced reload.
	 */
	class MediaStoreObserver extends ContentObserver {
		public MediaStoreObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.v("FileBrowser", "jdoe media onChange");
			super.onChange(selfChange);
			refreshCategories();
			scheduleDbUpdate();
		}
	}

	Runnable updateDbRunnable = new Runnable() {
		public void run() {
			Log.v("FileBrowser", "jdoe updateDbRunnable");
			prepareInitMedia();
		}
	};

	/**
	 * Card modes are restored by path so the same folder reopens; other modes switch with no item.
	 */
	Runnable navigateRunnable = new Runnable() {
		public void run() {
            if(pendingMode == BrowserCategory.FB_CARD || pendingMode == BrowserCategory.FB_CARD2){
                navigateToPath(currentPath);
            }
            else {
                onFileListUpdated(pendingMode, null);
            }
		}
	};

	Runnable openUriRunnable = new Runnable() {
		public void run() {
			if (pendingUri != null) {
				String uriPath = null;
				// A file URI is decoded and its scheme prefix dropped; a content URI is resolved
				// through its DATA column when the provider has one.
				if (pendingUri.getScheme().equals("file")) {
					uriPath = Uri.decode(pendingUri.toString()).replace("file://", "");
				} else if (pendingUri.getScheme().equals("content")) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = getContentResolver()
							.query(pendingUri, proj, null,
									null, null);
					if (actualimagecursor != null) {
						try {
							int actual_image_column_index = actualimagecursor
									.getColumnIndex(MediaStore.Images.Media.DATA);
							if (actual_image_column_index >= 0
									&& actualimagecursor.moveToFirst()) {
								uriPath = actualimagecursor
										.getString(actual_image_column_index);
							}
						} finally {
							actualimagecursor.close();
						}
					}
				}
				// A missing file, or a zip MIME type whose file is not a zip, shows a message and
				// finishes; otherwise the path is opened.
				if (!TextUtils.isEmpty(uriPath)) {
					if(!FileRouter.exists(uriPath)) {
						ToastHelper.showMessage(
								FileBrowserMain.this,
								R.string.File_FileNoExist);
						finish();
					} else if (!TextUtils.isEmpty(intentMimeType) &&
					intentMimeType.equalsIgnoreCase("application/zip")
							&& !FileUtils.isZip(uriPath)) {
						ToastHelper.showMessage(
								FileBrowserMain.this,
								R.string.File_NoSuitableProgramToOpen);

						finish();
					} else{
						navigateToPath(uriPath);
					}
				}
			} else if (AppState.isZipping
					&& downloadPath != null) {
				navigateToPath(downloadPath);
			} else if(selectPath != null) {
				navigateToPath(selectPath);
			} else if(enterPath != null){
				navigateToPath(enterPath);
			}
		}
	};

	/**
	 * Debounce: three changes at 0, 400 and 900 ms leave a single reload at 1900 ms.
	 */
	private void scheduleDbUpdate() {
		uiHandler.removeCallbacks(updateDbRunnable);
		uiHandler.postDelayed(updateDbRunnable, 1000L);

	}

	/**
	 * Runs on the thread started in onStart.
	 */
	Runnable initRunnable = new Runnable() {
		public void run() {
			FileIcons.initIcons(FileBrowserMain.this);
			AppState.ItemCacheHolder.acquire();
			previousLocale = FileBrowserMain.this.getResources()
					.getConfiguration().locale;
			previousFontScale = FileBrowserMain.this.getResources()
					.getConfiguration().fontScale;
			StorageUtils
					.initStorageHandler(FileBrowserMain.this, uiHandler);

            // Guards against registering the receivers twice.
            if (broadcastReceiver == null) {
                registerReceivers();
            }
			initMediaLibraries();
			FilePathDatabase.loadFilePaths(FileBrowserMain.this);
		}
	};

	private synchronized void initMediaLibraries() {
		AppState.InstalledAppCacheHolder.acquire(this);
		AppState.DefaultFolderNames.init(this);
	}

	/**
	 * Finishes only when both storage paths are null; one available storage is enough.
	 */
	private void checkSdcard() {
		Log.v("FileBrowser", "FileBrowserMain reInitMainView enter");
		String sdCardNative = StorageUtils.getNativePath(this);
		String externalSdCard = StorageUtils.getExternalPath(this);
		if (null == sdCardNative && null == externalSdCard) {
			String str = getString(R.string.File_NoSdcard);
			ToastHelper.showText(this, str);
			finish();
		}
	}

	@Override
    public void onFileListUpdated(BrowserCategory category, DirListItem mountPoint) {
		Log.v("FileBrowser", "FileBrowserMain onHomeListSelected enter");
		homeListActive = false;
		isDirView = false;
		currentMode = category;
		// currentMode folds OTG into FB_CARD2, while the unfolded category still goes to the
		// detail list and picks the list index by its ordinal.
		if ((currentMode == BrowserCategory.FB_OTG1)
				|| (currentMode == BrowserCategory.FB_OTG2)) {
			currentMode = BrowserCategory.FB_CARD2;
		}
        showDetailFragment();
        if(currentMode != BrowserCategory.FB_STORAGEINFO) {
            detailListFragment.updataFileList(category, mountPoint);
            currentHomeItem = mountPoint;
        }
		dirListFragment.selectIndex(category.ordinal());
	}

	@Override
	public void onModeSwitched(BrowserCategory mode, boolean modeChange) {
		Log.v("FileBrowser", "FileBrowserMain OnBackToHomeList enter");
		isDirView = true;
		checkSdcard();
	}

	@Override
	public void onSelDirModeEntered(boolean selDirMode, boolean searchmode,
			boolean backMode,
			OperationType opType) {
		Log.v("FileBrowser", "FileBrowserMain OnBackToHomeSelDirMode enter");
		// Entering select-directory mode resets to the home list, unless this is a return from a
		// later step.
		if(selDirMode && !backMode){
			showHomeList();
		}
        dirListFragment.setSearchMode(searchmode);
        detailListFragment.enterSelDirMode(searchmode, opType);
		this.selDirMode = selDirMode;
	}

    @Override
    public void onPanelToggled(boolean show) {
        // The toolbar's open button is visible only while the panel is hidden.
        if(detailPanel != null) {
            detailPanel.setOpenButtonVisible(!show);
        }
    }

	@Override
    public void onPathSelected(String path) {
		selectedFilePath = path;
		navigateToPath(selectedFilePath);
	}

	@Override
	public void onMountStateChanged(String nativePath, String externelPath, Intent intent) {
		checkMountPoint();
        if(dirListFragment != null){
            dirListFragment.refreshMode(BrowserCategory.FB_CARD);
        }
		if (currentMode.ordinal() == BrowserCategory.FB_STORAGEINFO.ordinal()) {
			if(storageInfoFragment != null) {
                storageInfoFragment.updateCapacities();
            }
		}
	}

	/**
	 * Falls back to the home list when the storage behind the current item is no longer mounted;
	 * an item without a path is left alone.
	 */
	private void checkMountPoint() {
		if(currentHomeItem != null) {
			String mountPoint = currentHomeItem.getPath();
			if (!TextUtils.isEmpty(mountPoint)) {
				if (!StorageUtils.isPathMounted(this, mountPoint)) {
					showHomeList();
				}
			}
		}
	}
}
