package com.lenovo.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

/**
 * Shared receiver for media mount changes, handed out by acquire and freed by release with a
 * reference count.
 */
public class MountReceiver extends BroadcastReceiver {

	public static MountReceiver instance = null;
	
	/**
	 * mount event tracking with a manual reference counter
	 */
	private static int refCount = 0;
	
	private StoragePaths storage = null;

	/**
	 * The listeners notified when a mount state changed.
	 */
	private final ArrayList<MountStateListener> listeners = 
		new ArrayList<MountStateListener>();
	
	/**
	 * add a listener to be notified on mount state changes.
	 */
	public void addListener(MountStateListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * remove a listener to not bother about mount state changes any longer.
	 */
	public void removeListener(MountStateListener listener) {
		listeners.remove(listener);
	}
	
	
	private MountReceiver(Context ctx) {
		initStorage(ctx);
	}
	
	private void closeStorage(final Context ctx) {
		if (this.storage != null) {
			StoragePaths.release(ctx);
		}
		
	}
	
	public void initStorage(Context ctx) {
		this.storage = StoragePaths.getInstance(ctx);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// the roots are read again, so a card put in after the start is taken as the SD card
		StorageUtils.initStorage(context);
		String path = storage.findNativeSdCardPath(context);
	    String externelPath = storage.findExternalSdCardPath(context);
	    storage.findOtgMountPaths(context);
	    for (MountStateListener listener : listeners) {
	        Log.v("FileBrowser", "MountReceiver onMountStateChangeReceiver");
	        // Adding or removing a listener from inside this callback would break the loop with a
	        // ConcurrentModificationException.
	        listener.onMountStateChanged(path, externelPath, intent);
	    }
	}

	/**
	 * get notifications if mount state changed.
	 */
	public static interface MountStateListener {
		public void onMountStateChanged(String nativePath, String externalPath, Intent intent);
	}

	/**
	 * acquire a reference and return the singleton instance
	 */
	public static synchronized MountReceiver acquire(Context ctx) {
		// The count rises on every call, including the one that creates the instance, so each
		// acquire needs exactly one release.
		refCount++;
		if (instance != null) {
			return instance;
		}
		
		instance = new MountReceiver(ctx);
		IntentFilter mountCalutterFilter = new IntentFilter();
		mountCalutterFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mountCalutterFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mountCalutterFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mountCalutterFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry a file URI, and a filter with no data scheme would not match
		// them.
		mountCalutterFilter.addDataScheme("file");
		// Registered on the application context, so it stays registered after the calling
		// component ends.
		ctx.getApplicationContext().registerReceiver(instance, mountCalutterFilter);
		
		return instance;
	}

	/**
	 * free a reference and close the singleton instance 
	 * if the reference counter is zero.
	 */
	public static synchronized void release(Context ctx) {
		refCount--;
		// Only the release that brings the count to exactly zero unregisters and drops the
		// instance.
		if (refCount == 0 && instance != null) {
			ctx.getApplicationContext().unregisterReceiver(instance);
			instance.closeStorage(ctx);
			instance = null;
		}
	}

}
