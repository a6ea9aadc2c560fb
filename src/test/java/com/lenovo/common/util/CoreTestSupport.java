/*
 * Tests mount storage first, then run a worker and search the bundles it sent for message keys.
 * write and item build the files and FileItem rows that the workers take as input.
 */
package com.lenovo.common.util;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Storage set-up and a worker runner shared by the core tests. */
public final class CoreTestSupport {

    /**
     * The primary storage and, when external is given, a removable card, both mounted. The
     * known-folder cache an earlier test left loaded (for its own storage root) is let go.
     */
    public static void mountStorage(File external) {
        // Loops until unloaded rather than releasing once, so a cache loaded more than once by
        // earlier tests is fully dropped.
        while (FilePathDatabase.isLoaded()) {
            FilePathDatabase.release();
        }
        Context context = RuntimeEnvironment.getApplication();
        StorageManager sm = context.getSystemService(StorageManager.class);
        File primary = Environment.getExternalStorageDirectory();
        primary.mkdirs();
        // Cleared first so volumes registered by an earlier test do not pile up.
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", primary, "Internal",
                UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // Registers 1000 blocks with 500 free and 500 available; at the shadow's 4096-byte block
        // size that is 2,048,000 available bytes.
        ShadowStatFs.registerStats(primary, 1000, 500, 500);
        if (external != null) {
            external.mkdirs();
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", external, "SD card",
                    UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
            ShadowStatFs.registerStats(external, 1000, 500, 500);
        }
        // Called last, so it sees the volumes just registered.
        StorageUtils.initStorage(context);
    }

    /** Runs the worker on a ProgressWorkerThread and returns the data of every message it sent. */
    public static List<Bundle> run(ProgressWorker worker) throws InterruptedException {
        final List<Bundle> messages = new ArrayList<Bundle>();
        // Every message posted to the main looper is kept as its data bundle, in arrival order.
        worker.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.getData());
            }
        });
        ProgressWorkerThread thread = new ProgressWorkerThread(RuntimeEnvironment.getApplication(), worker);
        thread.start();
        // Waits at most 20 seconds; a worker that runs longer is not waited for.
        thread.join(20000);
        // The main looper is paused under Robolectric, so queued messages reach the handler only
        // when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    public static boolean sent(List<Bundle> messages, String key) {
        // A key present with a non-String value counts as not sent, because getString then returns
        // null.
        return value(messages, key) != null;
    }

    public static String value(List<Bundle> messages, String key) {
        // The first bundle holding the key wins; later messages with the same key are ignored.
        for (Bundle b : messages) {
            if (b.containsKey(key)) {
                return b.getString(key);
            }
        }
        return null;
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    public static FileItem item(File file) {
        FileItem item = new FileItem(file.getPath(), null);
        item.setText(file.getName());
        item.setDir(file.isDirectory());
        // Folders get size 0; files take their length on disk.
        item.setSize(file.isDirectory() ? 0 : file.length());
        return item;
    }
}
