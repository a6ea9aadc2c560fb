/*
 * download sets the package status, calls onStart, and starts a thread that runs fetch. fetch
 * streams the APK into a file and posts progress through MainThreadRunner. The thread then posts
 * one final step that resets the status and calls onComplete. The three callbacks are empty hooks
 * whose behavior a subclass supplies. Files are named by package and version code, so a second
 * download of the same version writes over the first.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.util.Log;

import com.lenovo.lenovoabout.system.MainThreadRunner;
import com.lenovo.lenovoabout.utils.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK of an UpdateInfo on its own thread into the app's external files (or files)
 * folder. The package's status is 3 while it runs. The callbacks come on the main thread:
 * onStart, onProgress (0-100, when the size is known), onComplete with the file, or null on
 * failure.
 */
public class UpdateDownloader {
  Context context;
  MainThreadRunner runner = new MainThreadRunner();

  public UpdateDownloader(Context context) {
    this.context = context;
  }

  public void onStart() {
  }

  public void onProgress(int progress, long totalSize) {
  }

  public void onComplete(File downloaded) {
  }

  public void download(final UpdateInfo info) {
    // The shared per-package status object, the same one DefaultUpdateInspector writes.
    final UpdateStatus status = UpdateStatus.get(info.packageName);
    status.setStatus(3);
    onStart();
    new Thread() {
      @Override
      public void run() {
        File file = null;
        try {
          // Any exception leaves file null, which onComplete receives as the failure signal.
          file = fetch(info);
        } catch (Exception e) {
          Log.e("UpdateDownloader", "download: " + e);
        }
        final File result = file;
        runner.post(new Runnable() {
          @Override
          public void run() {
            // Reset to idle in the same main-thread step as onComplete, on success and on failure
            // alike.
            status.setStatus(1);
            onComplete(result);
          }
        });
      }
    }.start();
  }

  File fetch(UpdateInfo info) throws Exception {
    // getExternalFilesDir returns null when shared storage is unavailable, and the internal files
    // folder is used then.
    File dir = context.getExternalFilesDir(null);
    if (dir == null) {
      dir = context.getFilesDir();
    }
    dir.mkdirs();
    // For example, package com.example.app at version 42 is saved as com.example.app-42.apk.
    File file = new File(dir, info.packageName + "-" + info.versionCode + ".apk");
    HttpURLConnection connection = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
    connection.setConnectTimeout(10000);
    // The read timeout is 30 seconds here, against 10 seconds for connecting.
    connection.setReadTimeout(30000);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("HTTP " + connection.getResponseCode());
      }
      // getContentLength is -1 when the server sends no length. total is then not positive, so
      // both the progress posts and the length check are skipped.
      final long total = connection.getContentLength();
      InputStream in = connection.getInputStream();
      FileOutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        long done = 0;
        int last = -1;
        int n;
        while ((n = in.read(buffer)) > 0) {
          out.write(buffer, 0, n);
          done += n;
          // Posts only when the whole percent changes. For total 1,000,000, the first 8,192-byte
          // read gives 0 and posts 0, so there are at most 101 posts in all. done * 100 is
          // computed as a long, so files over about 21 MB do not overflow.
          if (total > 0 && (int) (done * 100 / total) != last) {
            last = (int) (done * 100 / total);
            final int progress = last;
            runner.post(new Runnable() {
              @Override
              public void run() {
                onProgress(progress, total);
              }
            });
          }
        }
        // A body shorter than the announced length is an error. The partial file stays on disk,
        // and onComplete gets null.
        if (total > 0 && done != total) {
          throw new Exception("short download " + done + "/" + total);
        }
      } finally {
        // The streams close before the connection disconnects, even when a write throws.
        out.close();
        in.close();
      }
      return file;
    } finally {
      connection.disconnect();
    }
  }
}
