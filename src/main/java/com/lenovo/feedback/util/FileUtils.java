package com.lenovo.feedback.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the feedback module on external storage. Names passed to writeFile and deleteFile are
 * relative to the external storage root.
 */
public class FileUtils {
    private static final String ROOT = "feedback";

    private static String getDir(String name) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(new File(Environment.getExternalStorageDirectory(), ROOT), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Folder for captured logs, null without storage.
     */
    public static String getLogDir() {
        return getDir("log");
    }

    /**
     * Folder for edited and downloaded pictures, null without storage.
     */
    public static String getImageDir() {
        return getDir("image");
    }

    /**
     * A file name (without extension) from the current time.
     */
    public static String generateFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * The file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return StreamUtils.readAsString(in);
        } catch (Exception e) {
            Logger.e(FileUtils.class, "readFile " + file, e);
            return null;
        } finally {
            StreamUtils.close(in);
        }
    }

    public static void writeFile(String content, String name) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name));
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.e(FileUtils.class, "writeFile " + name, e);
        } finally {
            StreamUtils.close(out);
        }
    }

    public static void deleteFile(String name) {
        new File(Environment.getExternalStorageDirectory(), name).delete();
    }

    public static void writeBytes(byte[] bytes, String path) {
        OutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (Exception e) {
            Logger.e(FileUtils.class, "writeBytes " + path, e);
        } finally {
            StreamUtils.close(out);
        }
    }

    /**
     * Removes the zipped logs left in the log folder after a commit (the capture file stays).
     */
    public static void clearCache() {
        String dir = getLogDir();
        if (dir == null) {
            return;
        }
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".zip")) {
                    f.delete();
                }
            }
        }
    }
}
