/*
 * Static helpers shared across the app, grouped as device and build queries, storage roots,
 * browser-mode tests, and file walking and deletion. Further groups cover FileItem list copies,
 * row info for files and packages, thumbnails and bitmap recycling, and window, input, dialog and
 * toast helpers. getMountPoint, toSavedPath, fromSavedPath and getDisplayPath read the AppState
 * roots that initStorage fills in, so it has to run first. Every StoragePaths lookup here is
 * bracketed by getInstance and release.
 */
package com.lenovo.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lenovo.FileBrowser.Pad.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Storage, device and list helpers shared by every screen. Each job is written once; the other
 * names the callers use are one-line delegations to it.
 */
public final class StorageUtils {

	/** OMA-DRM (.dcf) support of the platform (MediaTek system property). */
	public static final boolean drmSupported = "1".equals(SystemProperties.get("ro.mtk_oma_drm_support"));
	public static final boolean drmEnabled = drmSupported;
	public static final boolean IS_DRM_ENABLED = drmSupported;
	public static final boolean sdcardAvailable = drmSupported;

	/**
	 * Tags that toSavedPath puts in place of a root and fromSavedPath replaces with the current
	 * root.
	 */
	private static final String SAVED_NATIVE = "native:";
	private static final String SAVED_EXTERNAL = "external:";

	private StorageUtils() {
	}

	// ---------------------------------------------------------------- device

	public static boolean isTablet() {
		// Reads the system configuration, not a context's. refreshDisplayState makes the same 600
		// dp test on a given context.
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isLowMemory() {
		return SystemProperties.getBoolean("ro.config.low_ram", false);
	}

	public static boolean supportsBluetooth() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isMediaScannerAvailable() {
		// Only tests whether the class can be loaded.
		return classExists("android.media.MediaScannerConnection");
	}

	/** Zip entry names are written in UTF-8, except on builds for the Chinese market (GBK). */
	public static boolean useUtf8() {
		// Compares country codes only, so any locale whose country is CN gives false, whatever its
		// language.
		return !Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry());
	}

	public static boolean isOverseasVersion() {
		// The region property is used when set; otherwise the default locale's country is. Only a
		// case-insensitive "cn" counts as not overseas.
		return !"cn".equalsIgnoreCase(SystemProperties.get("ro.product.locale.region", Locale.getDefault().getCountry()));
	}

	public static boolean classExists(String className) {
		try {
			// Catching Throwable also covers linkage and initialisation errors, which
			// Class.forName can raise because it initialises the class.
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static String getVersionName(Context context) {
		try {
			// Gives null if the package manager cannot find the app's own package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean getAboutInfo() {
		return false;
	}

	public static boolean getAboutDetails() {
		return false;
	}

	public static boolean isAutoLaunchDisabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_launch_disabled", false);
	}

	public static boolean isCacheDeletionAllowed(Context context) {
		// checkCallingOrSelfPermission also counts the app's own grant, so outside a binder call
		// this reports the app's own permission.
		return context.checkCallingOrSelfPermission(android.Manifest.permission.CLEAR_APP_CACHE)
				== PackageManager.PERMISSION_GRANTED;
	}

	public static int getAppHeapMax(Context context) {
		// The per-app heap limit in megabytes, as ActivityManager reports it.
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	// ---------------------------------------------------------------- storage roots

	/**
	 * "/mnt/sdcard" while the primary storage is the built-in memory; the removable card's path
	 * when the device made the card its default storage.
	 */
	public static String getEmmcPath() {
		try {
			// Only a removable primary storage returns its real path; the other two cases both end
			// in the fixed path below.
			if (Environment.isExternalStorageRemovable()) {
				return Environment.getExternalStorageDirectory().getPath();
			}
		} catch (IllegalArgumentException e) {
			// the primary storage is no known volume: the built-in memory
		}
		return "/mnt/sdcard";
	}

	/**
	 * Reads the roots: rootPathNative is the primary storage, rootPathExternal the first removable
	 * volume, rootPathOtg/rootPathOther the further volumes.
	 */
	public static void initStorage(Context context) {
		// The primary storage always becomes the native root. The other three roots are cleared
		// first, so volumes removed since the last call do not stay.
		AppState.rootPathNative = Environment.getExternalStorageDirectory().getPath();
		AppState.rootPathExternal = null;
		AppState.rootPathOtg = null;
		AppState.rootPathOther = null;
		android.os.storage.StorageManager sm =
				(android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		List<android.os.storage.StorageVolume> volumes = sm.getStorageVolumes();
		for (android.os.storage.StorageVolume volume : volumes) {
			File dir = volume.getDirectory();
			// Skips volumes with no directory, and the primary one, which is already the native
			// root.
			if (dir == null || volume.isPrimary() || dir.getPath().equals(AppState.rootPathNative)) {
				continue;
			}
			// The first removable volume whose path does not contain "otg" (in any case) becomes
			// the external card. Every other volume fills the OTG slot and then the other slot,
			// and any further volumes are dropped. For example, /storage/ABCD (removable) and
			// /storage/usbotg become external and OTG.
			if (volume.isRemovable() && AppState.rootPathExternal == null
					&& !dir.getPath().toLowerCase(Locale.US).contains("otg")) {
				AppState.rootPathExternal = dir.getPath();
			} else if (AppState.rootPathOtg == null) {
				AppState.rootPathOtg = dir.getPath();
			} else if (AppState.rootPathOther == null) {
				AppState.rootPathOther = dir.getPath();
			}
		}
		// true when the removable card is itself the primary storage: key transfer then copies
		// within it, and moves to the secondary storage otherwise
		try {
			AppState.sdcardMounted = Environment.isExternalStorageRemovable();
		} catch (IllegalArgumentException e) {
			AppState.sdcardMounted = false;
		}
	}

	/** Same set-up from the main activity (which runs it on its UI handler). */
	public static void initStorageHandler(Context context, Handler handler) {
		initStorage(context);
	}

	public static void resetStorage(Context context) {
		// Rereads the AppState roots, then runs all three StoragePaths lookups within one
		// getInstance/release pair.
		initStorage(context);
		StoragePaths paths = StoragePaths.getInstance(context);
		paths.findNativeSdCardPath(context);
		paths.findExternalSdCardPath(context);
		paths.findOtgMountPaths(context);
		StoragePaths.release(context);
	}

	public static void refreshDisplayState(Context context) {
		// Unlike isTablet, this uses the context's own configuration and stores the answer in
		// AppState.isTablet.
		AppState.isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static String getNativePath(Context context) {
		StoragePaths paths = StoragePaths.getInstance(context);
		String path = paths.findNativeSdCardPath(context);
		StoragePaths.release(context);
		return path;
	}

	public static String getExternalPath(Context context) {
		StoragePaths paths = StoragePaths.getInstance(context);
		String path = paths.findExternalSdCardPath(context);
		StoragePaths.release(context);
		return path;
	}

	public static List<String> getOtgMountPaths(Context context) {
		StoragePaths paths = StoragePaths.getInstance(context);
		// Copied into a new list before release, so the caller keeps its own list.
		List<String> list = new ArrayList<String>(paths.findOtgMountPaths(context));
		StoragePaths.release(context);
		return list;
	}

	/** The known storage root that holds path, or "" when none does. */
	public static String getMountPoint(Context context, String path) {
		// The longest matching root wins, so a root nested inside another one is preferred. A
		// match needs the path to equal the root or continue it after a slash. For example, with
		// root /storage/ABCD, the path /storage/ABCD/Music matches but /storage/ABCDE does not.
		String found = "";
		if (path == null) {
			return found;
		}
		String[] roots = new String[] {AppState.rootPathNative, AppState.rootPathExternal,
				AppState.rootPathOtg, AppState.rootPathOther};
		List<String> all = new ArrayList<String>();
		for (String root : roots) {
			if (!TextUtils.isEmpty(root)) {
				all.add(root);
			}
		}
		// OTG paths from StoragePaths are added as well. A path that repeats an AppState root
		// changes nothing, because only a strictly longer root replaces the current match.
		all.addAll(getOtgMountPaths(context));
		for (String root : all) {
			if ((path.equals(root) || path.startsWith(root + "/")) && root.length() > found.length()) {
				found = root;
			}
		}
		return found;
	}

	public static boolean isPathMounted(Context context, String path) {
		StoragePaths paths = StoragePaths.getInstance(context);
		boolean mounted = paths.isVolumeWritable(context, path);
		StoragePaths.release(context);
		return mounted;
	}

	public static boolean canEnterPath(Context context, String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		// A plain file only has to exist; a folder must also be readable.
		return file.exists() && (!file.isDirectory() || file.canRead());
	}

	public static long getAvailableSize(String path) {
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		try {
			StatFs stat = new StatFs(path);
			// Both factors are long, so large volumes do not overflow int. A path that StatFs
			// rejects gives 0.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public static long getTotalSize(String path) {
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		try {
			StatFs stat = new StatFs(path);
			return stat.getBlockCountLong() * stat.getBlockSizeLong();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** The path with its root replaced by a tag, so it survives a swap of the roots. */
	public static String toSavedPath(Context context, String path) {
		if (path == null) {
			return null;
		}
		// The native root is tried before the external one. For example, with native root
		// /storage/emulated/0, the path /storage/emulated/0/DCIM/a.jpg is saved as
		// native:/DCIM/a.jpg.
		if (!TextUtils.isEmpty(AppState.rootPathNative) && path.startsWith(AppState.rootPathNative)) {
			return SAVED_NATIVE + path.substring(AppState.rootPathNative.length());
		}
		if (!TextUtils.isEmpty(AppState.rootPathExternal) && path.startsWith(AppState.rootPathExternal)) {
			return SAVED_EXTERNAL + path.substring(AppState.rootPathExternal.length());
		}
		return path;
	}

	public static String fromSavedPath(Context context, String saved) {
		if (saved == null) {
			return null;
		}
		// Inserts whichever root is current now, so a saved path follows the roots after they
		// change. An untagged string comes back unchanged.
		if (saved.startsWith(SAVED_NATIVE)) {
			return AppState.rootPathNative + saved.substring(SAVED_NATIVE.length());
		}
		if (saved.startsWith(SAVED_EXTERNAL)) {
			return AppState.rootPathExternal + saved.substring(SAVED_EXTERNAL.length());
		}
		return saved;
	}

	public static String getDisplayPath(Context context, String path) {
		return getDisplayPath(context, path, AppState.rootPathNative, AppState.rootPathExternal);
	}

	/** The path with its storage root shown as the storage's name. */
	public static String getDisplayPath(Context context, String path, String nativeRoot, String externalRoot) {
		if (path == null) {
			return null;
		}
		// Uses the same root order as toSavedPath. For example, /storage/emulated/0/Music becomes
		// the internal-storage label followed by /Music.
		if (!TextUtils.isEmpty(nativeRoot) && path.startsWith(nativeRoot)) {
			return context.getString(R.string.core_storage_internal) + path.substring(nativeRoot.length());
		}
		if (!TextUtils.isEmpty(externalRoot) && path.startsWith(externalRoot)) {
			return context.getString(R.string.core_storage_external) + path.substring(externalRoot.length());
		}
		return path;
	}

	/** The file path of a file:// or content:// Uri string (or of a plain path). */
	public static String resolvePath(Context context, String uriString) {
		if (TextUtils.isEmpty(uriString)) {
			return null;
		}
		Uri uri = Uri.parse(uriString);
		String scheme = uri.getScheme();
		// A string with no scheme is a plain path and is returned unchanged.
		if (scheme == null) {
			return uriString;
		}
		if ("file".equals(scheme)) {
			return uri.getPath();
		}
		if ("content".equals(scheme)) {
			Cursor cursor = null;
			try {
				// Reads the MediaStore data column of the first row. Any exception gives null, and
				// the cursor is still closed in finally.
				cursor = context.getContentResolver().query(uri,
						new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Other schemes, and a content query with no rows, end here with null.
		return null;
	}

	public static MountReceiver registerMountReceiver(Context context, MountReceiver.MountStateListener listener) {
		// unregisterMountReceiver undoes both steps: it removes the listener and calls
		// MountReceiver.release.
		MountReceiver receiver = MountReceiver.acquire(context);
		receiver.addListener(listener);
		return receiver;
	}

	public static void unregisterMountReceiver(Context context, MountReceiver receiver,
			MountReceiver.MountStateListener listener) {
		if (receiver != null) {
			receiver.removeListener(listener);
			MountReceiver.release(context);
		}
	}

	// ---------------------------------------------------------------- modes

	public static boolean isStorageMode(AppState.BrowserCategory mode) {
		return mode == AppState.BrowserCategory.FB_CARD || mode == AppState.BrowserCategory.FB_CARD2
				|| mode == AppState.BrowserCategory.FB_OTG1 || mode == AppState.BrowserCategory.FB_OTG2;
	}

	public static boolean isCardMode(AppState.BrowserCategory mode) {
		return mode == AppState.BrowserCategory.FB_CARD || mode == AppState.BrowserCategory.FB_CARD2;
	}

	public static boolean isCategoryMode(AppState.BrowserCategory mode) {
		// Relies on declaration order: every constant from FB_RECENTFILE through FB_COMPRESS
		// counts as a category, so reordering BrowserCategory changes the result.
		return mode != null && mode.ordinal() >= AppState.BrowserCategory.FB_RECENTFILE.ordinal()
				&& mode.ordinal() <= AppState.BrowserCategory.FB_COMPRESS.ordinal();
	}

	/** The OTG views are left when Back is pressed at their top, the cards stay. */
	public static boolean needsListReset(AppState.BrowserCategory mode) {
		return mode == AppState.BrowserCategory.FB_OTG1 || mode == AppState.BrowserCategory.FB_OTG2;
	}

	public static String getTrackCategory(AppState.BrowserCategory mode) {
		return mode == null ? "" : mode.name();
	}

	public static String getModeKey(AppState.BrowserCategory mode) {
		// Throws NullPointerException for a null mode, whereas getTrackCategory returns "" for
		// one.
		return "mode_time_" + mode.name();
	}

	// ---------------------------------------------------------------- files

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// mkdirs returns false when the folder already exists, so the isDirectory check turns that
		// case into success.
		return dir.mkdirs() || dir.isDirectory();
	}

	/** Removes a whole folder tree through the system's rm; false when that is not possible. */
	public static boolean deleteNative(String path) {
		try {
			// The arguments go in as an array, so the path is neither split at spaces nor parsed
			// by a shell.
			Process process = Runtime.getRuntime().exec(new String[] {"rm", "-r", path});
			// Success needs both exit code 0 and the path to be gone. An exec failure or an
			// interrupted wait gives false.
			return process.waitFor() == 0 && !new File(path).exists();
		} catch (Exception e) {
			return false;
		}
	}

	/** Recursive delete in Java. */
	public static boolean deleteFallback(String path) {
		File file = new File(path);
		// listFiles is null for a plain file or an unreadable folder, so single files are deleted
		// too. Children are removed first because only an empty folder can be deleted. A child
		// that fails shows up only through the folder's own result.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFallback(child.getPath());
			}
		}
		return file.delete();
	}

	/** The default folders (Download, DCIM ...) directly under a storage root are never deleted. */
	public static boolean isReservedPath(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		String parent = file.getParent();
		// Only entries whose parent passes FileUtils.isRootPath can be reserved, so a Download
		// folder deeper down is not. Names are compared without regard to case.
		if (parent == null || !FileUtils.isRootPath(parent)) {
			return false;
		}
		for (String name : AppState.folderNames) {
			if (name.equalsIgnoreCase(file.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Deletes the contents of a folder and keeps the folder. */
	public static void cleanDirectory(String path) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFallback(child.getPath());
			}
		}
	}

	/** Moves src to dst by rename (same volume only). */
	public static boolean nativeCopy(String src, String dst) {
		return new File(src).renameTo(new File(dst));
	}

	public static int countFiles(String path, boolean recursive) {
		// Counts only non-folder entries, and a folder adds its own files only when recursive is
		// set. An unreadable folder counts 0.
		File[] children = new File(path).listFiles();
		if (children == null) {
			return 0;
		}
		int count = 0;
		for (File child : children) {
			if (child.isDirectory()) {
				if (recursive) {
					count += countFiles(child.getPath(), true);
				}
			} else {
				count++;
			}
		}
		return count;
	}

	public static long getFileSize(String path, boolean showHidden) {
		File file = new File(path);
		// Anything that is not a directory, a missing path included, returns length(), which is 0
		// for a missing file. Unless showHidden is set, hidden children are skipped together with
		// their whole subtree.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (showHidden || !child.isHidden()) {
					size += getFileSize(child.getPath(), showHidden);
				}
			}
		}
		return size;
	}

	/** The number of entries shown in the folder. */
	public static int getFolderSummary(String path, boolean showHidden) {
		File[] children = new File(path).listFiles();
		int count = 0;
		if (children != null) {
			for (File child : children) {
				if (showHidden || !child.isHidden()) {
					count++;
				}
			}
		}
		return count;
	}

	/** The icon of a folder; the default folders at a storage root have their own. */
	public static Drawable getFolderIcon(String path, boolean showHidden) {
		File file = new File(path);
		String parent = file.getParent();
		// The special icons apply only to these names directly under a root, compared without
		// regard to case; Audio and Music share one icon.
		if (parent != null && FileUtils.isRootPath(parent)) {
			String name = file.getName();
			if (name.equalsIgnoreCase("Download")) {
				return FileIcons.download;
			} else if (name.equalsIgnoreCase("DCIM")) {
				return FileIcons.picture;
			} else if (name.equalsIgnoreCase("Audio") || name.equalsIgnoreCase("Music")) {
				return FileIcons.music;
			} else if (name.equalsIgnoreCase("Bluetooth")) {
				return FileIcons.bluetooth;
			} else if (name.equalsIgnoreCase("Contact")) {
				return FileIcons.contact;
			}
		}
		return FileIcons.folder;
	}

	public static void scanFolder(Context context, String path) {
		scanFolders(context, new String[] {path});
	}

	/** Hands every file under the folders to the media scanner. */
	public static void scanFolders(Context context, String[] paths) {
		List<String> files = new ArrayList<String>();
		for (String path : paths) {
			collectFiles(new File(path), files);
		}
		// All paths go to the scanner in one call, with no MIME types and no callback. Nothing is
		// sent when no files were found.
		if (files.size() > 0) {
			MediaScannerConnection.scanFile(context, files.toArray(new String[files.size()]), null, null);
		}
	}

	private static void collectFiles(File file, List<String> out) {
		// Recurses into every folder. Entries that are neither folders nor files, such as missing
		// paths, are skipped.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					collectFiles(child, out);
				}
			}
		} else if (file.isFile()) {
			out.add(file.getPath());
		}
	}

	// ---------------------------------------------------------------- lists and times

	public static List<FileItem> copyItems(List<FileItem> items) {
		List<FileItem> copy = new ArrayList<FileItem>();
		if (items == null) {
			return copy;
		}
		for (FileItem item : items) {
			try {
				// Each item is cloned; if clone throws CloneNotSupportedException, the original
				// object goes into the copy instead.
				copy.add((FileItem) item.clone());
			} catch (CloneNotSupportedException e) {
				copy.add(item);
			}
		}
		return copy;
	}

	/** Both lists in one, an item of the second only when its path is not in the first. */
	public static List<FileItem> mergeFileItems(List<FileItem> first, List<FileItem> second) {
		List<FileItem> result = copyItems(first);
		if (second != null) {
			List<String> paths = new ArrayList<String>();
			for (FileItem item : result) {
				paths.add(item.getPath());
			}
			for (FileItem item : copyItems(second)) {
				// The duplicate check is by path. Repeats within the first list are kept. For
				// example, first [a, b] and second [b, c] give [a, b, c].
				if (!paths.contains(item.getPath())) {
					result.add(item);
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static List<FileItem> sortItems(List<FileItem> items) {
		List<FileItem> result = copyItems(items);
		// Sorts a copy, so the caller's list keeps its order.
		Collections.sort(result, new FileComparator());
		return result;
	}

	/** MediaStore seconds to milliseconds. */
	public static long formatDate(long seconds) {
		// For example, 1500000000 s becomes 1500000000000 ms.
		return seconds * 1000L;
	}

	public static long toDayStart(long seconds) {
		// Midnight, in the default time zone, of the day that holds the given second, returned in
		// milliseconds.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(formatDate(seconds));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	// ---------------------------------------------------------------- item info

	/** A row's icon and name: folder, APK icon, image thumbnail or the type icon. */
	public static AppState.ListItemInfo loadItemInfo(Context context, String path, boolean isDir) {
		AppState.ListItemInfo info = new AppState.ListItemInfo();
		info.path = path;
		info.name = new File(path).getName();
		if (isDir) {
			info.icon = FileIcons.folder;
		} else if (FileUtils.isApk(path)) {
			loadItemInfo(context, path, info, context.getResources(), true);
			// The APK reader stores the version name in path, so the file path is put back here.
			info.path = path;
		} else if (FileUtils.isImage(FileUtils.getMimeType(context, path))) {
			// The requested size is a quarter of AppState.iconSize. A null decode falls back to
			// the type icon.
			Bitmap bitmap = decodeThumbnail(path, AppState.iconSize / 4);
			info.icon = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap)
					: FileIcons.getIcon(context, path);
		} else {
			info.icon = FileIcons.getIcon(context, path);
		}
		return info;
	}

	public static AppState.ListItemInfo loadIconCache(Context context, String path, boolean isDir) {
		return loadItemInfo(context, path, isDir);
	}

	public static AppState.ListItemInfo loadFileInfo(Context context, String path, boolean isDir) {
		return loadItemInfo(context, path, isDir);
	}

	/**
	 * Reads an APK file: name = label, path = versionName, count = versionCode, summary = package
	 * name, icon when loadIcon; the result is kept in AppState.itemCache under the APK's path.
	 */
	public static void loadItemInfo(Context context, String apkPath, AppState.ListItemInfo out,
			Resources res, boolean loadIcon) {
		PackageManager pm = context.getPackageManager();
		// null means the file could not be read as a package, and only the generic APK icon is
		// set.
		PackageInfo pkg = pm.getPackageArchiveInfo(apkPath, 0);
		if (pkg == null) {
			out.icon = FileIcons.apk;
			return;
		}
		ApplicationInfo appInfo = pkg.applicationInfo;
		if (appInfo != null) {
			// Pointing the archive's ApplicationInfo at the file lets the package manager load the
			// label and icon from the APK itself.
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
			CharSequence label = pm.getApplicationLabel(appInfo);
			out.name = label != null ? label.toString() : new File(apkPath).getName();
			if (loadIcon) {
				out.icon = pm.getApplicationIcon(appInfo);
			}
		}
		out.path = pkg.versionName;
		out.count = pkg.versionCode;
		out.summary = pkg.packageName;
		if (AppState.itemCache != null) {
			// The same out object is stored, so any later change to it also shows in the cache.
			AppState.itemCache.put(apkPath, out);
		}
	}

	/** An installed package's label, icon, version and name. */
	public static void loadAppInfo(Context context, String packageName, AppState.ListItemInfo out) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pkg = pm.getPackageInfo(packageName, 0);
			out.name = pm.getApplicationLabel(pkg.applicationInfo).toString();
			out.icon = pm.getApplicationIcon(pkg.applicationInfo);
			out.path = pkg.versionName;
			out.count = pkg.versionCode;
			out.summary = packageName;
		} catch (PackageManager.NameNotFoundException e) {
			// For an unknown package, its name stands in as the label with the generic APK icon;
			// the version fields keep their earlier values.
			out.name = packageName;
			out.icon = FileIcons.apk;
		}
	}

	// ---------------------------------------------------------------- bitmaps

	private static Bitmap decodeThumbnail(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while both sides would still reach size after another halving. For
		// example, a 4000x3000 image with size 100 stops at 16, decoding to about 250x187.
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Recycles the bitmap unless the drawable is one of the shared FileIcons. */
	public static void recycleBitmap(BitmapDrawable drawable) {
		// A shared icon is drawn by many rows, so only bitmaps outside that set are recycled.
		if (drawable == null || isSharedIcon(drawable)) {
			return;
		}
		Bitmap bitmap = drawable.getBitmap();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private static boolean isSharedIcon(Drawable d) {
		Drawable[] shared = new Drawable[] {FileIcons.folder, FileIcons.image, FileIcons.audio, FileIcons.video,
				FileIcons.webText, FileIcons.pdf, FileIcons.ppt, FileIcons.rar, FileIcons.text, FileIcons.vcf,
				FileIcons.xls, FileIcons.zip, FileIcons.sevenZip, FileIcons.tar, FileIcons.jar, FileIcons.doc,
				FileIcons.apk, FileIcons.unknown, FileIcons.bluetooth, FileIcons.download, FileIcons.picture,
				FileIcons.contact, FileIcons.music, FileIcons.folderDelete, FileIcons.folderBottom,
				FileIcons.imageGridDefault};
		for (Drawable s : shared) {
			// Compares by identity, so only the shared instances themselves match.
			if (s == d) {
				return true;
			}
		}
		return false;
	}

	/** The factor that brings the long side down to max, 0 when it already fits. */
	public static float getScale(int width, int height, int max) {
		int longSide = Math.max(width, height);
		// For example, 2000x1000 with max 500 gives 0.25. A result of 0 rather than 1 means the
		// bitmap already fits.
		return longSide > max ? (float) max / longSide : 0f;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float sx, float sy) {
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		// The filter flag smooths the scaled pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// ---------------------------------------------------------------- window and input

	public static boolean hasNavigationBar(Context context) {
		// A device counts as having a navigation bar when it has neither a hardware menu key nor a
		// hardware back key.
		return !ViewConfiguration.get(context).hasPermanentMenuKey()
				&& !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	public static boolean isTranslucentStatusBar(Activity activity) {
		return (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
	}

	/**
	 * Title bar of a screen: the back arrow (R.id.actionbarBackImage) in root or in the activity
	 * finishes the activity; enabled says whether the bar's views take clicks.
	 */
	public static void setupActionBar(final Activity activity, View root, boolean enabled) {
		// Searches inside root when one is given, otherwise the activity's whole layout. Views
		// that are not found are skipped.
		View back = root != null ? root.findViewById(R.id.actionbarBackImage)
				: activity.findViewById(R.id.actionbarBackImage);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
		View title = root != null ? root.findViewById(R.id.title) : activity.findViewById(R.id.title);
		if (title != null) {
			title.setEnabled(enabled);
		}
	}

	public static void applyTitleBar(Activity activity, View root, boolean enabled) {
		setupActionBar(activity, root, enabled);
	}

	public static void setupRootView(Activity activity, View root, boolean enabled) {
		setupActionBar(activity, root, enabled);
	}

	public static void setupWindow(Activity activity, View root, boolean enabled) {
		setupActionBar(activity, root, enabled);
	}

	public static void initWindowStyle(Activity activity, View root, boolean enabled) {
		setupActionBar(activity, root, enabled);
	}

	public static void setViewsEnabled(Activity activity, View root, boolean enabled) {
		setupActionBar(activity, root, enabled);
	}

	public static void hideSoftInput(Context context) {
		if (!(context instanceof Activity)) {
			return;
		}
		View focus = ((Activity) context).getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs a window token from the focused view; with nothing focused, the keyboard is
		// left as it is.
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void showSoftInput(final Context context, Handler handler, final EditText editText) {
		// Runs 200 ms later on the given handler, after the caller's current work, then focuses
		// the field and asks for the keyboard.
		handler.postDelayed(new Runnable() {
			public void run() {
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 200);
	}

	/** false keeps an AlertDialog open after its button was clicked, true lets it close again. */
	public static void setDialogClosable(DialogInterface dialog, boolean closable) {
		try {
			// Reflection on Dialog's private mShowing field. While it is false, dismissing does
			// nothing, so the button click leaves the dialog open. Reflection failures are
			// ignored, and the dialog then closes as usual.
			Field field = android.app.Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, closable);
		} catch (Exception e) {
		}
	}

	/** Short toasts, shown on the main thread whatever thread asks. */
	public static final class ToastHelper {
		public static void show(final Context context, final String text) {
			// A new main-looper Handler posts each toast, so the call returns at once, even on the
			// main thread, and the toast appears after the current message.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}

		public static void show(Context context, int resId) {
			show(context, context.getString(resId));
		}

		public static void showToast(Context context, int resId) {
			show(context, resId);
		}

		public static void showToast(Context context, String text) {
			show(context, text);
		}

		public static void showText(Context context, String text) {
			show(context, text);
		}

		public static void showMessage(Context context, int resId) {
			show(context, resId);
		}
	}
}
