/*
 * Checks the search screen end to end against a media index filled in setUp, with four rows of
 * which three match "report". The helper search builds the screen from an ACTION_SEARCH intent and
 * polls until its list has an adapter. The helper tap finds a listed file by canonical path,
 * clicks it and returns the intent the screen then started. Each tap finishes the screen, so every
 * tap needs a fresh search.
 */
package com.lenovo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.FileBrowser.activities.MediaTablesProvider;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserSearchActivityTest {
    private File folder;
    private File text;
    private File picture;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.mountStorage(null);
        File root = Environment.getExternalStorageDirectory();
        folder = new File(root, "reports");
        folder.mkdirs();
        text = CoreTestSupport.write(new File(root, "report.txt"), "q3");
        picture = CoreTestSupport.write(new File(root, "DCIM/report.png"), "png");
        // notes.txt gets a row too, so the search has an indexed file it must leave out.
        File other = CoreTestSupport.write(new File(root, "notes.txt"), "x");
        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        // a device's storage paths start with /mnt or /storage; rows name this host's through /mnt/..
        for (File f : new File[] {folder, text, picture, other}) {
            media.add(new File("/mnt/.." + f.getPath()), MediaTablesProvider.NONE, f.length());
        }
    }

    private Activity search(String query) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        Activity activity = Robolectric.buildActivity(FileBrowserSearchActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The results come from background work, so this polls 600 times at 50 ms, at most 30 s;
        // on timeout it returns anyway and the caller's first use of the adapter fails.
        for (int i = 0; i < 600 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private Intent tap(Activity activity, File file) throws Exception {
        ListView list = activity.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows hold paths through /mnt/.., so raw strings never equal the test's files;
            // canonical paths resolve the ".." and make them comparable.
            if (new File(((FileItem) list.getAdapter().getItem(i)).getPath()).getCanonicalPath()
                    .equals(file.getCanonicalPath())) {
                // A click on a result hands off to another screen and finishes this one; the
                // assertion holds that rule before the started intent is read.
                list.performItemClick(null, i, i);
                assertTrue(activity.isFinishing());
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError(file + " not listed");
    }

    /** A search lists the matching MediaStore rows; a folder tapped opens in the browser. */
    @Test
    public void searchListsMatchesAndOpensFolderInBrowser() throws Exception {
        // Resolving ACTION_SEARCH within the app's package checks the manifest entry and its
        // searchable metadata, as the system search would find them.
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_SEARCH).setPackage("com.lenovo.FileBrowser.Pad"),
                PackageManager.GET_META_DATA).activityInfo;
        assertEquals(FileBrowserSearchActivity.class.getName(), entry.name);
        assertEquals(R.xml.searchable, entry.metaData.getInt("android.app.searchable"));
        Activity activity = search("report");
        // Three rows match "report": the folder, report.txt and DCIM/report.png; notes.txt does
        // not.
        assertEquals(3, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.search_result, "report", 3),
                ((android.widget.TextView) activity.findViewById(R.id.search_result)).getText().toString());
        Intent started = tap(activity, folder);
        assertEquals(FileBrowserMain.class.getName(), started.getComponent().getClassName());
        assertEquals(folder.getCanonicalPath(), new File(started.getStringExtra("select_path")).getCanonicalPath());
    }

    /** A picture opens in the app's viewer, another file by ACTION_VIEW with its type. */
    @Test
    public void filesOpenInViewerOrByView() throws Exception {
        // The first tap finishes its screen, so the second file is tapped on a new search.
        Intent viewer = tap(search("report"), picture);
        assertEquals("com.lenovo.imageview.ImageViewActivity", viewer.getComponent().getClassName());
        Intent view = tap(search("report"), text);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(text.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());
    }

    /** ACTION_VIEW of a folder opens it in the browser without showing the search screen. */
    @Test
    public void viewIntentOpensFolder() throws Exception {
        Activity activity = Robolectric.buildActivity(FileBrowserSearchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder))).setup().get();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The folder arrives as a file Uri, so select_path is compared with the plain path, not a
        // canonical one.
        assertEquals(folder.getPath(), started.getStringExtra("select_path"));
    }
}
