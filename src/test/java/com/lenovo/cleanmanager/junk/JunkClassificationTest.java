/*
 * Runs the junk file scanner directly on a mounted storage root. It checks which category each
 * file or folder lands in, that installer sizes are kept apart from the junk size, and that the
 * shared rubbish holder sees the same lists. The scan helper builds the task with empty callbacks
 * and calls scanDirectories synchronously, so the results are ready when it returns. The last test
 * checks that an earlier scanner, once discarded and collected, leaves the lists from a later scan
 * untouched.
 */
package com.lenovo.cleanmanager.junk;

import static com.lenovo.cleanmanager.CleanTestSupport.*;
import static org.junit.Assert.*;

import com.lenovo.cleanmanager.junk.RubbishCategory.CategoryType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JunkClassificationTest {

    private static JunkFileScanner scan(File root) {
        // The first argument is null and the callbacks do nothing; only the returned scanner's
        // lists are examined.
        JunkFileScanner2 task = new JunkFileScanner2(null, RuntimeEnvironment.getApplication()) {
            @Override protected void onScanResult(JunkFileScanner scanner) { }
            @Override protected void onScanProgress(JunkFileScanner progress) { }
            @Override protected void onScanCancelled() { }
        };
        return task.scanDirectories(root);
    }

    private static Set<String> names(File root, List<File> files) {
        Set<String> names = new HashSet<String>();
        for (File f : files) {
            // Cuts the root path and the separator after it to get a root-relative path: for root
            // /sdcard and file /sdcard/notes/a.log this gives notes/a.log.
            names.add(f.getPath().substring(root.getPath().length() + 1));
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    @Test
    public void filesAndFoldersGoToTheirKind() throws Exception {
        File root = mountStorage();
        write(new File(root, "temp_1.log"), 10);          // a temp name wins over a log name
        write(new File(root, "app_log.txt"), 10);
        write(new File(root, "notes/deep/report.log"), 10);
        write(new File(root, "MyApp/Log/a.txt"), 10);    // everything under a Log folder
        write(new File(root, "DCIM/.thumbnails/t1"), 10);
        write(new File(root, "LOST.DIR/0001"), 10);
        new File(root, "stuff").mkdirs();
        new File(root, "secure_box").mkdirs();            // empty but never offered
        new File(root, "lostfolder").mkdirs();
        write(new File(root, "Download/old.log"), 10);    // media and download folders are skipped

        JunkFileScanner result = scan(root);

        assertEquals(set("temp_1.log"), names(root, result.getFiles(CategoryType.TEMP_FILE)));
        // A folder named Log is listed itself, together with each file under it, while a .log file
        // in an ordinary folder is listed alone.
        assertEquals(set("app_log.txt", "notes/deep/report.log", "MyApp/Log", "MyApp/Log/a.txt"),
                names(root, result.getFiles(CategoryType.LOG_FILE)));
        assertEquals(set("DCIM/.thumbnails", "DCIM/.thumbnails/t1"), names(root, result.getFiles(CategoryType.THUMB_FILE)));
        // Thumbnail and lost folders follow the same pattern: the folder and its contents both
        // appear.
        assertEquals(set("LOST.DIR", "LOST.DIR/0001"), names(root, result.getFiles(CategoryType.LOST_FILE)));
        // Of the three empty folders created, only stuff is reported; lostfolder is left out as
        // well as secure_box.
        assertEquals(set("stuff"), names(root, result.getFiles(CategoryType.EMPTY_DIR)));
        // the all-rubbish screen reads the same lists through the shared holder
        RubbishInfoManager shared = RubbishInfoManager.getInstance();
        assertEquals(set("DCIM/.thumbnails", "DCIM/.thumbnails/t1"), names(root, shared.getThumbFiles()));
        assertEquals(names(root, result.getFiles(CategoryType.LOG_FILE)), names(root, shared.getLogFiles()));
    }

    @Test
    public void apksAreCountedApartFromJunk() throws Exception {
        File root = mountStorage();
        File apk = copyApk("demogame-3.apk", new File(root, "games/demogame-3.apk"));
        write(new File(root, "x.tmp"), 100);

        JunkFileScanner result = scan(root);

        // The installer's length counts toward the apk size, and the junk size is only the 100
        // bytes of x.tmp.
        assertEquals(apk.length(), result.getApkSize());
        assertEquals(100, result.getJunkSize());
        // The same scan also fills the installer list of a separate holder.
        assertEquals(apk.getPath(), com.lenovo.apkmgr.ApkInfoManager.getInstance().getApks().get(0).getPath());
    }

    @Test
    public void anEarlierScannerCollectedLeavesTheResultsAlone() throws Exception {
        File root = mountStorage();
        write(new File(root, "x.tmp"), 100);
        // Only a weak reference is kept so the first scanner can be collected; clearAll empties
        // the holder before the second scan refills it.
        java.lang.ref.WeakReference<JunkFileScanner> first = new java.lang.ref.WeakReference<JunkFileScanner>(scan(root));
        RubbishInfoManager.getInstance().clearAll();
        JunkFileScanner second = scan(root);

        // Collection is requested up to 100 times, 10 ms apart, and finalizers are run, so
        // anything the first scanner does when collected has happened before the assertions.
        for (int i = 0; i < 100 && first.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        System.runFinalization();

        // If the first scanner were never collected, the test fails here instead of passing
        // without exercising the case.
        assertNull(first.get());
        assertEquals(1, second.getFiles(CategoryType.TEMP_FILE).size());
        assertEquals(1, RubbishInfoManager.getInstance().getTempFiles().size());
    }
}
