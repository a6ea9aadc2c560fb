/*
 * Checks this app's own manifest for the About and feedback components it declares (activities and
 * receivers), two meta-data keys and a fixed list of permissions. Every check runs in the
 * constructor, so the group's child items are complete as soon as it is built. If no check added a
 * child, a single "check passed" item is added, so the group never shows up empty.
 */
package com.lenovo.lenovoabout.ui.debug;

import android.content.Context;

import com.lenovo.lenovoabout.info.action.ManifestCheckGroup;

public class AboutManifestCheckerGroupItem extends ManifestCheckGroup {
    public AboutManifestCheckerGroupItem(Context context) {
        // The package checked is always the one the given context belongs to.
        super("About Manifest 检查", "检查AndroidManifest.xml 中About组件的配置信息", context, context.getPackageName());
        checkActivity("com.lenovo.lenovoabout.LenovoAboutActivity");
        checkActivity("com.lenovo.lenovoabout.LenovoUpdateInfoActivity");
        checkReceiver("com.lenovo.lenovoabout.LenovoNetReceiver");
        checkReceiver("com.lenovo.lenovoabout.UpdateAlarmReceiver");
        checkReceiver("com.lenovo.feedback.FeedbackBroadcastReceiver");
        checkActivity("com.lenovo.feedback.feedback.FeedbackActivity");
        checkActivity("com.lenovo.feedback.feedback.query.MyFeedbackActivity");
        checkActivity("com.lenovo.feedback.setting.SettingsActivity");
        checkActivity("com.lenovo.feedback.editimage.ImageEditActivity");
        checkActivity("com.lenovo.feedback.feedback.im.FeedbackIMActivity");
        // Meta-data keys checked by name only, in addition to the components above.
        checkMeta("SUS_APPKEY");
        checkMeta("SUS_CHANNEL");
        checkPermission("android.permission.INTERNET");
        checkPermission("android.permission.ACCESS_WIFI_STATE");
        checkPermission("android.permission.ACCESS_NETWORK_STATE");
        checkPermission("android.permission.MOUNT_UNMOUNT_FILESYSTEMS");
        checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        checkPermission("android.permission.READ_PHONE_STATE");
        checkPermission("android.permission.WAKE_LOCK");
        checkPermission("android.permission.GET_TASKS");
        checkPermission("android.permission.READ_EXTERNAL_STORAGE");
        checkPermission("android.permission.GET_ACCOUNTS");
        checkPermission("android.permission.USE_CREDENTIALS");
        checkPermission("android.permission.READ_LOGS");
        // Only an empty child list counts as passing; any item added by a check above suppresses
        // this entry.
        if (this.childs.isEmpty()) {
            addNormalChildItem("检查通过", "配置完整...");
        }
    }
}
