/*
 * Asks whether a newer build of this app is offered and reports a yes/no result to registered
 * UpdateListener objects. A lazily created singleton keeps the context from the first getInstance
 * call. From it, the package name, version and two manifest meta-data values are read into an
 * UpdateInfo. checkUpdate rereads those values and, unless a query is already running, starts
 * SUS.AsyncStartVersionUpdateByAppKey with them and installs a callback that reports whether the
 * JSON reply's RES field equals SUCCESS. requestVersionInfo parses the same field from a blocking
 * HTTP GET.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    private static UpdateChecker instance = null;
    /**
     * Set only when the singleton is created; contexts passed to later getInstance calls are
     * ignored.
     */
    static Context context;
    
    /**
     * Format template whose four %s slots take, in order, package name, app key, version code and
     * channel key.
     */
    String url = "http://update-api.example/adpserver/GetVIByPNFNorUser?SDKVer=0&" +
                    "ReqType=normal&PackageName=%s&AppKey=%s&" +
                    "AppVerCode=%s&ChannelKey=%s";
    UpdateInfo info;
    /**
     * Most recent result, written by both the HTTP path and the query callback before listeners
     * are told.
     */
    boolean updated = false;
    public interface UpdateListener {
        void onUpdateResult(boolean status);
    }
    
    List<UpdateListener> listeners = new ArrayList<UpdateListener>();
    
    /**
     * loadPackageInfo reads the static context, so that field must already be set, as getInstance
     * does before constructing.
     */
    public UpdateChecker() {
        loadPackageInfo();
    }
    
    public static UpdateChecker getInstance(Context context) {
        if (instance == null) {
            UpdateChecker.context = context;
            instance = new UpdateChecker();
        }
        return instance;
    }

    protected void loadPackageInfo() {
        // A fresh UpdateInfo on each call keeps old values from surviving a failed lookup. If the
        // package is not found, versionCode stays 0 and the strings stay null.
        info = new UpdateInfo();
        ApplicationInfo applicationinfo = null;
        PackageManager packagemanager = context.getPackageManager();
        String packName = context.getPackageName();
        info.packageName = packName;
        
        try {
            PackageInfo packageinfo = packagemanager.getPackageInfo(packName, 0);
            info.versionCode = packageinfo.versionCode;
            info.versionName = packageinfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        try
        {
            // 128 is PackageManager.GET_META_DATA; without it metaData is not filled in.
            applicationinfo = packagemanager.getApplicationInfo(packName, 128);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }       
        if(applicationinfo != null && applicationinfo.metaData != null)
        {
            // When the meta-data bundle is missing, both keys stay null and are passed on that
            // way.
            info.appKey = applicationinfo.metaData.getString("SUS_APPKEY");
            info.lenovoAll = applicationinfo.metaData.getString("Lenovo_all");
        }
    }
    
    /**
     * Blocks the calling thread. Listeners hear a result only for a 200 response with a non-empty
     * body whose JSON has a RES field. Other statuses, empty bodies and parse errors notify no
     * one.
     */
    void requestVersionInfo(String url) {
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpGet httpRequest = new HttpGet(url);
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                if(strResult != null && strResult.length() > 0)
                {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(strResult);
                        String resultion = json.getString("RES");
                        if("SUCCESS".equals(resultion))
                        {
                            updated = true;
                        }else {
                            updated = false;
                        }
                        notifyListeners(updated);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch(Exception e)
        {
            Log.e("Test", e.toString());
        } finally {
            // Each call creates its own client, so its connections are shut down here whether or
            // not the request succeeded.
            httpclient.getConnectionManager().shutdown();
        }
        
    } 
    private void notifyListeners(boolean status) {
        if (listeners != null)
        {
            // The size is read once, so a listener added during notification is not called in this
            // round.
            int lengh = listeners.size();
            for(int i = 0; i < lengh; i++)
            {
                listeners.get(i).onUpdateResult(status);
            }
        }
    }

    public void checkUpdate() {
        // Reloaded on each check so the current version code and keys are sent.
        loadPackageInfo();
        
        if (!SUS.isVersionUpdateStarted()) {
            SUS.AsyncStartVersionUpdateByAppKey(context, info.appKey, info.versionCode, info.lenovoAll);
           // The callback is installed only in the same branch that starts a query. If a query was
           // already running, the callback from the earlier call stays in place.
           SUS.setSUSListener(new SUSListener() {
             @Override
            public void onUpdateNotification(EventType eventType, String param, Object o) {
                 switch (eventType) {
                    case SUS_QUERY_RESP:
                        if(param != null && param.length() > 0) {
                            JSONObject json = null;
                            try {
                                json = new JSONObject(param);
                                String resultion = json.getString("RES");
                                if("SUCCESS".equals(resultion)) {
                                    updated = true;
                                } else {
                                    updated = false;
                                }
                                notifyListeners(updated);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            });
        }
        // Checked regardless of the branch above. Offline, listeners get false at once, and
        // nothing here cancels a query already started.
        if (!isNetworkConnected(context)) {
            notifyListeners(false);
        }
    }
    
    /**
     * Any network reporting CONNECTED counts. A null manager or null network array gives false.
     */
    public static boolean isNetworkConnected (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        if(cm!=null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info!= null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Values gathered by loadPackageInfo. Only appKey, versionCode and lenovoAll are passed to the
     * version query.
     */
    private class UpdateInfo
    {
        String appKey;
        String lenovoAll;
        int versionCode;
        String versionName;
        String packageName;
        
    }
}
