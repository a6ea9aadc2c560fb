/*
 * Lists a folder with ScanFolderTask and then re-sorts the same list in place with FileSortTask by
 * name, type and size. It also checks that scanning the storage root creates the default folders
 * and keeps them out of the listing. Each worker runs through CoreTestSupport.run, which returns
 * the bundles it sent.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderListingTest {

    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<String>();
        for (FileItem item : items) {
            names.add(item.getText());
        }
        return names;
    }

    @Test
    public void listsFolderAndSortsIt() throws Exception {
        CoreTestSupport.mountStorage(null);
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        CoreTestSupport.write(new File(dir, "b.txt"), "bb");
        CoreTestSupport.write(new File(dir, "A.txt"), "aaaa");
        CoreTestSupport.write(new File(dir, "c.doc"), "c");
        CoreTestSupport.write(new File(dir, ".hidden"), "h");
        new File(dir, "zeta").mkdirs();

        List<FileItem> items = new ArrayList<FileItem>();
        // Five entries on disk become four items: the .hidden file is not listed.
        ScanFolderTask scan = new ScanFolderTask(false, dir.listFiles());
        scan.setResultItems(items);
        List<Bundle> messages = CoreTestSupport.run(scan);
        assertTrue(CoreTestSupport.sent(messages, "update_listover"));
        assertEquals(4, items.size());

        FileSortTask byName = new FileSortTask(items);
        // After the name sort, b.txt sits at index 2, so update_over reports "2".
        byName.setSelectedName("b.txt");
        messages = CoreTestSupport.run(byName);
        // folders first, then names ignoring case
        assertEquals(List.of("zeta", "A.txt", "b.txt", "c.doc"), names(items));
        assertEquals("2", CoreTestSupport.value(messages, "update_over"));

        FileSortTask byType = new FileSortTask(items);
        // Only the sort key changes; the list already sorted by name is sorted again.
        byType.setSortType(FileComparator.SortType.fileCom_type);
        CoreTestSupport.run(byType);
        assertEquals(List.of("zeta", "c.doc", "A.txt", "b.txt"), names(items));

        FileSortTask bySize = new FileSortTask(items);
        // Sizes 4, 2 and 1 bytes come largest first, and the folder ends last.
        bySize.setSortType(FileComparator.SortType.fileCom_size);
        CoreTestSupport.run(bySize);
        assertEquals(List.of("A.txt", "b.txt", "c.doc", "zeta"), names(items));
    }

    @Test
    public void storageRootGetsDefaultFoldersHiddenFromList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoreTestSupport.mountStorage(null);
        File root = Environment.getExternalStorageDirectory();
        CoreTestSupport.write(new File(root, "song.mp3"), "s");
        // Initialised before the scan, which then creates Download and DCIM at the root and leaves
        // them out of the items; release runs in finally.
        AppState.DefaultFolderNames.init(context);
        try {
            List<FileItem> items = new ArrayList<FileItem>();
            ScanFolderTask scan = new ScanFolderTask(false, root.listFiles());
            scan.setResultItems(items);
            CoreTestSupport.run(scan);

            assertTrue(new File(root, "Download").isDirectory());
            assertTrue(new File(root, "DCIM").isDirectory());
            assertEquals(List.of("song.mp3"), names(items));
        } finally {
            AppState.DefaultFolderNames.release();
        }
    }
}
