package com.lenovo.drm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.util.Log;

import com.lenovo.common.util.StorageUtils;

/**
 * Encapsulates the interface used for the DRM feature. It implements the
 * singleton pattern.
 */
public final class DrmManager {

    // the singleton instance.
    private static DrmManager instance = null;

    // OmaDrmClient used for interacting with the DRM module.
    private OmaDrmClient drmClient = null;
    /**
     * Singleton instance constructor.
     */
    private DrmManager() {
        ;
    }

    /**
     * Initialize the OmaDrmClient. Called by {@link #getInstance}. It shall
     * be called before the instance of the manager is accessed.
     */
    public void initialize(Context context) {
        // The client is created at most once, and only when DRM is supported. Otherwise it stays
        // null and every public method returns its neutral result: null, "", false, or no action.
        if (StorageUtils.drmSupported && drmClient == null) {
            drmClient = new OmaDrmClient(context);
        }
    }

    /**
     * Get the singleton instance of DrmManager, create one if the instance
     * hasn't been created.
     * 
     * @return DrmManager, the singleton instance of DrmManager.
     */
    public static DrmManager getInstance(Context context) {
        // synchronize the access of constructor of DrmManager
        synchronized (DrmManager.class) {
            // The context only matters on the first call. Later calls return the existing instance
            // and never re-run initialize with their own context.
            if (instance == null) {
                instance = new DrmManager();
                instance.initialize(context);
            }
        }
        return instance;
    }

    /**
     * Load a special drm Icon. If the drm client is not successfully
     * initialized, return null.
     * 
     * @param resources Target Resources.
     * @param path Path of target file.
     * @param action Drm action of interest.
     * @param index Index of Drm Icon.
     * @return The Bitmap of the loaded DrmIcon.
     */
    public Bitmap loadIcon(Resources resources, String path, int action, int index) {
        // drmSupported is read on every call, so clearing it later disables icons even after the
        // client exists.
        return (drmClient == null || !StorageUtils.drmSupported) ? null : DrmHelper.loadDrmIcon(
                drmClient, resources, path, action, index);
    }

    /**
     * Get the original MimeType of a DRM packaged file like .DCF file.
     * 
     * @param src Path of the packaged file.
     * @return The MimeType, or an empty string if it is unavailable.
     */
    public String getOriginalMimeType(String src) {
        // Never returns null. Both the unsupported case and a null answer from the client become
        // "".
        if (null == drmClient || !StorageUtils.drmSupported) {
            return "";
        }
        String strMime = drmClient.getOriginalMimeType(src);
        if (null == strMime) {
            Log.w("DrmManager", "#getOriginalMimeType()," + "mDrmManagerClient"
                    + ".getOriginalMimeType(path) return null." + "path:" + src);
            strMime = "";
        }
        return strMime;
    }

    /**
     * Check whether the transfer of the Drm protected file is restricted.
     * 
     * @param uri Path of the target file.
     * @return True if the rights are not valid, False if client is not
     *         initialized or the rights are valid.
     */
    public boolean checkOutputRights(String uri) {
        // Any non-zero status, including the 4 that OmaDrmClient folds into 1, counts as
        // restricted. Without a client the answer is false, meaning not restricted.
        return drmClient != null && StorageUtils.drmSupported && drmClient.checkRightsStatus(uri,
                DrmStore.Action.TRANSFER) != 0;
    }

    /**
     * Check whether a file is drm protected or not.
     * 
     * @param src Path of the target file.
     * @return True if the file is protected by DRM, otherwise, False.
     */
    public boolean isDrmFile(String src) {
        // Only UNKNOWN counts as unprotected. Any other object type reports the file as DRM
        // protected.
        return drmClient == null || !StorageUtils.drmSupported ? false : drmClient
                .getDrmObjectType(src, null) != DrmStore.DrmObjectType.UNKNOWN;
    }

    /**
     * Show a dialog with DRM information about a local drm file, like start time,
     * interval etc.
     * 
     * @param act The activity showing the dialog.
     * @param src Path of the target file.
     */
    public void showProtectionInfo(Activity act, String src) {
        if (drmClient == null || !StorageUtils.drmSupported)
            return;
        DrmHelper.showProtectionInfo(act, src);
    }

}
