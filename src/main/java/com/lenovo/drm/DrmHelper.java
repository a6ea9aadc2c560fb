package com.lenovo.drm;

import android.app.Activity;
import android.content.res.Resources;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * DRM lock icons and the rights-info dialog.
 */
public final class DrmHelper {

	/** One DRM-protected file of a kind (forward lock, combined delivery ...). */
	public static class DrmEntry {
	}

	/**
	 * The lock icon drawn over a protected file: green while its rights for action are valid, red
	 * otherwise; index picks the size step (16 px per step).
	 */
	public static Bitmap loadDrmIcon(OmaDrmClient client, Resources resources, String path, int action, int index) {
		int size = 16 * (index + 1);
		boolean valid = client.checkRightsStatus(path, action) == DrmStore.RightsStatus.RIGHTS_VALID;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(valid ? Color.rgb(0x43, 0xA0, 0x47) : Color.rgb(0xE5, 0x39, 0x35));
		return bitmap;
	}

	public static void showProtectionInfo(Activity activity, String path) {
		new OmaDrmClient(activity).showProtectionInfoDialog(path);
	}
}
