/*
 * Keeps the Android media store in step with file operations. updateFilePath rewrites a row's path
 * and display name, deleteFromMediaStore removes rows by path, and the scanPath/scanPaths variants
 * index paths through MediaScannerConnection or StorageUtils folder scans. Completion is signalled
 * by a FileBrowser_scanner_finished broadcast, sent by the shared completion listener or by a
 * delayed runnable posted on the handler as a timeout. The listener cancels a pending runnable
 * when it fires. A null handler disables the timeout, and each public method returns early on a
 * null context.
 */
package com.lenovo.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaStoreHelper {
    private final Context context;
    private Handler handler;

    public MediaStoreHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Matches the row whose _data equals oldPath, then sets DATA to newPath and DISPLAY_NAME to
     * its last segment: moving /sdcard/a/x.jpg to /sdcard/b/y.jpg stores display name y.jpg. It
     * then rescans newPath with no listener.
     */
    public void updateFilePath(String newPath, String oldPath) {
        if (context == null || TextUtils.isEmpty(newPath) || TextUtils.isEmpty(oldPath)) {
            return;
        }
        ContentResolver mediaProvider = context.getContentResolver();
        Uri uri = MediaStore.Files.getMtpObjectsUri("external");
        uri = uri.buildUpon().appendQueryParameter("mtk_filemanager", "true").build();
        Uri mediaUri = uri.buildUpon().appendQueryParameter("need_update_media_values", "true")
                    .build();
        String where = "_data" + "=?";
        String displayName = MediaStore.MediaColumns.DISPLAY_NAME;
        String[] selectionWithDisplayName = new String[] {
            oldPath
        };
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, newPath);
        File newFile = new File(newPath);
        String name = newFile.getName();
        values.put(displayName, name);
        String[] selection = new String[] {
            oldPath
        };

        try {
            // If the provider throws, the error is logged and the follow-up scan is skipped.
            mediaProvider.update(mediaUri, values, where, selectionWithDisplayName);
            scanPath(newPath, null);
        } catch (Exception e) {
            Log.e("FileBrowser", "RemoteException in mediaProvider.update", e);
        }
    }

    /**
     * Shared completion callback: it cancels any pending timeout and sends the finished broadcast
     * itself.
     */
    private MediaScannerConnection.OnScanCompletedListener scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String localString, Uri paramUri) {
            if (MediaStoreHelper.this.handler != null) {
                handler.removeCallbacks(scanFinishedRunnable);
            }
            MediaStoreHelper.this.context.sendBroadcast(new Intent("FileBrowser_scanner_finished"));
            Log.v("FileBrowser", "mOnScanCompletedListener out");
        }
    };
    private Runnable scanFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            if (MediaStoreHelper.this.context != null) {
                MediaStoreHelper.this.context.sendBroadcast(new Intent("FileBrowser_scanner_finished"));
            }
        }
    };

    /**
     * A single regular file goes to the scanner with the shared listener. Anything else goes to a
     * folder scan. The 3000 ms timeout is scheduled either way, so the broadcast still arrives if
     * the scanner never calls back.
     */
    public void scanPath(String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        String[] paths = new String[] {
            path
        };
        int time = 3000;
        if (StorageUtils.isMediaScannerAvailable() && new File(path).isFile()) {
            MediaScannerConnection.scanFile(context, paths, null, scanCompletedListener);
        } else {
            StorageUtils.scanFolder(context, path);
        }
        scheduleTimeout(time);
    }

    /**
     * The caller's listener replaces the shared one, so this class sends no broadcast for a file
     * scan. Only a folder scan schedules the 1000 ms timeout broadcast.
     */
    public void scanPath(String path, MediaScannerConnection.OnScanCompletedListener listener) {
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }

        String[] paths = new String[] {
            path
        };
        if (StorageUtils.isMediaScannerAvailable() && new File(path).isFile()) {
            MediaScannerConnection.scanFile(context, paths, null, listener);
        } else {
            StorageUtils.scanFolder(context, path);
            scheduleTimeout(1000);
        }
    }

    /**
     * When the scanner is available, the whole list goes to it regardless of file or directory.
     * Otherwise it is split by scanMixedPaths. The timeout is posted in both cases.
     */
    public void scanPaths(List<String> scanPaths) {
        if (context == null || scanPaths.isEmpty() || scanPaths.size() == 0) {
            return;
        }

        String[] paths = new String[scanPaths.size()];
        scanPaths.toArray(paths);

        if (StorageUtils.isMediaScannerAvailable()) {
            MediaScannerConnection.scanFile(context, paths, null, scanCompletedListener);
        } else {
            scanMixedPaths(scanPaths);
        }
        scheduleTimeout(3000);
    }

    /**
     * The timeout is posted on both branches. The caller's listener never cancels it, so the
     * broadcast follows 3000 ms after the call.
     */
    public void scanPaths(List<String> scanPaths, MediaScannerConnection.OnScanCompletedListener listener) {
        if (context == null || scanPaths.isEmpty()) {
            return;
        }

        String[] paths = new String[scanPaths.size()];
        scanPaths.toArray(paths);

        if (StorageUtils.isMediaScannerAvailable()) {
            MediaScannerConnection.scanFile(context, paths, null, listener);
            scheduleTimeout(3000);
        } else {
            scanMixedPaths(scanPaths);
            scheduleTimeout(3000);
        }
    }

    /**
     * Any path that is not a regular file, including one that no longer exists, is treated as a
     * folder. Folders go through StorageUtils.scanFolders and files through the scanner with the
     * shared listener.
     */
    private void scanMixedPaths(List<String> scanPaths) {
        List<String> listFile = new ArrayList<String>();
        List<String> listDir = new ArrayList<String>();

        for (int i = 0; i < scanPaths.size(); i++) {
            String filePath = scanPaths.get(i);
            if (new File(filePath).isFile()) {
                listFile.add(filePath);
            } else {
                listDir.add(filePath);
            }
        }

        if (listDir.size() > 0) {
            String[] dirPaths = new String[listDir.size()];
            listDir.toArray(dirPaths);
            StorageUtils.scanFolders(context, dirPaths);
        }

        if (listFile.size() > 0) {
            String[] filePaths = new String[listFile.size()];
            listFile.toArray(filePaths);
            MediaScannerConnection.scanFile(context, filePaths, null, scanCompletedListener);
        }
    }

    // Sends the scan-finished broadcast after the delay unless the scanner reports completion first.
    private void scheduleTimeout(int time) {
        // Removing first keeps one pending timer: scans at 0 s and 2 s with 3000 ms each give a
        // single broadcast at 5 s.
        if (handler != null) {
            handler.removeCallbacks(scanFinishedRunnable);
            handler.postDelayed(scanFinishedRunnable, time);
        }
    }

    /**
     * Deletes every row whose DATA is in the list with one statement, binding each path as an
     * argument. Provider exceptions are printed, not rethrown.
     */
    public void deleteFromMediaStore(List<String> paths) {
        if (paths == null || paths.size() <= 0) {
            return;
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("?");
        // One placeholder is already written, so n-1 more follow: three paths give "_data
        // IN(?,?,?)".
        int itemsSize = paths.size() - 1;
        for (int i = 0; i < itemsSize; i++) {
            whereClause.append(",?");
        }
        String where = MediaStore.MediaColumns.DATA + " IN(" + whereClause.toString() + ")";
        try {
            if (context == null || paths.isEmpty()) {
                return;
            }

            ContentResolver cr = context.getContentResolver();
            String[] whereArgs = new String[paths.size()];
            paths.toArray(whereArgs);

            Log.v("FileBrowser", "deleteFileInMediaStore,delete.");
            cr.delete(uri, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
