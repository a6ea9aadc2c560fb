/*
 * Walks directory trees on an AsyncTask worker thread and sorts what it finds into junk categories
 * (temp, log, APK, empty folder, lost, thumbnail) by name and path patterns, recording each hit
 * through scanFileOfType on one shared JunkFileScanner result. doInBackground calls
 * scanDirectories, which recurses through scanDirectory with a remaining-depth counter. On SDK 14
 * and up it then adds media-store APKs the walk did not reach, using scannedApkPaths to skip
 * repeats. Progress travels through reportProgress and publishProgress to onScanProgress on the
 * main thread, and completion and cancellation reach onScanResult and onScanCancelled, which
 * subclasses supply.
 */
package com.lenovo.cleanmanager.junk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lenovo.cleanmanager.junk.RubbishCategory.CategoryType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class JunkFileScanner2 extends
		AsyncTask<File, JunkFileScanner, JunkFileScanner> {
	private final String logTag = "--jdoe-JunkFileScanner--";
	private JunkFileFilter filter = null;
	/**
	 * Remaining-depth budget for the top-level scanDirectory call; the checks level == 99 and
	 * avaliableDepth >= 97 line up with root entries and the first levels below a root only when
	 * it is 100.
	 */
	private int maxDepth = 100;
	private File[] scanDirs = null;
	private Context context = null;

	protected abstract void onScanResult(JunkFileScanner scanner);

	protected abstract void onScanProgress(JunkFileScanner progress);

	protected abstract void onScanCancelled();

	/**
	 * Absolute paths of APKs already recorded, filled by the tree walk on SDK 14 and up and by the
	 * media store pass, so a file seen by both is recorded once.
	 */
	ArrayList<String> scannedApkPaths = new ArrayList<String>();
	Map<String, Integer> progressByDir = new HashMap<String, Integer>();

	/**
	 * dirDeeplevel caps how many directory levels scanDirectory enters; 0 scans nothing.
	 */
	public JunkFileScanner2(JunkFileFilter filter, int dirDeeplevel,
			Context context) {
		this.filter = filter;
		maxDepth = dirDeeplevel;
		this.context = context;
		Log.i(logTag, "in JunkFileScanner " + context);
	}

	public JunkFileScanner2(JunkFileFilter filter, Context context) {
		this(filter, 100, context);
		this.context = context;
	}

	/**
	 * Records every entry below folder as type and counts them, recursing into each subdirectory
	 * with no depth limit and no cancellation check; a null listing contributes 0.
	 */
	private int countJunkFiles(File folder, JunkFileScanner junkFiles,
			CategoryType type) {
		File[] files = folder.listFiles();
		if (files == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < files.length; i++) {
			count += junkFiles.scanFileOfType(files[i], filter, type);
			if (files[i].isDirectory()) {
				count += countJunkFiles(files[i], junkFiles, type);
			}
		}
		return count;
	}
	
	/**
	 * Decides by substring tests on the path whether a folder is left out of the recursive walk.
	 * percent receives the caller's remaining depth, so with the default depth 100 the value 99
	 * marks direct children of a scan root and selects the wider list (hidden dot folders other
	 * than /.Lestore, media, download and Android folders); deeper folders use the narrower list,
	 * where /.Lestore is skipped unless the path contains /.Lestore/download.
	 */
	private boolean shouldAvoidScan(String absolutePath, int percent){
		boolean DoesNeedAvoidScan = false;
		if (percent == 99) {
			if ((absolutePath.contains("/.") && !absolutePath.contains("/.Lestore") ) || absolutePath.contains("/Le") ||
				absolutePath.contains("/Music") || absolutePath.contains("/Video") || absolutePath.contains("/Photo") ||
				absolutePath.contains("/Camera") || absolutePath.contains("/Picture") || absolutePath.contains("/Document") ||
				absolutePath.contains("/.pFolder") || absolutePath.contains("/Download") || absolutePath.contains("/download") ||
				absolutePath.contains("/Image") || absolutePath.contains("/image") || absolutePath.contains("/Icon") ||
				absolutePath.contains("/icon") || absolutePath.contains("/Cache") || absolutePath.contains("/cache") ||
				absolutePath.contains("/pic") || absolutePath.contains("/img") || absolutePath.contains("/data") ||
				absolutePath.contains("resource") || absolutePath.contains("record") || absolutePath.contains("secure") ||
				absolutePath.endsWith("/android") || absolutePath.endsWith("/Android") || absolutePath.contains("backup") ||
				absolutePath.contains("Backup")) {
			DoesNeedAvoidScan = true;
			}
		} else {
			if ((absolutePath.contains("/.Lestore") && !absolutePath.contains("/.Lestore/download")) || absolutePath.contains("/Image") || absolutePath.contains("/image") || absolutePath.contains("/Icon") ||
				absolutePath.contains("/icon") || absolutePath.contains("/Cache") || absolutePath.contains("/cache") ||
				absolutePath.contains("/pic") || absolutePath.contains("/img") || absolutePath.contains("/data") ||
				absolutePath.contains("resource") || absolutePath.contains("record") || absolutePath.contains("secure")) {
				DoesNeedAvoidScan = true;
			}
		}
		return DoesNeedAvoidScan;
	}

	/**
	 * Scans one folder level and recurses, returning how many entries were recorded. Depth is
	 * decremented before the children are handled, so with maxDepth 100 a root's entries see 99,
	 * their children 98, and a value of 0 stops the walk.
	 */
	private int scanDirectory(File destDir, JunkFileScanner junkFiles,
			int avaliableDepth) {
		if (avaliableDepth == 0) {
			return 0;
		}
		if (isCancelled()) {
			return 0;
		}
		avaliableDepth--;
		int resultCnt = 0;
		// listFiles gives null for unreadable folders and non-directories, which ends this level
		// with 0.
		File[] files = destDir.listFiles();
		if (files == null) {
			return resultCnt;
		}
		for (int i = 0; i < files.length; i++) {
			if (isCancelled()) {
				break;
			}
			if (files[i].isFile()) {
				String filename = files[i].getName();
				// The temp test runs first, so a name such as temp_log.txt counts as TEMP_FILE,
				// not LOG_FILE; names matching neither test are recorded only when they end in
				// .apk or .APK.
				if (filename.contains("tmp")|| filename.contains("temp")) {
					resultCnt += junkFiles.scanFileOfType(files[i],
							filter, CategoryType.TEMP_FILE);
				} else if (filename.endsWith(".log") || filename.contains("_log") || filename.contains("log_") || filename.contains("log.")
						|| filename.contains("Log_") || filename.contains("/log") ) {
					resultCnt += junkFiles.scanFileOfType(files[i],
							filter, CategoryType.LOG_FILE);
				} else {
					int verson = Integer.valueOf(Build.VERSION.SDK);
					if (filename.endsWith(".apk") || filename.endsWith(".APK")) {
						resultCnt += junkFiles.scanFileOfType(files[i], filter, CategoryType.APK_FILE);
						// Example: with three scan roots dirPercentage is 33, so entry 5 of 10
						// gives 33 * 5 / 10 = 16 by integer division, which reportProgress adds to
						// basePercentage.
						reportProgress(junkFiles, avaliableDepth, dirPercentage * i / files.length, files[i]);
						if(verson>=14){
							scannedApkPaths.add(files[i].getAbsolutePath());
						}
					}
				}
			} else { //folder
				// Folders listed as mount points in /proc/mounts are not entered at all.
				if (!MountPoints.isMountPoint(files[i].getAbsolutePath())) {
					if(FileUtils.isEmptyFolder(files[i]) && !files[i].getAbsolutePath().contains("secure") &&  !files[i].getAbsolutePath().contains("LOST.DIR") && !files[i].getAbsolutePath().contains("lost")){
						reportProgress(junkFiles, avaliableDepth, dirPercentage * i / files.length, files[i]);
						resultCnt += junkFiles.scanFileOfType(files[i], filter, CategoryType.EMPTY_DIR);
					}else{
						String absolutePath = files[i].getAbsolutePath();
						// A LOST.DIR folder and its direct children are recorded as LOST_FILE and
						// the folder is not descended; continue skips the rest of this entry.
						if(absolutePath.contains("LOST.DIR")){
							resultCnt += junkFiles.scanFileOfType(files[i], filter, CategoryType.LOST_FILE);
							File[] InlistFiles = files[i].listFiles();
							if (InlistFiles != null) {
								reportProgress(junkFiles, avaliableDepth, dirPercentage
										* i / files.length, files[i]);
								for(int j=0; j<InlistFiles.length; j++)
								{
									resultCnt += junkFiles.scanFileOfType(InlistFiles[j], filter, CategoryType.LOST_FILE);
								}
							}
							continue;
						} else if (absolutePath.contains("Log/") || absolutePath.contains("/Log") || absolutePath.contains("/log") || absolutePath.contains("log/")) {
							reportProgress(junkFiles, avaliableDepth, dirPercentage * i / files.length, files[i]);
							resultCnt += junkFiles.scanFileOfType(files[i], filter, CategoryType.LOG_FILE);
							// The log-like folder itself is recorded above, then its whole subtree
							// here, all as LOG_FILE.
							resultCnt += countJunkFiles(files[i], junkFiles, CategoryType.LOG_FILE);
						} else if(absolutePath.contains("thumbnails")){
							// A thumbnails folder and only its direct children are recorded as
							// THUMB_FILE, without descending further.
							resultCnt += junkFiles.scanFileOfType(files[i], filter, CategoryType.THUMB_FILE);
							File[] InlistFiles = files[i].listFiles();
							if (InlistFiles != null) {
								reportProgress(junkFiles, avaliableDepth, dirPercentage
										* i / files.length, files[i]);
								for(int j=0; j<InlistFiles.length; j++)
								{
									resultCnt += junkFiles.scanFileOfType(InlistFiles[j], filter, CategoryType.THUMB_FILE);
								}
							}
						} else {
							// With depth 100 this covers the first three levels below a root (99,
							// 98, 97). There scanFile decides: status 1 reports progress without
							// descending, 0 descends unless shouldAvoidScan matches, and any other
							// value only logs.
							if (avaliableDepth >= 97) {
								int RemanentStatus = junkFiles.scanFile(files[i],filter);
								if(1 == RemanentStatus) {
									reportProgress(junkFiles, avaliableDepth, dirPercentage * i / files.length, files[i]);
								} else if (0 == RemanentStatus) {
									if (!shouldAvoidScan(absolutePath, avaliableDepth)) {
										reportProgress(junkFiles, avaliableDepth, dirPercentage * i / files.length, files[i]);
										resultCnt += scanDirectory(files[i], junkFiles, avaliableDepth);
										}
								} else {
									Log.i(logTag, "folder  = " + files[i] + " RemanentStatus = "+ RemanentStatus +" need to be avoided ");
								}
							} else {
								// Deeper folders always report progress and are descended unless
								// shouldAvoidScan matches.
								reportProgress(junkFiles, avaliableDepth, dirPercentage * i / files.length, files[i]);
								if (!shouldAvoidScan(absolutePath, avaliableDepth)) {
									// normal check
									resultCnt += scanDirectory(files[i],junkFiles, avaliableDepth);
									}
							}
						}
					}
				}
			}
		}
		return resultCnt;
	}

	/**
	 * Queries the media store files table for paths ending in .apk or .APK, skips paths already in
	 * scannedApkPaths and records the rest as APK_FILE, adding them to the list so repeated rows
	 * are recorded once. Level 100 is passed to reportProgress, so only the current file changes,
	 * not the percentage. A null cursor skips the pass.
	 */
	private void scanApkFromMediaStore(JunkFileScanner junkFiles) {
		Cursor cursor = null;
		Uri mUri = Uri.parse("content://media/external/file");
		String[] args = { "%.apk", "%.APK" };
		cursor = context.getContentResolver().query(mUri, null,
				"( _data  like ? or  _data  like ?)", args, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (isCancelled()) {
					break;
				}
				String path = cursor.getString(cursor.getColumnIndex("_data"));
				if (scannedApkPaths.size()!=0&&scannedApkPaths.contains(path)) {
					continue;
				}
				File file = new File(path);
				scannedApkPaths.add(path);
				junkFiles.scanFileOfType(file, filter, CategoryType.APK_FILE);
				reportProgress(junkFiles, 100, 99, file);
			}
			cursor.close();
		}
	}

	/**
	 * Sets the current file on the shared result and publishes it; AsyncTask delivers it to
	 * onProgressUpdate on the main thread, which receives the same object the worker keeps
	 * updating, not a copy.
	 */
	private void reportProgress(JunkFileScanner junkFiles, int level,
			int currentPercentage, File file) {
		junkFiles.setCurrentFile(file);
		// Example: for the third of three roots, basePercentage 66 plus an entry share of 16 gives
		// 82.
		if(level == 99) { // top-level entries update the overall percentage
			int Percentage = basePercentage + currentPercentage;
			junkFiles.setProgress(Percentage);
		}
		super.publishProgress(junkFiles);
	}

	private int dirPercentage = 0;
    public boolean rootSkipped = false;
    private int basePercentage = 0;

	/**
	 * Each root's progress share is 100 / dirs.length by integer division (three roots give 33
	 * each), and root i starts at i * 100 / dirs.length (0, 33, 66). Null roots are skipped but
	 * still count in these divisions, and cancellation is checked after each root. The count
	 * passed to setFileCount comes from the tree walk only; the media store pass adds nothing to
	 * it.
	 */
	protected JunkFileScanner scanDirectories(File... dirs) {
		JunkFileScanner junkFiles = new JunkFileScanner(context);
		int resultCnt = 0;
		scanDirs = dirs;
		dirPercentage = 100 / dirs.length;
		int verson = Integer.valueOf(Build.VERSION.SDK);
		int percentage = 0;
		boolean skippedRoot = false;
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i] != null) {
				Log.d("qrs", "file scanner dir "+dirs[i].toString());
				// Stores each root's starting percentage under its absolute path.
				progressByDir.put(dirs[i].getAbsolutePath(), percentage + i * 100 / dirs.length);
				basePercentage = i * 100 / dirs.length; 
				resultCnt += this.scanDirectory(dirs[i], junkFiles, maxDepth);
			}
			if (isCancelled()) {
				break;
			}
		}
		
		if (verson >= 14 && !skippedRoot) {
			scanApkFromMediaStore(junkFiles);
		}
		
		junkFiles.setFileCount(resultCnt);
		Log.d("qrs", "resultCnt = "+resultCnt);
		return junkFiles;
	}

	/**
	 * AsyncTask calls onCancelled on the main thread instead of onPostExecute once the task was
	 * cancelled, so onScanCancelled replaces onScanResult.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		onScanCancelled();
	}

	@Override
	protected JunkFileScanner doInBackground(File... params) {
		return scanDirectories(params);
	}

	@Override
	protected void onPostExecute(JunkFileScanner result) {
		finishScan(result);
	}

	/**
	 * Called when background task completed
	 */
	protected void finishScan(JunkFileScanner result) {
		onScanResult(result);
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(JunkFileScanner... values) {
		updateProgress(values);
	}

	/**
	 * Forwards the first published value to onScanProgress; reportProgress always publishes
	 * exactly one value.
	 */
	protected void updateProgress(JunkFileScanner... values) {
		super.onProgressUpdate(values);
		JunkFileScanner result=null;
		if (values != null) {
		 result = values[0];
            onScanProgress(result);
        }
	}

}
