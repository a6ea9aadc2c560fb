/*
 * Checks that pressing Back while a transfer is still copying asks first, and closes the progress
 * screen only when the stop is confirmed, leaving the source file in place. A named pipe with no
 * writer keeps the copy from finishing. The finally block opens that pipe for writing so that the
 * blocked read can end.
 */
package com.lenovo.keytransfer.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;

import com.lenovo.cleanmode.CleanTestSupport;
import com.lenovo.keytransfer.ScanConstants;
import com.lenovo.keytransfer.ScanItem;
import com.lenovo.keytransfer.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilekeytransferProgressActivityTest {

    @Test
    public void backDuringTheTransferAsksAndLeavesOnlyOnStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CleanTestSupport.freshProcess(new File(context.getCacheDir(), "card"));
        // a pipe with no writer yet: the copy waits on it, so the transfer is still running
        File pipe = new File(Environment.getExternalStorageDirectory(), "Download/stream.bin");
        pipe.getParentFile().mkdirs();
        // mkfifo needs a Unix host that has the tool, and exit status 0 means the pipe was made.
        // Reading a FIFO blocks until a writer opens it, which keeps the transfer running for the
        // whole test.
        assertTrue(new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor() == 0);
        // The singleton is cleared first, so this one selected item, filed under SCAN_FILE_OTHER,
        // is the only selection set up. The activity is then built without an intent.
        ScanResult.getInstance().clear();
        ScanItem item = new ScanItem(pipe.getPath());
        item.setName(pipe.getName());
        item.setSize(2000000);
        item.setSelected(true);
        ScanResult.getInstance().addItem(item, ScanConstants.ScanFileType.SCAN_FILE_OTHER.ordinal());

        ActivityController<FilekeytransferProgressActivity> controller =
                Robolectric.buildActivity(FilekeytransferProgressActivity.class).setup();
        Activity screen = controller.get();
        try {
            // Back is sent as a down event followed by an up event, the way a real key press
            // arrives.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            ShadowLooper.idleMainLooper();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ask.isShowing());
            // Showing the dialog alone must not end the screen.
            assertFalse(screen.isFinishing());

            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
            controller.pause().stop().destroy();
        } finally {
            // Opening and then closing a writer gives any read blocked on the pipe an end of file.
            new FileOutputStream(pipe).close();
        }
        // stopped: the source stays where it was
        assertTrue(pipe.exists());
    }
}
