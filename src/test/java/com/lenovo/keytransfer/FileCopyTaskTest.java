/*
 * Runs the transfer copy task against a card folder that already holds a file of the same name. A
 * selected music item is placed in the shared ScanResult singleton before CoreTestSupport.run
 * executes the task and collects the messages it sent. The test expects the old file kept, the new
 * copy renamed, the source removed, "update_over" sent and the music list emptied.
 */
package com.lenovo.keytransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.lenovo.cleanmode.CleanTestSupport;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileCopyTaskTest {

    @Test
    public void aNameTakenOnTheCardGetsANewNameAndBothStay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File card = new File(context.getCacheDir(), "card");
        CleanTestSupport.freshProcess(card);
        File source = CoreTestSupport.write(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), "new song");
        File taken = CoreTestSupport.write(new File(card, "FileBrowser/Music/song.mp3"), "old");
        // ScanResult is a singleton shared across tests, so it is cleared before the one selected
        // music item is added.
        ScanResult.getInstance().clear();
        ScanItem item = new ScanItem(source.getPath());
        item.setName(source.getName());
        item.setSize(source.length());
        item.setSelected(true);
        ScanResult.getInstance().addItem(item, ScanConstants.ScanFileType.SCAN_FILE_MUSIC.ordinal());

        List<Bundle> messages = CoreTestSupport.run(new FileCopyTask());

        // 3 bytes is "old" and 8 bytes is "new song". The existing file must be untouched, and the
        // copy must go under the numbered name "song 1.mp3".
        assertEquals(3, taken.length());
        assertEquals(8, new File(card, "FileBrowser/Music/song 1.mp3").length());
        // The source is gone after the copy, so the task moves the file rather than leaving a
        // duplicate.
        assertFalse(source.exists());
        assertTrue(CoreTestSupport.sent(messages, "update_over"));
        assertTrue(ScanResult.getInstance().getItems(ScanConstants.ScanFileType.SCAN_FILE_MUSIC.ordinal()).isEmpty());
    }
}
