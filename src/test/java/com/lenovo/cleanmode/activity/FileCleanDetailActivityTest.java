/*
 * Runs a scan from the crash tab of the clean-mode main screen, opens the detail screen for the
 * installer group, cleans both installers there, and checks that the emptied count comes back to
 * the tab. The detail screen is built from the exact intent the main screen started for a result.
 * Its result intent is then fed back through receiveResult, so the round trip between the two
 * screens is exercised without a real activity stack.
 */
package com.lenovo.cleanmode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.CleanTestSupport;
import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.cleanmode.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileCleanDetailActivityTest {

    @Test
    public void detailCleansOneGroupAndTheCountGoesBackToTheCrashTab() throws Exception {
        CleanTestSupport.freshProcess(null);
        File root = Environment.getExternalStorageDirectory();
        // Two copies of the app's own package, both indexed, make the installer group count 2.
        File apk1 = CleanTestSupport.ownPackage(new File(root, "old.apk"));
        File apk2 = CleanTestSupport.ownPackage(new File(root, "copy.apk"));
        com.lenovo.FileBrowser.activities.MediaTablesProvider media = CleanTestSupport.mediaIndex();
        media.add(apk1, 0, apk1.length());
        media.add(apk2, 0, apk2.length());
        ActivityController<FileCleanMainActivity> main = Robolectric.buildActivity(FileCleanMainActivity.class).setup();
        FileCleanCrashFragment crash = (FileCleanCrashFragment) FileCleanMainActivityTest.page(main, 0);
        crash.getView().findViewById(R.id.scan_button).performClick();
        // The scan state is a static field, polled while the main looper runs.
        CleanTestSupport.waitFor(() -> FileCleaner.currentState == FileCleaner.CleanState.CLEAN_STATE_SCAN_END);
        ListView rows = (ListView) crash.getView().findViewById(R.id.myList);
        // Rows of the crash list follow the scan type ordinals, so the installer row sits at the
        // app type's position.
        int apkRow = FileCleaner.ScanType.SCAN_FILE_APP.ordinal();
        assertEquals(2, ((FileItem) rows.getAdapter().getItem(apkRow)).getFileNum());

        // The listener is called directly with a null view; position and id are both the row
        // index.
        rows.getOnItemClickListener().onItemClick(rows, null, apkRow, apkRow);
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // The detail screen learns which group to show from the cleandetail_type extra.
        assertEquals(apkRow, request.intent.getIntExtra("cleandetail_type", -1));
        ActivityController<FileCleanDetailActivity> detail =
                Robolectric.buildActivity(FileCleanDetailActivity.class, request.intent).setup();
        Activity screen = detail.get();
        ListView items = (ListView) screen.findViewById(R.id.myList);
        Button clean = (Button) screen.findViewById(R.id.scan_button);
        assertEquals(2, items.getAdapter().getCount());
        // select-all toggles everything off, then on again
        screen.findViewById(R.id.selAllImage).performClick();
        assertFalse(clean.isEnabled());
        screen.findViewById(R.id.selAllImage).performClick();
        // The button label ends with the selected count in parentheses, here (2) for both
        // installers.
        assertTrue(clean.getText().toString(), clean.getText().toString().endsWith("(2)"));
        clean.performClick();
        // The wait covers both deletions and the button turning disabled once nothing is left.
        CleanTestSupport.waitFor(() -> !apk1.exists() && !apk2.exists() && !clean.isEnabled());
        assertEquals(0, items.getAdapter().getCount());

        // Back is what sets the result, after which the screen finishes with RESULT_OK.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Once the result is delivered, the row shows no files and is no longer selected.
        FileItem row = (FileItem) rows.getAdapter().getItem(apkRow);
        assertEquals(0, row.getFileNum());
        assertFalse(row.isSelected());
    }
}
