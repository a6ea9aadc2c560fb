/*
 * Tests start FileBrowserActivity with the intents other apps send (ADD_FILE, DOWNLOAD_LOCATION,
 * ENTER_SPECIFICPATH and ACTION_VIEW of a zip) and check where it opens and what result it
 * returns. setUp mounts storage and writes docs/report.txt and top.txt under root(). launch()
 * builds, sets up and shows each activity through a Robolectric controller and records it in
 * started; tearDown then pauses, stops and destroys every recorded controller and resets the two
 * AppState flags. start() waits until a row name appears, and startAt() waits until the current
 * path matches a folder.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.list;
import static com.lenovo.FileBrowser.activities.BrowserTestSupport.names;
import static com.lenovo.FileBrowser.activities.BrowserTestSupport.root;
import static com.lenovo.FileBrowser.activities.BrowserTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The browser started by other apps: file and folder pickers, a given folder, "open with". */
@RunWith(RobolectricTestRunner.class)
public class PickerIntentsTest {
    private File docs;
    private File doc;
    /**
     * Every controller launched during one test, so that tearDown can close all of them, including
     * a second launch within the same test.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before any file is written under root().
        CoreTestSupport.mountStorage(null);
        docs = new File(root(), "docs");
        doc = CoreTestSupport.write(new File(docs, "report.txt"), "q3");
        CoreTestSupport.write(new File(root(), "top.txt"), "t");
    }

    @After
    public void tearDown() {
        // the browser's holders are process-wide: release them for the tests after this one
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // isCutting and isZipping are static fields, so a test that left them set would change how
        // the next test's browser behaves.
        AppState.isCutting = false;
        AppState.isZipping = false;
    }

    private FileBrowserActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window, so the view rectangles in downloadLocationReturnsFolder can be measured.
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class,
                intent).setup().visible();
        started.add(controller);
        return controller.get();
    }

    private FileBrowserActivity start(Intent intent, String shown) throws Exception {
        FileBrowserActivity activity = launch(intent);
        waitFor(() -> names(list(activity)).contains(shown));
        return activity;
    }

    private FileBrowserActivity startAt(Intent intent, File dir) throws Exception {
        FileBrowserActivity activity = launch(intent);
        // Both sides are compared as canonical paths, so two spellings of the same folder still
        // match.
        waitFor(() -> dir.getCanonicalPath().equals(currentDir(activity)));
        return activity;
    }

    private static String currentDir(FileBrowserActivity activity) throws Exception {
        String path = BrowserTestSupport.detail(activity).getCurrentPath();
        // Null while no path is set, which never equals the target, so waitFor keeps polling.
        return path == null ? null : new File(path).getCanonicalPath();
    }

    /** Taps the row; the picker then ends the process, which the test stops at. */
    private static void tapExpectingExit(Activity activity, String name) throws Exception {
        // Installs a manager whose checkExit throws, turning the picker's System.exit into a
        // SecurityException caught below. Its empty checkPermission lets every other check pass,
        // and finally restores the previous manager.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            BrowserTestSupport.tap(list((FileBrowserMain) activity), name);
            // Reached only if the tap returned normally. fail throws an AssertionError, which the
            // SecurityException catch does not swallow.
            fail("the picker did not end");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** Job 1: ADD_FILE; the file tapped comes back as a file:// Uri. */
    @Test
    public void addFileReturnsTappedFile() throws Exception {
        // The picker opens at root(), where docs is listed, and the test then navigates into docs.
        FileBrowserActivity activity = start(new Intent("com.lenovo.filebrowser.ADD_FILE"), "docs");
        BrowserTestSupport.tap(list(activity), "docs");
        waitFor(() -> names(list(activity)).contains("report.txt"));
        tapExpectingExit(activity, "report.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(doc), shadowOf(activity).getResultIntent().getData());
    }

    /** Job 2: DOWNLOAD_LOCATION opens at the given folder; confirm returns it. */
    @Test
    public void downloadLocationReturnsFolder() throws Exception {
        FileBrowserActivity activity = startAt(new Intent("com.lenovo.filebrowser.DOWNLOAD_LOCATION")
                .putExtra("download path", docs.getPath()), docs);
        // the floating Tools button leaves the bar's Cancel free
        Rect cancel = new Rect();
        Rect tools = new Rect();
        // getGlobalVisibleRect returns true only when some part of the view is on screen, so both
        // buttons must be visible before their rectangles are compared.
        assertTrue(activity.findViewById(R.id.multi_sure_button_cancel).getGlobalVisibleRect(cancel));
        assertTrue(activity.findViewById(R.id.toolbar_icon_open).getGlobalVisibleRect(tools));
        assertFalse(Rect.intersects(cancel, tools));
        // The confirm button returns the folder under the same "download path" extra key it was
        // given, and leaves isZipping false.
        BrowserTestSupport.click(activity, R.id.multi_sure_button_sel);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(docs.getPath(), shadowOf(activity).getResultIntent().getStringExtra("download path"));
        assertFalse(AppState.isZipping);
    }

    /** Job 3: ENTER_SPECIFICPATH with a file opens its folder; a missing path opens the usual start. */
    @Test
    public void enterSpecificPathOpensFolderOfFile() throws Exception {
        // The path names a file, so the browser is expected to open the file's parent, docs.
        startAt(new Intent("com.lenovo.filebrowser.ENTER_SPECIFICPATH").putExtra("file_path", doc.getPath()), docs);

        // A path that does not exist falls back to the usual start listing, which shows docs, and
        // the activity stays open.
        FileBrowserActivity missing = start(new Intent("com.lenovo.filebrowser.ENTER_SPECIFICPATH")
                .putExtra("file_path", new File(root(), "gone/none.txt").getPath()), "docs");
        assertFalse(missing.isFinishing());
    }

    /**
     * Job 3: "open with" (ACTION_VIEW from another app) of a zip, by file:// or content:// Uri,
     * opens it in the browser, which lists the archive in place.
     */
    @Test
    public void viewIntentOpensArchive() throws Exception {
        File zip = new File(docs, "pack.zip");
        // Builds a one-entry archive whose inner.txt holds the single byte 'x'.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("inner.txt"));
        out.write('x');
        out.close();
        Intent byFile = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
        // The package manager must resolve this view intent to FileBrowserActivity, so the
        // browser's intent filter covers zip files.
        assertEquals(FileBrowserActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(byFile, 0).activityInfo.name);
        start(byFile, "inner.txt");

        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        media.add(new File("/mnt/.." + zip.getPath()), MediaTablesProvider.NONE, zip.length());
        start(new Intent(byFile).setDataAndType(Uri.parse("content://media/external/file/1"), "application/zip"),
                "inner.txt");
    }
}
