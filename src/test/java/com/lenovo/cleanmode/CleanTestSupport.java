package com.lenovo.cleanmode;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.lenovo.FileBrowser.FileBrowserProviderPad;
import com.lenovo.FileBrowser.activities.MediaTablesProvider;
import com.lenovo.categorybrowser.CategoryWorkers;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FilePathDatabase;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Files, a media index and waiting, shared by the clean-mode and key-transfer tests. */
public final class CleanTestSupport {

    /** The media index the category loaders query, served under the images, audio, video and files addresses. */
    public static MediaTablesProvider mediaIndex() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        return Robolectric.buildContentProvider(MediaTablesProvider.class).create(info).get();
    }

    /**
     * The process-wide holders as a new process has them (screens of earlier tests still hold
     * theirs, built for those tests' storage), then the storage mounted: the primary and, when
     * given, a removable card.
     */
    public static void freshProcess(File card) throws Exception {
        set(FilePathDatabase.class, "pathCache", null);
        set(FilePathDatabase.class, "refCount", 0);
        set(CategoryWorkers.class, "workers", null);
        set(CategoryWorkers.class, "refCount", 0);
        set(FileBrowserProviderPad.class, "categoryPaths", null);
        AppState.helper = null;
        CoreTestSupport.mountStorage(card);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The package the build made from the manifest: the app itself, so installed at its version. */
    public static File ownPackage(File target) throws Exception {
        Properties config = new Properties();
        try (InputStream in = CleanTestSupport.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), target.toPath());
        return target;
    }

    /** A file of the given length with no data written (sparse where the file system allows). */
    public static File sized(File file, long length) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    /** Runs the main looper until the condition holds (background workers post to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
