/*
 * Runs FileDeleter on a nested folder and a single file in one batch. It checks that both are
 * gone, a sibling file survives, and update_over is sent.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDeleterTest {

    @Test
    public void deletesFolderAndFile() throws Exception {
        CoreTestSupport.mountStorage(null);
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "old");
        CoreTestSupport.write(new File(folder, "x/y.txt"), "y");
        File file = CoreTestSupport.write(new File(root, "note.txt"), "n");
        File kept = CoreTestSupport.write(new File(root, "keep.txt"), "k");

        FileDeleter deleter = new FileDeleter();
        // The folder item carries no child list; the nested x/y.txt must go with it.
        deleter.setItems(Arrays.asList(CoreTestSupport.item(folder), CoreTestSupport.item(file)));
        List<Bundle> messages = CoreTestSupport.run(deleter);

        assertFalse(folder.exists());
        assertFalse(file.exists());
        assertTrue(kept.exists());
        assertTrue(CoreTestSupport.sent(messages, "update_over"));
    }
}
