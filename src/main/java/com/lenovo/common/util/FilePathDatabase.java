/*
 * Loads two lookup maps from a bundled SQLite database: folder entries from the commonFilePath
 * table, and cache folders from the cache table. Before reading, initDatabase copies the raw
 * resource into the app's databases directory. It copies again whenever the stored app version
 * differs from the running one. Each stored relative path is joined to the native and external
 * storage roots, and only paths that exist are kept, keyed by lower-cased full path. Callers get a
 * shallow copy of a shared map, and loadFilePaths and release keep a reference count that decides
 * when the folder map is dropped.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.FileBrowser.FileBrowserPrefs;
import com.lenovo.FileBrowser.Pad.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public final class FilePathDatabase {
	/**
	 * Starting location only; initDatabase replaces both this and dbPath with a path under the
	 * application's own data directory.
	 */
	public static String dbDirectory = "/data" +
		 Environment.getDataDirectory().getAbsolutePath() +
				 "/com.lenovo.FileBrowser";
	public static String dbPath = dbDirectory + "/" + "filepath.db";
	
	/**
	 * One commonFilePath row resolved to an existing full path. clone() relies on Object.clone, so
	 * it copies the three references field by field, and Cloneable is what lets that call succeed.
	 */
	public static class NamedPathItem implements Cloneable {
		public String path;
		public String chineseName;
		public String packageName;
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	
	public static class CachePathItem implements Cloneable {
		public String path;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Maps from lower-cased full path to NamedPathItem (pathCache) or CachePathItem (nameCache);
	 * each is built once and handed out only as clones.
	 */
	private static HashMap pathCache = null;
	private static HashMap nameCache = null;
	private static List<NamedPathItem> pathItems = null;
	private static List<CachePathItem> cachePathItems = null;
	/**
	 * Counts loadFilePaths calls not yet matched by release.
	 */
	private static int refCount = 0;

	/**
	 * Both branches give the same result: dataDir "/d/app" or "/d/app/" each yields
	 * "/d/app/databases/filepath.db".
	 */
	private static void initDatabase(Context context) {
		String sDataDir = context.getApplicationInfo().dataDir;
		if (sDataDir.endsWith("/")){
			dbDirectory = sDataDir + "databases";
			dbPath = sDataDir + "databases/filepath.db";
		}
		else {
			dbDirectory = sDataDir + "/databases";
			dbPath = sDataDir + "/databases/filepath.db";
		}
		File dir = new File(dbDirectory);
		if (!dir.exists()) {
			dir.mkdir();
		}
		String versionNew = StorageUtils.getVersionName(context);
		String versionOld = FileBrowserPrefs.getLastVersion(context);
		// The new version is recorded before the copy starts, so a version change triggers one
		// copy even if that copy later fails.
		if (!new File(dbPath).exists() || !versionOld.equals(versionNew)) {
			//set last version as the newest version
			FileBrowserPrefs.setLastVersion(context, versionNew);
			//copy database from resource to data/filepath.db
			InputStream is = context.getResources().openRawResource(R.raw.filepath);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(dbPath);
			    byte[] buffer = new byte[8192];
			    int count = 0; 
			    // read returns -1 at the end of the resource, which ends the loop.
			    while ((count = is.read(buffer)) > 0) {
			    	fos.write(buffer, 0, count);
			    }
			    fos.close();
			    is.close();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
				// Removes a partly written file, so the next call finds it missing and copies
				// again.
				new File(dbPath).delete();
			} finally {
				// Runs on every path so both streams are released even when a write throws;
				// closing an already closed stream again has no further effect.
				try {
					if (fos != null) {
						fos.close();
					}
					is.close();
				} catch (IOException ex) {
				}
			}
		}
	}
		
	/**
	 * True only while loadFilePaths calls outnumber release calls.
	 */
	public synchronized static boolean isLoaded() {
		boolean bResult = false;
		if(refCount > 0) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Only a call made while pathCache is null reads the database; later calls just count up and
	 * copy. The returned HashMap clone is shallow: callers may add or remove keys freely, but the
	 * NamedPathItem objects are shared.
	 */
	public synchronized static HashMap loadFilePaths(Context context) {
		if(pathCache == null) {
			pathCache = new HashMap();
			initDatabase(context);
			Cursor cursor = null;
			SQLiteDatabase database = null;
			FilePathTableHelper mFilePathTableHelper = new FilePathTableHelper(context);
			String[] mCursorCols = new String[] {"filepath", "packagename", "chinesename"};
			int filePathIdx = 0;
			int packagenameIdx = 1;
			int chinesenameIdx = 2;
			try {
				database = mFilePathTableHelper.getReadableDatabase();
				cursor = database.query("commonFilePath",
						mCursorCols, "filepath != ''", null, null, null, null);
				if(cursor != null) {
					synchronized(pathCache) {
					String nativePath = StorageUtils.getNativePath(context);
					String externelPath = StorageUtils.getExternalPath(context);
					String path = null;
					NamedPathItem item = null;
					String nativeFilePath = null;
					String chineseName = null;
					String packageName = null;
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						path = cursor.getString(filePathIdx);
						chineseName = cursor.getString(chinesenameIdx);
						packageName = cursor.getString(packagenameIdx);
						// the same relative path may exist on both internal and external storage
						if (nativePath != null) {
							// Plain concatenation with no separator added, e.g. root "/mnt/sdcard"
							// and row "/Music" give "/mnt/sdcard/Music", stored under key
							// "/mnt/sdcard/music", so lookups must lower-case their key the same
							// way.
							nativeFilePath = nativePath + path;
							if (!TextUtils.isEmpty(nativeFilePath)
								&& new File(nativeFilePath).exists()) {
								item = new NamedPathItem();
								item.chineseName = chineseName;
								item.packageName = packageName;
								item.path = nativeFilePath;
								pathCache.put(nativeFilePath.toLowerCase(), item);
							}
						}
						// One row can yield two entries, one per root; if both roots are the same
						// string, this put replaces the earlier one.
						if (externelPath != null) {
							nativeFilePath = externelPath + path;
							if (!TextUtils.isEmpty(nativeFilePath)
								&& new File(nativeFilePath).exists()) {
								item = new NamedPathItem();
								item.chineseName = chineseName;
								item.packageName = packageName;
								item.path = nativeFilePath;
								pathCache.put(nativeFilePath.toLowerCase(), item);
							}
						}
					}
					cursor.close();
					cursor = null;
					}
				}
			}catch(RuntimeException ex) {
				// Resetting to null makes the next call retry the whole load, and refCount is not
				// raised for the failed call.
				pathCache = null;
				throw ex;
			}finally {
				if(cursor != null) {
					cursor.close();
				}
				if(database != null) {
					database.close();
				}
				if (mFilePathTableHelper != null) {
					mFilePathTableHelper.close();
				}
			}
		}
		refCount ++;
		return (HashMap)pathCache.clone();
	}

	/**
	 * When the last holder releases, the folder map is dropped and the next loadFilePaths reloads
	 * it from the database.
	 */
	public synchronized static void release() {
		refCount --;
		if(refCount == 0 && pathCache != null) {
			pathCache = null;
		}
	}
	
	
	/**
	 * Resolves the cache table the same way as loadFilePaths, without a reference count. On any
	 * exception it logs and leaves nameCache null so a later call retries. In that case it returns
	 * an empty map.
	 */
	public synchronized static HashMap loadCachePaths(Context context) {
		if(nameCache == null) {
			nameCache = new HashMap();
			initDatabase(context);
			Cursor cursor = null;
			SQLiteDatabase database = null;
			FilePathTableHelper mFilePathTableHelper = new FilePathTableHelper(context);
			String[] mCursorCols = new String[] {"filepath"};
			int filePathIdx = 0;
			try {
				database = mFilePathTableHelper.getReadableDatabase();
				cursor = database.query("cache", mCursorCols, 
						"filepath != ''", null, null, null, null);
				if(cursor != null) {
					synchronized(cursor) {
					String nativePath = StorageUtils.getNativePath(context);
					String externelPath = StorageUtils.getExternalPath(context);
					String path = null;
					CachePathItem item = null;
					String nativeFilePath = null;
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						path = cursor.getString(filePathIdx);
						if (nativePath != null) {
							nativeFilePath = nativePath + path;
							if (!TextUtils.isEmpty(nativeFilePath)
								&& new File(nativeFilePath).exists()) {
								item = new CachePathItem();
								item.path = nativeFilePath;
								nameCache.put(nativeFilePath.toLowerCase(), item);
							}
						}
						if (externelPath != null) {
							nativeFilePath = externelPath + path;
							if (!TextUtils.isEmpty(nativeFilePath)
								&& new File(nativeFilePath).exists()) {
								item = new CachePathItem();
								item.path = nativeFilePath;
								nameCache.put(nativeFilePath.toLowerCase(), item);
							}
						}
					}
					}
					cursor.close();
					cursor = null;
				}
			}catch(Exception ex) {
				ex.printStackTrace();
				nameCache = null;
				return new HashMap();
			}finally {
				if(cursor != null) {
					cursor.close();
				}
				if(database != null) {
					database.close();
				}
				if (mFilePathTableHelper != null) {
					mFilePathTableHelper.close();
				}
			}
		}
		return (HashMap)nameCache.clone();
	}

}
