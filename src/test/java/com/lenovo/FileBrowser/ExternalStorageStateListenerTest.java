/*
 * Checks how the manifest-registered receiver handles media-mounted broadcasts. One helper builds
 * an ACTION_MEDIA_MOUNTED intent for a named volume folder beside the primary storage, with a
 * removable, mounted StorageVolume as an extra. Another helper resolves the receiver through the
 * package manager, creates it, calls onReceive directly, drains the main looper and returns the
 * next started activity. The tests expect the browser to start for a volume named usbotg. They
 * expect nothing to start for another volume name, when the auto_launch_disabled preference is
 * set, or when a task already shows the browser.
 */
package com.lenovo.FileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;

import com.lenovo.FileBrowser.activities.FileBrowserMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalStorageStateListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent mountedIntent(String volumeName) {
        // The volume folder is a sibling of the primary storage directory, for example usbotg;
        // mkdirs makes it exist so the file URI and the volume path point at a real folder.
        File path = new File(Environment.getExternalStorageDirectory().getParentFile(), volumeName);
        path.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(path));
        // The volume is put in the storage_volume extra, marked removable and mounted, so the
        // receiver can read it from the intent itself.
        intent.putExtra("storage_volume", new StorageVolumeBuilder(volumeName, path, volumeName,
                UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        return intent;
    }

    /** Delivers the broadcast to the receiver the manifest resolves it to; returns the activity it started. */
    private Intent broadcast(Intent intent) throws Exception {
        // (Robolectric's own delivery drops the filter's data scheme, so it is resolved here.)
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match the action and file scheme, so a missing or duplicated
        // manifest entry fails here instead of one being picked silently.
        assertEquals(1, receivers.size());
        // The receiver is built by reflection through its no-argument constructor, the same way a
        // manifest receiver is created.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
        // Runs anything the receiver posted to the main thread before the started activity is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started, which is what the assertNull checks in the second
        // test rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    /** An OTG volume mounted opens the browser in a new task. */
    @Test
    public void otgMountStartsBrowser() throws Exception {
        Intent started = broadcast(mountedIntent("usbotg"));
        assertEquals(FileBrowserMain.class.getName(), started.getComponent().getClassName());
        // The start comes from the application context rather than an activity, and that needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Nothing opens for a card that is no OTG volume, with auto-launch off, or while the app runs. */
    @Test
    public void otherVolumeAutoLaunchOffOrRunningStartNothing() throws Exception {
        assertNull(broadcast(mountedIntent("sdcard1")));

        // commit writes synchronously, so the receiver already sees the flag on the very next
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_launch_disabled", true).commit();
        assertNull(broadcast(mountedIntent("usbotg")));
        // The flag is cleared again, so only the running-task condition below can block the last
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_launch_disabled", false).commit();

        // A fake running task with the browser as both its top and base activity makes the app
        // look already open.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FileBrowserMain.class);
        task.baseActivity = task.topActivity;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        assertNull(broadcast(mountedIntent("usbotg")));
    }
}
