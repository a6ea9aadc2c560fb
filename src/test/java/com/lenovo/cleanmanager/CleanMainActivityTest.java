/*
 * Drives CleanMainActivity under Robolectric: the storage summary and three rows at start,
 * finishing on back without a media-mounted broadcast, a full scan filling the shared
 * RubbishInfoManager and ApkInfoManager results and the row sizes, a clean that deletes junk and
 * leftovers but keeps the APK, and a scan with no storage volume. Storage, packages and waiting
 * come from CleanTestSupport, whose mountStorage also empties the shared managers, so each test
 * sees only what it puts on storage.
 */
package com.lenovo.cleanmanager;

import static com.lenovo.cleanmanager.CleanTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.ListView;

import com.lenovo.apkmgr.ApkInfoManager;
import com.lenovo.cleanmanager.junk.RubbishInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CleanMainActivityTest {

    /**
     * Storage root filled by scannedActivity; tests that call it check files under it.
     */
    private File root;

    /**
     * Puts the junk set on storage and runs the scan until Scan finished shows before returning
     * the activity.
     */
    private CleanMainActivity scannedActivity() throws Exception {
        root = junkOnStorage();
        return scannedMainActivity();
    }

    /**
     * Reads the CleanItem behind a list position from the adapter, not from the drawn row.
     */
    private static CleanItem row(CleanMainActivity activity, int position) {
        ListView list = view(activity, "list_view_main");
        return (CleanItem) list.getAdapter().getItem(position);
    }

    @Test
    public void startShowsFreeAndUsedSpaceAndThreeRows() {
        mountStorage();
        // setup and visible run the lifecycle to a shown window, so the text search below sees the
        // layout.
        CleanMainActivity activity = Robolectric.buildActivity(CleanMainActivity.class).setup().visible().get();

        // /data has 4000 blocks of 4096 bytes, 1000 of them free; no vold card is mounted
        assertTrue(shows(activity.getWindow().getDecorView(), "Free: " + Formatter.formatFileSize(activity, 1000L * 4096)));
        assertTrue(shows(activity.getWindow().getDecorView(), "Used: " + Formatter.formatFileSize(activity, 3000L * 4096)));
        ListView list = view(activity, "list_view_main");
        assertEquals(3, list.getAdapter().getCount());
        // Row order is rubbish, redundant APKs, then audio and video.
        assertEquals("Rubbish", activity.getString(row(activity, 0).getTitle()));
        assertEquals("Redundant APKs", activity.getString(row(activity, 1).getTitle()));
        assertEquals("Audio and video", activity.getString(row(activity, 2).getTitle()));
    }

    @Test
    public void backSendsNoProtectedMediaBroadcast() {
        mountStorage();
        CleanMainActivity activity = Robolectric.buildActivity(CleanMainActivity.class).setup().visible().get();
        // Back must finish the activity; the loop then checks every broadcast the application
        // sent.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Android refuses MEDIA_MOUNTED from apps with a SecurityException since API 19
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals(Intent.ACTION_MEDIA_MOUNTED, sent.getAction());
        }
    }

    @Test
    public void scanFindsJunkLeftoversApksAndCachesAndShowsSizes() throws Exception {
        CleanMainActivity activity = scannedActivity();

        RubbishInfoManager rubbish = RubbishInfoManager.getInstance();
        // Each junk kind written by junkOnStorage lands in its own list; tripmaps shows up as the
        // leftover of Trip Maps, com.example.cachey as the app with cache, and the APK file as
        // demogame.
        assertEquals(new File(root, "cache.tmp"), rubbish.getTempFiles().get(0));
        assertEquals(new File(root, "crash.log"), rubbish.getLogFiles().get(0));
        assertTrue(rubbish.getThumbFiles().contains(new File(root, "DCIM/.thumbnails/a.jpg")));
        assertTrue(rubbish.getLostFiles().contains(new File(root, "LOST.DIR/0001")));
        assertEquals(new File(root, "emptyfolder"), rubbish.getEmptyDirs().get(0));
        assertEquals("Trip Maps", rubbish.getSelectedItems().get(0).getLabel());
        assertEquals("com.example.cachey", rubbish.getApkInfos().get(0).getPackageName());
        assertEquals("com.example.demogame", ApkInfoManager.getInstance().getApks().get(0).getPackageName());

        // row 0 holds junk plus the 50000-byte cache, row 1 the APK file
        assertTrue(row(activity, 0).getCleanSize() > 50000 + 1500);
        assertEquals(new File(root, "demogame-3.apk").length(), row(activity, 1).getCleanSize());
        // The same byte count, formatted, must appear in the list view.
        assertTrue(shows(view(activity, "list_view_main"),
                Formatter.formatFileSize(activity, row(activity, 0).getCleanSize())));
    }

    @Test
    public void cleanDeletesJunkAndLeftoversAndStoresTheTime() throws Exception {
        CleanMainActivity activity = scannedActivity();
        ListView list = view(activity, "list_view_main");
        // The clean button lives inside the first row's view, so it is found from the list child
        // rather than the activity.
        Button clean = view(list.getChildAt(0), "clear_button");
        assertEquals("Clean", clean.getText().toString());

        clean.performClick();
        // Cleaning runs in the background; waitForText idles the main looper until Cleared
        // appears.
        assertTrue(waitForText(activity, "Cleared"));

        assertFalse(new File(root, "cache.tmp").exists());
        assertFalse(new File(root, "crash.log").exists());
        // DCIM is gone as a whole, not only its thumbnail.
        assertFalse(new File(root, "DCIM").exists());
        assertFalse(new File(root, "LOST.DIR/0001").exists());
        assertFalse(new File(root, "emptyfolder").exists());
        assertFalse(new File(root, "tripmaps").exists());
        // The APK belongs to row 1 and is left alone by cleaning row 0.
        assertTrue(new File(root, "demogame-3.apk").exists());
        // The clean time is stored as a positive long under rubbish_clean_up_time.
        assertTrue(activity.getSharedPreferences("Last_Clean_Time", Context.MODE_PRIVATE)
                .getLong("rubbish_clean_up_time", 0) > 0);
    }

    @Test
    public void scanEndsWhenNoStorageVolumeCanBeScanned() throws Exception {
        mountStorage();
        // Emptying the volume list leaves no storage to scan, yet the scan must still finish.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).resetStorageVolumeList();
        installPackage("com.example.cachey", 1, 50000);

        CleanMainActivity activity = Robolectric.buildActivity(CleanMainActivity.class).setup().visible().get();
        view(activity, "clean_btn_all").performClick();

        assertTrue(waitForText(activity, "Scan finished"));
        // Only the app cache is found, so row 0 holds exactly its 50000 bytes.
        assertEquals(50000, row(activity, 0).getCleanSize());
    }
}
