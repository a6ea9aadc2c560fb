/*
 * Runs the clean-mode screen end to end. It seeds storage with one sample of each junk kind and
 * installs a package that reports a cache size. It then taps scan on the first pager page and
 * checks one row per group with its expected file count. After unticking the empty-folder row it
 * cleans and checks which files are gone. Finally it rebuilds the activity to see the last-clean
 * tip. Scan and clean finish off the main thread, so the test polls the static
 * FileCleaner.currentState and the fragment's cleaning flag.
 */
package com.lenovo.cleanmode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.CleanTestSupport;
import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.cleanmode.FileItem;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileCleanMainActivityTest {

    private File root;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the storage root is read only after it, so the files written
        // below land under whatever storage it prepared.
        CleanTestSupport.freshProcess(null);
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so position 0
     * finds the first page's fragment.
     */
    static Fragment page(ActivityController<FileCleanMainActivity> controller, int position) {
        return controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    public void scanFindsTheSixJunkGroupsAndCleanDeletesThem() throws Exception {
        File log = CoreTestSupport.write(new File(root, "app/crash.log"), "trace");
        File tmp = CoreTestSupport.write(new File(root, "notes.tmp"), "draft");
        // The .thumbnails folder itself is kept, not the picture, so the later check proves the
        // whole folder went while DCIM stays.
        File thumbs = CoreTestSupport.write(new File(root, "DCIM/.thumbnails/t1.jpg"), "jpeg").getParentFile();
        File empty = new File(root, "EmptyDir");
        empty.mkdirs();
        // listed in filepath.db for com.android.music, which is not installed
        File leftover = CoreTestSupport.write(new File(root, "Podcasts/episode.dat"), "audio").getParentFile();
        File apk = CleanTestSupport.ownPackage(new File(root, "old.apk"));
        // The package file is also entered into the media index with its length; the APK row below
        // expects exactly one file.
        CleanTestSupport.mediaIndex().add(apk, 0, apk.length());
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo cached = new PackageInfo();
        cached.packageName = "com.example.cached";
        cached.applicationInfo = new ApplicationInfo();
        cached.applicationInfo.packageName = cached.packageName;
        PackageStats stats = new PackageStats(cached.packageName);
        stats.cacheSize = 8192;
        // installPackage makes the package appear installed, and addPackage attaches stats with an
        // 8192-byte cache, which gives the cache row its single entry.
        shadowOf(context.getPackageManager()).installPackage(cached);
        shadowOf(context.getPackageManager()).addPackage(cached, stats);

        ActivityController<FileCleanMainActivity> controller =
                Robolectric.buildActivity(FileCleanMainActivity.class).setup();
        final FileCleanCrashFragment crash = (FileCleanCrashFragment) page(controller, 0);
        crash.getView().findViewById(R.id.scan_button).performClick();
        // The scan runs off the main thread; waitFor keeps idling the looper until the shared
        // state reaches SCAN_END.
        CleanTestSupport.waitFor(() -> FileCleaner.currentState == FileCleaner.CleanState.CLEAN_STATE_SCAN_END);

        // one row per group, in ScanType order: cache, leftovers, APKs, thumbnails, logs, empty folders
        ListView list = (ListView) crash.getView().findViewById(R.id.myList);
        // Expected file numbers per row, indexed in the same ScanType order as the list rows.
        int[] counts = {1, 2, 1, 2, 2, 1};
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < counts.length; i++) {
            FileItem row = (FileItem) list.getAdapter().getItem(i);
            assertEquals("row " + i, counts[i], row.getFileNum());
            assertTrue(row.isSelected());
        }
        // The scan button's label carries the number of selected groups, six here.
        assertTrue(((TextView) crash.getView().findViewById(R.id.scan_button)).getText().toString().contains("6"));

        // empty folders unticked: the other five groups go
        int emptyRow = FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal();
        list.getOnItemClickListener().onItemClick(list, null, emptyRow, emptyRow);
        assertTrue(((TextView) crash.getView().findViewById(R.id.scan_button)).getText().toString().contains("5"));
        crash.getView().findViewById(R.id.scan_button).performClick();
        // The second click starts cleaning; the fragment's cleaning flag drops back to false when
        // it ends.
        CleanTestSupport.waitFor(() -> !crash.cleaning);

        assertFalse(log.exists());
        assertFalse(tmp.exists());
        assertFalse(thumbs.exists());
        assertFalse(leftover.exists());
        assertFalse(apk.exists());
        assertTrue(empty.exists());
        assertTrue(new File(root, "DCIM").exists());
        list = (ListView) crash.getView().findViewById(R.id.myList);
        // After cleaning, each cleaned row falls to 0 files, and only the unticked empty-folder
        // row keeps its 1.
        for (int i = 0; i < counts.length; i++) {
            assertEquals("row " + i, i == emptyRow ? 1 : 0, ((FileItem) list.getAdapter().getItem(i)).getFileNum());
        }

        // the freed size is kept and shown as the last clean next time
        controller.pause().stop().destroy();
        ActivityController<FileCleanMainActivity> again =
                Robolectric.buildActivity(FileCleanMainActivity.class).setup();
        String tip = ((TextView) page(again, 0).getView().findViewById(R.id.viewTip)).getText().toString();
        assertTrue(tip, tip.startsWith(context.getString(R.string.File_CleanLast)));
    }
}
