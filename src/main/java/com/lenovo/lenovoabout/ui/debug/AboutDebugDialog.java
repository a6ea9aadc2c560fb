/*
 * Assembles the About debug dialog's content as an ordered list of info groups: system property
 * flags, a manifest check of this app, system info, app info for this package and optionally a
 * second configured package, the "about_config" preferences, and finally a functions group. The
 * functions group holds clickable items that open the feedback screen, pass the whole group list
 * to email, copy and save-to-file actions, and show the bundled readme text in an alert. The
 * AboutConfig created in the constructor is shared by the property group, the second-package check
 * and the feedback intent's theme.
 */
package com.lenovo.lenovoabout.ui.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.info.BaseInfoDialog;
import com.lenovo.lenovoabout.info.item.InfoGroup;
import com.lenovo.lenovoabout.info.item.InfoItem;
import com.lenovo.lenovoabout.info.item.TextInfoItem;
import com.lenovo.lenovoabout.info.action.AppInfoGroup;
import com.lenovo.lenovoabout.info.action.CopyAction;
import com.lenovo.lenovoabout.info.action.PreferencesGroup;
import com.lenovo.lenovoabout.info.action.SaveToFileAction;
import com.lenovo.lenovoabout.info.action.SendEmailAction;
import com.lenovo.lenovoabout.info.action.SystemInfoGroup;

import java.io.InputStream;
import java.util.ArrayList;

public class AboutDebugDialog extends BaseInfoDialog {
    /**
     * Source of the flags, the optional second package name and the feedback theme used below.
     */
    AboutConfig mAboutConfig;

    public AboutDebugDialog(Context context) {
        super(context, "About 调试信息");
        this.mAboutConfig = new AboutConfig(context);
    }

    @Override
    protected ArrayList<InfoGroup> createItems(Context context) {
        ArrayList<InfoGroup> infoList = new ArrayList<>();
        infoList.add(new SystemPropertiesGroupItem(this.mAboutConfig));
        infoList.add(new AboutManifestCheckerGroupItem(this.mContext));
        infoList.add(new SystemInfoGroup());
        infoList.add(new AppInfoGroup(context));
        // TextUtils.isEmpty treats both null and "" as absent, so the extra app group appears only
        // when a second package name is really configured.
        if (!TextUtils.isEmpty(this.mAboutConfig.getSecondPackageName())) {
            infoList.add(new AppInfoGroup(context, this.mAboutConfig.getSecondPackageName()));
        }
        infoList.add(new PreferencesGroup(context, "about_config"));
        addFuctions(infoList);
        return infoList;
    }

    private void addFuctions(ArrayList<InfoGroup> infoList) {
        InfoGroup infoGroup = new InfoGroup("功能", "功能列表");
        // The functions group joins the list before its items are created, so the actions below
        // hold a list that already contains it.
        infoList.add(infoGroup);
        infoGroup.add(new TextInfoItem("意见反馈", "跳转到意见反馈页面", InfoItem.Level.NORMAL) {
            @Override
            public void onClick(View v) {
                Intent intent = AboutDebugDialog.this.getFeedbackInAboutIntent();
                try {
                    AboutDebugDialog.this.mContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        infoGroup.add(new SendEmailAction(infoList, "about-debug@mail.example"));
        infoGroup.add(new CopyAction(infoList));
        // The output file sits at the root of the primary external storage directory.
        infoGroup.add(new SaveToFileAction(infoList, Environment.getExternalStorageDirectory() + "/about.txt"));
        infoGroup.add(new TextInfoItem("About版本信息", "点击显示当前About版本信息", InfoItem.Level.NORMAL) {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String about_version = "";
                try {
                    InputStream is = context.getResources().openRawResource(R.raw.readme);
                    about_version = AboutDebugDialog.this.streamToString(is);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Covers both a failed read, where the exception is only printed, and a readme
                // that decodes to an empty string.
                if (TextUtils.isEmpty(about_version)) {
                    about_version = "不能读取readme信息!";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("About 版本信息");
                builder.setMessage(about_version);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        });
    }

    /**
     * Sizes the buffer from available() and fills it with one read() call, then decodes it as
     * UTF-8; a stream reporting 0 available yields "", which the caller swaps for its fallback
     * text.
     */
    String streamToString(InputStream is) throws Exception {
        int length = is.available();
        byte[] buffer = new byte[length];
        is.read(buffer);
        return new String(buffer, "utf-8");
    }

    /**
     * Targets FeedbackActivity in this app with three extras: this package name, the entry tag
     * "about", and the theme from AboutConfig.
     */
    Intent getFeedbackInAboutIntent() {
        Intent intent = new Intent(this.mContext, FeedbackActivity.class);
        intent.putExtra("pkgname", this.mContext.getPackageName());
        intent.putExtra("entry", "about");
        intent.putExtra("theme", this.mAboutConfig.getTheme());
        return intent;
    }
}
