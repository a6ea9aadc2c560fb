/*
 * Reads a DRM flag once from a system property at class load, maps a MIME type to an integer media
 * type, and lists the internal and external MediaStore URIs for audio, images and video.
 */
package com.lenovo.drm;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Class for defining Drm related MediaType.
 * 
 */
public class MediaTypes {
	private static final boolean drmExtendEnabled;

    static {
    	String drmExtendSuffix = System.getProperty("drm.extend.suffix", "no");
       	// Only exact, case-sensitive true, yes or 1 set the flag; the default no or any other
       	// value leaves it false.
       	drmExtendEnabled = (drmExtendSuffix.equals("true") ||
       			drmExtendSuffix.equals("yes") ||
       			drmExtendSuffix.equals("1")) ? true : false;
    }
    
    /**
     * Returns 7 for image MIME types and 1 for all others.
     */
    public static int getMediaType(String type) {
        // The test is case-sensitive, so image/png gives 7 but IMAGE/png gives 1; a null type
        // throws NullPointerException.
        if (type.startsWith("image/"))  {
        	return 7;
        }
        return 1;
    }
    
    private static final Uri[] mediaUris = {
		MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
        MediaStore.Images.Media.INTERNAL_CONTENT_URI,
        MediaStore.Video.Media.INTERNAL_CONTENT_URI,
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    };
}
