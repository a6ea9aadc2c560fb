/*
 * Checks how the leftover scanner sorts storage folders against the remnant database and what it
 * records for cleaning. The main activity is built before the scanner so that database is in place
 * when the scanner reads it. Then classify is called once per folder, and the shared rubbish
 * holder's selected items are read back: they hold only the folders classified 1, with folders of
 * the same app merged into one entry.
 */
package com.lenovo.cleanmanager;

import static com.lenovo.cleanmanager.CleanTestSupport.*;
import static org.junit.Assert.*;

import com.lenovo.cleanmanager.junk.RubbishInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemnantScannerTest {

    @Test
    public void foldersOfUninstalledAppsAreLeftovers() throws Exception {
        File root = mountStorage();
        // Registers the app whose folder is expected to be kept (classified 2) further down.
        installPackage("com.example.reader", 2, 0);
        // the main screen puts the bundled remnant database in place
        CleanMainActivity activity = Robolectric.buildActivity(CleanMainActivity.class).setup().get();
        // Each write makes a 10-byte file, and its parent folder is what gets classified; saves
        // sits inside demogame to give a nested folder of the same app.
        File trip = write(new File(root, "tripmaps/tiles.dat"), 10).getParentFile();
        File game = write(new File(root, "demogame/level.dat"), 10).getParentFile();
        File saves = write(new File(root, "demogame/saves/s1"), 10).getParentFile();
        File reader = write(new File(root, "SampleReader/book.txt"), 10).getParentFile();
        File backup = write(new File(root, "notepad_backup/song.mp3"), 10).getParentFile();
        File other = write(new File(root, "other/x.dat"), 10).getParentFile();

        RemnantScanner scanner = new RemnantScanner(activity, root);

        // Codes as asserted here: 0 means no database entry, 1 a leftover offered for cleaning, 2
        // a match that is kept.
        assertEquals(0, scanner.classify(root));
        assertEquals(1, scanner.classify(trip));
        assertEquals(1, scanner.classify(game));
        assertEquals(1, scanner.classify(saves));
        assertEquals(2, scanner.classify(reader));   // its app is installed
        assertEquals(2, scanner.classify(backup));   // holds user data
        assertEquals(0, scanner.classify(other));    // not in the database

        // Only folders classified 1 reach the holder, in the order they were classified: trip
        // first, then game and saves merged.
        List<CleanItem2> found = RubbishInfoManager.getInstance().getSelectedItems();
        assertEquals(2, found.size());
        assertEquals("Trip Maps", found.get(0).getLabel());
        assertEquals(Arrays.asList(trip.getPath()), found.get(0).getPaths());
        // two folders of one app make one entry
        assertEquals("Demo Game", found.get(1).getLabel());
        assertEquals(Arrays.asList(game.getPath(), saves.getPath()), found.get(1).getPaths());
        // The merged entry's install path joins the root-relative folder paths with commas, in
        // classification order.
        assertEquals("demogame,demogame/saves", found.get(1).getInstallPath());
    }
}
