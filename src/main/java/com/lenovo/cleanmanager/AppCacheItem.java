/*
 * Wraps one package's cache record with a selection flag that starts checked, so a list can let
 * the user tick packages; the name and size are read straight from the wrapped record's
 * packageName and cacheSize fields.
 */
package com.lenovo.cleanmanager;

import galdevio.application.packages.PackageCacheManager;

/*
 * Checkable wrapper around the cache info of one package
 */

public class AppCacheItem {
	private PackageCacheManager.PackageCacheInfo info;
	private boolean checked = true;
	public AppCacheItem(PackageCacheManager.PackageCacheInfo i) {
		info = i;
	}                                                    
	public void setChecked(boolean s) {
		checked = s;
	}
	public boolean isChecked() {
		return checked;
	}
	public void toggleChecked(){
		setChecked(!checked);
	}
	public PackageCacheManager.PackageCacheInfo getInfo() {
		return info;
	}
	public String getPackageName(){
		return info.packageName;
	}
	public long getCacheSize(){
		return info.cacheSize;
	}
}
