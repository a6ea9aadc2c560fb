/*
 * Keeps a map from each installed package name to its version code, stored as a string. A
 * background scan fills the map and package broadcasts keep it current. The constructor first
 * registers the receiver on the application context, then starts LoadAppsThread, which replaces
 * the map's contents and sets loaded. After that, add, change and remove events update single
 * entries. Every write happens under the map's own monitor, and close unregisters the receiver.
 */
package com.lenovo.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class InstalledAppCache {

	private BroadcastReceiver packageReceiver;

	private PackageManager packageManager;

	private InstalledAppCache instance = null;

	private Context context = null;

	// package name => version code  {package1=>version1 , package2=>version2 , .... , packageN=>versionN}
	private HashMap<String, String> packageVersions = null;

	private boolean loading = false;

	/**
	 * This field is volatile so that a thread polling isLoaded sees the true value written by
	 * LoadAppsThread after the scan, without taking a lock.
	 */
	private volatile boolean loaded = false;

	public InstalledAppCache(Context context) {
		this.context = context;
		packageManager = this.context.getPackageManager();
		packageVersions = new HashMap<String, String>();

		packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handlePackageEvent(intent);
			}
		};
		IntentFilter packageEventFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageEventFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageEventFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// The "package" data scheme is needed for these actions to match, because their intents
		// carry a package: URI.
		packageEventFilter.addDataScheme("package");
		context.getApplicationContext().registerReceiver(packageReceiver, packageEventFilter);
		// load
		new LoadAppsThread().start();
	}

	public void close() {
		unregisterPackageReceiver();
	}

	//process the package install, package delete and package update events  
	protected void handlePackageEvent(Intent intent) {
		final String action = intent.getAction();
		final Uri data = intent.getData();
		Log.v("FileBrowser", "onBroadcastReceive action = " + action);
		if (data != null) {
			// For a package: URI, the scheme-specific part is the package name itself.
			final String packageName = data.getSchemeSpecificPart();
			if (packageName != null) {
				Log.v("FileBrowser", "onBroadcastReceive packageName = " + packageName);
				if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
					try {
						if (packageManager != null) {
							// If the package is already gone when the event is handled,
							// getPackageInfo throws. The empty catch drops the event and leaves
							// the map unchanged.
							PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
							if (packInfo != null) {
								synchronized (packageVersions) {
									packageVersions.put(packInfo.packageName, String.valueOf(packInfo.versionCode));
								}
							}
						}
					} catch (Exception e) {
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					synchronized (packageVersions) {
						packageVersions.remove(packageName);
					}
				}
			}
		}
	}

	private void unregisterPackageReceiver() {
		try {
			if (packageReceiver != null) {
				context.getApplicationContext().unregisterReceiver(packageReceiver);
			}
			instance = null;
		} catch (Exception e) {
		}
	}

	public void loadInstalledApps() {
		// The package list is fetched outside the lock, then the map is cleared and refilled in a
		// single locked block, so a reader holding the monitor never sees a half-built map.
		// Entries with a null package name are skipped.
		List<PackageInfo> list = packageManager.getInstalledPackages(0);
		synchronized (packageVersions) {
			packageVersions.clear();
			Log.v("FileBrowser", "loadInstallAppInfomation begin");
			for (int i = 0, len = list.size(); i < len; i++) {
				PackageInfo pinfo = list.get(i);
				if (pinfo.packageName != null) {
					packageVersions.put(pinfo.packageName, String.valueOf(pinfo.versionCode));
				}
			}
		}
		Log.v("FileBrowser", "loadInstallAppInfomation end");
	}

	public class LoadAppsThread extends Thread {
		@Override
		public void run() {
			super.run();
			loadInstalledApps();
			loaded = true;
		}

		@Override
		public void start() {
			super.start();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns the live map itself, not a copy. The receiver keeps changing it, and the writers
	 * here synchronize on it.
	 */
	public HashMap<String, String> getPackageVersions() {
		return packageVersions;
	}
}
