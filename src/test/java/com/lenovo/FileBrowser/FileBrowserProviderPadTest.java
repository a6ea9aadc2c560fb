/*
 * Queries the category provider through the application's ContentResolver on a freshly mounted
 * primary storage. Before each test, both of the provider's static caches are cleared by
 * reflection, so the first query has to build them again. A query with no selection returns every
 * category row as an int column, a name and a path. A selection holding a category name returns
 * that single row, and an unknown name returns null.
 */
package com.lenovo.FileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;

import com.lenovo.common.util.CoreTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserProviderPadTest {
    private ContentResolver resolver;
    private File root;

    @Before
    public void setUp() {
        // Null means no removable card is mounted, so only the primary storage exists.
        CoreTestSupport.mountStorage(null);
        root = Environment.getExternalStorageDirectory();
        // a fresh process: nothing has filled the provider's statics yet
        ReflectionHelpers.setStaticField(FileBrowserProviderPad.class, "categoryPaths", null);
        ReflectionHelpers.setStaticField(FileBrowserProviderPad.class, "categories", null);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The first query lists the ten category folders and creates the missing ones. */
    @Test
    public void firstQueryListsAndCreatesCategoryFolders() {
        Cursor c = resolver.query(FileBrowserProviderPad.AUTHORITY_URI, null, null, null, null);
        // Ten rows, one per category folder, and each folder sits directly under the storage root.
        assertEquals(10, c.getCount());
        while (c.moveToNext()) {
            File dir = new File(c.getString(c.getColumnIndex("path")));
            assertEquals(root, dir.getParentFile());
            // isDirectory shows that the query itself made any folder that was missing, because
            // setUp creates none of them.
            assertTrue(dir + " made", dir.isDirectory());
        }
        c.close();
    }

    /** Every name the list gives is found by name, with its own row. */
    @Test
    public void queryByNameReturnsItsRow() {
        Cursor all = resolver.query(FileBrowserProviderPad.AUTHORITY_URI, null, null, null, null);
        while (all.moveToNext()) {
            // The name from column 1 is passed as the selection. The row that comes back must
            // match the listed row's int column and path.
            Cursor one = resolver.query(FileBrowserProviderPad.AUTHORITY_URI, null, all.getString(1), null, null);
            assertEquals(all.getString(1), 1, one.getCount());
            one.moveToFirst();
            assertEquals(all.getInt(0), one.getInt(0));
            assertEquals(all.getString(2), one.getString(2));
            one.close();
        }
        all.close();
        // The name MyOthers resolves to a folder called Others under the root, so a row's name and
        // its folder name can differ.
        Cursor others = resolver.query(FileBrowserProviderPad.AUTHORITY_URI, null, "MyOthers", null, null);
        others.moveToFirst();
        assertEquals(new File(root, "Others").getPath(), others.getString(2));
        others.close();
    }

    @Test
    public void unknownNameGivesNoCursor() {
        // An unmatched name gives null rather than an empty cursor, so callers have to check for
        // null.
        assertNull(resolver.query(FileBrowserProviderPad.AUTHORITY_URI, null, "MyNothing", null, null));
    }
}
