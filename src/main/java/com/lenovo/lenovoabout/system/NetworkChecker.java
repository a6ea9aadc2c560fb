/*
 * Answers whether any network, or Wi-Fi in particular, is currently connected, by querying the
 * ConnectivityManager that is fetched once in the constructor.
 */
package com.lenovo.lenovoabout.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    Context context;
    ConnectivityManager connectivityManager;
    
    public NetworkChecker(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public boolean isNetworkConnected() {
        // A null active network means there is no connection, so the null check yields false
        // instead of failing.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean res = (info != null) && info.isConnected();
        return res;
    }
    
    public boolean isWifiConnected() {
        // Checks the Wi-Fi network even when it is not the active one; null info, e.g. on a device
        // without Wi-Fi, gives false.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean res = (info != null) && info.isConnected();
        return res;
    }
    
}
