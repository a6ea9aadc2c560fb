/*
 * Deletes the files a scan selected, running as a ProgressWorker whose initHelper drives the whole
 * job: it stores the context, creates a batch that collects handled paths, counts the expected
 * deletions, then picks the deletion path from the clean mode. cleanItems walks a list from its
 * end, removing each handled entry. For each entry it either asks PackageManager to clear one
 * app's cache or deletes files and folders through FileRouter, and deleteRecursively walks folder
 * contents. The cancel flag is checked between items. onDone must come last, because it nulls
 * progressDisabled, which every progress method reads without a null check.
 */
package com.lenovo.cleanmode;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.FileCleaner.CleanMode;
import com.lenovo.cleanmode.FileCleaner.CleanState;
import com.lenovo.cleanmode.FileCleaner.ScanType;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.BitmapCache;
import com.lenovo.common.util.FileHandle;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.MediaPathBatch;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @brief 负责后台的清理工作
 * 
 */
public class CleanTask extends ProgressWorker {
    // 清理的模式
    // 取值为：大文件清理,崩溃文件清理，详细清理
    private CleanMode cleanMode = CleanMode.CLEAN_MODE_CRASH;

    // 用来保存扫描出来的要清理的文件
    private List<FileItem> fileItems;

    // 详细清理的种类
    // 取值为：应用程序缓存，卸载残留，安装包文件
    private int scanType = 0;

    // 清理状态
    private CleanState cleanState = CleanState.CLEAN_STATE_IDLE;

    // 清理缓存
    private CleanModeManager cacheManager = null;

    // 传入的 context
    private Context context;

    // 如果 true，那么依次用deleteApplicationCacheFiles方法清理系统缓存，如果 false，那么用freeStorageAndNotify方法。
    private boolean systemCacheEnabled = true;

    /**
     * Set by cancel, possibly from another thread, and polled by every loop here; the
     * AtomicBoolean makes the change visible to the worker thread.
     */
    private AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /**
     * Starts false and is not set true anywhere in this class, so every report goes through until
     * onDone nulls the field.
     */
    private AtomicBoolean progressDisabled = new AtomicBoolean(false); // 用来标识不显示进度框
    /**
     * Created in initHelper before any deletion; cleanItems and deleteRecursively call it without
     * a null check.
     */
    private MediaPathBatch.DeleteBatch progressTracker;

    /**
     * countItems adds to this without resetting it first, so the count is only right on the first
     * call.
     */
    private int expectedCount = 0; // 期望删除的文件总个数
    private int cleanedCount = 0; // 实际已删除文件个数

    public CleanTask() {
        cacheManager = CleanModeManager.getInstance();
    }

    /**
     * Needs fileItems to be set first and reads the current cleanMode and scanType. Large-file
     * mode and each of the three detail scan types count one unit per selected item. Crash mode
     * adds the size of that category's list instead. Example: in crash mode, with items 0 and 2
     * selected and holding 3 and 5 files, expectedCount grows by 8.
     */
    public void countItems() {
        int fileListSize = fileItems.size();
        for (int i = 0; i < fileListSize; i++) {
            if (isCancelled()) {
                break;
            }
            FileItem item = fileItems.get(i);
            if (item.isSelected()) {
                if (cleanMode.ordinal() == CleanMode.CLEAN_MODE_LARGEFILE.ordinal()) // 大文件清理是把整个文件夹整体删除
                {
                    expectedCount++;
                } else if (cleanMode.ordinal() == CleanMode.CLEAN_MODE_CRASH.ordinal()) // 崩溃文件
                {
                    // The position i in fileItems doubles as the category key in the manager.
                    List<FileItem> files = cacheManager.getItems(i);
                    int count = files.size();
                    expectedCount += count;
                } else if (cleanMode.ordinal() == CleanMode.CLEAN_MODE_DETAIL.ordinal()) // 详细文件
                {
                    if (scanType == ScanType.SCAN_APP_CACHE.ordinal()) // 应用程序缓存是一次性清完的
                    {
                        expectedCount++;
                    } else if (scanType == ScanType.SCAN_FILE_Uninstall.ordinal()) // 卸载残留
                    {
                        expectedCount++;

                    } else if (scanType == ScanType.SCAN_FILE_APP.ordinal()) // 安装包文件
                    {
                        expectedCount++;
                    }

                }
            }
        }
    }

    /**
     * 返回系统存储容量
     * 
     * @return
     */
    private long getTotalStorage() {
        // Returns the size in bytes of the data partition, block size times block count. Example:
        // 4096 × 1,000,000 = 4,096,000,000. Both values are long, so the product does not overflow
        // int.
        File path = Environment.getDataDirectory();
        if (path == null) {
            return 0;
        }
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return (blockSize * totalBlocks);
    }

    /**
     * 让系统自动删除最旧的应用程序缓存
     */
    public void freeStorage() {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();

            try {
                // Asks the system for free space one byte short of the whole partition, a target
                // that makes it clear as much application cache as it can. The observer only logs
                // the outcome, and any exception is printed and ignored.
                packageManager.freeStorageAndNotify(getTotalStorage() - 1L, new IPackageDataObserver.Stub() {

                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                        Log.v("FileBrowser", "deleteAppCache onRemoveCompleted succeeded =" + succeeded);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 尝试删除指定apk的缓存数据
     * 
     * @param pkgName 应用程序包名
     */
    public void deleteAppCache(final String pkgName) {
        // Does nothing without a context or with a blank package name. The observer runs later and
        // only logs, so cache entries never add to cleanedCount.
        if (context != null && !TextUtils.isEmpty(pkgName)) {
            PackageManager packageManager = context.getPackageManager();

            try {
                packageManager.deleteApplicationCacheFiles(pkgName, new IPackageDataObserver.Stub() {

                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                        Log.v("FileBrowser", "deleteAppCache onRemoveCompleted succeeded =" + succeeded);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 运用系统函数删除文件以及文件夹
     * 
     */
    public void cleanItems(List<FileItem> fileItems, boolean scanDelete, int scanType) {
        if (fileItems != null) {
            // When per-package cache deletion is not allowed, this one system-wide call replaces
            // the per-item calls. The loop still runs and removes the entries.
            if (scanType == ScanType.SCAN_APP_CACHE.ordinal() && !systemCacheEnabled) {
                freeStorage();
            }

            LruCache<String, AppState.ListItemInfo> mCache = BitmapCache.getCache();

            // 从上面一个删除
            int fileListSize = fileItems.size();
            // Walks backwards because the loop removes entry i. Going forwards would skip the
            // entry that slides into each removed slot.
            for (int i = fileListSize - 1; i >= 0; i--) {
                if (isCancelled()) {
                    break;
                }

                FileItem fileItem = fileItems.get(i);
                // With scanDelete true, every entry is handled whether or not it is selected.
                // Crash mode passes true.
                if (scanDelete || fileItem.isSelected()) {
                    // 如果为系统缓存，那么用系统函数删除
                    if (scanType == ScanType.SCAN_APP_CACHE.ordinal()) {
                        if (systemCacheEnabled)
                            deleteAppCache(fileItem.getName());
                    }
                    // 否则删除文件或文件夹
                    else {
                        String path = fileItem.getName();
                        // With bDeleted false, deleteRecursively only records paths and deletes
                        // nothing. Removing the folder itself is left to
                        // StorageUtils.deleteFallback, which is skipped for reserved paths. A
                        // folder counts as one cleaned item, whatever it contains.
                        if (FileRouter.isDirectory(path)) {
                            deleteRecursively(context, path, false);
                            if (!StorageUtils.isReservedPath(fileItem.getName())) {
                                StorageUtils.deleteFallback(fileItem.getName());
                            }
                            cleanedCount++;
                        } else {
                            // After deleting a single file, this marks its cached list entry as
                            // enabled, if the cache and the entry exist, and queues the path in
                            // the batch.
                            FileRouter.deleteFile(fileItem.getName());
                            if (mCache != null) {
                                if (mCache.get(fileItem.getName()) != null) {
                                    mCache.get(fileItem.getName()).isEnabled = true;
                                }
                            }
                            progressTracker.addPath(fileItem.getName());
                            cleanedCount++;
                        }
                    }
                    // 避免被访问异常，删除列表值
                    fileItems.remove(i);
                }
            }
        }
    }

    /**
     * 是否为停止状态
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
     * 用来停止后台线程的执行当用户暂停，或者退出的时候
     */
    @Override
    public void cancel() {
        if (cancelFlag != null) {
            cancelFlag.set(true);
        }
    }

    @Override
    public void onDone() {
        // After this, cancel does nothing and isCancelled returns false. setMessage and the report
        // methods must not run again, because they read progressDisabled.
        cancelFlag = null;
        progressDisabled = null;
        // 只调用这个发送消息
        super.sendOver();
    }

    // ///////////Set////////////////////////////////////////////////////
    /**
     * 设置要清理的文件
     */
    public void setFileItems(List<FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    /**
     * 重新置已经清理文件个数
     */
    public void resetCleanedCount() {
        cleanedCount = 0;
    }

    /**
     * 设置清理的模式
     */
    public void setCleanMode(CleanMode cleanMode) {
        this.cleanMode = cleanMode;
    }

    /**
     * 设置清理的状态
     */
    public void setCleanState(CleanState cleanState) {
        this.cleanState = cleanState;
    }

    /**
     * 设置详细清理的种类
     */
    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    /**
     * 回调方法，用来报告完成的进度
     */
    public void reportProgress(int total) {
        // Sends the total number of items expected, which the caller takes from countItems.
        if (!progressDisabled.get()) {
            super.sendCurrentNum(total);
        }
    }

    /**
     * 回调方法，用来报告要扫描的路径
     */
    @Override
    public void setMessage(String total) {
        if (!progressDisabled.get()) {
            super.setMessage(total);
        }
    }

    /**
     * 回调方法，用来报告完成的进度
     */
    public void reportCleanedCount() {
        if (!progressDisabled.get()) {
            // Sends the running cleanedCount as the current progress value.
            reportProgressSize(cleanedCount);
        }
    }

    /**
     * 回调方法，用来报告完成的进度
     */
    public void reportProgressSize(int do_Progress) {
        if (!progressDisabled.get()) {
            super.setValue(do_Progress);
        }
    }

    /**
     * 处理百分比
     */
    @Override
    public void initHelper(Context context) {
        super.initHelper(context);
        this.context = context;
        // The batch collects each handled path, and stopProgress flushes it to the helper.
        this.progressTracker = new MediaPathBatch.DeleteBatch(uiHelper);
        // 若系统存储用freeStorage清理，后续则不需要
        systemCacheEnabled = StorageUtils.isCacheDeletionAllowed(this.context);
        // 设置必须要scan为跟scan后面相同的false
        boolean scan = false;

        // The event is tracked only while AppState.trackingEnabled is set.
        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent("CleanActivity", "StartClean", null, 0);
        }

        // Sets the status message before counting, so it shows from the start of the job.
        setMessage(context.getString(R.string.File_Cleaning) + "...");

        // 统计有数据文件的最大个数
        countItems();
        // The total is sent before cleanedCount is reset and reported as zero, so progress starts
        // at 0 of expectedCount.
        reportProgress(expectedCount);
        resetCleanedCount();
        reportCleanedCount();

        // 开始删除过程
        try {
            // 大文件删除
            if (cleanMode.ordinal() == CleanMode.CLEAN_MODE_LARGEFILE.ordinal()) {
                // scan is false, so only selected items are deleted. The same holds for the three
                // detail branches below.
                cleanItems(fileItems, scan, ScanType.SCAN_FILE_LARGE.ordinal());
            }
            // 崩溃文件删除
            else if (cleanMode.ordinal() == CleanMode.CLEAN_MODE_CRASH.ordinal()) {
                // Walks the crash categories backwards. For each selected one, it cleans that
                // category's own list from the manager with scanDelete true, passing the index as
                // the scan type.
                int fileListSize = fileItems.size();
                for (int i = fileListSize - 1; i >= 0; i--) {
                    // Progress is pushed before each category, so the bar moves between categories
                    // as well as inside deleteRecursively.
                    reportCleanedCount();
                    if (isCancelled()) {
                        stopProgress();
                        break;
                    }
                    FileItem fileItem = fileItems.get(i);
                    if (fileItem.isSelected()) {
                        List<FileItem> list = cacheManager.getItems(i);
                        cleanItems(list, true, i);
                    }
                }
            }
            // 详细则根据具体的类型进行删除
            else if (cleanMode.ordinal() == CleanMode.CLEAN_MODE_DETAIL.ordinal()) {
                // 应用程序缓存
                if (scanType == ScanType.SCAN_APP_CACHE.ordinal()) {
                    cleanItems(fileItems, scan, ScanType.SCAN_APP_CACHE.ordinal());
                }
                // 卸载残留
                else if (scanType == ScanType.SCAN_FILE_Uninstall.ordinal()) {
                    cleanItems(fileItems, scan, ScanType.SCAN_FILE_Uninstall.ordinal());
                }
                // 安装包文件
                else if (scanType == ScanType.SCAN_FILE_APP.ordinal()) {
                    cleanItems(fileItems, scan, ScanType.SCAN_FILE_APP.ordinal());
                }
            }
        } catch (Exception e) {
            // An exception is printed and ends the deletion loop. The flush and updateTotals below
            // still run.
            e.printStackTrace();
        }

        // 完成度到100，保持当前百分比
        stopProgress();
        // Runs after the lists have been trimmed by cleanItems, so the manager sees only the
        // entries that were not handled.
        cacheManager.updateTotals();
    }

    /**
     * 用递归删除文件（内部函数）
     * 
     * @param appContext
     * @param folder
     * @return
     */
    private boolean deleteRecursively(Context appContext, String folder, boolean bDeleted) {
        // Returns whether the walk finished. A child failure stops the loop with false. With
        // bDeleted true, files are deleted, then the folder; with false, paths are only queued.
        // Contents are queued before their folder. Example: a folder holding a.txt and sub/b.txt,
        // walked with false, queues a.txt, b.txt, sub, then the folder (in listing order), and
        // returns true.
        boolean result = false;

        try {
            // List all the files under the directory
            List<FileHandle.FileInfo> files = FileRouter.listDirectory(folder, false);

            // A null listing takes the same branch as an empty folder.
            if (files != null && files.size() > 0) {
                result = false;

                int fileListSize = files.size();
                for (int i = 0; i < fileListSize; i++) {
                    // A cancel stops this level, but the folder below is still queued, and deleted
                    // when bDeleted is true.
                    if (isCancelled()) {
                        stopProgress();
                        break;
                    }
                    reportCleanedCount();
                    FileHandle.FileInfo fileInfo = files.get(i);
                    String fsPath2 = fileInfo.path;
                    if (!fileInfo.isDir) {
                        if (bDeleted) {
                            if (!FileRouter.deleteFile(fsPath2)) {
                                result = false;
                                break;
                            }
                            progressTracker.addPath(fsPath2);
                            result = true;
                        } else {
                            progressTracker.addPath(fsPath2);
                            result = true;
                        }
                    } else {
                        // First delete its contents
                        if (!deleteRecursively(appContext, fsPath2, bDeleted)) {
                            result = false;
                            break;
                        } else {
                            result = true;
                        }

                    }
                }

                // Then delete the empty folder
                if (bDeleted) {
                    // The result of deleting the folder is ignored. Only the child results decide
                    // the return value.
                    FileRouter.deleteFile(folder);
                }

                progressTracker.addPath(folder);
            } else {
                // Empty folder
                if (!bDeleted || FileRouter.deleteFile(folder)) {
                    result = true;
                }
                progressTracker.addPath(folder);
            }
        } catch (Exception e) {
            // Any exception makes this level return false, which stops its parent's loop too.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void stopProgress() {
        // The null check covers calls made before initHelper has created the batch. Both cancel
        // points and the end of initHelper flush through here.
        if (progressTracker != null) {
            progressTracker.flush();
        }
    }
}
