/*
 * Keeps the scan results for each clean-up category in one process-wide instance: a list of
 * FileItem entries plus a running byte total and file count per category. Scanners add entries
 * through addItemDetailed, which measures the path on disk, or through addCacheItem, which takes
 * sizes from PackageStats, and both raise the totals at once. Categories are chosen by
 * FileCleaner.ScanType ordinal, and any number no branch matches falls through to the cache
 * category. snapshot copies the current totals into the prev fields, updateTotals recomputes the
 * current totals from the lists, and getCleanableSize reports the byte difference, so snapshot
 * must run before the lists shrink and updateTotals after.
 */
package com.lenovo.cleanmode;

import android.content.pm.PackageStats;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CleanModeManager
{
	/**
	 * Created lazily by getInstance and not reassigned anywhere else, so every caller shares the
	 * same lists and totals.
	 */
	private static CleanModeManager instance = null;
	/**
	 * One entry list per ScanType; each list pairs with a running size field and a count field
	 * below.
	 */
	private List<FileItem> uninstallItems = new ArrayList<FileItem>();
	private List<FileItem> appItems = new ArrayList<FileItem>();
	private List<FileItem> thumbItems = new ArrayList<FileItem>();
	private List<FileItem> logItems = new ArrayList<FileItem>();
	private List<FileItem> emptyItems = new ArrayList<FileItem>();
	private List<FileItem> largeItems = new ArrayList<FileItem>();
	private List<FileItem> cacheItems = new ArrayList<FileItem>();
	/**
	 * The prev fields hold the totals as they stood at the last snapshot call; only reset zeroes
	 * them again.
	 */
	private long prevUninstallSize = 0L;
	private long prevAppSize = 0L;
	private long prevThumbSize = 0L;
	private long prevLogSize = 0L;
	private long prevEmptySize = 0L;
	private long prevLargeSize = 0L;
	private long prevCacheSize = 0L;
	private long uninstallSize = 0L;
	private long appSize = 0L;
	private long thumbSize = 0L;
	private long logSize = 0L;
	private long emptySize = 0L;
	private long largeSize = 0L;
	private long cacheSize = 0L;
	private int prevUninstallCount = 0;
	private int prevAppCount = 0;
	private int prevThumbCount = 0;
	private int prevLogCount = 0;
	private int prevEmptyCount = 0;
	private int prevLargeCount = 0;
	private int prevCacheCount = 0;
	private int uninstallCount = 0;
	private int appCount = 0;
	private int thumbCount = 0;
	private int logCount = 0;
	private int emptyCount = 0;
	private int largeCount = 0;
	private int cacheCount = 0;

	/**
	 * Synchronized on the class so that two threads calling at the same moment cannot each create
	 * an instance.
	 */
	public static synchronized CleanModeManager getInstance()
	{
		if (instance == null) {
			instance = new CleanModeManager();
		}
		return instance;
	}

	public void reset()
	{
		// Fresh lists are assigned rather than the old ones cleared, so a list obtained earlier
		// from getItems keeps its contents but is no longer the one the manager updates.
		this.uninstallItems = new ArrayList<FileItem>();
		this.appItems = new ArrayList<FileItem>();
		this.thumbItems = new ArrayList<FileItem>();
		this.logItems = new ArrayList<FileItem>();
		this.emptyItems = new ArrayList<FileItem>();
		this.largeItems = new ArrayList<FileItem>();
		this.cacheItems = new ArrayList<FileItem>();
		
		this.prevUninstallSize = 0L;
		this.prevAppSize = 0L;
		this.prevThumbSize = 0L;
		this.prevLogSize = 0L;
		this.prevEmptySize = 0L;
		this.prevLargeSize = 0L;
		this.prevCacheSize = 0L;
		
		this.uninstallSize = 0L;
		this.appSize = 0L;
		this.thumbSize = 0L;
		this.logSize = 0L;
		this.emptySize = 0L;
		this.largeSize = 0L;
		this.cacheSize = 0L;
		
		this.emptyCount = 0;
		this.largeCount = 0;
		this.cacheCount = 0;
		this.logCount = 0;
		this.thumbCount = 0;
		this.appCount = 0;
		this.uninstallCount = 0;
		
		this.prevUninstallCount = 0;
		this.prevAppCount = 0;
		this.prevThumbCount = 0;
		this.prevLogCount = 0;
		this.prevEmptyCount = 0;
		this.prevLargeCount = 0;
		this.prevCacheCount = 0;
	}

	/**
	 * Recomputes each current total from the entries now in the lists, so items removed from a
	 * list returned by getItems drop out here; the prev fields are left alone. Example: log
	 * entries of 100 and 250 bytes with 1 and 3 files give logSize 350 and logCount 4.
	 */
	public void updateTotals()
	{
		this.uninstallSize = 0L;
		this.appSize = 0L;
		this.thumbSize = 0L;
		this.logSize = 0L;
		this.emptySize = 0L;
		this.largeSize = 0L;
		this.cacheSize = 0L;
		
		this.uninstallCount = 0;
		this.appCount = 0;
		this.thumbCount = 0;
		this.logCount = 0;
		this.emptyCount = 0;
		this.largeCount = 0;
		this.cacheCount = 0;
		
		int itemSize = this.uninstallItems.size();
		for (int i = 0; i < itemSize; i++)
		{			
			this.uninstallSize += this.uninstallItems.get(i).getSize();
			this.uninstallCount += this.uninstallItems.get(i).getFileNum();
		}
		itemSize = this.appItems.size();
		for (int i = 0; i < itemSize; i++)
		{			
			this.appSize += this.appItems.get(i).getSize();
			this.appCount += this.appItems.get(i).getFileNum();
		}
		itemSize = this.thumbItems.size();
		for (int i = 0; i < itemSize; i++)
		{			
			this.thumbSize += this.thumbItems.get(i).getSize();
			this.thumbCount += this.thumbItems.get(i).getFileNum();
		}
		itemSize = this.logItems.size();
		for (int i = 0; i < itemSize; i++)
		{			
			this.logSize += this.logItems.get(i).getSize();
			this.logCount += this.logItems.get(i).getFileNum();
		}
		// Empty entries count one each and add nothing to a size, so emptySize stays 0.
		this.emptyCount = this.emptyItems.size();
		itemSize = this.largeItems.size();
		for (int i = 0; i < itemSize; i++)
		{			
			this.largeSize += this.largeItems.get(i).getSize();
			this.largeCount += this.largeItems.get(i).getFileNum();
		}
		itemSize = this.cacheItems.size();
		for (int i = 0; i < itemSize; i++)
		{			
			this.cacheSize += this.cacheItems.get(i).getSize();
			this.cacheCount += this.cacheItems.get(i).getFileNum();
		}
	}

	/**
	 * Returns the live list, not a copy, so a caller that edits it changes what updateTotals later
	 * sums; FileCleaner.copyItems gives a detached copy. Ordinals 1 to 6 pick the file categories,
	 * and any other number, including SCAN_APP_CACHE's 0, returns the cache list.
	 */
	public synchronized List<FileItem> getItems(int cateNo)
	{
		return cateNo == FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal() ? this.uninstallItems :
			cateNo == FileCleaner.ScanType.SCAN_FILE_APP.ordinal() ? this.appItems : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal() ? this.thumbItems : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LOG.ordinal() ? this.logItems : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal() ? this.emptyItems : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal() ? this.largeItems : 
			this.cacheItems;
	}

	/**
	 * Same ordinal mapping as getItems; the running total reflects removals only after
	 * updateTotals has run.
	 */
	public synchronized long getSize(int cateNo)
	{
		return cateNo == FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal() ? this.uninstallSize : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_APP.ordinal() ? this.appSize : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal() ? this.thumbSize : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LOG.ordinal() ? this.logSize : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal() ? this.emptySize : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal() ? this.largeSize : 
			this.cacheSize;
	}

	public synchronized int getCount(int cateNo)
	{
		return cateNo == FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal() ? this.uninstallCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_APP.ordinal() ? this.appCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal() ? this.thumbCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LOG.ordinal() ? this.logCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal() ? this.emptyCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal() ? this.largeCount : 
			this.cacheCount;
	}

	/**
	 * Count captured by the last snapshot for the category, or 0 after reset.
	 */
	public synchronized int getPrevCount(int cateNo)
	{
		return cateNo == FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal() ? this.prevUninstallCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_APP.ordinal() ? this.prevAppCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal() ? this.prevThumbCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LOG.ordinal() ? this.prevLogCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal() ? this.prevEmptyCount : 
			cateNo == FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal() ? this.prevLargeCount : 
			this.prevCacheCount;
	}

	/**
	 * Passes no label, so it suits every type except SCAN_FILE_APP, whose branch parses the label
	 * as a version code and throws NumberFormatException on null.
	 */
	public void addItem(String path, FileCleaner.ScanType type)
	{
		addItemDetailed(path, null, null, type);
	}
	
	public void addItem(String path, String labelName, FileCleaner.ScanType type)
	{
		addItemDetailed(path, labelName, null, type);
	}

	/**
	 * Measures the path on disk and files the entry under its type, adding the measured bytes and
	 * file count to that category's totals. For SCAN_FILE_APP, labelName must hold a decimal
	 * version code, or Integer.valueOf throws NumberFormatException. No branch handles
	 * SCAN_APP_CACHE, so such a call stores nothing; cache entries go through addCacheItem.
	 */
	public synchronized void addItemDetailed(String path, String labelName, String pkgName, FileCleaner.ScanType type)
	{
		FileItem item = new FileItem(path, null);		
        SizeInfo info = new SizeInfo();
        // The path is walked for every type, even the empty one, whose branch does not use the
        // result.
        measurePath(path, info);
        
        if (type.ordinal() == FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal()) {
        	uninstallItems.add(item);
        	uninstallSize += info.size;
        	uninstallCount += info.count;
        	item.setSize(info.size);
        	item.setFileNum(info.count);
        	// Only the uninstall branch stores labelName as a label; the app branch reads it as a
        	// number instead.
        	item.setLabelName(labelName);
        } else if (type.ordinal() == FileCleaner.ScanType.SCAN_FILE_APP.ordinal()) {
        	appItems.add(item);
        	appSize += info.size;
        	appCount += info.count;
        	item.setSize(info.size);
        	item.setFileNum(info.count);
        	item.setVersionCode(Integer.valueOf(labelName).intValue());
        	item.setPackageName(pkgName);
        } else if (type.ordinal() == FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal()) {
        	thumbItems.add(item);
        	thumbSize += info.size;
        	thumbCount += info.count;
        	item.setSize(info.size);
        	item.setFileNum(info.count);
        } else if (type.ordinal() == FileCleaner.ScanType.SCAN_FILE_LOG.ordinal()) {
        	logItems.add(item);
        	logSize += info.size;
        	logCount += info.count;
        	item.setSize(info.size);
        	item.setFileNum(info.count);
        } else if (type.ordinal() == FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal()) {
        	// Empty entries keep size and file number at 0 and raise only emptyCount.
        	emptyItems.add(item);
        	emptyCount++;
        	Log.v("FileBrowser", "addListItem empty = " + item.getName());
        } else if (type.ordinal() == FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal()) {
        	largeItems.add(item);
        	largeSize += info.size;
        	largeCount += info.count;
        	item.setSize(info.size);
        	item.setFileNum(info.count);
        }
	}
	
	/**
	 * Cache entries come from package statistics, not the file system: the name is the package
	 * name, the file number is always 1 and the size is the reported cache bytes.
	 */
	public synchronized void addCacheItem(PackageStats pStats)
	{
		FileItem item = new FileItem(pStats.packageName, null);		
        item.setFileNum(1);
        cacheSize += pStats.cacheSize;
        cacheCount ++;
        item.setSize(pStats.cacheSize);
        cacheItems.add(item);
	}
	
	// Recursively adds the size and count of the path and everything below it.
	public synchronized void measurePath(String path, SizeInfo info)
	{
        // A path that is neither a file nor a listable directory still counts 1 with 0 bytes,
        // because listFiles returns null for it.
        File file = new File(path);
        long fileSize;

        if (file.isFile())
        {
        	fileSize = file.length();
        	info.count += 1;
        	info.size += fileSize;
        }
        else
        {
        	File[] files = file.listFiles();
        	// The directory itself counts as one entry, so counts include folders. Example: a
        	// folder holding files of 10 and 20 bytes and a subfolder with one 5-byte file gives
        	// count 5 and size 35.
        	info.count += 1;

        	if ((files != null) && (files.length > 0))
        	{
        		int itemSize = files.length;
        		for (int i = 0; i < itemSize; i++)
        		{
        			if (files[i].isFile())
        			{
        				fileSize = files[i].length();
        				info.count += 1;
        				info.size += fileSize;
        			}
        			else
        			{
        				// Subfolders recurse with the same SizeInfo, so the totals accumulate
        				// across the whole tree.
        				measurePath(files[i].getPath(), info);
        			}
        		}
        	}
        }
	}
	
	/**
	 * Call before entries are removed: it freezes the current totals so that getCleanableSize can
	 * measure what a later updateTotals no longer finds.
	 */
	public void snapshot()
	{
		this.prevUninstallCount = this.uninstallCount;
		this.prevAppCount = this.appCount;
		this.prevThumbCount = this.thumbCount;
		this.prevLogCount = this.logCount;
		this.prevEmptyCount = this.emptyCount;
		this.prevLargeCount = this.largeCount;
		this.prevCacheCount = this.cacheCount;
		this.prevUninstallSize = this.uninstallSize;
		this.prevAppSize = this.appSize;
		this.prevThumbSize = this.thumbSize;
		this.prevLogSize = this.logSize;
		this.prevEmptySize = this.emptySize;
		this.prevLargeSize = this.largeSize;
		this.prevCacheSize = this.cacheSize;
	}
	
	/**
	 * Sum of all prev totals minus all current totals, in bytes. Example: 500 bytes at the
	 * snapshot and 120 after updateTotals give 380, and the result is 0 if nothing changed since
	 * the snapshot.
	 */
	public long getCleanableSize()
	{
		long cleanSize = this.prevUninstallSize + this.prevAppSize + this.prevThumbSize + this.prevLogSize + this.prevEmptySize + this.prevLargeSize + this.prevCacheSize - this.uninstallSize - this.appSize - this.thumbSize - this.logSize - this.emptySize - this.largeSize - this.cacheSize;
		
		return cleanSize;
	}
	/**
	 * Accumulator carried through measurePath's recursion; as an inner class it is created from a
	 * manager instance.
	 */
	public final class SizeInfo
	{
		public long size;
		public int count;
	}
}
