/*
 * Exercises the large-file tab of the clean-mode main screen. Opening the tab starts the scan, the
 * list holds only files above the size threshold, and cleaning asks for confirmation until the
 * do-not-ask box is ticked. A second screen built afterwards shows that the choice lasts, because
 * its clean shows no dialog with that box. The second test checks the long-press attribute dialog,
 * and that tapping the path broadcasts an open-folder request and finishes the screen.
 */
package com.lenovo.cleanmode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.CleanTestSupport;
import com.lenovo.cleanmode.FileCleaner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileCleanLargeFileFragmentTest {

    private File root;

    @Before
    public void setUp() throws Exception {
        // Clears the process-wide holders so each test's screens are built for its own storage.
        CleanTestSupport.freshProcess(null);
        root = Environment.getExternalStorageDirectory();
    }

    /** Opens the large-file tab, which starts the scan, and waits for its end. */
    private FileCleanLargeFileFragment scanLargeTab(ActivityController<FileCleanMainActivity> controller) throws Exception {
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        // Switching to page 1 starts the scan; the static state is polled until it reports the
        // end.
        CleanTestSupport.waitFor(() -> FileCleaner.currentState == FileCleaner.CleanState.CLEAN_STATE_SCAN_END);
        // The fragment is taken only after the scan has ended, so its list is already filled.
        return (FileCleanLargeFileFragment) FileCleanMainActivityTest.page(controller, 1);
    }

    @Test
    public void largeFilesAreListedAndCleanAsksUnlessToldNotTo() throws Exception {
        // 60L << 20 is 62914560 bytes and 10L << 20 is 10485760; only the first is listed, so the
        // threshold lies between them.
        File big = CleanTestSupport.sized(new File(root, "Films/film.bin"), 60L << 20);
        File small = CleanTestSupport.sized(new File(root, "Films/clip.bin"), 10L << 20);
        final FileCleanLargeFileFragment large = scanLargeTab(Robolectric.buildActivity(FileCleanMainActivity.class).setup());
        ListView list = (ListView) large.getView().findViewById(R.id.myList);
        assertEquals(1, list.getAdapter().getCount());

        // the first clean asks; cancelled, nothing goes
        large.getView().findViewById(R.id.scan_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, and the file must remain.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(big.exists());
        // asked again, "do not ask again" ticked and confirmed
        large.getView().findViewById(R.id.scan_button).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ask.findViewById(R.id.CheckBox01)).setChecked(true);
        // Confirming with the box ticked is what should skip the question on later cleans.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the button's click is posted: the clean starts only on a later turn of the main looper
        CleanTestSupport.waitFor(() -> !big.exists() && !large.cleaning);
        assertFalse(big.exists());
        assertTrue(small.exists());
        // After a successful clean, the tip shows the success string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.File_CleanLarge_Success_Tip),
                ((TextView) large.getView().findViewById(R.id.viewTip)).getText().toString());

        // next time the clean starts at once
        File other = CleanTestSupport.sized(new File(root, "Films/other.bin"), 55L << 20);
        // Reset so the dialog read next comes from this clean, not the earlier one.
        ShadowAlertDialog.reset();
        final FileCleanLargeFileFragment next = scanLargeTab(Robolectric.buildActivity(FileCleanMainActivity.class).setup());
        next.getView().findViewById(R.id.scan_button).performClick();
        // A dialog is read back here, but it must lack the do-not-ask box, so it is not the
        // confirmation.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.CheckBox01));
        CleanTestSupport.waitFor(() -> !next.cleaning);
        // 55L << 20 is 57671680 bytes, also above the threshold, so other.bin is listed and
        // cleaned.
        assertFalse(other.exists());
    }

    @Test
    public void longPressShowsAttributesAndThePathOpensTheFolder() throws Exception {
        // 60000000 bytes is about 57.22 in 1024-based megabytes, yet 60.00 MB is expected below,
        // so the size is shown in 1000-byte units.
        File big = CleanTestSupport.sized(new File(root, "Films/film.bin"), 60000000L);
        ActivityController<FileCleanMainActivity> controller = Robolectric.buildActivity(FileCleanMainActivity.class).setup();
        FileCleanLargeFileFragment large = scanLargeTab(controller);
        ListView list = (ListView) large.getView().findViewById(R.id.myList);

        // The long-click listener returns true, meaning it handled the press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        AlertDialog attributes = ShadowAlertDialog.getLatestAlertDialog();
        TextView size = (TextView) attributes.findViewById(R.id.attribute_size);
        assertTrue(size.getText().toString(), size.getText().toString().contains("60.00 MB"));
        TextView path = (TextView) attributes.findViewById(R.id.attribute_path);
        assertTrue(path.getText().toString(), path.getText().toString().contains("film.bin"));
        path.performClick();

        // The folder request is read from the application's sent broadcasts, taking the last one.
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent open = sent.get(sent.size() - 1);
        assertEquals("update_enter_path", open.getAction());
        // The data is the file's parent folder as a file URI, not the file itself.
        assertEquals(Uri.fromFile(big.getParentFile()), open.getData());
        // Opening the folder also finishes the main screen.
        assertTrue(controller.get().isFinishing());
    }
}
