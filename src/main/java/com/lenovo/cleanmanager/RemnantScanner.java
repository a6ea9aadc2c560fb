/*
 * Decides, for each directory a junk scan hands to classify, whether it is leftover data of an
 * uninstalled app. The path is made relative to its storage root and looked up in the remnant
 * database. It is recorded as a CleanItem2 in RubbishInfoManager's shared selected-items list when
 * no owning package is installed and the directory shows no user media. The constructor clears
 * that shared list when the manager exists.
 */
package com.lenovo.cleanmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lenovo.cleanmanager.db.RemnantDbHelper;
import com.lenovo.cleanmanager.junk.JunkFileFilter;
import com.lenovo.cleanmanager.junk.RubbishInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RemnantScanner implements JunkFileFilter {
	private RemnantDbHelper remnantDatabase;
	private int scanCount;
	private ArrayList<CleanItem2> remnantItems = new ArrayList<CleanItem2>();
	private LinkedList<CleanItem2> rubbishInfos = null;
	private List<String> installedPackageNames = null;
	private File scanRoot = null;
	private File extraScanRoot = null;

	/**
	 * scanRoots must hold at least one File. The first is the primary root and an optional second
	 * is an extra root, and both are excluded from classification. Installed package names are
	 * read only here, once.
	 */
	public RemnantScanner(Context ctx, File... scanRoots) {
		RubbishInfoManager allRubbishInfoManager = RubbishInfoManager
				.getInstance();
		if (allRubbishInfoManager != null) {
			this.rubbishInfos = allRubbishInfoManager.getSelectedItems();
			rubbishInfos.clear();
		}
		galdevio.application.packages.PackageLister mInstalledPackageManager = new galdevio.application.packages.PackageLister(
				ctx);

		this.installedPackageNames = mInstalledPackageManager
				.getPackageNames(0);
		this.remnantDatabase = new RemnantDbHelper(ctx);
		this.scanCount = 0;
		this.scanRoot = scanRoots[0];
		if (scanRoots.length > 1) {
			this.extraScanRoot = scanRoots[1];
		}
	}

	/**
	 * Case matters only in the first letter: download or Download match anywhere in the path,
	 * while picture, Picture, music and Music match only right after a slash.
	 */
	private boolean isMediaDirectory(String AbosulateFile) {
		boolean DoesNeedAvoidScan = false;

		if (AbosulateFile.contains("download")
				|| AbosulateFile.contains("Download")
				|| AbosulateFile.contains("/picture")
				|| AbosulateFile.contains("/Picture")
				|| AbosulateFile.contains("/music")
				|| AbosulateFile.contains("/Music")) {

			DoesNeedAvoidScan = true;
		}
		return DoesNeedAvoidScan;

	}

	private boolean isUserDataFile(String AbosulateFile) {
		boolean DoesNeedAvoidScan = false;

		if (AbosulateFile.endsWith(".apk") || AbosulateFile.endsWith(".APK")
				|| AbosulateFile.endsWith(".mp3")
				|| AbosulateFile.endsWith(".wma")
				|| AbosulateFile.endsWith(".jpg")
				|| AbosulateFile.endsWith(".JPG")) {

			DoesNeedAvoidScan = true;
		}
		return DoesNeedAvoidScan;

	}

	private boolean hasInstalledOwner(ArrayList<RemnantItem> DBitems) {
		boolean result = false;
		if (DBitems == null) {
			return false;
		} else {
			for (RemnantItem DBItem : DBitems) {
				if (this.installedPackageNames.contains(DBItem
						.getPackageName()) == true) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * items must be non-empty, because its first entry is read before the loop. An existing
	 * CleanItem2 whose label equals that first entry's label is extended: the absolute and
	 * relative paths are added at most once, and every entry's package name is added on each call.
	 * If there is no such item, a new CleanItem2 is built from all the entries.
	 */
	private void recordRemnant(ArrayList<RemnantItem> items,
			String AbsolutePath, String Path) {
		boolean isNewItem = true;

		Iterator<CleanItem2> CanliuIterator = this.rubbishInfos
				.iterator();
		Iterator<RemnantItem> DBiterator = items.iterator();

		for (RemnantItem DBItem = DBiterator.next(); CanliuIterator.hasNext();) {
			CleanItem2 CanliuItem = CanliuIterator.next();
			if (CanliuItem.getLabel().equals(DBItem.getLabel())) {
				isNewItem = false;
				DBiterator = items.iterator();
				while (DBiterator.hasNext()) {
					RemnantItem DBItem1 = DBiterator.next();
					if (!CanliuItem.getPaths().contains(AbsolutePath)) {
						CanliuItem.addPath(AbsolutePath);
						CanliuItem.appendInstallPath(Path);
					}
					CanliuItem.addPackageName(DBItem1
							.getPackageName());
				}
				break;
			}
		}
		if (isNewItem) {
			CleanItem2 CanliuItem = new CleanItem2(items,
					AbsolutePath, Path);
			this.rubbishInfos.add(CanliuItem);
		}
	}

	/**
	 * The external storage root is tested after the removable one, so it wins when both are
	 * prefixes of dir. With root /mnt/sdcard (11 characters), rootLen is 12 and
	 * /mnt/sdcard/download/abc becomes download/abc. A path under neither root is returned
	 * unchanged.
	 */
	private String toRelativePath(String dir) {
		// dir like /mnt/sdcard/download/abc.xxx total
		// path like /mnt/sdcard/ or /mnt/external_sd/ path

		File rootEXFile = StorageUtils.StorageLocation.EXTERNAL_STORAGE.getDirectory();
		File rootMVrootFile = StorageUtils.StorageLocation.EXTERNAL_MOVEABLE_STORAGE
				.getDirectory();
		int rootLen = 0;
		if (rootMVrootFile != null) {
			final String rootMV = rootMVrootFile.getAbsolutePath();
			if (dir.startsWith(rootMV)) {
				rootLen = rootMV.length() + 1;
			}
		}
		if (rootEXFile != null) {
			final String rootEX = rootEXFile.getAbsolutePath();
			if (dir.startsWith(rootEX)) {
				rootLen = rootEX.length() + 1;
			}
		}
		String purePath = dir;
		if (rootLen != 0) {
			purePath = dir.substring(rootLen);
		}

		return purePath;
	}

	/**
	 * Returns 0 when the database has no entry for the path, 1 when the path was recorded as a
	 * remnant, and 2 when entries exist but an owner is installed or user data was found.
	 */
	private int processDirectory(String dir) {
		int result = 2;
		String findPath = toRelativePath(dir);
		SQLiteDatabase db = this.remnantDatabase.getReadableDatabase();
		ArrayList<RemnantItem> items = this.remnantDatabase
				.queryRemnantItems(db, findPath);
		if (items != null && items.size() != 0) {
			if (this.hasInstalledOwner(items) == false) {
				if (this.containsUserData(dir) == false) {
					this.recordRemnant(items, dir, findPath);
					result = 1;
				} else {
					Log.i("alex-remanent", "---skip a remanent file because of " + dir);
				}
			}
		}else {
		    result=0;
		}
        return result;
	}

	/**
	 * Looks only one level deep: at the directory name itself, at its files by extension, and at
	 * its subdirectories by name through isMediaDirectory. Subdirectories rejected by
	 * FileUtils.shouldSkip are skipped. A directory that cannot be listed counts as having no user
	 * data.
	 */
	private boolean containsUserData(String dir) {
		boolean retval=false;
		if (isMediaDirectory(dir) ) {
			retval=true;
		} else {
			File f=new File(dir);
			File[] files = f.listFiles();
			if (files == null) {
				retval=false;
			} else {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
					    String filename = files[i].getAbsolutePath();
	                    if (isUserDataFile(filename)) {
	                        retval = true;
	                        break;
	                    }
					} else {
						if ((com.lenovo.cleanmanager.junk.FileUtils
								.shouldSkip(files[i])) == true) {
							continue;
						}else {
							String filename = files[i].getAbsolutePath();
							if (isMediaDirectory(filename)) {
								retval = true;
								break;
							}
						}
					}
				}
			}
		}
		return retval;
	}

	/**
	 * A null file and the scan roots themselves are never looked up; they return 0, the same as a
	 * path with no database entry.
	 */
	@Override
	public int classify(File f) {
		if (f == null) {
			return 0;
		}

		if (scanRoot != null && f.getPath().equals(scanRoot.getAbsolutePath())) {
			return 0;
		}
		if (extraScanRoot != null
				&& f.getPath().equals(extraScanRoot.getAbsolutePath())) {
			return 0;
		}
		return processDirectory(f.getPath());
	}
}
