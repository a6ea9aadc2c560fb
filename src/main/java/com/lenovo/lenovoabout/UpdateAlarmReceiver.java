/*
 * On any broadcast it receives, runs a background update check through a new
 * DefaultUpdateInspector when shouldCheckUpdate allows it.
 */
package com.lenovo.lenovoabout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.update.DefaultUpdateInspector;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.system.NetworkChecker;

public class UpdateAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("UpdateAlarmReceiver", "onReceive: Auto Check Update");
    // These fields must be set before shouldCheckUpdate reads them, and they are rebuilt on each
    // broadcast.
    networkHelper = new NetworkChecker(context);
    aboutConfig = new AboutConfig(context);
    if (shouldCheckUpdate()) {
      UpdateInspector inspector = new DefaultUpdateInspector(context);
      inspector.prepare();
      inspector.checkUpdate(true,false);
    }
  }

  private NetworkChecker networkHelper;
  private AboutConfig aboutConfig;

  /**
   * No connection means no check. With the Wi-Fi-only setting, a connection without Wi-Fi also
   * skips the check; otherwise any connection is enough.
   */
  boolean shouldCheckUpdate() {
    if (!networkHelper.isNetworkConnected())
      return false;
    else if (aboutConfig.isAutoCheckUpdateOnlyWifi()) {
      return networkHelper.isWifiConnected();
    } else
      return true;
  }
}
