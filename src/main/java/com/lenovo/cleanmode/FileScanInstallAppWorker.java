package com.lenovo.cleanmode;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.ProgressWorker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Requests package stats for every installed app and reports cache sizes as the results arrive.
 * The scan ends once every installed app has replied (a refused request counts as a reply).
 */
public class FileScanInstallAppWorker extends ProgressWorker {
	private FileCleaner.ScanListener listener = null;
	private CleanModeManager manager = null;
	private int totalApps = 0;
	private int scannedApps = 0;
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private AtomicBoolean running = new AtomicBoolean(false);
	private PkgSizeObserver observer = new PkgSizeObserver();
	private Context context;
	
	public FileScanInstallAppWorker() {
		manager = CleanModeManager.getInstance();
	}

	@Override
	public void cancel() {
		// The null check is needed because onDone sets cancelled to null, and cancel may still be
		// called after that.
		if (this.cancelled != null) {
			cancelled.set(true);;
		}
	}

	@Override
	public void onDone() {
		cancelled = null;
		running = null;
		super.sendOver();
	}
	
	@Override
	public void initHelper(Context context) {
		
		this.context = context;
		// The context must implement FileCleaner.ScanListener, or this cast throws
		// ClassCastException.
		listener = (FileCleaner.ScanListener)context;
		
		AppState.InstalledAppCacheHolder.acquire(this.context);
        while (!AppState.helper.isLoaded() && !cancelled.get()) {
            SystemClock.sleep(10);
        }
        HashMap<String, String> mInstallAppMap;
        synchronized (AppState.helper.getPackageVersions()) {
            mInstallAppMap = new HashMap<String, String>(AppState.helper.getPackageVersions());
        }
        Log.v("FileBrowser", "FileScanWorker begin scan");
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
			if (mInstallAppMap != null) {
				// Every package is counted before the first request, since a reply may come back
				// at once.
				totalApps = mInstallAppMap.size();
				for (Map.Entry<String, String> iPItem : mInstallAppMap.entrySet()) {
					String packageName = iPItem.getKey();
					try {
						pm.getPackageSizeInfo(packageName, observer);
					} catch (Exception e) {
						e.printStackTrace();
						// A refused request gets no reply, so it counts as answered here.
						try {
							observer.onGetStatsCompleted(null, false);
						} catch (RemoteException re) {
						}
					}
				}
			}
		}
		AppState.InstalledAppCacheHolder.release();
		// With no app to ask about, no reply comes to end the scan.
		if (totalApps == 0) {
			listener.onStateChanged(FileCleaner.CleanState.CLEAN_STATE_SCAN_END.ordinal());
		}
	}

	public class PkgSizeObserver extends IPackageStatsObserver.Stub {
		@Override
		public synchronized void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
			throws RemoteException {
			// A failed callback still falls through to the counter below, so a failure cannot hold
			// back the end signal.
			if (!succeeded) {
			} else if (listener != null) {
				if(pStats.cacheSize>0) {
					manager.addCacheItem(pStats);
					FileCleaner.reportCategory(manager, listener, FileCleaner.ScanType.SCAN_APP_CACHE);
				}
			}
			// the scan ends once every requested package has reported its stats
			scannedApps++;
			if(scannedApps == totalApps) {
				listener.onStateChanged(FileCleaner.CleanState.CLEAN_STATE_SCAN_END.ordinal());
			}
		}
	}
}
