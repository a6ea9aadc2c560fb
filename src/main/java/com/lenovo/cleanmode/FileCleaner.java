/*
 * Supplies the shared helpers and types for clean-up scans: keyword tables and path tests that
 * sort storage paths into kinds, the ScanType categories whose ordinals index CleanModeManager,
 * the scan state enums and the ScanListener callback. The containsAny tests match lowercase
 * keywords as substrings of lowercased text, and isCategoryFile and isPhotoPath first count path
 * depth below the storage root to choose which table applies. reportCategory reads a category's
 * totals from CleanModeManager and hands them to the listener, and copyItems clones entry lists
 * apart from the manager's live lists.
 */
package com.lenovo.cleanmode;

import android.text.TextUtils;

import com.lenovo.FileBrowser.FileBrowserProviderPad;
import com.lenovo.common.util.AppState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileCleaner
{
	public static enum CleanMode
	{
		CLEAN_MODE_CRASH,  CLEAN_MODE_LARGEFILE,  CLEAN_MODE_APP,  CLEAN_MODE_DETAIL;
		
		private CleanMode() {}
	}
	public static enum CleanState
	{
		CLEAN_STATE_IDLE,  CLEAN_STATE_SCANING,  CLEAN_STATE_SCAN_END;
		
		private CleanState() {}
	}
	
	public static CleanState currentState = CleanState.CLEAN_STATE_IDLE;
	protected static final String[] tempKeywords = { "tmp", "temp", "_log", "log_", "log.", ".log" };
	protected static final String[] logPathKeywords = { "/log", "log/" };
	protected static final String[] secureKeywords = { "secure", "lost" };
	protected static final String[] commonDirs = { "/download", "/dcim", "/audio", "/bluetooth", "/contact", "/pictures", "/movies", "/music", "/document", "/download/pictures", "/download/videos", "/download/audio", "/download/applications", "/download/others" };
	public static final String[] logDirNames = { "log", "logs", "mtklog" };
	public static final String[] cacheDirNames = { "log", "cache", "icon", "thumb", "asset", "data", "tmp", "backup" };
	protected static final String[] thumbDirs = { "DCIM/.thumbnails" };
	protected static final String[] userDataDirs = { "download", "picture", "music" };
	protected static final String[] apkExtensions = { ".apk", "m4a", "aac", ".mp3", ".jpg" };
	protected static final String[] photoKeywords = new String[] { "music", "video", "photo", "camera", "picture", "document", ".pfolder", "download", "image", "icon", "cache", "pic", "data", "img", "resource", "record", "secure", "android", "backup" };
	protected static final String[] dataKeywords = new String[] { "image", "icon", "cache", "pic", "img", "data", "resource", "record", "secure" };
	
	/**
	 * Matches only the last path segment, lowercased, so keywords must be lowercase to match at
	 * all. Example: /sdcard/App_Log.txt has the name app_log.txt, which contains _log, so the
	 * result is true.
	 */
	public static boolean containsAnyName(String path, String[] values)
	{
		if ((path == null) || (values == null)) {
			return false;
		}
		File file = new File(path);
		String name = file.getName();
		int i = 0;
		for (i = 0; i < values.length; i++)
		{
			String item = values[i];
			if (name.toLowerCase().contains(item)) {
				break;
			}
		}
		if (i < values.length) {
			return true;
		}
		return false;
	}
	
	/**
	 * Like containsAnyName but over the whole lowercased path, so a keyword may include
	 * separators, as /download matches /sdcard/Download/x.
	 */
	public static boolean containsAnyPath(String path, String[] values)
	{
		if ((path == null) || (values == null)) {
			return false;
		}
		int i = 0;
		for (i = 0; i < values.length; i++)
		{
			String item = values[i];
			if (path.toLowerCase().contains(item)) {
				break;
			}
		}
		if (i < values.length) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only for a folder whose name contains a user-data keyword and that has at least one
	 * entry; list returns null for a missing path or a plain file, which gives false.
	 */
	public static boolean isUserDataFolder(String path)
	{
		boolean result = containsAnyName(path, userDataDirs);
		if (result)
		{
			File file = new File(path);
			String[] subNames = file.list();
			if ((subNames == null) || (subNames.length <= 0)) {
				result = false;
			}
		}
		return result;
	}
	
	public static boolean isApkFile(String filePath)
	{
		return containsAnyName(filePath, apkExtensions);
	}
	
	/**
	 * Looks only at direct children and stops at the first file whose name matches apkExtensions
	 * or the first subfolder that is a non-empty user-data folder.
	 */
	public static boolean containsApkFile(String path)
	{
		boolean bResult = false;
		if (!TextUtils.isEmpty(path))
		{
			File file = new File(path);
			File[] allFiles = file.listFiles();
			if (allFiles != null)
			{
				int fileListSize = allFiles.length;
				for (int i = 0; i < fileListSize; i++)
				{
					if (allFiles[i].isFile())
					{
						if (isApkFile(allFiles[i].getAbsolutePath()))
						{
							bResult = true;
							break;
						}
					}
					else if (isUserDataFolder(allFiles[i].getAbsolutePath()))
					{
						bResult = true;
						break;
					}
				}
			}
		}
		return bResult;
	}
	
	public static boolean isCategoryFile(String filePath)
	{
		boolean bResult = false;
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		String rootPath;
		if (filePath.startsWith(AppState.rootPathNative)) {
			rootPath = AppState.rootPathNative;
		} else {
			rootPath = AppState.rootPathExternal;
		}
		// Depth comes from splitting the part after the root, where the leading slash gives an
		// empty first element. Example: /DCIM/Camera splits into three parts, so paths up to two
		// levels deep take the branch that tests commonDirs, secure keywords and the category
		// paths.
		String subPath = filePath.substring(rootPath.length());
		String[] arr = subPath.split("/");
		if ((arr == null) || (arr.length > 3))
		{
			bResult = containsAnyName(filePath, secureKeywords);
		}
		else
		{
			bResult = containsAnyPath(filePath, commonDirs);
			if (!bResult) {
				bResult = containsAnyName(filePath, secureKeywords);
			}
			String[] categories;
			if (!bResult)
			{
				categories = FileBrowserProviderPad.getCategoryPaths();
				int cateCount = categories.length;
				for (int i = 0; i < cateCount; i++)
				{
					String path = categories[i];
					if (filePath.equals(path))
					{
						bResult = true;
						break;
					}
				}				
			}
		}
		return bResult;
	}

	public static boolean isPhotoPath(String filePath)
	{
		boolean bResult = false;
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		String rootPath;
		if (filePath.startsWith(AppState.rootPathNative)) {
			rootPath = AppState.rootPathNative;
		} else {
			rootPath = AppState.rootPathExternal;
		}
		String subPath = filePath.substring(rootPath.length());
		String[] arr = subPath.split("/");
		// Up to three levels below the root (four split parts) the broad photoKeywords list
		// applies, and deeper paths match only the narrower dataKeywords.
		if ((arr != null) && (arr.length <= 4)) {
			bResult = containsAnyName(filePath, FileCleaner.photoKeywords);
		} else {
			bResult = containsAnyName(filePath, FileCleaner.dataKeywords);
		}
		return bResult;
	}
	
	/**
	 * Ordinals serve as the category numbers in CleanModeManager, from SCAN_APP_CACHE as 0 to
	 * SCAN_FILE_LARGE as 6, so reordering the constants changes which list each number selects.
	 */
	public static enum ScanType
	{
		SCAN_APP_CACHE,  SCAN_FILE_Uninstall,  SCAN_FILE_APP,  SCAN_FILE_THUMB,  SCAN_FILE_LOG,  SCAN_FILE_EMPTY,  SCAN_FILE_LARGE;
		
		private ScanType() {}
	}
	
	/**
	 * onStateChanged receives a CleanState ordinal, and onCategoryResult receives a category with
	 * its byte total and file count, as reportCategory passes them.
	 */
	public static abstract interface ScanListener
	{
		public abstract void onStateChanged(int i);
		public abstract void onProgress(int i, String s);
		public abstract void onCategoryResult(ScanType s, long l, int i);
	}
	
	public static void reportCategory(CleanModeManager factory, ScanListener listener, ScanType type)
	{
		if ((factory != null) && (listener != null)) {
			listener.onCategoryResult(type, factory.getSize(type.ordinal()), factory.getCount(type.ordinal()));
		}
	}
	
	/**
	 * Object.clone makes shallow copies, so fields such as the icon are shared with the originals.
	 * If a clone throws, the exception is dropped and the entries copied so far are returned.
	 */
	public static List<FileItem> copyItems(List<FileItem> oldItems)
	{
		List<FileItem> items = new ArrayList<FileItem>();
		if (oldItems != null) {
			try
			{
				int len = oldItems.size();
				for (int i = 0; i < len; i++)
				{
					FileItem obj = (FileItem)oldItems.get(i);
					FileItem newObj = (FileItem)obj.clone();
					items.add(newObj);
				}
			}
			catch (Exception e) {}
		}
		return items;
	}
}
