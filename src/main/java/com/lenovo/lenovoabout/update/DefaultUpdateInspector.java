/*
 * checkUpdate marks the package as checking, runs the server query on a new thread or on the
 * caller's, and hands the outcome through MainThreadRunner to onResult. onResult updates
 * UpdatePreferences, may toast or open the update screen, then marks the package idle. One of the
 * prepare methods must run first: it stores the manual flag in preferences, and onResult reads the
 * flag back from there instead of taking it as an argument. onCheckStart and onCheckComplete are
 * empty hooks around each check for subclasses.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.LenovoUpdateInfoActivity;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.system.MainThreadRunner;
import com.lenovo.lenovoabout.system.ToastHelper;
import com.lenovo.lenovoabout.utils.UpdateInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server (base URL from AboutConfig.getUpdateServer) for the newest version of one
 * package. The status is 2 while checking. A newer version is stored in UpdatePreferences; from a
 * background check it opens LenovoUpdateInfoActivity unless the user turned the prompt off for it.
 * A check the user asked for toasts "already latest" or the network error.
 */
public class DefaultUpdateInspector implements UpdateInspector {
  Context context;
  String packageName;
  AboutConfig config;
  UpdatePreferences preferences;
  UpdateStatus status;
  ToastHelper toastHelper;
  /**
   * Used to post each result back to the main thread, whichever thread ran the query.
   */
  MainThreadRunner runner = new MainThreadRunner();

  public DefaultUpdateInspector(Context context) {
    this(context, context.getPackageName());
  }

  public DefaultUpdateInspector(Context context, String packageName) {
    this.context = context;
    this.packageName = packageName;
    this.config = new AboutConfig(context);
    this.preferences = new UpdatePreferences(context, packageName);
    // UpdateStatus.get returns the one shared instance for this package, so other objects that
    // poll it see the states set here.
    this.status = UpdateStatus.get(packageName);
    this.toastHelper = new ToastHelper(context);
  }

  @Override
  public void prepare() {
    // prepare and prepareAutoCheck both clear the manual flag, so neither of these checks toasts.
    preferences.setManualCheck(false);
  }

  @Override
  public void prepareAutoCheck() {
    preferences.setManualCheck(false);
  }

  @Override
  public void prepareManualCheck() {
    preferences.setManualCheck(true);
  }

  @Override
  public AppInfo getLocalApp() {
    return new AppInfo(context, packageName);
  }

  public void onCheckStart() {
  }

  public void onCheckComplete() {
  }

  @Override
  public void checkUpdate(boolean async, final boolean inAbout) {
    status.setStatus(2);
    onCheckStart();
    // Read once before the query, so the same local version goes to the server and into the
    // comparison in onResult.
    final int localVersion = getLocalApp().versionCode;
    Runnable query = new Runnable() {
      @Override
      public void run() {
        // A throwing query leaves info null with failed true; a null info with failed false means
        // the server reported nothing newer.
        UpdateInfo info = null;
        boolean failed = false;
        try {
          info = query(localVersion);
        } catch (Exception e) {
          Log.e("DefaultUpdateInspector", "checkUpdate: " + e);
          failed = true;
        }
        // Copied into final locals so the inner Runnable can capture them.
        final UpdateInfo result = info;
        final boolean error = failed;
        // The result is always handed to runner, in both the async and the sync case.
        runner.post(new Runnable() {
          @Override
          public void run() {
            onResult(result, error, localVersion, inAbout);
          }
        });
      }
    };
    // With async false, the caller waits for the whole HTTP exchange.
    if (async) {
      new Thread(query).start();
    } else {
      query.run();
    }
  }

  void onResult(UpdateInfo info, boolean failed, int localVersion, boolean inAbout) {
    // Whichever prepare call ran last for this package decides this flag.
    boolean manual = preferences.isManualCheck();
    if (failed) {
      if (manual) {
        toastHelper.showToast(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
      }
    } else if (info == null || info.versionCode <= localVersion) {
      preferences.clearUpdateInfo();
      preferences.setNewVersionCode(0);
      if (manual) {
        toastHelper.showToast(R.string.ab_already_latest);
      }
    } else {
      preferences.setUpdateInfo(info);
      preferences.setNewVersionCode(info.versionCode);
      // The screen opens when prompts are on. With prompts off, it opens only when the version is
      // newer than the last prompted one: promptedVersion 20 and server 21 opens it, server 20
      // does not. A check from the about screen never opens it.
      if (!inAbout && (preferences.isPromptEnabled() || info.versionCode > preferences.getPromptedVersion())) {
        Intent intent = new Intent(context, LenovoUpdateInfoActivity.class);
        intent.putExtra("package_name", packageName);
        // NEW_TASK lets startActivity work when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    }
    // Status returns to idle on every path, failure included, before the completion hook runs.
    status.setStatus(1);
    onCheckComplete();
  }

  /**
   * GET {server}/adpserver/GetVIByPNFNorUser?PackageName=..&AppVerCode=..&ChannelKey=..; the answer
   * is JSON with "RES" = "SUCCESS" and the version fields, or another RES when nothing is newer.
   */
  UpdateInfo query(int localVersion) throws Exception {
    // Only the package name and the channel are URL-encoded; localVersion is a plain int.
    String url = config.getUpdateServer() + "/adpserver/GetVIByPNFNorUser?SDKVer=0&ReqType=normal&PackageName="
        + Uri.encode(packageName) + "&AppVerCode=" + localVersion + "&ChannelKey=" + Uri.encode(config.getChannel());
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Connect and read limits of 10 seconds each. A timeout throws, and checkUpdate reports that
    // as a failure.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    try {
      // Any status other than 200 is thrown as an error, so a manual check toasts the network
      // failure rather than "already latest".
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("HTTP " + connection.getResponseCode());
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      // read returns -1 at the end of the stream; the > 0 test also stops on a 0-byte read.
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      in.close();
      // The body is decoded as UTF-8. Malformed JSON or a missing required key throws and counts
      // as a failure.
      JSONObject json = new JSONObject(out.toString("UTF-8"));
      if (!"SUCCESS".equals(json.getString("RES"))) {
        return null;
      }
      UpdateInfo info = new UpdateInfo();
      info.packageName = packageName;
      info.versionCode = json.getInt("VerCode");
      info.versionName = json.getString("VerName");
      info.fileSize = json.getString("Size");
      // Desc is optional and defaults to empty. VerCode, VerName, Size and DownloadURL are
      // required, because getInt and getString throw when a key is absent.
      info.description = json.optString("Desc", "");
      info.downloadUrl = json.getString("DownloadURL");
      return info;
    } finally {
      // Runs on success and after every throw.
      connection.disconnect();
    }
  }
}
