/*
 * Builds the transfer candidate list: it makes sure the file browser's category loaders exist,
 * waits for each to finish, and copies qualifying entries into the shared ScanResult as selected
 * ScanItems. initHelper runs image, music, video and other in that order, sends an
 * update_category_media message after each category, and releases the loaders at the end. Other
 * gathers three browser categories: apps, compressed files and documents. cancel only sets a flag
 * that the category steps and the per-file loop check; a wait on a loading worker is not cut
 * short.
 */
package com.lenovo.keytransfer;

import android.content.Context;

import com.lenovo.categorybrowser.BaseFileLoader;
import com.lenovo.categorybrowser.CategoryFileLoader;
import com.lenovo.categorybrowser.CategoryWorkers;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.ScanConstants.ScanFileType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fills ScanResult from the category file loaders. Here cancel() only requests cancellation.
 */
public class ScanTask extends ProgressWorker {
	private AtomicBoolean cancelled;
	private AtomicBoolean destroyed;

	private Context context;
	private String rootPath = null;
	private ScanResult scanResult = null;

	public ScanTask() {
		super();
		cancelled = new AtomicBoolean(false);
		destroyed = new AtomicBoolean(false);
		scanResult = ScanResult.getInstance();
	}

	/**
	 * Treats the field that onDone sets to null as not cancelled.
	 */
	public boolean isCancelled() {
		boolean bResult = false;
		if (cancelled != null) {
			bResult = cancelled.get();
		}
		return bResult;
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
		destroyed = null;

		super.sendOver();
	}

	public void sendCategoryUpdate(int type) {
		if (!isCancelled()) {
			super.sendData("update_category_media", String.valueOf(type));
		}
	}

	@Override
	public void initHelper(Context ctx1) {
		context = ctx1;
		
		// Only files whose path starts with this native storage path are collected.
		rootPath = StorageUtils.getNativePath(context);
		acquireCategories(context);

		scanCategory(ScanFileType.SCAN_FILE_IMAGE.ordinal());
		scanCategory(ScanFileType.SCAN_FILE_MUSIC.ordinal());
		scanCategory(ScanFileType.SCAN_FILE_VIDEO.ordinal());
		scanCategory(ScanFileType.SCAN_FILE_OTHER.ordinal());
		// scanCategory already reported the last category; this sends its update a second time,
		// once all four are done.
		sendCategoryUpdate(ScanFileType.SCAN_FILE_OTHER.ordinal());
		CategoryWorkers.release();
	}

	/**
	 * Holds the browser's category loaders for a scan (CategoryWorkers.release() ends it). Started
	 * without the browser, no loader has run: empty slots get loaders that load here, in the
	 * slots the browser's updateAllCategory uses.
	 */
	public static void acquireCategories(Context context) {
		BaseFileLoader[] workers = CategoryWorkers.acquire();
		for (int index = 0; index < workers.length; index++) {
			BaseFileLoader loader = null;
			synchronized (workers) {
				if (workers[index] == null) {
					// Slot index is offset from FB_RECENTFILE, so slot 0 is that category and the
					// other slots follow the BrowserCategory order.
					int mode = AppState.BrowserCategory.FB_RECENTFILE.ordinal() + index;
					// Slot 0 gets a CategoryFileLoader and every other slot a BaseFileLoader.
					loader = index == 0 ? new CategoryFileLoader(true, mode) : new BaseFileLoader(true, mode);
					workers[index] = loader;
				}
			}
			// initHelper runs outside the lock, so a long load does not block other threads
			// synchronizing on the array.
			if (loader != null) {
				loader.initHelper(context);
			}
		}
	}

	/**
	 * Polls every 200 ms until the loader stops loading; a missing loader returns at once, an
	 * interrupt is printed and polling goes on, and cancellation does not end the wait.
	 */
	private void waitForWorker(int category) {
		BaseFileLoader fileLoader = CategoryWorkers.getWorker(category);
		while (fileLoader != null && fileLoader.isLoading()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Cancellation is checked again after each wait, so a cancel during loading skips the copy
	 * into ScanResult; the final update is then dropped by sendCategoryUpdate.
	 */
	private void scanCategory(int type) {
		if (!isCancelled()) {
			if (type == ScanFileType.SCAN_FILE_IMAGE.ordinal()) {
				waitForWorker(AppState.BrowserCategory.FB_IMAGE.ordinal());
				
				if (!isCancelled()) {
					List<FileItem> items = CategoryWorkers.getItems(AppState.BrowserCategory.FB_IMAGE.ordinal());
					collectFiles(items, type);
				}
			} else if (type == ScanFileType.SCAN_FILE_MUSIC.ordinal()) {
				waitForWorker(AppState.BrowserCategory.FB_MUSIC.ordinal());
				
				if (!isCancelled()) {
					List<FileItem> items = CategoryWorkers.getItems(AppState.BrowserCategory.FB_MUSIC.ordinal());
					collectFiles(items, type);
				}
			} else if (type == ScanFileType.SCAN_FILE_VIDEO.ordinal()) {
				waitForWorker(AppState.BrowserCategory.FB_VIDEO.ordinal());
				
				if (!isCancelled()) {
					List<FileItem> items = CategoryWorkers.getItems(AppState.BrowserCategory.FB_VIDEO.ordinal());
					collectFiles(items, type);
				}
			} else if (type == ScanFileType.SCAN_FILE_OTHER.ordinal()) {
				// Apps, compressed files and documents are all added to the single other list, in
				// that order.
				waitForWorker(AppState.BrowserCategory.FB_APP.ordinal());
				
				if (!isCancelled()) {
					List<FileItem> items = CategoryWorkers.getItems(AppState.BrowserCategory.FB_APP.ordinal());
					collectFiles(items, type);
				}

				waitForWorker(AppState.BrowserCategory.FB_COMPRESS.ordinal());
				
				if (!isCancelled()) {
					List<FileItem> items = CategoryWorkers.getItems(AppState.BrowserCategory.FB_COMPRESS.ordinal());
					collectFiles(items, type);
				}

				waitForWorker(AppState.BrowserCategory.FB_DOC.ordinal());
				
				if (!isCancelled()) {
					List<FileItem> items = CategoryWorkers.getItems(AppState.BrowserCategory.FB_DOC.ordinal());
					collectFiles(items, type);
				}
			}
		}
		sendCategoryUpdate(type);
	}

	private void collectFiles(List<FileItem> items, int type) {
		if (items != null) {
			for (int i = 0; i < items.size(); ++i) {
				if(isCancelled()){
					break;
				}
				FileItem fileItem = items.get(i);
				// A plain string prefix test plus the minFileSizes threshold; for example, a 2 MiB
				// file under rootPath is added, while an 800 KB file, or any file outside
				// rootPath, is skipped.
				if (fileItem.getPath().startsWith(rootPath) && fileItem.getSize() >= ScanConstants.minFileSizes[type]) {
					ScanItem si = new ScanItem(fileItem.getPath());
					si.setSize(fileItem.getSize());
					si.setTime(fileItem.getTime());
					si.setName(fileItem.getText());
					// New items start selected, so FileCopyTask copies them unless setSelected
					// clears the flag first.
					si.setSelected(true);
					scanResult.addItem(si, type);
				}
			}
		}
	}
}
