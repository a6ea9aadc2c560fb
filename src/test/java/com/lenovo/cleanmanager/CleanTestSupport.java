package com.lenovo.cleanmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.apkmgr.ApkInfoManager;
import com.lenovo.cleanmanager.junk.RubbishInfoManager;
import com.lenovo.common.util.CoreTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Storage, packages and waiting shared by the clean-manager tests. */
public final class CleanTestSupport {

    /** Mounts the primary storage as the only volume, gives /data and it a size, empties the shared results. */
    public static File mountStorage() {
        CoreTestSupport.mountStorage(null);
        File primary = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4000, 1000, 1000);
        RubbishInfoManager.getInstance().clearAll();
        RubbishInfoManager.getInstance().getApkInfos().clear();
        RubbishInfoManager.getInstance().getSelectedItems().clear();
        ApkInfoManager.getInstance().clear();
        // The enum reads the storage directory once per JVM; every test here has its own.
        try {
            java.lang.reflect.Field dir = StorageUtils.StorageLocation.class.getDeclaredField("directory");
            dir.setAccessible(true);
            dir.set(StorageUtils.StorageLocation.EXTERNAL_STORAGE, primary);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return primary;
    }

    /**
     * Mounts the storage and puts on it one file of each junk kind, a leftover folder of an
     * uninstalled app (tripmaps, in the remnant database), an APK and one app with 50000 bytes of
     * cache.
     */
    public static File junkOnStorage() throws IOException {
        File root = mountStorage();
        write(new File(root, "cache.tmp"), 100);
        write(new File(root, "crash.log"), 200);
        write(new File(root, "DCIM/.thumbnails/a.jpg"), 300);
        write(new File(root, "LOST.DIR/0001"), 400);
        new File(root, "emptyfolder").mkdirs();
        write(new File(root, "tripmaps/tiles.dat"), 500);
        copyApk("demogame-3.apk", new File(root, "demogame-3.apk"));
        installPackage("com.example.cachey", 1, 50000);
        return root;
    }

    /** Starts the main screen and runs its scan to the end. */
    public static CleanMainActivity scannedMainActivity() throws InterruptedException {
        CleanMainActivity activity = Robolectric.buildActivity(CleanMainActivity.class).setup().visible().get();
        view(activity, "clean_btn_all").performClick();
        if (!waitForText(activity, "Scan finished")) {
            throw new AssertionError("scan did not finish");
        }
        return activity;
    }

    /** Taps a row of the main list and starts the screen it asked for. */
    public static <T extends Activity> T openRow(CleanMainActivity activity, int position, Class<T> expected) {
        android.widget.ListView list = view(activity, "list_view_main");
        list.performItemClick(null, position, position);
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("row " + position + " started " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().visible().get();
    }

    /** Installs a package with the given version and, when cacheSize > 0, that much app cache. */
    public static void installPackage(String name, int versionCode, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        PackageStats stats = new PackageStats(name);
        stats.cacheSize = cacheSize;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    public static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /** Copies a test APK from the resources of com/lenovo/apkmgr. */
    public static File copyApk(String name, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = CleanTestSupport.class.getResourceAsStream("/com/lenovo/apkmgr/" + name)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** Runs the main looper until the activity shows the text (background tasks post to it). */
    public static boolean waitForText(Activity activity, String text) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shows(activity.getWindow().getDecorView(), text)) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Runs the main looper until the condition holds (background tasks post to it). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** Runs the main looper until background work has had time to post its results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(ResourceHelper.getResourceId(activity, "id", id));
    }

    public static <T extends View> T view(View root, String id) {
        return root.findViewById(ResourceHelper.getResourceId(root.getContext(), "id", id));
    }
}
