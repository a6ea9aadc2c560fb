package com.lenovo.cleanmanager.junk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lenovo.apkmgr.ApkInfo;
import com.lenovo.apkmgr.ApkInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanner of junk files
 */
public class JunkFileScanner {
	private long junkSize;
	private long apkSize;
	private File currentFile;
	private int progress;
	private ArrayList<File> emptyDirs = null;
	private ArrayList<File> tempFiles = null;
	private ArrayList<File> thumbFiles = null;
	private ArrayList<File> logFiles = null;
	private ArrayList<File> lostFiles = null;
	private ArrayList<File> invalidFiles = null;
	private ApkInfoManager apkInfoManager;
	private Context
	 context = null;
	private PackageManager packageManager;

	private int count = 0;
	private final String TAG = "sysclear-JunkFile";

	/**
	 * With a null context nothing is loaded. The category lists then stay null, and addFile would
	 * throw on them.
	 */
	public JunkFileScanner(Context mContext) {
		context = mContext;
		if (mContext != null) {
			this.packageManager = mContext.getPackageManager();
			this.apkInfoManager = ApkInfoManager.getInstance();
			if (this.apkInfoManager != null) {
				Log.i(TAG, "mSdcardApkInfoManager = " + this.apkInfoManager);
				this.apkInfoManager.clear();
			}
			// 存储扫描到的垃圾文件
			loadRubbishLists();
		}
	}

	// 获取RubbishInfoManager实例的文件列表
	private void loadRubbishLists() {
		// These are the singleton's own lists, so entries added by this scanner are visible
		// through RubbishInfoManager.
		RubbishInfoManager allRubbishInfoManager = RubbishInfoManager
				.getInstance();
		if (allRubbishInfoManager != null) {
			this.emptyDirs = allRubbishInfoManager.getEmptyDirs();
			this.tempFiles = allRubbishInfoManager.getTempFiles();
			this.thumbFiles = allRubbishInfoManager.getThumbFiles();
			this.logFiles = allRubbishInfoManager.getLogFiles();
			this.lostFiles = allRubbishInfoManager.getLostFiles();
			this.invalidFiles = allRubbishInfoManager.getInvalidFiles();
		}
	}

	public File getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(File junkFileName) {
		this.currentFile = junkFileName;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int pBPercentage) {
		this.progress = pBPercentage;
	}

	public long getJunkSize() {
		return junkSize;
	}

	/**
	 * Totals only grow. A new scanner starts again at zero.
	 */
	public void addJunkSize(long currentJunkSize) {
		this.junkSize += currentJunkSize;
	}

	public long getApkSize() {
		return apkSize;
	}

	public void addApkSize(long currentApkSize) {
		this.apkSize += currentApkSize;
	}

	/**
	 * Add file into the category list
	 * 
	 * @param jf
	 *            the file to be added
	 * @return 1 if the file type has a category, 0 otherwise
	 */
	public int addFile(RubbishCategory jf) {
		// APK files have no case below. They are registered and counted in apkSize, yet addFile
		// returns 0 for them.
		int added = 1;
		File fileScaned = jf.getFile();
		long filesize = FileUtils.getFileSize(fileScaned);
		setCurrentFile(fileScaned);

		if (fileScaned.isFile()) {
			if (jf.getType().equals(RubbishCategory.CategoryType.APK_FILE)) {
				this.apkInfoManager.addApk(new ApkInfo(fileScaned
						.getAbsolutePath(), this.packageManager, this.context));
				addApkSize(filesize);
			} else {
				addJunkSize(filesize);
			}
		} else {
			// Directories are sized only for EMPTY_DIR, REMANENT_FILE and LOST_FILE. Other
			// directory types add nothing to junkSize.
			if (jf.getType().equals(RubbishCategory.CategoryType.EMPTY_DIR)) {
				addJunkSize(jf.getFile().length());
			} else if (jf.getType()
					.equals(RubbishCategory.CategoryType.REMANENT_FILE)) {
				addJunkSize(FileUtils.getFileSize(jf.getFile()));
				Log.i("sysclear-JunkFile", "----" + jf.getFile().getAbsolutePath());
			} else if (jf.getType().equals(RubbishCategory.CategoryType.LOST_FILE)) {
				addJunkSize(jf.getFile().length());
			}
		}

		switch (jf.getType()) {
		case EMPTY_DIR:
			emptyDirs.add(jf.getFile());
			break;
		case TEMP_FILE:
			tempFiles.add(jf.getFile());
			break;
		case LOG_FILE:
			logFiles.add(jf.getFile());
			break;
		case THUMB_FILE:
			thumbFiles.add(jf.getFile());
			break;
		case LOST_FILE:
			lostFiles.add(jf.getFile());
			break;
		// Remanent files are counted in junkSize but stored in no list. They still return 1.
		case REMANENT_FILE:
			break;
		case INVALID_FILE:
			invalidFiles.add(jf.getFile());
			break;
		default:
			added = 0;
			break;
		}
		return added;
	}

	/**
	 * Scan on given file. IF it's a remanent file, then put it into remanent
	 * file list. Otherwise, we just return.
	 * 
	 * @param f
	 *            file to be scanned
	 * @return 1 for a remanent file, 2 for a still used folder, 0 otherwise
	 */
	public int scanFile(File f, JunkFileFilter filter) {
		// The classification is made by RubbishCategory from the filter.
		RubbishCategory jf = new RubbishCategory(f, filter);
		int returnval = 0;
		if (jf.getType().equals(RubbishCategory.CategoryType.REMANENT_FILE)) {
			returnval = 1;
			addFile(jf);
		} else if (jf.getType()
				.equals(RubbishCategory.CategoryType.STILL_USED_FOLDER)) {
			returnval = 2;
		}

		return returnval;
	}

	/**
	 * Scan on given file. IF it match given type, we put it into according file
	 * list. Otherwise, we just return.
	 * 
	 * @param f
	 *            file to be scanned
	 * @param filter
	 *            filter for junk file
	 * @param jft
	 *            given junk file type
	 * @return 1 if the file type has a category, 0 otherwise
	 */
	public int scanFileOfType(File f, JunkFileFilter filter,
			RubbishCategory.CategoryType jft) {
		// The type is imposed by the caller rather than derived from the filter.
		RubbishCategory jf = new RubbishCategory(f, filter, jft);
		return addFile(jf);
	}

	/**
	 * Set total number of files to be scanned
	 * 
	 * @param cnt
	 *            total number of files to be scanned
	 */
	protected void setFileCount(int cnt) {
		this.count = cnt;
	}

	/**
	 * Get scan result of given junk file type
	 * 
	 * @param type
	 *            given junk file type
	 * @return a {@link JunkFileGroup}
	 */
	public JunkFileGroup getResult(RubbishCategory.CategoryType type) {
		return new JunkFileGroup(type, getFiles(type));
	}

	/**
	 * Get file list of given junk file type
	 * 
	 * @param type
	 *            given junk file type
	 * @return a {@link List} of {@link File}
	 */
	public List<File> getFiles(RubbishCategory.CategoryType type) {
		// STILL_USED_FOLDER and types with no list, such as REMANENT_FILE, give null, so getResult
		// can build a group with a null list.
		List<File> files = null;
		switch (type) {
		case EMPTY_DIR:
			files = emptyDirs;
			break;
		case TEMP_FILE:
			files = tempFiles;
			break;
		case LOG_FILE:
			files = logFiles;
			break;
		case THUMB_FILE:
			files = thumbFiles;
			break;
		case LOST_FILE:
			files = lostFiles;
			break;
		case STILL_USED_FOLDER:
			break;
		case INVALID_FILE:
			files = invalidFiles;
			break;
		default:
			break;
		}

		return files;
	}

	/**
	 * The lists are shared with the singleton and with every later scanner, so collecting this
	 * one leaves them alone: clearing them here emptied the results of the scan in progress.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
	}

	private final int bufferSize = 1024 * 16;
}
