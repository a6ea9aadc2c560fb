package com.lenovo.drm;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.util.Log;

import com.lenovo.common.util.StorageUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * DRM client wrapping a {@link DrmManagerClient}.
 */
public class OmaDrmClient {   

    public static ArrayList<DrmHelper.DrmEntry> flEntries = new ArrayList<>();
    public static ArrayList<DrmHelper.DrmEntry> dcfEntries = new ArrayList<>();
    public static ArrayList<DrmHelper.DrmEntry> sdEntries = new ArrayList<>();
    public static ArrayList<DrmHelper.DrmEntry> pdEntries = new ArrayList<>();
    
	private Context context; 
	private DrmManagerClient drmClient;
	
	public OmaDrmClient(Context context) {
		Log.v("OmaDrmClient", "create OmaDrmClient instance");
		this.context = context;
		// Every query in this class goes through this one client, which is created with the
		// context stored above.
		this.drmClient = new DrmManagerClient(this.context); 
	}
	
	/**
     * Get context under which the instance of DrmManagerClient is created.
     * @return the context
     */
    public Context getContext() {
    	return context;
    }
    
	/**
	 * Get all the constraints associated with rights Object.
	 *
     * @param path
     *            PATH name of the content
     * @param action
     *            permission type
     *
     * @return Constraint for the content
     */
    public ContentValues getConstraints(String path, int action) {
    	return drmClient.getConstraints(path, action);
    }	
	
    /**
     * Get Metadata information for the given content
     *
     * @param path
     *            PATH name of the content
     * 
     * @return ContentValues for the given content.
     */
    public ContentValues getMetadata(String path) {
    	return drmClient.getMetadata(path);
    }  

    /**
     * Get the type of the DRM object of the given content.
     *
     * @param path
     *            PATH name of the content
     * @param mimeType
     *            MIME type of the content, may be null
     *
     * @return the DRM object type
     */
    public int getDrmObjectType(String path, String mimeType) {
    	return drmClient.getDrmObjectType(path, mimeType);
    }

    /**
     * Get the original MIME type of the given protected content.
     *
     * @param path
     *            PATH name of the content
     *
     * @return the original MIME type
     */
    public String getOriginalMimeType(String path) {
    	return drmClient.getOriginalMimeType(path);
    }
    
    /**
     * Gives the status of the rights of a content, if the content has no valid rights
     * it returns the reason why it has no rights.
     *
     * @param path
     *            PATH of the content for which the rights being asked.
     * @param action
     *            permission type
     *
     * @return 0 - RightsStatus.RIGHTS_VALID
     *         other - RightsStatus.RIGHTS_INVALID
     */
    public int checkRightsStatus(String path, int action) {
    	// A raw status of 4 is reported as 1, so callers see a single invalid code for it. 0 still
    	// means valid and every other value passes through unchanged.
    	int right = drmClient.checkRightsStatus(path, action);
    	// mapping to DrmManagerClient
    	if (right == 4) {
    		Log.v("OmaDrmClient", "checkRightsStatus : secure timer indicates invalid state");
    		right = 1;
    	}
    	return right;
    }
    
    /**
     * Returns the method used to protect the content at the given path.
     *
     * @param path The path of the content.
     *
     * @return the "drm_method" metadata value, or 0 if it is unavailable
     */
    public int getDrmMethod(String path) {
    	Log.v("OmaDrmClient", "getMethod : " + path);
    	// The default 0 is returned when metadata is null, the key is missing or the value is
    	// unusable.
    	int ret = 0;
    	ContentValues cv = drmClient.getMetadata(path);
    	if (cv != null && cv.containsKey("drm_method")) {
    		// getAsInteger yields null when the stored value cannot be converted, so such a value
    		// also leaves the result at 0.
    		Integer method = cv.getAsInteger("drm_method");
    		if (method != null) {    			
    			ret = method;
    		}
    	}
    	return ret;
    }
    
    /**
     * Shows a dialog displaying the protection details of the OMA DRM content at the given path.
     *
     * @param path The path of the OMA DRM content.
     *
     * @return true on success false otherwise
     */
    public boolean showProtectionInfoDialog(String path) {
    	boolean bSuccess = false;
		// The vendor helper is tried only when that class is present. Any lookup or invocation
		// failure leaves bSuccess false, so the generic DrmManagerClient path below still runs.
		if (StorageUtils.classExists("com.mediatek.drm.OmaDrmClient")) {
				Class mOmaDrmClient = null;
				Method mGetMethod = null;
				try {
					mOmaDrmClient = Class.forName("com.mediatek.drm.OmaDrmUiUtils");
					mGetMethod = mOmaDrmClient.getDeclaredMethod("showProtectionInfoDialog", Context.class, String.class);
				} catch (ClassNotFoundException e) {
					// fall back to the DrmManagerClient method below
				} catch (NoSuchMethodException e) {
					// fall back to the DrmManagerClient method below
				}

				if (mGetMethod != null && mOmaDrmClient != null) 
				{
					try {
						mGetMethod.invoke(mOmaDrmClient, context, path);
						bSuccess = true;
					} catch (IllegalArgumentException e) {
						// fall back to the DrmManagerClient method below
					} catch (IllegalAccessException e) {
						// fall back to the DrmManagerClient method below
					} catch (InvocationTargetException e) {
						// fall back to the DrmManagerClient method below
					}		
				}
		}
		
		// The fallback uses getMethod, so it finds only a public showProtectionInfoDialog(Context,
		// String) on the runtime class of the client. If the method is absent or throws, this
		// returns false instead of propagating.
		if (!bSuccess)
		{
			Method mGetMethod = null;
				    try {
						mGetMethod = drmClient.getClass().getMethod("showProtectionInfoDialog", Context.class, String.class);
					} catch (NoSuchMethodException e) {						
						e.printStackTrace();
						return false;					
					}
					try {
						mGetMethod.invoke(drmClient, context, path);
						bSuccess = true;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						return false;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						return false;
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						return false;
					}				
		}
		
		// True only when one of the two reflective calls returned normally.
		return bSuccess;

    }

}
