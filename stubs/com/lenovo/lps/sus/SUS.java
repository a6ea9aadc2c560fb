// Stand-in for the self-update service SDK, which is not served: no version query is ever made
// (the listener hears nothing); installAppExt hands the given APK to the system installer.
package com.lenovo.lps.sus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class SUS {
    private static SUSListener listener;

    public static boolean isVersionUpdateStarted() {
        return false;
    }

    public static void AsyncStartVersionUpdateByAppKey(Context context, String appKey, int versionCode,
            String channelKey) {
    }

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    public static void installAppExt(Context context, String apkPath, String packageName, Object extra, int flag) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
