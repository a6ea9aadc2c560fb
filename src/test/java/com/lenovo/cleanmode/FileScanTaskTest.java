/*
 * Runs the clean-mode file scan on a worker thread against a freshly mounted primary storage and
 * checks which files and folders land in each scan group of the clean-mode manager. The storage
 * holds large and temp files, a log folder, thumbnails, an empty folder, and folders recorded in
 * the path database for apps in different install states. It also holds an installer copied from
 * the app's own package and added to the media index. Group contents are compared by the last path
 * segment of each item's name.
 */
package com.lenovo.cleanmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.ProgressWorkerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileScanTaskTest {

    /** The scan's host: it receives the scan's reports. */
    static class Host extends ContextWrapper implements FileCleaner.ScanListener {
        Host(Context base) {
            super(base);
        }

        /**
         * Reports are ignored, because results are read from the manager once the scan thread has
         * ended.
         */
        public void onStateChanged(int i) {
        }

        public void onProgress(int i, String s) {
        }

        public void onCategoryResult(FileCleaner.ScanType s, long l, int i) {
        }
    }

    private static List<String> names(FileCleaner.ScanType type) {
        List<String> names = new ArrayList<String>();
        // A group's items are fetched by the scan type's ordinal, which the manager uses as the
        // group index.
        for (FileItem item : CleanModeManager.getInstance().getItems(type.ordinal())) {
            names.add(new File(item.getName()).getName());
        }
        return names;
    }

    @Test
    public void eachKindOfJunkLandsInItsGroupAndWhatIsStillUsedStays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resets the process-wide holders and mounts storage with no removable card.
        CleanTestSupport.freshProcess(null);
        File root = Environment.getExternalStorageDirectory();
        // a temp name wins over size: a large .tmp is a log, not a large file
        CleanTestSupport.sized(new File(root, "Work/huge.tmp"), 60000000);
        // Both files are 60000000 bytes, yet only movie.mkv is expected in the large group.
        CleanTestSupport.sized(new File(root, "Work/movie.mkv"), 60000000);
        CoreTestSupport.write(new File(root, "Work/keep.txt"), "text");
        CoreTestSupport.write(new File(root, "Tool/log/run.txt"), "line");
        CoreTestSupport.write(new File(root, "DCIM/.thumbnails/t.jpg"), "jpeg");
        // A folder with nothing in it, expected in the empty group.
        new File(root, "Work/nothing").mkdirs();
        // filepath.db folders: com.android.music is installed, com.android.bluetooth is not but its
        // folder holds an installer, com.android.camera is gone
        CoreTestSupport.write(new File(root, "Podcasts/show.dat"), "audio");
        CoreTestSupport.write(new File(root, "bluetooth/app.apk"), "apk");
        CoreTestSupport.write(new File(root, "Movies/left.dat"), "data");
        PackageInfo music = new PackageInfo();
        music.packageName = "com.android.music";
        music.versionCode = 3;
        music.applicationInfo = new ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        shadowOf(context.getPackageManager()).installPackage(music);
        // an installer of an installed version is obsolete
        File apk = CleanTestSupport.ownPackage(new File(root, "Work/self.apk"));
        // Only this installer is added to the media index; bluetooth/app.apk is not, and only
        // self.apk is expected in the app group.
        CleanTestSupport.mediaIndex().add(apk, 0, apk.length());

        // The manager is reset and the installed-app cache is acquired before the scan; the cache
        // is released only after the thread has been joined.
        CleanModeManager.getInstance().reset();
        AppState.InstalledAppCacheHolder.acquire(context);
        ProgressWorkerThread scan = new ProgressWorkerThread(new Host(context), new FileScanTask());
        scan.start();
        // join waits at most 30 seconds; a scan that runs longer would leave the assertions
        // looking at partial results.
        scan.join(30000);
        AppState.InstalledAppCacheHolder.release();

        // The log group holds both the temp file and the log folder; it is sorted so the check
        // does not depend on the order the scan added them.
        assertEquals(List.of("huge.tmp", "log"), sorted(names(FileCleaner.ScanType.SCAN_FILE_LOG)));
        assertEquals(List.of("movie.mkv"), names(FileCleaner.ScanType.SCAN_FILE_LARGE));
        assertEquals(List.of(".thumbnails"), names(FileCleaner.ScanType.SCAN_FILE_THUMB));
        assertEquals(List.of("nothing"), names(FileCleaner.ScanType.SCAN_FILE_EMPTY));
        // Movies is the only leftover: Podcasts belongs to an installed app, and the bluetooth
        // folder holds an installer.
        assertEquals(List.of("Movies"), names(FileCleaner.ScanType.SCAN_FILE_Uninstall));
        assertEquals(List.of("self.apk"), names(FileCleaner.ScanType.SCAN_FILE_APP));
        // The kept folder must also still be on storage after the scan.
        assertTrue(new File(root, "Podcasts").exists());
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
