/*
 * Turns an array of files from one directory into FileItem rows appended to a list supplied
 * through setResultItems, which must be set before initHelper runs. Hidden files are skipped
 * unless enabled, and non-directories are skipped while a zip is running. At a storage root it
 * also skips the default folders, which it first creates if missing and asks MediaStoreHelper to
 * scan. cancel sets a flag checked before each file. onDone clears both flags and posts a message
 * carrying the key update_listover through the inherited handler.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanFolderTask extends ProgressWorker {
	private boolean	showHidden = false;
	private File[]	files;
	private List<FileItem> resultItems;
	/**
	 * Both flags become null in onDone, so the loop in initHelper tests for null before reading
	 * the flag.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private AtomicBoolean stopped = new AtomicBoolean(false);
	private int pendingCount = 0;
	private int processedCount =0;
	private HashMap<String, String> hiddenFolders;
	
	public ScanFolderTask(boolean showHiddenFiles, File[] fileList) {
		super();
		files=fileList;
		this.showHidden=showHiddenFiles;
	}
	
	@Override
	public void cancel() {
		if (cancelled != null) {
			cancelled.set(true);
		}
	}

	@Override
	public void onDone() {
		cancelled = null;
		stopped = null;
		Bundle bundle=new Bundle();
		bundle.putString("update_listover", "test");
		Message message=handler.obtainMessage();
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	public void setResultItems(List<FileItem> target)
	{
		resultItems=target;
	}
	
	@Override
	public void setMessage(String message) {
		if (stopped.get()) {
			return;
		}
		super.setMessage(message);
	}
	
	@Override
	public void initHelper(Context context) {
		if(files == null) {
			return;
		}
		if (files.length > 0) {
			// Null unless AppState.DefaultFolderNames.init has run and not been fully released, in
			// which case no default-folder handling happens.
			hiddenFolders = AppState.DefaultFolderNames.getNameMap();
			final int len = files != null ? files.length : 0;
			if (len > 0) {
				boolean bIsRootDir = false;
				// The parent of the first file is taken as the directory of the whole array.
				final String dirPath = files[0].getParent();
				if (dirPath.equals(AppState.rootPathNative) || dirPath.equals(AppState.rootPathExternal)) {
					bIsRootDir = true;
				}
				if (bIsRootDir && hiddenFolders != null) {
					Iterator<Map.Entry<String, String>> iterator = hiddenFolders.entrySet().iterator();
					List<String> scanPaths = new ArrayList<String>();
					while (iterator.hasNext()) {
						Map.Entry<String, String> entry = (Map.Entry<String, String>)iterator.next();
						String path = dirPath + File.separator + entry.getKey();
						File dir = new File(path);
						// Only missing folders are created and queued, so a root whose default
						// folders all exist triggers no media scan.
						if (!dir.exists()) {
							dir.mkdirs();
							scanPaths.add(path);
						}
					}
					if (scanPaths != null && scanPaths.size() > 0) {
						new MediaStoreHelper(context, handler).scanPaths(scanPaths, null);
					}
				}
				for (int i = 0; i < len; i++) {
					if (cancelled != null && cancelled.get()) {
						break;
					}
					// At a root, default folders are dropped by name because hiddenFolders holds
					// those names as keys.
					if ((!showHidden && files[i].isHidden())
						|| (AppState.isZipping && !files[i].isDirectory())
						|| (bIsRootDir && hiddenFolders != null && hiddenFolders.containsKey(files[i].getName()))) {
						continue;
					}
					FileItem listItem = new FileItem(files[i].getAbsolutePath(), FileIcons.unknown);
					// File rows get their length; folder rows get the folder icon, a summary count
					// and size zero.
					if (!files[i].isDirectory()) {
						listItem.setDir(false);
						listItem.setSize(files[i].length());
					} else {
						listItem.setIcon(FileIcons.folder);
						listItem.setCount(StorageUtils.getFolderSummary(files[i].getAbsolutePath(), showHidden));
						listItem.setDir(true);
						listItem.setSize(0); //folder size all set to be 0.
					}
					listItem.setText(files[i].getName());
					listItem.setTime(files[i].lastModified());
					resultItems.add(listItem);
				}
			}
		}
	}
}
