/*
 * Scans storage for files worth cleaning and reports each find to the listener, which is the
 * context itself. initHelper loads saved folder records, waits for the installed-app versions,
 * then walks the native and external roots with scanDirectory. After that it checks the APKs of
 * the app category with scanApkFile, signals state 1, and releases the shared holders.
 * scanDirectory sorts entries into temp/log, large, empty, thumbnail or uninstall leftover, and
 * descends into other folders. scanApkFile lists APKs that fail to parse, are not newer than the
 * installed app, or are older copies of another APK. packageCache holds, across calls, the newest
 * APK seen for each package.
 */
package com.lenovo.cleanmode;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.categorybrowser.CategoryWorkers;
import com.lenovo.cleanmode.FileCleaner.ScanType;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FilePathDatabase;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.ScanTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @brief 负责后台的扫描工作
 * 
 */
public class FileScanTask extends ProgressWorker {
    /**
     * Maps a package name to the newest APK path and version seen so far; older copies go to the
     * cleanup list.
     */
    private HashMap<String, ScannedPackage> packageCache = new HashMap<String, ScannedPackage>();
    /**
     * Raw map keyed by lowercased folder path; scanDirectory casts its values to NamedPathItem.
     */
    private HashMap installedItems = null;
    /**
     * Maps a package name to its installed version code as a decimal string; a missing or zero
     * value means not installed.
     */
    private HashMap<String, String> installedVersions = null;
    private CleanModeManager cacheManager = null;

    private FileCleaner.ScanListener callback = null;
    // 是否停止
    private AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /**
     * Only nulled in onDone and not read anywhere in this class.
     */
    private AtomicBoolean finishedFlag = new AtomicBoolean(false);
    private Context context;

    public FileScanTask() {
        cacheManager = CleanModeManager.getInstance();
    }

    /**
     * @brief 是否为停止状态
     */
    public boolean isCancelled() {
        // A null flag, as after onDone, reads as not cancelled.
        boolean bResult = false;
        if (cancelFlag != null) {
            bResult = cancelFlag.get();
        }
        return bResult;
    }

    /**
     * @brief 用来停止后台线程的执行当用户暂停，或者退出的时候
     */
    @Override
    public void cancel() {
        if (cancelFlag != null) {
            cancelFlag.set(true);
        }
    }

    @Override
    public void onDone() {
        // After this, cancel does nothing and isCancelled returns false.
        cancelFlag = null;
        finishedFlag = null;
        super.sendOver();
    }

    @Override
    public void initHelper(Context context) {
        this.context = context;
        // The context must implement FileCleaner.ScanListener, or this cast throws
        // ClassCastException.
        this.callback = (FileCleaner.ScanListener) this.context;
        installedItems = FilePathDatabase.loadFilePaths(this.context);

        // 初始化ContextHelper辅助类
        AppState.InstalledAppCacheHolder.acquire(this.context);
        // The installed apps load on their own thread; before that every app folder looks left over.
        while (!AppState.helper.isLoaded() && !isCancelled()) {
            // Polls every 10 ms. If a cancel comes first, the versions below are read even though
            // loading has not finished.
            SystemClock.sleep(10);
        }
        installedVersions = AppState.helper.getPackageVersions();

        Log.v("FileBrowser", "FileScanWorker begin scan");
        // 呼叫文件管理扫描获取文件管理设置的路径
        String nativePath = StorageUtils.getNativePath(context);
        final String externelPath = StorageUtils.getExternalPath(context);

        // 开始扫描目录
        if (!TextUtils.isEmpty(nativePath)) {
            // Native storage is walked before external storage; each walk recurses into
            // subfolders.
            scanDirectory(nativePath);
        }
        if (!TextUtils.isEmpty(externelPath)) {
            scanDirectory(externelPath);
        }

        // 扫描安装包文件
        if (!isCancelled()) {
            // Categories are acquired only when not cancelled, and released after the APK loop.
            ScanTask.acquireCategories(context);
            List<com.lenovo.common.util.FileItem> fileItems = CategoryWorkers.getItems(AppState.BrowserCategory.FB_APP.ordinal());
            if (fileItems != null) {
                // Each APK path is checked in list order, and the loop stops as soon as a cancel
                // is seen.
                for (int i = 0; i < fileItems.size() && !isCancelled(); i++) {
                    com.lenovo.common.util.FileItem appItem = fileItems.get(i);
                    scanApkFile(appItem.getPath());
                }
            }
            CategoryWorkers.release();
        }

        // Reported even after a cancel, before the shared holders are released.
        callback.onStateChanged(1);

        FilePathDatabase.release();
        AppState.InstalledAppCacheHolder.release();
    }

    /**
     * @brief 判断安装包是否还有对应的程序未安装 是：放入删除缓存中 否：不处理
     */
    public boolean scanApkFile(String path) {
        // Returns false only for an archive that cannot be parsed. An empty package name returns
        // true and lists nothing.
        boolean bResult = false;

        // Parse Apk info
        PackageInfo pkg = context.getPackageManager().getPackageArchiveInfo(path, 0);
        if (pkg == null) {
            // An unparsable archive is listed with version "0" and the label "test".
            cacheManager.addItemDetailed(path, String.valueOf(0), "test", ScanType.SCAN_FILE_APP);
            FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_APP);
            Log.e("FileBrowser", "generateInfo pkg == null");
            return bResult;
        } else {
            String packageName = pkg.packageName;
            // 安装包有问题时包名为空
            if (!TextUtils.isEmpty(packageName)) {
                int oldVersion = 0;

                // 判断版本号是否相同，相同了就添加进入缓存
                if (installedVersions != null) {
                    String oldversions = installedVersions.get(packageName);
                    if (!TextUtils.isEmpty(oldversions)) {
                        // Integer.valueOf throws NumberFormatException for a non-numeric string,
                        // and nothing here catches it.
                        oldVersion = Integer.valueOf(oldversions).intValue();
                    }
                }

                // 存在了且大于的话放入删除缓存中
                if (oldVersion > 0 && pkg.versionCode <= oldVersion) {
                    cacheManager.addItemDetailed(path, String.valueOf(pkg.versionCode), packageName,
                            ScanType.SCAN_FILE_APP);
                    FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_APP);
                    bResult = true;
                    return bResult;
                }

                // 安装包都不存在，都传过来
                if (!packageCache.keySet().contains(packageName)) {
                    // The first APK seen for a package is only remembered, not listed.
                    ScannedPackage scannedPackage = new ScannedPackage();
                    scannedPackage.filePath = path;
                    scannedPackage.versionCode = pkg.versionCode;
                    packageCache.put(packageName, scannedPackage);
                } else {
                    ScannedPackage scannedPackage = packageCache.get(packageName);

                    // 传过来的有效，放入删除缓存中
                    if (scannedPackage.versionCode > 0 && pkg.versionCode >= scannedPackage.versionCode) {
                        cacheManager.addItemDetailed(scannedPackage.filePath, String.valueOf(scannedPackage.versionCode),
                                packageName, ScanType.SCAN_FILE_APP);
                        FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_APP);
                        scannedPackage.filePath = path;
                        scannedPackage.versionCode = pkg.versionCode;
                        packageCache.put(packageName, scannedPackage);
                    }

                    else {
                        cacheManager.addItemDetailed(path, String.valueOf(pkg.versionCode), packageName,
                                ScanType.SCAN_FILE_APP);
                        FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_APP);
                    }

                }
            }
            // Reached for any parsed archive, listed or not.
            bResult = true;
            return bResult;
        }
    }

    /**
     * @brief 文件并放入清理
     */
    private void scanDirectory(String directory) {
        File files[] = null;
        try {
            // listFiles returns null for a path that is not a readable directory; any exception is
            // ignored and the directory is skipped.
            files = new File(directory).listFiles();
        } catch (Exception e) {
        }

        if (files != null) {
            int length = files.length;
            // The listener gets a progress message for every directory visited, including
            // recursive ones.
            this.callback.onProgress(1, directory);

            for (int i = 0; i < length; i++) {
                File fsPath2 = files[i];
                String fsPath = fsPath2.getAbsolutePath();

                if (isCancelled()) {
                    break;
                }

                if (fsPath2.isFile()) {
                    // Name keywords are checked first, so a temp file of any size goes to the log
                    // category. Otherwise a file over 52,428,800 bytes (50 × 1024 × 1024) counts
                    // as large, and smaller files are ignored.
                    if (FileCleaner.containsAnyName(fsPath2.getName(), FileCleaner.tempKeywords)) {
                        cacheManager.addItem(fsPath, ScanType.SCAN_FILE_LOG);
                        FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_LOG);
                    } else if (fsPath2.length() > (50 * 1024 * 1024)) {
                        cacheManager.addItem(fsPath, ScanType.SCAN_FILE_LARGE);
                        FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_LARGE);
                    }
                } else {

                    // 如果文件夹下面的文件数为0，并且不是分类路径则放入空文件夹中
                    if (StorageUtils.countFiles(fsPath, true) == 0 && !FileCleaner.isCategoryFile(fsPath)) {
                        // Folder checks run in order: empty, log path, thumbnails, unrecorded,
                        // recorded. Only the first match applies, so an empty folder under a log
                        // path is listed as empty. Listed folders are not descended into.
                        cacheManager.addItem(fsPath, ScanType.SCAN_FILE_EMPTY);
                        FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_EMPTY);
                    }

                    // 通过路径筛选日志文件
                    else if (FileCleaner.containsAnyPath(fsPath, FileCleaner.logPathKeywords)) {
                        cacheManager.addItem(fsPath, ScanType.SCAN_FILE_LOG);
                        FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_LOG);
                    }

                    // 微缩文件夹
                    else if (fsPath.contains("thumbnails")) {
                        // Matches the text "thumbnails" anywhere in the full path, with case
                        // significant.
                        cacheManager.addItem(fsPath, ScanType.SCAN_FILE_THUMB);
                        FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_THUMB);
                    }

                    // 不是根目录，但是不是卸载残留
                    else if (installedItems == null || // 数据库中如果没有记录
                            !installedItems.containsKey(fsPath.toLowerCase())) {
                        if (!FileCleaner.isPhotoPath(fsPath)) {
                            // Unrecorded folders are walked recursively unless they are photo
                            // paths.
                            scanDirectory(fsPath);
                        }
                    }

                    // 判断哪些是卸载残留
                    else {
                        // The recorded-path check above means this lookup uses the same lowercased
                        // key.
                        FilePathDatabase.NamedPathItem pathItem = (FilePathDatabase.NamedPathItem) installedItems
                                .get(fsPath.toLowerCase());
                        if (pathItem == null || // 残留文件无包名
                                TextUtils.isEmpty(pathItem.packageName) || pathItem.packageName.equals("lenovotest")
                                || installedVersions == null) {
                            // A record with no usable package name, the name "lenovotest", or no
                            // version map is treated like an unrecorded folder and descended into.
                            if (!FileCleaner.isPhotoPath(fsPath)) {
                                scanDirectory(fsPath);
                            }
                        }

                        // 残留文件有包名
                        else {
                            // See if the keyword contains a package id
                            String category = pathItem.packageName;
                            // The record may name several packages separated by commas. Any one
                            // installed with a version above 0 keeps the folder. Example: "a,b"
                            // with b at version 3 leaves shouldClean at 0.
                            int shouldClean = 1;
                            String[] packageNames = category.split(",");
                            for (int j = 0; j < packageNames.length; j++) {
                                String packageName = packageNames[j];
                                if (!TextUtils.isEmpty(packageName)) {
                                    int appVersionCode = 0;
                                    String appVersion = (String) installedVersions.get(packageName);
                                    if (!TextUtils.isEmpty(appVersion)) {
                                        appVersionCode = Integer.valueOf(appVersion).intValue();
                                    }
                                    if (appVersionCode > 0) // 这个判断很重要
                                    {
                                        shouldClean = 0;
                                        break;
                                    }
                                }
                            }

                            // A leftover is listed only when none of its packages is installed and
                            // the folder holds no APK, with the record's display name attached.
                            if (shouldClean > 0 && !FileCleaner.containsApkFile(fsPath)) {
                                cacheManager.addItem(fsPath, pathItem.chineseName, ScanType.SCAN_FILE_Uninstall);
                                FileCleaner.reportCategory(cacheManager, callback, ScanType.SCAN_FILE_Uninstall);
                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Per-package record of the newest APK seen: its path and version code.
     */
    public final class ScannedPackage {
        public String filePath;
        public int versionCode;
    }

}
