/*
 * Tests pasting a folder or file onto mounted primary storage with FileCopier. Each test starts
 * with src/Album holding a.txt and sub/b.txt, plus an empty dst folder. The paste helper hands the
 * copier the whole Album folder as one item and returns the messages it sent. The cases cover
 * copy, move, a failed move, a name clash, a folder pasted into its own subfolder, and a full
 * disk.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileCopierTest {
    private File folder;
    private File dest;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.mountStorage(null);
        File root = Environment.getExternalStorageDirectory();
        folder = new File(root, "src/Album");
        CoreTestSupport.write(new File(folder, "a.txt"), "alpha");
        CoreTestSupport.write(new File(folder, "sub/b.txt"), "beta");
        dest = new File(root, "dst");
        dest.mkdirs();
    }

    /**
     * cut chooses move instead of copy; target is the folder that receives Album.
     */
    private List<Bundle> paste(boolean cut, File target) throws Exception {
        FileCopier copier = new FileCopier(cut);
        copier.setItems(Arrays.asList(CoreTestSupport.item(folder)));
        copier.setDestFolder(target.getPath());
        return CoreTestSupport.run(copier);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void copiesFolderWithFilesAndReportsOver() throws Exception {
        List<Bundle> messages = paste(false, dest);

        assertEquals("alpha", read(new File(dest, "Album/a.txt")));
        assertEquals("beta", read(new File(dest, "Album/sub/b.txt")));
        assertTrue(new File(folder, "a.txt").exists());
        assertEquals("-1", CoreTestSupport.value(messages, "update_over"));
    }

    @Test
    public void cutPasteMovesFolder() throws Exception {
        List<Bundle> messages = paste(true, dest);

        assertEquals("beta", read(new File(dest, "Album/sub/b.txt")));
        assertFalse(folder.exists());
        assertTrue(CoreTestSupport.sent(messages, "update_over"));
    }

    @Test
    public void cutWhoseCopyFailsKeepsSource() throws Exception {
        File file = new File(folder, "a.txt");
        File missing = new File(dest, "gone");
        // The destination folder does not exist, so the copy step fails and the move must not
        // remove the source.
        FileCopier copier = new FileCopier(true);
        copier.setItems(Arrays.asList(CoreTestSupport.item(file)));
        copier.setDestFolder(missing.getPath());
        CoreTestSupport.run(copier);

        assertFalse(new File(missing, "a.txt").exists());
        assertTrue(file.exists());
        assertEquals("alpha", read(file));
    }

    @Test
    public void nameClashPastesUnderNewNameAndWarns() throws Exception {
        // The first paste creates dst/Album, so the second has to land under "Album 1" and send
        // copy_alert.
        paste(false, dest);
        List<Bundle> messages = paste(false, dest);

        assertEquals("alpha", read(new File(dest, "Album 1/a.txt")));
        assertEquals("beta", read(new File(dest, "Album 1/sub/b.txt")));
        assertTrue(CoreTestSupport.sent(messages, "copy_alert"));
    }

    @Test
    public void folderIntoItselfIsRefused() throws Exception {
        // The target lies inside the folder being copied.
        List<Bundle> messages = paste(false, new File(folder, "sub"));

        assertTrue(CoreTestSupport.sent(messages, "copy_error_subdir"));
        assertFalse(new File(folder, "sub/Album").exists());
    }

    @Test
    public void noFreeSpaceIsReported() throws Exception {
        // Zero free and zero available blocks on the root that holds dst, so nothing of Album may
        // appear.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 0, 0);
        List<Bundle> messages = paste(false, dest);

        assertTrue(CoreTestSupport.sent(messages, "no_enoughmemory"));
        assertFalse(new File(dest, "Album").exists());
    }
}
