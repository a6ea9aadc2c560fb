/*
 * Background worker that either builds a zip from chosen files and folders, or works on an
 * existing zip or rar archive. For an archive it can list a folder, extract everything, extract
 * chosen subfolders, or extract one entry to open. Callers set the source items, the target path
 * and, for archive work, the operation and entries; the work then runs inside initHelper. The
 * archive engine reports back through addCompleteSize, setCurrentFile and the other setters, which
 * forward progress unless paused. onDone posts one result bundle to the handler, keyed by mode and
 * operation.
 */
package com.lenovo.archive;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.FileHandle;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.MediaPathBatch;
import com.lenovo.common.util.MediaStoreHelper;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZipTask extends ProgressWorker {
	
	/**
	 * zipUnknow stays the operation until setEntries chooses another.
	 */
	public static enum Operation {zipFun, unZipFun, listFun, unZipSubDir, openFile, zipUnknow};
	
	private String targetPath;
	private List<FileItem> sourceItems;
	private List<FileItem> listResult = null;
	private int totalCount;
	private int processedCount;
	private long totalSize = 0;
	private long completeSize = 0;
	/**
	 * When extracting onto an existing file, a false value prompts the user through runTask first.
	 */
	public boolean overwriteExisting;
	public boolean retryFailed = true;
	/**
	 * When this is false, an existing file is counted and left as it is; when true it is extracted
	 * over.
	 */
	public boolean skipExisting = true;
	private boolean zipMode;
	private MediaPathBatch.ScanBatch progressHelper;
	private ArchiveBase engine;
	private Operation operation = Operation.zipUnknow;
	
	private boolean failed = false;
	private boolean success = true;
	public boolean storeOnly = false;
	private boolean encrypted = false;
	private long fileProgress = 0;
	
	private Context context;
	private List<String> entryPaths;
	private String openPath;
	protected Semaphore pauseSemaphore = new Semaphore(0, true);
	
	public ZipTask(boolean zip) {
		zipMode = zip;
		entryPaths = new ArrayList<String>();
	}
	
	/**
	 * Sets one pending answer, sends "unzip_alert" to the UI, then blocks in awaitPending, which
	 * halts extraction until that answer is given.
	 */
	public void runTask() {
		setPending(1);
		sendData("unzip_alert", "");
		awaitPending();
	}
	
	/**
	 * A folder adds itself plus everything under it to the count, and sizes come only from files.
	 * Example: a 10-byte file and a folder with 5- and 7-byte files give totalCount 1 + (1 + 2) =
	 * 4 and totalSize 22. Cancellation stops it early and leaves partial totals.
	 */
	public void countTotal() {
		int length = sourceItems.size();
		int i = 0;
		while (i < length && !isCancelled()) {
			FileItem fp = sourceItems.get(i);
			if (fp.isDir()) {
				totalCount += countFolder(fp.getPath());
			} else {
				totalCount++;
				totalSize += sourceItems.get(i).getSize();
			}
			i++;
		}
	}
	
	private int countFolder(String path) {
		int result = 0;
		if (!isCancelled()) {
			result++;
			List<FileHandle.FileInfo> files = FileRouter.listDirectory(path, false);
			String childFile;
			if (files != null && files.size() > 0) {
				int length = files.size();
				int i = 0;
				while (i < length && !isCancelled()) {
					FileHandle.FileInfo file = files.get(i);
					childFile = file.path;
					if (!file.isDir) {
						result++;
						totalSize += file.size;
					} else {
						result += countFolder(childFile);
					}
					i++;
				}
			}
		}
		return result;
	}
	
	private AtomicBoolean cancelled;
	private AtomicBoolean paused;
	
	{
		cancelled = new AtomicBoolean(false);
		paused = new AtomicBoolean(false);
	}
	
	/**
	 * The engine gets the flag too, so loops inside it stop as well as this task's loops.
	 */
	@Override
	public void cancel() {
		if (cancelled != null) {
			cancelled.set(true);
		}
		if(engine != null) {
			engine.setCancelled(true);
		}
	}
	
	public boolean isCancelled() {
		boolean bResult = false;
		if (cancelled != null) {
			bResult = cancelled.get();
		}
		return bResult;
	}
	
	/**
	 * In zip mode, success calls sendOver, and failure deletes the partial archive and posts
	 * "update_zipFail". Otherwise both cancel flags are cleared so the engine can run again, and
	 * the result is posted under a key per operation. Failure comes first and reports "Encrypted"
	 * or the target path.
	 */
	@Override
	public void onDone() {
		Bundle localBundle = new Bundle();
		if (zipMode) {
			if (success) {
				super.sendOver();
			} else {
				FileRouter.deleteFile(targetPath);
				localBundle.putString("update_zipFail", "test");
				Message localMessage = handler.obtainMessage();
				localMessage.setData(localBundle);
				handler.sendMessage(localMessage);
			}
		} else {
			// Captured before the flags are reset below, so the list and open results can still
			// report "cancel".
			boolean bIsCancel = isCancelled();
			if (isCancelled()) {
				cancelled.set(false);
				engine.setCancelled(false);
			}
			if(failed) {
				if(encrypted)
					localBundle.putString("update_unzipFail", "Encrypted");
				else 
					localBundle.putString("update_unzipFail", targetPath);
			} else if(operation == Operation.unZipFun) {
				localBundle.putString("update_unzipover", targetPath);
			} else if(operation == Operation.listFun) {
				if (bIsCancel)
					localBundle.putString("update_unzipfunlistover", "cancel");
				else
					localBundle.putString("update_unzipfunlistover", targetPath);
			} else if(operation == Operation.unZipSubDir) {
				localBundle.putString("update_unzipfunsubtover", targetPath);
			} else if(operation == Operation.openFile) {
				if (bIsCancel || encrypted)
					localBundle.putString("update_unzipfunopentover", "cancel");
				else
					localBundle.putString("update_unzipfunopentover", openPath);
			}
			Message localMessage = handler.obtainMessage();
			localMessage.setData(localBundle);
			handler.sendMessage(localMessage);
		}
	}
	
	public void setTargetPath(String pathName) {
		targetPath = pathName;
	}
	
	public void setStoreOnly(boolean value) {
		storeOnly = value;
	}
	
	/**
	 * Turns absolute item paths into entry paths relative to the archive, so setSourceItems must
	 * come first. Example: archive "/sdcard/a.zip" and item "/sdcard/a.zip/docs/x.txt" give
	 * "docs/x.txt"; the archive path itself gives "/".
	 */
	public void setEntries(Operation newOperation, List<FileItem> fpList, List<FileItem> extraList) {
		operation = newOperation;
		entryPaths.clear();
		String path;
		int i = 0;
		for (i = 0; i < fpList.size(); i++) {
			String fp = fpList.get(i).getPath();
			if (fp.equals(sourceItems.get(0).getPath())) {
				path = "/";
				entryPaths.add(path);
			} else {
				path = fp.substring((sourceItems.get(0).getPath().length() + 1), fp.length());
				entryPaths.add(path);
			}
		}
	}
	
	public void setSourceItems(List<FileItem> items) {
		sourceItems = StorageUtils.copyItems(items);
	}
	
	public void resetCounter() {
		// Starts at 1, not 0, so the first progress value sent is 1.
		processedCount = 1;
	}
	
	/**
	 * While paused, count and size updates are dropped, not queued.
	 */
	@Override
	public void sendMaxNum(int value) {
		if (!paused.get()) {
			super.sendMaxNum(value);
		}
	}
	
	@Override
	public void sendCurrentNum(int value) {
		if (!paused.get()) {
			super.sendCurrentNum(value);
		}
	}
	
	@Override
	public void sendCurrentSize(long value) {
		if (!paused.get()) {
			super.sendCurrentSize(value);
		}
	}
	
	@Override
	public void sendCurrentMaxSize(long value) {
		if (!paused.get()) {
			super.sendCurrentMaxSize(value);
		}
	}
	
	@Override
	public void setMessage(String message) {
		if (!paused.get()) {
			// A new message marks a new file, so the per-file byte count starts again.
			fileProgress = 0;
			super.setMessage(message);
		}
	}
	
	public void updateProgress(int value) {
		if (!paused.get()) {
			super.setValue((long) value);
		}
	}
	
	@Override
	public void initHelper(Context context) {
		super.initHelper(context);
		this.context = context ;
		// Without a target path nothing runs, and onDone reports with the default flags.
		if(targetPath != null) {
			if(zipMode) {
				success = true;
				zipFiles(context);
			} else {
				boolean bInit = initEngine();
				if(!bInit) {
					failed = true;
				} else {
					setMessage(context.getString(R.string.File_UnZiping));
					if(operation == Operation.listFun) {
						if (entryPaths.size()> 0) {
							listResult = engine.listEntries(entryPaths.get(0));
							if (isCancelled()) {
								engine.close();
							}
						}
					} else if(operation == Operation.unZipSubDir) {
						// The first pass totals size and file count over all chosen folders so the
						// progress maxima are set before the second pass extracts them. An
						// encrypted archive stops the extraction and alerts the UI.
						int i = 0;
						progressHelper = new MediaPathBatch.ScanBatch(uiHelper);
						long size = 0;
						int count = 0;
						for (i = 0; i < entryPaths.size() && !isCancelled(); i++) {
							ArchiveBase.ArchiveInfo data = engine.getFolderInfo(entryPaths.get(i));
							size += data.totalSize;
							count += data.fileCount;
						}
						setMax(size);
						sendMaxNum(count);
						for (i = 0; i < entryPaths.size() && !isCancelled(); i++) {
							engine.extractDirectory(entryPaths.get(i));
							if(engine.isEncrypted()) {
								sendData("update_Encrypted_message", "");
								break;
							}
						}
						// Hands the collected extracted paths to the media batch in one go.
						progressHelper.flush();
					} else if(operation == Operation.openFile) {
						if (entryPaths.size() > 0) {
							openPath = engine.extractFile(entryPaths.get(0));
							if (engine.isEncrypted()) {
								sendData("update_Encrypted_message", "");
								encrypted = true;
							} else if (!isCancelled() && (openPath == null || !FileRouter.exists(openPath))) {
								// the entry could not be written, so there is nothing to open
								failed = true;
							}
						}
					} else if(operation == Operation.unZipFun) {
						unzipFiles();
					}
				}
			}
		}
	}
	
	public List<FileItem> getListResult() {
		if(operation == Operation.listFun) {
			return listResult;
		}
		return null;
	}
	
	/**
	 * Creates the engine only once: ZipArchive when FileUtils.isZip accepts the archive path,
	 * otherwise RarArchive. An encrypted archive counts as a failed open, so initHelper marks the
	 * task failed and onDone reports "Encrypted". The target folder is created only for a full
	 * extraction.
	 */
	private boolean initEngine() {
		boolean bResult = true;
		if (engine == null) {
			String zipfile = sourceItems.get(0).getPath();
			if (FileUtils.isZip(zipfile)) {
				engine = new ZipArchive(context);
			} else {
				engine = new RarArchive(context);
			}
			bResult = engine.openArchive(zipfile, this);
			encrypted = engine.isEncrypted();
			if(encrypted) {
				bResult = false;
			}
			engine.setFolderPath(targetPath);
			if (operation == Operation.unZipFun && !FileRouter.exists(targetPath)) {
				FileRouter.makeDirectories(targetPath);
			}
		}
		return bResult;
	}
	
	/**
	 * The maxima come from the archive's summary. reopen then starts the entry walk from the first
	 * entry, and each extractCurrent result is added to processedCount.
	 */
	private void unzipFiles() {
		progressHelper = new MediaPathBatch.ScanBatch(uiHelper);
		ArchiveBase.ArchiveInfo data = engine.getArchiveInfo();
		totalSize = data.totalSize;
		setMax(totalSize);
		sendMaxNum(data.fileCount);
		resetCounter();
		if (!zipMode) {
			updateProgress(processedCount);
		}
		engine.reopen();
		int count = 0;
		while (engine.nextEntry() && !isCancelled()) {
			count++;
			sendCurrentNum(count);
			String filePath = engine.getCurrentPath();
			if (FileRouter.exists(filePath) && !FileRouter.isDirectory(filePath)) {
				Log.v("FileBrowser", "exist filePath = " + filePath);
				if (!overwriteExisting) {
					runTask();
				}
				if(!skipExisting) {
					processedCount++;
					continue;
				}
			}
			processedCount += engine.extractCurrent();
			if(engine.isEncrypted()) {
				sendData("update_Encrypted_message", "");
				break;
			}
		}
		progressHelper.flush();
		engine.close();
	}
	
	/**
	 * Counts all items before writing so the progress maxima are known. A selected file equal to
	 * the target path is counted but never added, so the archive is not packed into itself. The
	 * loop stops at the first failed add or on cancel, while finish and the media scan still run.
	 * The result is kept for onDone.
	 */
	@SuppressWarnings("resource")
	private void zipFiles(Context context) {
		setMessage(context.getString(R.string.File_PrepareZip));
		countTotal();
		setMessage(context.getString(R.string.File_Ziping));
		setMax(totalSize);
		sendMaxNum(totalCount);
		resetCounter();
		boolean bResult = true;
		engine = new ZipArchive(this.context);
		engine.createArchive(targetPath, "lenovo", this);
		engine.setPreserveNames(storeOnly);
		int i = 0;
		while (i < sourceItems.size() && !isCancelled() && bResult) {
			String filePath = sourceItems.get(i).getPath();
			if (FileRouter.isDirectory(filePath)) {
				bResult = zipFolder(filePath);
			} else {
				if (!targetPath.equals(filePath)) {
					setMessage(FileRouter.getFileName(filePath));
					sendCurrentMaxSize(FileRouter.getLength(filePath));
					bResult = engine.addFile(filePath);
				}
				processedCount++;
				sendCurrentNum(processedCount);
			}
			i++;
		}
		engine.finish();
		MediaStoreHelper mediaHelper = new MediaStoreHelper(context, handler);
		mediaHelper.scanPath(targetPath);
		success = bResult;
	}
	
	/**
	 * Adds the folder entry first, then its files and subfolders depth-first; a failed add ends
	 * this level and every level above it.
	 */
	private boolean zipFolder(String path) {
		boolean bResult = true;
		if (!isCancelled()) {
			engine.addDirectory(path);
			processedCount++;
			sendCurrentNum(processedCount);
			List<FileHandle.FileInfo> files = FileRouter.listDirectory(path, false);
			String childFile;
			if (files != null && files.size() > 0) {
				int length = files.size();
				int i = 0;
				while (i < length && !isCancelled() && bResult) {
					FileHandle.FileInfo file = files.get(i);
					childFile = file.path;
					if (!file.isDir) {
						sendCurrentMaxSize(file.size);
						bResult = engine.addFile(childFile);
						processedCount++;
						sendCurrentNum(processedCount);
						setMessage(file.name);
					} else {
						bResult = zipFolder(childFile);
					}
					i++;
				}
			}
		}
		return bResult;
	}

	public void setProgress(int newProgress) {
		updateProgress(newProgress);
		sendCurrentNum(newProgress);
	}

	/**
	 * fileProgress tracks bytes of the current file and is reset by setMessage, while completeSize
	 * tracks bytes for the whole task. Example: chunks of 4096 and 1024 bytes in one file send
	 * 5120 for both totals.
	 */
	public void addCompleteSize(long size) {
		this.fileProgress += size;
		sendCurrentSize(fileProgress);
		completeSize += size;
		setValue(completeSize);
		Log.v("FileBrowser", "updateCompleteSize mCompleteSize = " + completeSize + " size = " + size);
	}

	public void setCurrentFile(String name) {
		// Paths are only collected while an extraction has set up the media batch; before that
		// they are dropped.
		if (progressHelper != null)
			progressHelper.addPath(name);
	}

	public void setStatus(String status) {
		setMessage(status);
	}

	public void setCurrentSize(long size) {
		sendCurrentMaxSize(size);
	}
}
