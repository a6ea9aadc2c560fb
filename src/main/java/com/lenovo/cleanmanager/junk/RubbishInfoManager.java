/*
 * A lazily created, process-wide store of the results of a rubbish scan. It holds six file lists
 * by category, a list of AppCacheItem entries and a list of selected CleanItem2 items. The getters
 * return the live lists, so callers such as JunkFileScanner add to them directly and share one set
 * of results.
 */
package com.lenovo.cleanmanager.junk;

import com.lenovo.cleanmanager.AppCacheItem;
import com.lenovo.cleanmanager.CleanItem2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class RubbishInfoManager {
	private static RubbishInfoManager instance = null;

	private ArrayList<File> emptyDirs = null;
	private ArrayList<File> tempFiles = null;
	private ArrayList<File> logFiles = null;
	private ArrayList<File> thumbFiles = null;
	private ArrayList<File> lostFiles = null;
	private ArrayList<File> invalidFiles = null;
	private ArrayList<AppCacheItem> apkInfos = null;
	
	private LinkedList<CleanItem2> selectedItems = null;

	/**
	 * The constructor is public, so an instance made here is separate from the shared one that
	 * getInstance returns.
	 */
	public RubbishInfoManager() {
		emptyDirs = new ArrayList<File>();
		tempFiles = new ArrayList<File>();
		logFiles = new ArrayList<File>();
		thumbFiles = new ArrayList<File>();
		lostFiles = new ArrayList<File>();
		invalidFiles = new ArrayList<File>();
		apkInfos = new ArrayList<AppCacheItem>();
		
		selectedItems = new LinkedList<CleanItem2>();
	}

	/**
	 * Being synchronized keeps two threads from each creating an instance on the first call.
	 */
	public synchronized static RubbishInfoManager getInstance() {
		if (instance == null) {
			instance = new RubbishInfoManager();
		}
		return instance;
	}

	public ArrayList<File> getEmptyDirs() {
		return emptyDirs;
	}

	public ArrayList<File> getTempFiles() {
		return tempFiles;
	}

	public ArrayList<File> getLogFiles() {
		return logFiles;
	}

	public ArrayList<File> getThumbFiles() {
		return thumbFiles;
	}

	public ArrayList<File> getLostFiles() {
		return lostFiles;
	}

	public ArrayList<File> getInvalidFiles() {
		return invalidFiles;
	}

	public ArrayList<AppCacheItem> getApkInfos() {
		return apkInfos;
	}

	public LinkedList<CleanItem2> getSelectedItems() {
		return selectedItems;
	}
	
	/**
	 * Only the six file lists are emptied; apkInfos and selectedItems keep their contents.
	 */
	public void clearAll() {
		emptyDirs.clear();
		tempFiles.clear();
		logFiles.clear();
		thumbFiles.clear();
		lostFiles.clear();
		invalidFiles.clear();
	}

}
