/*
 * Builds a file browser's recent-files list and, alongside it, per-category file tables covering
 * the category ordinals from FB_APP to FB_COMPRESS. initHelper resets each category's list, size
 * total and new-file counter, reads each category's base time from AppState.fbHelper, and then
 * calls loadRecentFiles. For the recent-files category, loadRecentFiles queries MediaStore newest
 * first and then adds successful downloads and a recursive scan of the folders listed in
 * FilePathDatabase. Files that the downloads pass or the directory scan sort into a type, and that
 * MediaStore does not already hold, also go into the per-type tables through addFileToType. The
 * inherited fileItems, itemCount, totalSize and baseTime fields are shared across these steps, and
 * excludedPaths is loaded by scanStoragePaths before scanDirectory reads it.
 */
package com.lenovo.categorybrowser;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Downloads;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FilePathDatabase;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CategoryFileLoader extends BaseFileLoader {
    /**
     * The four arrays are indexed by category ordinal minus FB_APP's ordinal, so FB_APP maps to
     * index 0 and FB_COMPRESS to the last index. Any ordinal passed to addFileToType must fall in
     * that range.
     */
    private long[] sizeByType;
    private int[] newCountByType;
    private long[] baseTimeByType;
    private List<FileItem>[] itemsByType;
    /**
     * Keys are folder paths from FilePathDatabase.loadCachePaths, and scanDirectory skips any
     * folder found here. The map stays null until scanStoragePaths runs, so scanDirectory calls
     * made before then skip nothing by this check.
     */
    private HashMap excludedPaths = null;

    public CategoryFileLoader(boolean should, int result) {
        super(should, result);

        // Both ends of the range are included, hence the +1.
        int arrayNum = AppState.BrowserCategory.FB_COMPRESS.ordinal()
                - AppState.BrowserCategory.FB_APP.ordinal() + 1;
        sizeByType = new long[arrayNum];
        newCountByType = new int[arrayNum];
        baseTimeByType = new long[arrayNum];

        // The slots stay null until initHelper fills them, so getFilesByType returns null and
        // getTypeCount returns 0 before then.
        itemsByType = new ArrayList[arrayNum];
    }

    @Override
    public void initHelper(Context context) {
        int start = AppState.BrowserCategory.FB_APP.ordinal();
        int end = AppState.BrowserCategory.FB_COMPRESS.ordinal();
        for (int i = start; i <= end; i++) {
            int index = i - start;
            itemsByType[index] = new ArrayList<FileItem>();
            sizeByType[index] = 0;
            newCountByType[index] = 0;
            // Without fbHelper the base time stays 0, so every file with a positive time counts as
            // new for that category.
            if (AppState.fbHelper != null) {
                baseTimeByType[index] = AppState.fbHelper.getModeTime(AppState.BrowserCategory.fromOrdinal(i));
            }
        }

        // The tables are reset first because the downloads pass and the directory scan inside
        // loadRecentFiles add to them.
        loadRecentFiles(context);
    }

    protected void loadRecentFiles(Context context) {
        // Files modified after the base time are counted as new
        baseTime = 0;
        itemCount = 0;
        totalSize = 0;
        if (AppState.fbHelper != null) {
            // The base time comes from this loader's own category, not from the per-type array.
            baseTime = AppState.fbHelper.getModeTime(AppState.BrowserCategory.fromOrdinal(category));
        }
        String[] mPicCursorCols = new String[] { MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.SIZE };
        Log.v("FileBrowser", "initHome_media begin ");
        if (fileItems != null) {
            releaseItems();
        }
        loading = true;
        int recetfile = AppState.BrowserCategory.FB_RECENTFILE.ordinal();
        fileItems = new ArrayList<FileItem>();
        // The provider places the sort string after ORDER BY, so the LIMIT caps the cursor at 100
        // rows. The loop below keeps at most 50 of them.
        String mSortOrderRecent = MediaStore.Files.FileColumns.DATE_MODIFIED
                + " DESC LIMIT 100";

        // fileItems has already been replaced with an empty list; any other type just reports
        // completion with it empty.
        if (category == recetfile) {
            // A cancelled load returns without clearing dirty or calling sendCategoryUpdate.
            if (isCancelled()) {
                loading = false;
                return;
            }
            // For each extension e, the clause gains a term of the form "or _data like '%e'". A
            // row matches if it has any media type or its name ends with one of the apk, doc or
            // compress extensions. appendEscapedSQLString quotes each pattern.
            StringBuilder where = new StringBuilder();
            where.append("( ");
            where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + " > "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            String DATA = MediaStore.Files.FileColumns.DATA;
            // Tablets match the extensions against the file_name column instead of the full path.
            if (AppState.isTablet) {
                DATA = "file_name";
            }
            for (int i = 0; i < apkExts.length; i++) {
                where.append(" or ");
                where.append(DATA + " like ");
                DatabaseUtils.appendEscapedSQLString(where, "%" + apkExts[i]);
            }
            for (int i = 0; i < docExts.length; i++) {
                where.append(" or ");
                where.append(DATA + " like ");
                DatabaseUtils.appendEscapedSQLString(where, "%" + docExts[i]);
            }
            for (int i = 0; i < compressExts.length; i++) {
                where.append(" or ");
                where.append(DATA + " like ");
                DatabaseUtils.appendEscapedSQLString(where, "%"
                        + compressExts[i]);
            }
            where.append(" )");
            // The OR group is closed before these filters are appended, so the OR terms stay
            // grouped together.
            appendPathFilter(where, context);
            appendTempFilter(where, context);

            Uri uri = MediaStore.Files.getContentUri("external");
            Cursor recentCursor = null;
            List<FileItem> fileList = null;
            try {

                recentCursor = context.getContentResolver().query(uri,
                        mPicCursorCols, where.toString(), null, mSortOrderRecent);
                if (recentCursor != null) {
                    synchronized (recentCursor) {
                        recentCursor.moveToFirst();
                        int num = recentCursor.getCount();
                        // fileList aliases fileItems only once a cursor is returned. If the query
                        // returns null, fileList stays null and the downloads and scan steps
                        // return at once.
                        fileItems.clear();
                        fileList = fileItems;
                        Log.v("FileBrowser", "initHome_media mFileList = " + num);

                        recentCursor.moveToFirst();
                        while (!recentCursor.isAfterLast() && !isCancelled()) {
                            String filePath = recentCursor.getString(0);
                            File file = new File(filePath);
                            if (file == null) {
                                recentCursor.moveToNext();
                                continue;
                            }
                            if (file.exists()) {
                                if (!file.isDirectory()) {
                                    // Column indexes follow mPicCursorCols: 0 is the path, 1 is
                                    // the modification date and 2 is the size.
                                    long fileSize2 = recentCursor.getLong(2);
                                    totalSize += fileSize2;
                                    long fileTime = recentCursor.getInt(1);
                                    FileItem item = new FileItem(filePath,
                                            FileIcons.unknown);
                                    // The day-start value is both stored on the item and compared
                                    // with baseTime, so all files from the same day fall on the
                                    // same side of the base time.
                                    long time = StorageUtils
                                            .toDayStart(fileTime);
                                    if (time > baseTime) {
                                        itemCount++;
                                    }
                                    item.setTime(time);
                                    item.setText(file.getName());
                                    item.setSize(fileSize2);
                                    fileList.add(item);
                                    // The 50 cap matches the cap in getCount. For example, if 70
                                    // matching rows exist, the loop stops after adding the 50th
                                    // existing non-directory file.
                                    if (fileList.size() >= 50) {
                                        break;
                                    }
                                }
                            }
                            recentCursor.moveToNext();
                        }
                        Log.v("FileBrowser",
                                "initHome_media music recentCursor() = "
                                        + fileList.size());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (recentCursor != null)
                    recentCursor.close();
            }
            // Downloads run before the scan, and both take the last element of fileList as their
            // age threshold. Because downloads may append items, the scan's threshold is the time
            // of whatever item was added last.
            loadDownloads(context, fileList);
            // The scan's return value is the number of files it added that are newer than
            // baseTime.
            itemCount += scanStoragePaths(fileList, context, baseTime);
        }
        // loading is cleared even when cancelled, but dirty stays set and sendCategoryUpdate is
        // skipped.
        loading = false;
        if (!isCancelled()) {
            Log.v("FileBrowser", "initHome_media end ");
            dirty = false;
            sendCategoryUpdate();
        }
    }

    @Override
    public int getCount() {
        // fileItems can hold more than 50 entries after downloads and the scan append to it. For
        // example, 50 media rows plus 3 downloads make 53 items, and this method still reports 50.
        int displayCnt = 0;
        if (fileItems != null) {
            displayCnt = fileItems.size();
            if (displayCnt > 50) {
                displayCnt = 50;
            }
        }
        return displayCnt;
    }

    @Override
    public List<FileItem> getItems() {
        // Fetching the list zeroes itemCount, marking its items as seen.
        itemCount = 0;
        return fileItems;
    }

    /**
     * The parameter hides the inherited category field. It is a category ordinal, and any ordinal
     * outside FB_APP to FB_COMPRESS yields 0.
     */
    public long getTotalSize(int category) {
        long size = 0;
        if (category >= AppState.BrowserCategory.FB_APP.ordinal()
                && category <= AppState.BrowserCategory.FB_COMPRESS.ordinal()) {
            size = sizeByType[category
                    - AppState.BrowserCategory.FB_APP.ordinal()];
        }
        return size;
    }

    public int getTypeCount(int type) {
        int typeCounts = 0;
        int start = AppState.BrowserCategory.FB_APP.ordinal();
        int end = AppState.BrowserCategory.FB_COMPRESS.ordinal();
        if (type >= start && type <= end) {
            if (itemsByType != null) {
                if (itemsByType[type - start] != null) {
                    typeCounts = itemsByType[type - start].size();
                }
            }
        }
        return typeCounts;
    }

    /**
     * Fetching a type clears its new-file counter. The returned list is the stored list itself,
     * and an ordinal out of range returns null.
     */
    public List<FileItem> getFilesByType(int type) {
        List<FileItem> fileItem = null;
        int start = AppState.BrowserCategory.FB_APP.ordinal();
        int end = AppState.BrowserCategory.FB_COMPRESS.ordinal();
        if (type >= start && type <= end) {
            newCountByType[type - start] = 0;
            fileItem = itemsByType[type - start];
        }
        
        return fileItem;
    }

    /**
     * newfiletime is the base time used for counting new files. The scan's age threshold is
     * instead the time of fileList's last item, and an empty or null list means nothing is
     * scanned.
     */
    private int scanStoragePaths(List<FileItem> fileList, Context context,
            long newfiletime) {
        int newFileSizeTemp = 0;
        if (fileList == null || fileList.size() <= 0 || context == null) {
            return newFileSizeTemp;
        }
        FileItem item = fileList.get(fileList.size() - 1);
        long lastFileTime = item.getTime();
        // Only entries whose NamedPathItem has a non-empty packageName are scanned. excludedPaths
        // must be loaded before the loop because scanDirectory consults it.
        HashMap pathMap = FilePathDatabase.loadFilePaths(context);
        excludedPaths = FilePathDatabase.loadCachePaths(context);
        Iterator<Map.Entry<String, FilePathDatabase.NamedPathItem>> iterator = pathMap
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FilePathDatabase.NamedPathItem> entry = iterator
                    .next();
            String filePath = entry.getKey();
            FilePathDatabase.NamedPathItem pathItem = entry.getValue();
            if (!TextUtils.isEmpty(pathItem.packageName)) {
                newFileSizeTemp += scanDirectory(context, fileList, filePath,
                        lastFileTime, newfiletime);
            }
        }
        // Called after both maps are loaded and the walk is done. excludedPaths keeps its
        // reference to the cache-path map after this call.
        FilePathDatabase.release();

        return newFileSizeTemp;
    }

    /**
     * Substring test on the lowercased path. For example, with an entry "cache", the path
     * "/sdcard/App/Cache/x" matches. Only the path is lowercased; the cacheDirNames entries are
     * compared as stored.
     */
    private boolean containsExcludedKeyword(String filePath) {
        boolean bResult = false;
        String path = filePath.toLowerCase();
        int itemsSize = FileCleaner.cacheDirNames.length;
        for (int i = 0; i < itemsSize; i++) {
            if (path.contains(FileCleaner.cacheDirNames[i])) {
                bResult = true;
                break;
            }
        }
        return bResult;
    }

    /**
     * Recurses depth-first into non-hidden subfolders, and each subfolder goes through the same
     * exclusion, hidden, keyword and .nomedia checks. The result is the number of appended files
     * newer than newfiletime, summed over the recursion. A threshold time of 0 or less stops the
     * scan.
     */
    public int scanDirectory(Context context, List<FileItem> fileList,
            String path, long time, long newfiletime) {
        int newFileSizeTemp = 0;
        if (fileList == null || TextUtils.isEmpty(path) || time <= 0) {
            return newFileSizeTemp;
        }

        if (excludedPaths != null) {
            if (excludedPaths.containsKey(path)) {
                return newFileSizeTemp;
            }
        }

        File file = new File(path);
        if (file.isHidden()) {
            return newFileSizeTemp;
        }
        if (containsExcludedKeyword(path)) {
            return newFileSizeTemp;
        }
        if (FileUtils.hasNoMediaFile(path)) {
            return newFileSizeTemp;
        }

        Log.v("FileBrowser", "findRecentFile path = " + path);

        // listFiles returns null for a path that is not a readable directory, which yields 0.
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            int unknownOrdinal = AppState.BrowserCategory.FB_NULL.ordinal();
            int typeModeOrdinal = unknownOrdinal;

            int itemsSize = files.length;
            for (int i = 0; i < itemsSize; i++) {
                File item = files[i];
                String filePath = item.getAbsolutePath();
                if (item.isDirectory()) {
                    if (item.isHidden()) {
                        continue;
                    }
                    newFileSizeTemp += scanDirectory(context, fileList,
                            filePath, time, newfiletime);
                    continue;
                }
                // Files of 51200 bytes or less are ignored. For example, a 50 KB image is skipped,
                // while a file of 51201 bytes goes on to type detection.
                if (item.length() <= 50 * 1024 || item.isHidden()) {
                    continue;
                }
                String nameExt = FileUtils.getExtension(filePath);
                if (TextUtils.isEmpty(nameExt)) {
                    continue;
                }
                typeModeOrdinal = detectFileType(context, filePath, item,
                        nameExt);
                if (typeModeOrdinal == unknownOrdinal) {
                    continue;
                }
                // Files already in MediaStore or in the download provider are skipped, because the
                // MediaStore query and the downloads pass already cover them.
                if (existsInMediaStore(context, filePath, typeModeOrdinal)) {
                    continue;
                }
                if (existsInDownloads(context, filePath)) {
                    continue;
                }

                // Every typed file reaches the per-type tables whatever its age. Only files newer
                // than the threshold are also appended to the recent list below.
                addFileToType(context, filePath, item, typeModeOrdinal);

                if (item.lastModified() > time) {
                    FileItem fileItem = new FileItem(filePath,
                            FileIcons.unknown);
                    if (item.lastModified() > newfiletime)
                        newFileSizeTemp++;
                    fileItem.setTime(item.lastModified());
                    fileItem.setText(item.getName());
                    fileItem.setSize(item.length());
                    fileList.add(fileItem);
                }
            }

        }
        return newFileSizeTemp;
    }

    /**
     * Audio, image and video are decided by MIME type. Doc, apk and compress are then decided by
     * extension, and only when a MIME type was resolved. An empty MIME type gives FB_NULL, which
     * callers treat as unknown and skip.
     */
    protected int detectFileType(Context c, String filepath, File info,
            String nameExt) {
        String mimetype = FileUtils.resolveMimeType(c, filepath, nameExt);
        AppState.BrowserCategory mode = AppState.BrowserCategory.FB_NULL;

        if (!TextUtils.isEmpty(mimetype)) {
            if (FileUtils.isAudio(mimetype)) {
                mode = AppState.BrowserCategory.FB_MUSIC;
            } else if (FileUtils.isImage(mimetype)) {
                mode = AppState.BrowserCategory.FB_IMAGE;
            } else if (FileUtils.isVideo(mimetype)) {
                mode = AppState.BrowserCategory.FB_VIDEO;
            } else if (FileUtils.hasExtensionIn(filepath, docExts)) {
                mode = AppState.BrowserCategory.FB_DOC;
            } else if (FileUtils.hasExtensionIn(filepath, apkExts)) {
                mode = AppState.BrowserCategory.FB_APP;
            } else if (FileUtils.hasExtensionIn(filepath, compressExts)) {
                mode = AppState.BrowserCategory.FB_COMPRESS;
            }
        }

        return mode.ordinal();
    }

    /**
     * Picks the icon from the type ordinal and leaves it null for any other ordinal. With a null
     * info it reads the time, size and name from a new File on filePath.
     */
    protected void addFileToType(Context context, String filePath, File info,
            int typeModeOrdinal) {
        Drawable icon = null;
        if (typeModeOrdinal == AppState.BrowserCategory.FB_MUSIC.ordinal()) {
            icon = FileIcons.audio;
        } else if (typeModeOrdinal == AppState.BrowserCategory.FB_IMAGE
                .ordinal()) {
            icon = FileIcons.imageGridDefault;
        } else if (typeModeOrdinal == AppState.BrowserCategory.FB_VIDEO
                .ordinal()) {
            icon = FileIcons.video;
        } else if (typeModeOrdinal == AppState.BrowserCategory.FB_DOC.ordinal()) {
            icon = FileIcons.doc;
        } else if (typeModeOrdinal == AppState.BrowserCategory.FB_APP.ordinal()) {
            icon = FileIcons.apk;
        } else if (typeModeOrdinal == AppState.BrowserCategory.FB_COMPRESS
                .ordinal()) {
            icon = FileIcons.zip;
        }
        FileItem item = new FileItem(filePath, icon);
        long time = 0;
        long filesize = 0;
        String filename = null;
        if (info != null) {
            time = info.lastModified();
            filesize = info.length();
            filename = info.getName();
        } else {
            File file = new File(filePath);
            if (file != null) {
                time = file.lastModified();
                filesize = file.length();
                filename = file.getName();
            }
        }
        // For apps, loadItemInfo fills infoItem from the file. Its name becomes the label and its
        // path field is stored as the version name.
        if (typeModeOrdinal == AppState.BrowserCategory.FB_APP.ordinal()) {
            AppState.ListItemInfo infoItem = new AppState.ListItemInfo();
            StorageUtils.loadItemInfo(context, filePath, infoItem,
                    context.getResources(), false);
            item.setLabelName(infoItem.name);
            item.setVersionName(infoItem.path);
        }

        item.setTime(time);
        item.setText(filename);
        item.setSize(filesize);
        // For example, an FB_APP file lands at index 0, adds its length to that slot's size total,
        // and counts as new if it is newer than that slot's base time.
        int index = typeModeOrdinal - AppState.BrowserCategory.FB_APP.ordinal();
        itemsByType[index].add(item);
        sizeByType[index] += filesize;

        if (time > baseTimeByType[index]) {
            newCountByType[index]++;
        }
    }

    /**
     * Case-insensitive exact match on the stored path. Audio, image and video types query their
     * own tables, and any other type queries the general files table. A null cursor or any
     * exception gives false.
     */
    public static boolean existsInMediaStore(Context context, String filePath,
            int typeModeOrdinal) {
        boolean bResult = false;
        // Only the row count matters, so the selected columns are never read.
        String[] mCursorCols = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE };
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.MediaColumns.DATA + " == ");
        DatabaseUtils.appendEscapedSQLString(where, filePath);
        where.append(" COLLATE NOCASE");

        Uri uri = MediaStore.Files.getContentUri("external");
        if (typeModeOrdinal == AppState.BrowserCategory.FB_MUSIC.ordinal()) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (typeModeOrdinal == AppState.BrowserCategory.FB_IMAGE
                .ordinal()) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (typeModeOrdinal == AppState.BrowserCategory.FB_VIDEO
                .ordinal()) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        Cursor mediaCursor = null;
        try {

            mediaCursor = context.getContentResolver().query(uri, mCursorCols,
                    where.toString(), null, null);
            if (mediaCursor != null) {
                mediaCursor.moveToFirst();
                int num = mediaCursor.getCount();
                if (num > 0) {
                    bResult = true;
                } else {
                    bResult = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }

        return bResult;
    }

    /**
     * Same pattern as existsInMediaStore, but it checks the download provider's table by its data
     * path, ignoring case, and returns false on a null cursor or an exception.
     */
    public static boolean existsInDownloads(Context context, String filePath) {
        boolean bResult = false;
        String[] mCursorCols = new String[] { Downloads.Impl.COLUMN_TITLE };
        StringBuilder where = new StringBuilder();
        where.append(Downloads.Impl._DATA + " == ");
        DatabaseUtils.appendEscapedSQLString(where, filePath);
        where.append(" COLLATE NOCASE");

        Uri uri = Downloads.Impl.CONTENT_URI;

        Cursor downloadCursor = null;
        try {
            downloadCursor = context.getContentResolver().query(uri,
                    mCursorCols, where.toString(), null, null);
            if (downloadCursor != null) {
                downloadCursor.moveToFirst();
                int num = downloadCursor.getCount();
                if (num > 0) {
                    bResult = true;
                } else {
                    bResult = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (downloadCursor != null) {
                downloadCursor.close();
            }
        }

        return bResult;
    }

    /**
     * Walks only downloads with a successful status. Each existing typed file that is not in
     * MediaStore goes into the per-type tables. A file also joins the recent list when its
     * timestamp is at or after the time of fileList's last item.
     */
    protected void loadDownloads(Context context, List<FileItem> fileList) {
        if (fileList == null || fileList.size() <= 0 || context == null) {
            return;
        }

        FileItem item = fileList.get(fileList.size() - 1);
        long lastFileTime = item.getTime();
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

        Cursor downloadCursor = null;
        try {
            downloadCursor = downloadManager.query(query);

            long fileTime;
            if (downloadCursor != null) {
                synchronized (downloadCursor) {
                    downloadCursor.moveToFirst();
                    downloadCursor.moveToFirst();

                    // An exception anywhere in the walk ends it, and the finally block still
                    // closes the cursor. Cancellation stops the walk between rows.
                    while (!downloadCursor.isAfterLast() && !isCancelled()) {
                        String filePath = downloadCursor
                                .getString(downloadCursor
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        fileTime = downloadCursor.getLong(downloadCursor
                                .getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                        File file = new File(filePath);
                        if (file == null) {
                            downloadCursor.moveToNext();
                            continue;
                        }
                        int unknownOrdinal = AppState.BrowserCategory.FB_NULL
                                .ordinal();

                        if (file.exists()) {
                            String nameExt = FileUtils.getExtension(filePath);
                            if (TextUtils.isEmpty(nameExt)) {
                                downloadCursor.moveToNext();
                                continue;
                            }
                            int typeModeOrdinal = detectFileType(context,
                                    filePath, null, nameExt);
                            if (typeModeOrdinal == unknownOrdinal) {
                                downloadCursor.moveToNext();
                                continue;
                            }
                            if (existsInMediaStore(context, filePath,
                                    typeModeOrdinal)) {
                                downloadCursor.moveToNext();
                                continue;
                            }
                            addFileToType(context, filePath, null,
                                    typeModeOrdinal);
                            if (fileTime >= lastFileTime) {

                                // The size comes from the download's reported total bytes, not
                                // from the file on disk, while addFileToType above used the file's
                                // own length.
                                long fileSize = downloadCursor
                                        .getLong(downloadCursor
                                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                FileItem fileItem = new FileItem(filePath,
                                        FileIcons.unknown);
                                // New downloads raise the shared itemCount directly, unlike the
                                // scan, which returns its count to the caller.
                                if (fileTime > baseTime) {
                                    itemCount++;
                                }
                                fileItem.setTime(fileTime);
                                fileItem.setText(file.getName());
                                fileItem.setSize(fileSize);
                                fileList.add(fileItem);

                            }
                        }
                        downloadCursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (downloadCursor != null)
                downloadCursor.close();
        }
    }
}
