/*
 * On a media-mounted broadcast whose storage volume path contains "otg", opens the file browser.
 * It does nothing if auto launch is disabled or if the app already has a running task. Any other
 * action is ignored.
 */
package com.lenovo.FileBrowser;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.common.util.StorageUtils;

import java.util.List;

public class ExternalStorageStateListener extends BroadcastReceiver{
	private static boolean initialized = false;
	@Override
	public void onReceive(Context context, Intent intent) {	
		Log.v("FileBrowser", "ExternalStorageStateListener -- onReceive");
		String action = intent.getAction();
		
		
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			// The volume comes from the "storage_volume" extra; if the extra is missing, handling
			// ends.
			StorageVolume volume = (StorageVolume) intent.getParcelableExtra("storage_volume");
			if (volume != null) {
				if(!StorageUtils.isAutoLaunchDisabled(context)) {
					String volumePath = volume.getPath();
					Log.v("FileBrowser", "ExternalStorageStateListener --volumePath = " + volumePath);
					if (!TextUtils.isEmpty(volumePath) && volumePath.contains("otg")) {
						startFileBrowserIfNotRunning(context);
					}
				}
			}
		} 
	}
	
	public void startFileBrowserIfNotRunning(Context context) {	
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks up to 100 running tasks; a match on either the top or the base activity's package
		// counts as running.
		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(100);
		boolean started = false;
		String MY_PKG_NAME = context.getPackageName();
		for (ActivityManager.RunningTaskInfo info : taskList) {
			if (info.topActivity.getPackageName().equals(MY_PKG_NAME)
					|| info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
				started = true;
				break;
			}
		}
		if (!started) {
			Intent activity = new Intent(context, FileBrowserMain.class);
			// NEW_TASK is needed because a receiver's context is not an activity.
			activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activity);
		}
	}
}
