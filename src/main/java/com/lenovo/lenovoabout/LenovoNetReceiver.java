/*
 * On each connectivity-change broadcast, runs a background update check through a new
 * DefaultUpdateInspector when Wi-Fi is connected and AboutConfig enables checking on Wi-Fi
 * connect. prepare is called before checkUpdate, and other broadcast actions are ignored.
 */
package com.lenovo.lenovoabout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.update.DefaultUpdateInspector;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.system.NetworkChecker;

public class LenovoNetReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();
      if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
	      NetworkChecker networkHelper = new NetworkChecker(context);
	      AboutConfig aboutConfig = new AboutConfig(context);
	      if (networkHelper.isWifiConnected() && aboutConfig.isAutoCheckUpdateOnWifiConnected()) {
	        Log.d("LenovoNetReceiver", "onReceive: Auto Check Update");
	        UpdateInspector inspector = new DefaultUpdateInspector(context);
	        inspector.prepare();
	        inspector.checkUpdate(true,false);
	      }
      }
  }
}
