/*
 * Drives the browser's main screen through the shared helpers. It starts the browser on a mounted
 * storage, taps rows and buttons, sends the Back key, and polls the list while background work
 * posts to the main looper. The tests cover the left pane's entries for internal storage, SD card
 * and USB volumes, and card mount and eject broadcasts while the browser runs. They also cover
 * entering folders with the breadcrumb, refresh and up, VIEW intents on archives, folders and
 * missing files, and reopening the last folder after recreation and on a new launch. After each
 * test the started activity is stopped before the next one begins.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * A wide landscape screen, where the tests expect the left pane to be shown beside the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class BrowseTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /** Job 1: the left pane and the list of the storage root. */
    @Test
    public void startShowsLeftPaneAndStorageRoot() throws Exception {
        CoreTestSupport.write(new File(root(), "notes.txt"), "n");
        // A dot file that must stay out of the list under the default settings.
        CoreTestSupport.write(new File(root(), ".secret"), "s");
        new File(root(), "Projects").mkdirs();
        FileBrowserMain activity = start().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.dirlist_native).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dirlist_external).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dirlist_storageinfo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dirlist_globalsearch).getVisibility());
        // No bookmarks exist on a fresh start, so the bookmark count reads (0).
        assertEquals("(0)", text(activity, R.id.dirlistitem_text_bookmarknum));
        List<String> shown = names(list(activity));
        assertTrue(shown.toString(), shown.contains("Projects"));
        assertTrue(shown.toString(), shown.contains("notes.txt"));
        assertFalse(shown.toString(), shown.contains(".secret"));
    }

    /** A removable card and a USB stick (OTG volume) get their own entries, which list their roots. */
    @Test
    public void cardAndUsbStickAreListedWhenPresent() throws Exception {
        // Both volumes are folders beside the primary storage. sdcard1 is mounted through the
        // helper as a removable card, and usbotg is added to the storage manager as a removable
        // volume.
        File card = new File(root().getParentFile(), "sdcard1");
        CoreTestSupport.write(new File(card, "OnCard.txt"), "c");
        File otg = new File(root().getParentFile(), "usbotg");
        CoreTestSupport.write(new File(otg, "OnStick.txt"), "u");
        CoreTestSupport.mountStorage(card);
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("otg", otg, "USB", UserHandle.CURRENT,
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Storage is read again after the OTG volume is added. launch, not start, is used below so
        // the storage stays as it is mounted now.
        StorageUtils.initStorage(RuntimeEnvironment.getApplication());
        FileBrowserMain activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dirlist_external).getVisibility());
        // The first OTG row's text reads SD card1, and the second OTG row stays hidden.
        assertEquals("SD card1", text(activity, R.id.dirlistitem_text_otg1));
        assertEquals(View.GONE, activity.findViewById(R.id.dirlist_otg2).getVisibility());
        // Each entry lists its volume's root, and a file that exists only on that volume proves
        // which root is shown.
        click(activity, R.id.dirlist_external);
        waitFor(() -> names(list(activity)).contains("OnCard.txt"));
        click(activity, R.id.dirlist_otg1);
        waitFor(() -> names(list(activity)).contains("OnStick.txt"));
    }

    /** A card put in while the browser runs gets the SD card entry; when it is taken out, the list falls back to the internal storage and its entry goes. */
    @Test
    public void cardMountedLaterOpensAndRemovedFallsBackToInternalStorage() throws Exception {
        File card = new File(root().getParentFile(), "sdcard1");
        CoreTestSupport.write(new File(card, "OnCard.txt"), "c");
        CoreTestSupport.write(new File(root(), "Inside.txt"), "i");
        FileBrowserMain activity = start().get();
        // With no card at start, the SD card entry is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.dirlist_external).getVisibility());

        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // The card is registered with the storage manager before the broadcast, so the browser
        // finds it mounted when it reacts.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card", UserHandle.CURRENT,
                Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        settle();
        // A removable, non-primary card goes to the SD card entry, not to an OTG row.
        assertEquals(View.GONE, activity.findViewById(R.id.dirlist_otg1).getVisibility());
        click(activity, R.id.dirlist_external);
        waitFor(() -> names(list(activity)).contains("OnCard.txt"));

        // Before the eject broadcast, the volume list is reset to hold only the primary storage,
        // so the card is gone when the browser looks again.
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", root(), "Internal", UserHandle.CURRENT,
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card)));
        // The list was showing the card, so it has to fall back to the internal root, which holds
        // Inside.txt.
        waitFor(() -> names(list(activity)).contains("Inside.txt"));
        assertEquals(View.GONE, activity.findViewById(R.id.dirlist_external).getVisibility());
    }

    /** The label shown on the row of name. */
    private static String label(ListView view, String name) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            // Rows that are not a FileItem, such as the search header, are skipped, and the label
            // view is rendered fresh from the adapter.
            if (item instanceof FileItem && name.equals(((FileItem) item).getText())) {
                return ((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.viewLabel)).getText().toString();
            }
        }
        throw new AssertionError(name + " not in " + names(view));
    }

    /** Job 2: a folder's entries, folders first; the breadcrumb; up returns; refresh; a folder's row counts its shown entries. */
    @Test
    public void browseIntoFolderAndBackUp() throws Exception {
        File docs = new File(root(), "docs");
        // The hidden file in docs shows that hidden entries are left out of both the list and the
        // folder's count.
        CoreTestSupport.write(new File(docs, ".hidden"), "h");
        CoreTestSupport.write(new File(docs, "b.txt"), "b");
        CoreTestSupport.write(new File(docs, "A.txt"), "a");
        new File(docs, "zeta").mkdirs();
        FileBrowserMain activity = start().get();

        tap(list(activity), "docs");
        waitFor(() -> names(list(activity)).contains("zeta"));
        // Folders come first, then files in name order, and the hidden file does not appear.
        assertEquals(List.of("zeta", "A.txt", "b.txt"), names(list(activity)));
        // The second breadcrumb button names the folder that was entered.
        assertEquals("docs", text(activity, R.id.dirbtn2));

        CoreTestSupport.write(new File(docs, "c.txt"), "c");
        // c.txt is written after the listing, so it appears only once refresh reads the folder
        // again.
        click(activity, R.id.optionpanel_refresh);
        waitFor(() -> names(list(activity)).contains("c.txt"));

        click(activity, R.id.optionpanel_back);
        waitFor(() -> names(list(activity)).contains("docs"));
        // Back at the root, the docs row counts its shown entries: zeta, A.txt, b.txt and c.txt
        // make 4, and the hidden file is not counted.
        assertEquals(" (4)", label(list(activity), "docs"));
        assertFalse(activity.isFinishing());
    }

    /** Breadcrumb taps jump to that level; Back goes up a level, and at the root it leaves. */
    @Test
    public void breadcrumbAndBackKey() throws Exception {
        CoreTestSupport.write(new File(root(), "a/b/c.txt"), "c");
        FileBrowserMain activity = start().get();
        tap(list(activity), "a");
        waitFor(() -> names(list(activity)).contains("b"));
        tap(list(activity), "b");
        waitFor(() -> names(list(activity)).contains("c.txt"));
        assertEquals("b", text(activity, R.id.dirbtn3));

        // Tapping the breadcrumb button for a jumps straight back to a, whose only entry is b.
        click(activity, R.id.dirbtn2);
        waitFor(() -> names(list(activity)).equals(List.of("b")));
        // Back from a goes up to the root, which lists a; a second Back at the root finishes the
        // activity.
        back(activity);
        waitFor(() -> names(list(activity)).contains("a"));
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** "Open with" from another app (VIEW, as the manifest offers for archives and folders): an archive opens in place; a folder lists, even when the archive was the last place seen. */
    @Test
    public void viewIntentOpensArchiveOrFolder() throws Exception {
        File zip = new File(root(), "inbox/report.zip");
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("inside.txt"));
            out.write('i');
        }
        CoreTestSupport.write(new File(root(), "inbox/other.txt"), "o");
        // new String gives an action equal to ACTION_VIEW but not the same reference, so the
        // browser must compare actions by value.
        FileBrowserMain activity = start(new Intent(new String(Intent.ACTION_VIEW), Uri.fromFile(zip))).get();
        // The archive opens in place and lists its single entry.
        waitFor(() -> names(list(activity)).equals(List.of("inside.txt")));
        // Stopping here leaves the archive as the last place seen before the next launch.
        stop();

        // A VIEW on the folder must list that folder despite the stored place, with its two files
        // in name order.
        FileBrowserMain folder = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip.getParentFile()))).get();
        waitFor(() -> names(list(folder)).equals(List.of("other.txt", "report.zip")));
        assertFalse(folder.isFinishing());
    }

    @Test
    public void viewIntentOnMissingFileSaysSoAndFinishes() throws Exception {
        // The action is again a separate copy of the string, so it has to match by value.
        Intent view = new Intent(new String(Intent.ACTION_VIEW), Uri.fromFile(new File(root(), "nothing.txt")));
        FileBrowserMain activity = start(view).get();
        // A missing file shows a toast and finishes the activity; launch's own wait accepts
        // finishing as an end state.
        waitFor(() -> activity.isFinishing());
        assertEquals("The file does not exist", ShadowToast.getTextOfLatestToast());
    }

    /** Recreation comes back in the folder that was shown; so does the next start. */
    @Test
    public void recreationKeepsTheFolder() throws Exception {
        CoreTestSupport.write(new File(root(), "deep/inner.txt"), "i");
        ActivityController<FileBrowserActivity> controller = start();
        tap(list(controller.get()), "deep");
        waitFor(() -> names(list(controller.get())).contains("inner.txt"));
        // recreate destroys and rebuilds the activity from its saved state, as a rotation would.
        controller.recreate();
        waitFor(() -> names(list(controller.get())).contains("inner.txt"));
        assertEquals("deep", text(controller.get(), R.id.dirbtn2));

        // a new start from the launcher reopens the folder last seen
        stop();
        // launch is used rather than start, so the storage and its files stay untouched.
        FileBrowserMain again = launch(new Intent(Intent.ACTION_MAIN)).get();
        waitFor(() -> names(list(again)).equals(List.of("inner.txt")));
    }
}
