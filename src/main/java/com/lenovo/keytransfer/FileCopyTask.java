/*
 * Copies every selected scanned file of each category into a FileBrowser/<category> folder under a
 * storage root, and reports per-category percent progress through the worker's handler. initHelper
 * drives the run: it builds the two media path batches, picks the destination root, creates the
 * category folders, calls copyCategory for each category that is not cancelled, and then flushes
 * the batches. copyCategory walks the shared ScanResult list for one type. copyFile streams each
 * file and reports progress from counters that copyCategory resets, and copied items are removed
 * from that list. Per-category cancel flags are checked while sizing a category, between files and
 * between 8 KB chunks.
 */
package com.lenovo.keytransfer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.MediaPathBatch;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileCopyTask extends ProgressWorker {
	/**
	 * One flag per category index, sized like ScanConstants.categoryNameResIds; cancel sets all of
	 * them, cancelType sets one, and the copy loops poll them.
	 */
	private AtomicBoolean[] typeCancelled;
	/**
	 * Gates setMessage and sendProgress; it starts false, and onDone sets the field to null.
	 */
	private AtomicBoolean stopped;

	private Context context;
	private ScanResult scanResult = null;
	private String destDir = null;
	private long totalSize = 0;
	/**
	 * Progress counters for the category being copied: copyCategory resets them, and copyFile
	 * advances copiedBytes and reports once more than reportStep bytes (1% of totalSize) have
	 * passed since lastReportedBytes.
	 */
	private long lastReportedBytes = 0;
	private long copiedBytes = 0;
	private long reportStep = 0;
	private int currentType = 0;
	/**
	 * mediaIndexer collects destination paths of successful copies and mediaCleaner collects
	 * deleted source paths; both are built in initHelper and flushed by finishTransfer.
	 */
	private MediaPathBatch.ScanBatch mediaIndexer;
	private MediaPathBatch.DeleteBatch mediaCleaner;

	public FileCopyTask() {
		super();
		stopped = new AtomicBoolean(false);
		scanResult = ScanResult.getInstance();
		typeCancelled = new AtomicBoolean[ScanConstants.categoryNameResIds.length];
		for (int i = 0; i < ScanConstants.categoryNameResIds.length; ++i) {
			typeCancelled[i] = new AtomicBoolean(false);
		}
	}
	
	/**
	 * Adds the sizes of selected items only; if the category is cancelled meanwhile, the partial
	 * sum is returned.
	 */
	private long sumSelectedSize(List<ScanItem> items, int type) {
		long size = 0;
		for (int i = 0; i < items.size(); ++i) {
			if (isTypeCancelled(type)) {
				break;
			}
			ScanItem si = items.get(i);
			if (si.isSelected()) {
				size += si.getSize();
			}
		}
		return size;
	}
	
	/**
	 * Relies on initHelper having set destDir and the two media batches.
	 */
	public void copyCategory(int type) {
		if (scanResult != null) {
			copiedBytes = 0;
			reportStep = 0;
			lastReportedBytes = 0;
			currentType = type;
			
			List<ScanItem> items = scanResult.getItems(type);
			totalSize = sumSelectedSize(items, type);
			// Example: 250,000,000 selected bytes give a step of 2,500,000, so copyFile reports
			// about once per percent; below 100 bytes the step is 0 and every chunk reports.
			reportStep = totalSize / 100;
			
			String destCategoryDir = 
					destDir + File.separator + "FileBrowser" + File.separator + ScanConstants.categoryDirNames[type] + File.separator;
			
			// Walks backwards so that items.remove(i) below only shifts entries already visited.
			for (int i = items.size() - 1; i >= 0; --i) {
				if (isTypeCancelled(type)) {
					// Flushes what was batched so far; sendProgress with 100 still runs after the
					// break.
					finishTransfer();
					break;
				}
				ScanItem si = items.get(i);
				String srcFilePath = si.getPath();
				
				// DRM files are neither copied nor removed from the list.
				if (FileUtils.isDrmFile(srcFilePath)) {
					continue;
				}
				
				if (si.isSelected()) {
					String destFilePath = destCategoryDir + si.getName();
					
					if (!FileRouter.exists(srcFilePath)) {
						Log.v("FileBrowser", "There is no source file");
						continue;
					}
					// On a name clash a unique path is taken; if that path is longer than 255
					// bytes the file is skipped and the source stays listed.
					if (FileRouter.exists(destFilePath)) {
						destFilePath = FileUtils.getUniquePath(destFilePath);
						if (destFilePath.getBytes().length > 255) {
							continue;
						}
					}
					boolean copyResult = false;
					try {
						// If addPath throws after a successful copy, copyResult stays true, so the
						// item is still removed below.
						copyResult = copyFile(srcFilePath, destFilePath, handler);
						if (copyResult) {
							mediaIndexer.addPath(destFilePath);
						}
					} catch (Exception e) {
						
					}
					// keep the source when the copy was cancelled or failed
					if (isTypeCancelled(type) || !copyResult) {
						continue;
					}
					// Removing the item from the shared ScanResult list means a later
					// recalculateSizes no longer counts it.
					items.remove(i);
					// Without a mounted SD card the destination is the external path, so the file
					// is moved: the source is deleted and its path queued in mediaCleaner.
					if (!AppState.sdcardMounted) {
						FileRouter.deleteFile(srcFilePath);
						mediaCleaner.addPath(srcFilePath);
					}
				}
			}
			// Sent even when the category was cancelled or had nothing selected.
			sendProgress(currentType, 100);
		}
	}
	
	/**
	 * Uses categoryNameResIds.length as the count for categoryDirNames, so both arrays must keep
	 * the same length.
	 */
	private void createCategoryDirs() {
		for (int i = 0 ; i < ScanConstants.categoryNameResIds.length; ++i) {
			String categoryDirPath = destDir + File.separator + "FileBrowser" + File.separator + ScanConstants.categoryDirNames[i];
			if (!FileRouter.exists(categoryDirPath)) {
				FileRouter.makeDirectories(categoryDirPath);
			}
		}
	}
	
	/**
	 * Returns false when the source is missing, on an I/O error, or on cancellation, in which case
	 * the partial output is deleted.
	 */
	private boolean copyFile(String fromFile, String toFile, Handler handler){
		boolean result = true;
		File inputFile = new File(fromFile);
		File outputFile = new File(toFile);
		
		if(inputFile.exists()){
			InputStream fosfrom = null;
			OutputStream fosto = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			byte bt[] = new byte[8192];
			int c;
			try {
				fosfrom = new FileInputStream(inputFile);
				bis = new BufferedInputStream(fosfrom);
				fosto = new FileOutputStream(outputFile);
				bos = new BufferedOutputStream(fosto);
				while ((c = bis.read(bt)) != -1) {
					if (isTypeCancelled(currentType)) {
						result = false;
						outputFile.delete();
						break;
					}
					bos.write(bt, 0, c);
					// copiedBytes spans the whole category, so the percent is for the category
					// rather than the file; for example, 30,000,000 of 120,000,000 bytes gives 25.
					copiedBytes += c;
					if ((copiedBytes - lastReportedBytes) > reportStep) {
						lastReportedBytes = copiedBytes;
						sendProgress(currentType, (int) (copiedBytes * 100 / totalSize));
					}
				}
				bos.flush();
			}catch (FileNotFoundException e) {
				result = false;
				e.printStackTrace();
			}catch (IOException e) {
				result = false;
				e.printStackTrace();
			}finally{
				if (bis != null)
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				bis = null;
				if (bos != null)
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				bos = null;
			}
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * type must be a valid category index, 0 to 3, or the array access throws.
	 */
	public boolean isTypeCancelled(int type) {
		boolean bResult = false;
		if (typeCancelled != null) {
			bResult = typeCancelled[type].get();
		}
		return bResult;
	}

	public void cancelType(int type) {
		if (typeCancelled != null) {
			typeCancelled[type].set(true);
		}
	}

	@Override
	public void onDone() {
		stopped = null;
		super.sendOver();
	}

	@Override
	public void setMessage(String strMessage) {
		if (!stopped.get()) {
			super.setMessage(strMessage);
		}
	}

	/**
	 * The handler receives both values as strings: the percent under update_value and the category
	 * index under update_filetype_progress.
	 */
	public void sendProgress(int type, int progress) {
		if (!stopped.get() && handler != null) {
			Bundle localBundle = new Bundle();
			localBundle.putString("update_value", Integer.toString(progress));
			localBundle.putString("update_filetype_progress", Integer.toString(type));
			Message localMessage = handler.obtainMessage();
			localMessage.setData(localBundle);
			handler.sendMessage(localMessage);
		}
	}

	@Override
	public void initHelper(Context ctx) {
		super.initHelper(ctx);

		context = ctx;
		
		// The superclass initHelper call above comes before uiHelper is handed to the two batches.
		mediaCleaner = new MediaPathBatch.DeleteBatch(uiHelper);
		mediaIndexer = new MediaPathBatch.ScanBatch(uiHelper);
		
		// Without a mounted SD card, files go to the external path and their sources are deleted
		// in copyCategory; otherwise they go to the native path and the sources are kept.
		if (!AppState.sdcardMounted) {
			destDir = StorageUtils.getExternalPath(context);
		} else {
			destDir = StorageUtils.getNativePath(context);
		}
		
		createCategoryDirs();
		
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().trackEvent("KeyTransferActivity", "StartKeyTransfer", null, 0);
		}
		
		// An exception in one category ends the loop for the remaining categories, but the batches
		// are still flushed below.
		try {
			for (int i = 0; i < ScanConstants.categoryNameResIds.length; ++i) {
				if (isTypeCancelled(i)) {
					continue;
				}
				copyCategory(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finishTransfer();
	}

	/**
	 * The null checks allow a call before initHelper; it can run after a cancel inside
	 * copyCategory and again at the end of the run.
	 */
	private void finishTransfer() {
		if (mediaIndexer != null) {
			mediaIndexer.flush();
		}
		if (mediaCleaner != null) {
			mediaCleaner.flush();
		}
	}

	@Override
	public void cancel() {
		if (typeCancelled != null) {
			for (int i = 0; i < typeCancelled.length; ++i) {
				typeCancelled[i].set(true);
			}
		}
	}
}
