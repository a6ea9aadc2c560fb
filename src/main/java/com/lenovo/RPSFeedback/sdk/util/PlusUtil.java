package com.lenovo.RPSFeedback.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.UUID;

/**
 * Network state and device identity of the SDK.
 */
public class PlusUtil {

    public static class NetworkStatus {
        private static boolean connected;

        /**
         * Reads and logs the current network state (called at start and on each change).
         */
        public static void setNetworkStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            connected = info != null && info.isConnected();
            TLog.d("PlusUtil", "network connected: " + connected);
        }
    }

    public static class DeviceIdentify {
        private static boolean offWifi;
        private static String deviceId;

        /**
         * Stops deriving the device identity from the Wi-Fi adapter: the id then comes from the
         * platform's ANDROID_ID (or a random one kept for the process).
         */
        public static void setOffWifiListener() {
            offWifi = true;
        }

        public static synchronized String getDeviceId(Context context) {
            if (deviceId == null) {
                String id = null;
                if (offWifi) {
                    id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                deviceId = id != null ? id : UUID.randomUUID().toString();
            }
            return deviceId;
        }
    }
}
