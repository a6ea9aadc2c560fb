/*
 * Works out which storage roots the device exposes and caches them in a reference-counted
 * singleton. The constructor gets the StorageManager first, because every volume-state lookup goes
 * through it. It then fills the internal card path, the external card path and the list of other
 * writable volumes. The two card paths are picked from AppState's native and external roots
 * depending on whether StorageUtils.getEmmcPath reports /mnt/sdcard. getInstance and release share
 * one count, and at zero the instance is dropped so the next getInstance rescans.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class StoragePaths {
    private String nativeSdCardPath;
    private String externalSdCardPath;
    private StorageManager storageManager = null;
    /**
     * Reused list: findOtgMountPaths clears and refills it in place, so a list handed out earlier
     * reflects each rescan.
     */
    private List<String> otgMountPaths = new ArrayList<String>();

    private static StoragePaths instance = null;
    private static int refCount = 0;

    private StoragePaths(Context context) {
        initStorageManager(context);

        findNativeSdCardPath(context);
        findExternalSdCardPath(context);
        findOtgMountPaths(context);
    }

    public void initStorageManager(Context context) {
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Synchronized with release so the count and instance change together. The count rises on
     * every call, including the one that creates the instance.
     */
    public static synchronized StoragePaths getInstance(Context context) {
        if (null == instance) {
            instance = new StoragePaths(context);
        }
        refCount++;
        return instance;
    }

    /**
     * Only drops the static reference; callers still holding the old object keep its old paths.
     */
    public static synchronized void release(Context context) {
        refCount--;

        if (refCount == 0) {
            if (null != instance) {
                instance = null;
            }
        }

    }

    public String getNativeSdCardPath() {
        return nativeSdCardPath;
    }

    public String getExternalSdCardPath() {
        return externalSdCardPath;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<String> getOtgMountPaths(Context context) {
        return otgMountPaths;
    }

    /**
     * With an eMMC path of /mnt/sdcard the internal card is rootPathNative, otherwise it is
     * rootPathExternal. Either way it is kept only if that volume is mounted writable.
     * findExternalSdCardPath applies the mirror-image rule.
     */
    public String findNativeSdCardPath(Context context) {
        boolean bExternelCard = isVolumeWritable(context, AppState.rootPathExternal);
        boolean bNativeCard = isVolumeWritable(context, AppState.rootPathNative);
        String path = StorageUtils.getEmmcPath();

        // Reset first so a volume that is no longer mounted clears a previously found path.
        nativeSdCardPath = null;

        if (path.equals("/mnt/sdcard")) {
            if (bNativeCard) {
                nativeSdCardPath = AppState.rootPathNative;
            }
        } else {
            if (bExternelCard) {
                nativeSdCardPath = AppState.rootPathExternal;
            }
        }

        Log.v("FileBrowser", "getNativeSdCardPath = " + nativeSdCardPath);
        return nativeSdCardPath;
    }

    public String findExternalSdCardPath(Context context) {
        boolean bExternelCard = isVolumeWritable(context, AppState.rootPathExternal);
        boolean bNativeCard = isVolumeWritable(context, AppState.rootPathNative);
        String path = StorageUtils.getEmmcPath();

        // Reset first, as in findNativeSdCardPath, so a rescan can clear the value.
        externalSdCardPath = null;

        if (path.equals("/mnt/sdcard")) {
            if (bExternelCard) {
                externalSdCardPath = AppState.rootPathExternal;
            }
        } else {
            if (bNativeCard) {
                externalSdCardPath = AppState.rootPathNative;
            }
        }

        Log.v("FileBrowser", "getExternelSdCardPath = " + externalSdCardPath);
        return externalSdCardPath;
    }

    /**
     * Keeps every non-null volume path that is neither AppState root (compared ignoring case) and
     * is mounted writable.
     */
    public List<String> findOtgMountPaths(Context context) {
        String[] mountPaths = storageManager.getVolumePaths();

        otgMountPaths.clear();
        int itemsSize = mountPaths.length;
        for (int i = 0; i < itemsSize; i++) {
            if (mountPaths[i] != null &&
                !mountPaths[i].equalsIgnoreCase(AppState.rootPathNative) &&
                !mountPaths[i].equalsIgnoreCase(AppState.rootPathExternal) &&
                isVolumeWritable(context, mountPaths[i])) {
                otgMountPaths.add(new String(mountPaths[i]));
                Log.v("FileBrowser", "getOtgMountPath mountPaths = " + mountPaths[i]);
            }
        }
        return otgMountPaths;
    }

    /**
     * An empty path or AppState.defaultFolderName is never queried and counts as unmounted. So
     * does any exception from getVolumeState. Only MEDIA_MOUNTED returns true; a read-only mount
     * sets available but fails the writable half.
     */
    public boolean isVolumeWritable(Context context, String mountPath) {
        String mState = Environment.MEDIA_UNMOUNTED;
        if (!TextUtils.isEmpty(mountPath) && !mountPath.equals(AppState.defaultFolderName)) {
            try {
                mState = storageManager.getVolumeState(mountPath);
            } catch (Exception e) {
            }
        }

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(mState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

}
