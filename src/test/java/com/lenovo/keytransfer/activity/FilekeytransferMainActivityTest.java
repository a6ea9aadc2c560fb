/*
 * Drives the large-file transfer screens end to end under Robolectric. Six files of known sizes
 * are created and indexed, and the test waits for the main screen's scan to finish. It then counts
 * the items on the four pages and confirms the chosen files, which are moved to a directory that
 * acts as the SD card. The helpers page and shown read one pager page at a time, and
 * filesOnInternalStorage builds the shared fixture. The first test carries the started intent into
 * the progress screen and then relaunches the main screen to read the remembered total, so the
 * order of its steps matters. The other two tests cover a card too small for the files and no card
 * at all.
 */
package com.lenovo.keytransfer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.CleanTestSupport;
import com.lenovo.keytransfer.ScanConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilekeytransferMainActivityTest {

    /**
     * Selecting the page and then idling the main looper lets the pager attach that page's
     * fragment. FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>",
     * which is how the lookup finds it. findFragmentByTag returns null if no fragment was made for
     * the position.
     */
    static Fragment page(ActivityController<FilekeytransferMainActivity> controller, int position) {
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        return controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static int shown(Fragment page) {
        // Visibility 0 is View.VISIBLE. A page shows either its grid or its list, so the adapter
        // count of the visible one is the number of items on that page.
        int list = page.getView().findViewById(R.id.myGrid).getVisibility() == 0 ? R.id.myGrid : R.id.myList;
        return ((AdapterView<?>) page.getView().findViewById(list)).getAdapter().getCount();
    }

    /** Internal storage and a card, with files of each kind indexed as the media store would. */
    static File[] filesOnInternalStorage(File card) throws Exception {
        CleanTestSupport.freshProcess(card);
        File root = Environment.getExternalStorageDirectory();
        com.lenovo.FileBrowser.activities.MediaTablesProvider media = CleanTestSupport.mediaIndex();
        // Sizes are in bytes, and the screen formats them in units of 1,000,000, so these files
        // read as 2.00, 3.00, 4.00, 1.50, 1.20 and 0.10 MB.
        File[] files = {
            CleanTestSupport.sized(new File(root, "DCIM/photo.jpg"), 2000000),
            CleanTestSupport.sized(new File(root, "Music/song.mp3"), 3000000),
            CleanTestSupport.sized(new File(root, "Movies/clip.mp4"), 4000000),
            CleanTestSupport.sized(new File(root, "Download/pack.zip"), 1500000),
            CleanTestSupport.sized(new File(root, "Download/paper.pdf"), 1200000),
            CleanTestSupport.sized(new File(root, "DCIM/small.jpg"), 100000),
        };
        // types[i] is the media type indexed for files[i]. The two files given 0 are the two
        // listed together on page 3, and photo.jpg and small.jpg share 1.
        int[] types = {1, 2, 3, 0, 0, 1};
        for (int i = 0; i < files.length; i++) {
            // Each file is indexed with its real length, so the indexed size and the file on disk
            // agree.
            media.add(files[i], types[i], files[i].length());
        }
        return files;
    }

    @Test
    public void scanListsLargeFilesByKindAndTransferMovesTheSelectedToTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File card = new File(context.getCacheDir(), "card");
        File[] files = filesOnInternalStorage(card);
        // ShadowStatFs uses 4096-byte blocks, so 50000 available blocks give the card about 204.8
        // MB free, far more than the selection. The stats are registered before the activity is
        // built.
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        ActivityController<FilekeytransferMainActivity> controller =
                Robolectric.buildActivity(FilekeytransferMainActivity.class).setup();
        // The page counts are read only once the static keyTransferState reaches SCAN_END. Reading
        // earlier could see lists that are not yet filled.
        CleanTestSupport.waitFor(() -> ScanConstants.keyTransferState == ScanConstants.KeyTransferState.KEYTRANSFER_STATE_SCAN_END);

        // Each of the first three pages shows one item. Of the two files typed 1, only photo.jpg
        // is moved later while the 100000-byte small.jpg stays behind, so the pictures page lists
        // just one of them.
        assertEquals(1, shown(page(controller, 0)));
        assertEquals(1, shown(page(controller, 1)));
        assertEquals(1, shown(page(controller, 2)));
        Fragment others = page(controller, 3);
        // The zip and the pdf, both typed 0, share this page.
        assertEquals(2, shown(others));
        // the pdf stays behind
        AdapterView<?> list = (AdapterView<?>) others.getView().findViewById(R.id.myList);
        // The list order is not fixed here, so the pdf's position is read from item 0's path. The
        // same value is passed as both position and id.
        int pdf = ((com.lenovo.keytransfer.ScanItem) list.getAdapter().getItem(0)).getPath().endsWith(".pdf") ? 0 : 1;
        // Clicking the pdf takes it out of the selection, leaving 2 + 3 + 4 + 1.5 = 10.50 MB on
        // the button.
        list.getOnItemClickListener().onItemClick(list, null, pdf, pdf);

        Button transfer = (Button) controller.get().findViewById(R.id.scan_button);
        assertTrue(transfer.getText().toString(), transfer.getText().toString().contains("10.50 MB"));
        assertTrue(transfer.isEnabled());
        transfer.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog breaks the total down by kind. Only the Pictures and Others lines are
        // checked here, at 2.00 MB and 1.50 MB.
        assertEquals("Pictures: 2.00 MB", ((TextView) confirm.findViewById(R.id.ImageInfo)).getText().toString());
        assertEquals("Others: 1.50 MB", ((TextView) confirm.findViewById(R.id.OtherInfo)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming starts the progress screen and finishes this one. The started intent is
        // reused below to build that screen.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FilekeytransferProgressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());

        ActivityController<FilekeytransferProgressActivity> progress =
                Robolectric.buildActivity(FilekeytransferProgressActivity.class, next).setup();
        final Button done = (Button) progress.get().findViewById(R.id.scan_button);
        // done is final so the lambda can read it. The results are checked only after the button
        // becomes enabled at the end of the transfer.
        CleanTestSupport.waitFor(() -> done.isEnabled());
        assertEquals(context.getString(R.string.File_keytransferFinish), done.getText().toString());
        assertEquals("100%", ((TextView) progress.get().findViewById(R.id.kfp_video_progress_record)).getText().toString());
        // Each moved file lands under FileBrowser/<kind folder> on the card with its full size,
        // and its source is gone. Indices 0 to 3 of files line up with these entries.
        String[] moved = {"Pictures/photo.jpg", "Music/song.mp3", "Videos/clip.mp4", "Others/pack.zip"};
        long[] sizes = {2000000, 3000000, 4000000, 1500000};
        for (int i = 0; i < moved.length; i++) {
            assertEquals(moved[i], sizes[i], new File(card, "FileBrowser/" + moved[i]).length());
            assertFalse(files[i].exists());
        }
        // The deselected pdf and the unlisted small.jpg stay on internal storage, and no copy of
        // the pdf appears on the card.
        assertTrue(files[4].exists());
        assertTrue(files[5].exists());
        assertFalse(new File(card, "FileBrowser/Others/paper.pdf").exists());

        // the moved size is kept and shown as the last transfer next time
        progress.pause().stop().destroy();
        // A new main screen, built after the progress screen is destroyed, shows the 10.50 MB
        // moved above as the last transfer, so the total outlives both activities.
        ActivityController<FilekeytransferMainActivity> again =
                Robolectric.buildActivity(FilekeytransferMainActivity.class).setup();
        String tip = ((TextView) page(again, 0).getView().findViewById(R.id.viewTip)).getText().toString();
        assertTrue(tip, tip.startsWith(context.getString(R.string.File_KeyTransferLast)) && tip.endsWith("10.50 MB"));
    }

    @Test
    public void aSelectionLargerThanTheCardsFreeSpaceCannotBeSent() throws Exception {
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
        filesOnInternalStorage(card);
        // 1000 blocks of 4096 bytes are 4,096,000 bytes, shown as 4.10 MB, which is below the
        // sizes of the large files found.
        ShadowStatFs.registerStats(card, 1000, 1000, 1000);
        ActivityController<FilekeytransferMainActivity> controller =
                Robolectric.buildActivity(FilekeytransferMainActivity.class).setup();
        CleanTestSupport.waitFor(() -> ScanConstants.keyTransferState == ScanConstants.KeyTransferState.KEYTRANSFER_STATE_SCAN_END);

        // With too little space the transfer button stays disabled and a dialog reports the free
        // space.
        assertFalse(controller.get().findViewById(R.id.scan_button).isEnabled());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough space on the SD card: 4.10 MB free.", shadowOf(notice).getMessage().toString());
    }

    @Test
    public void withoutACardTheScreenClosesWithItsToast() throws Exception {
        // null means no card. The screen is expected to close itself with the no-storage toast as
        // soon as the looper runs.
        CleanTestSupport.freshProcess(null);
        ActivityController<FilekeytransferMainActivity> controller =
                Robolectric.buildActivity(FilekeytransferMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.File_NoExternalStorage),
                ShadowToast.getTextOfLatestToast());
    }
}
