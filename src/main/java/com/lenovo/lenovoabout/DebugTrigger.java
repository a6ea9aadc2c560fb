package com.lenovo.lenovoabout;

import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.core.AboutChecker;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.ui.ActivityCallback;
import com.lenovo.lenovoabout.ui.debug.AboutDebugDialog;

public class DebugTrigger implements ActivityCallback {
  public DebugTrigger(LenovoAboutActivity activity) {
    this.activity = activity;
    debugState = new AboutChecker(activity);
    debugDialog = new AboutDebugDialog(activity);
    aboutConfig = new AboutConfig(activity);
  }

  LenovoAboutActivity activity;
  AboutChecker debugState;
  AboutDebugDialog debugDialog;
  AboutConfig aboutConfig;
  long lastClickTime = -1;
  int appIconClicks = 0;
  int copyrightClicks = 0;

  boolean isDoubleClick() {
    long last_click_time = lastClickTime;
    lastClickTime = System.currentTimeMillis();
    return (System.currentTimeMillis() - last_click_time) < 2000;
  }

  // Unlocked once both the app icon and the copyright were clicked quickly in a row.
  boolean isDebugUnlocked() {
    return appIconClicks >= 2 && copyrightClicks >= 2;
  }

  @Override
  public void onCreate() {
    activity.findViewById(R.id.ivAppIcon).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isDoubleClick()) {
          appIconClicks++;
          showDebugDialog();
        } else {
          // A slow click restarts the counter at 1, not 0, because that click itself counts.
          appIconClicks = 1;
        }
      }
    });
    activity.findViewById(R.id.llCopyright).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isDoubleClick()) {
          copyrightClicks++;
          showDebugDialog();
        } else {
          copyrightClicks = 1;
        }
      }
    });
  }

  private void showDebugDialog() {
    if (aboutConfig.isDebugMode() && isDebugUnlocked()) {
      appIconClicks = 0;
      copyrightClicks = 0;
      try {
        debugDialog.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {

  }
}
