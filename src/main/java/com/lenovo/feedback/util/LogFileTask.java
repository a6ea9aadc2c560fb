package com.lenovo.feedback.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Captures the device log (a short header, then the output of "logcat -d") into a file on a
 * worker thread, then reports the file: to the listener, and as message 1 with "filepath" to the
 * listener's handler when it has one. A path of null means the file could not be written.
 */
public class LogFileTask extends Thread {

    public interface FileListener {
        void onGetLogComplete(String path);

        Handler getHandler();
    }

    private final String path;
    private final FileListener listener;

    public LogFileTask(String path, FileListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        String result = capture() ? path : null;
        if (listener != null) {
            listener.onGetLogComplete(result);
            Handler handler = listener.getHandler();
            if (handler != null) {
                Message msg = handler.obtainMessage(1);
                Bundle data = new Bundle();
                data.putString("filepath", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    private boolean capture() {
        OutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(("time: " + new Date() + "\nmodel: " + Build.MODEL + "\nandroid: "
                    + Build.VERSION.RELEASE + "\n\n").getBytes("UTF-8"));
            try {
                Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
                InputStream in = process.getInputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                process.waitFor();
            } catch (Exception e) {
                // No logcat here: the file keeps its header and the reason.
                out.write(("logcat unavailable: " + e.getMessage() + "\n").getBytes("UTF-8"));
            }
            return true;
        } catch (Exception e) {
            Logger.e(LogFileTask.class, "capture " + path, e);
            return false;
        } finally {
            StreamUtils.close(out);
        }
    }
}
