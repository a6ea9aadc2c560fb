/*
 * Robolectric tests drive the browser's main activity, on a landscape tablet-sized screen, through
 * sharing, bookmarks and history, properties, zip and unzip, and sorting by size. Each test first
 * calls open(), which writes an ops folder and lists it; it then calls select() to pick rows in
 * multi-select mode, and clicks an option-menu item. Helpers such as tap, click and waitFor come
 * from BrowserTestSupport, and waitFor polls until its condition holds. finish() calls the shared
 * stop() after every test.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OperationsTest {

    /**
     * The ops folder, set by open(); tests build expected paths and Uris from it, so it is only
     * meaningful after open() has run.
     */
    private File dir;

    @After
    public void finish() throws Exception {
        stop();
    }

    private FileBrowserMain open() throws Exception {
        // Sizes are chosen for the assertions: small.txt is 1 byte, big.txt is 20 bytes and
        // Sub/inner.txt is 7 bytes, so a size sort puts big before small and Sub's summed size
        // shows a 7.
        dir = new File(root(), "ops");
        CoreTestSupport.write(new File(dir, "small.txt"), "s");
        CoreTestSupport.write(new File(dir, "big.txt"), "bbbbbbbbbbbbbbbbbbbb");
        CoreTestSupport.write(new File(dir, "Sub/inner.txt"), "1234567");
        FileBrowserMain activity = start().get();
        tap(list(activity), "ops");
        // Rows are acted on only once the ops listing actually shows small.txt.
        waitFor(() -> names(list(activity)).contains("small.txt"));
        return activity;
    }

    private void select(FileBrowserMain activity, String... names) throws Exception {
        // Multi-select is switched on before any row is tapped; once the delete item is shown, the
        // selection menu is up and its items can be clicked.
        click(activity, R.id.optionpanel_mulsel);
        for (String name : names) {
            tap(list(activity), name);
        }
        waitFor(() -> activity.findViewById(R.id.optionmenu_delete).isShown());
    }

    private static AlertDialog shownDialog() throws Exception {
        // Polls until a dialog exists and is showing; the cast lets callers use getButton and
        // getListView.
        waitFor(() -> dialog() != null && dialog().isShowing());
        return (AlertDialog) dialog();
    }

    /** Job 7: one file goes out as ACTION_SEND, several as ACTION_SEND_MULTIPLE, with their Uris. */
    @Test
    public void shareOneAndSeveral() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "small.txt");
        click(activity, R.id.optionmenu_common_send);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent one = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("text/plain", one.getType());
        assertEquals(Uri.fromFile(new File(dir, "small.txt")), one.getParcelableExtra(Intent.EXTRA_STREAM));

        // Three rows are picked, one of them the folder Sub, yet only two Uris are expected: the
        // folder is not sent as a stream.
        select(activity, "small.txt", "big.txt", "Sub");
        click(activity, R.id.optionmenu_common_send);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent several = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.contains(Uri.fromFile(new File(dir, "big.txt"))));
    }

    /** Job 8: a bookmark is counted in the left pane, listed in the bookmark view and opens its folder; opening a file records its folder in history. */
    @Test
    public void bookmarkAndHistory() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "Sub");
        click(activity, R.id.optionmenu_common_bookmark);
        // The bookmark count beside the left-pane entry reads "(1)" once Sub is bookmarked.
        waitFor(() -> "(1)".equals(text(activity, R.id.dirlistitem_text_bookmarknum)));
        click(activity, R.id.dirlist_bookmark);
        waitFor(() -> names(list(activity)).equals(List.of("Sub")));
        tap(list(activity), "Sub");
        waitFor(() -> names(list(activity)).equals(List.of("inner.txt")));

        // Back in the native listing, opening the file small.txt records its folder ops, so
        // history then lists exactly ops with a count of "(1)".
        click(activity, R.id.dirlist_native);
        waitFor(() -> names(list(activity)).contains("ops"));
        tap(list(activity), "ops");
        waitFor(() -> names(list(activity)).contains("small.txt"));
        tap(list(activity), "small.txt");
        click(activity, R.id.dirlist_history);
        waitFor(() -> names(list(activity)).equals(List.of("ops")));
        assertEquals("(1)", text(activity, R.id.dirlistitem_text_historynum));
    }

    /** Job 9: properties give type, size (a folder's summed), time and path. */
    @Test
    public void propertiesOfAFolder() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "Sub");
        click(activity, R.id.optionmenu_common_attr);
        AlertDialog attr = shownDialog();
        assertEquals("Folder", ((TextView) attr.findViewById(R.id.attribute_type)).getText().toString());
        // The size is polled because a folder's size is summed from its contents: Sub holds only
        // the 7-byte inner.txt.
        waitFor(() -> ((TextView) attr.findViewById(R.id.attribute_size)).getText().toString().contains("7"));
        assertTrue(((TextView) attr.findViewById(R.id.attribute_path)).getText().toString().contains("ops"));
        assertTrue(((TextView) attr.findViewById(R.id.attribute_time)).getText().toString().startsWith("Modified:"));
    }

    /** Job 10: the selection is compressed to <name>.zip, which extracts into <name>. */
    @Test
    public void compressThenExtract() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "small.txt", "Sub");
        click(activity, R.id.optionmenu_common_zip);
        // With a selection that is not a zip, the zip item asks for a name; entering "bundle"
        // yields bundle.zip in ops.
        AlertDialog ask = shownDialog();
        ((EditText) ask.findViewById(R.id.EditText_PROM)).setText("bundle");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(list(activity)).contains("bundle.zip"));
        try (ZipFile zip = new ZipFile(new File(dir, "bundle.zip"))) {
            assertTrue(zip.getEntry("small.txt") != null);
            // The folder entry keeps its prefix, so Sub's file is stored as Sub/inner.txt.
            assertTrue(zip.getEntry("Sub/inner.txt") != null);
        }

        // The same zip item, used on a selected .zip file, extracts it into a folder named after
        // the archive instead of compressing it.
        select(activity, "bundle.zip");
        click(activity, R.id.optionmenu_common_zip);
        waitFor(() -> new File(dir, "bundle/Sub/inner.txt").exists());
        // the list then shows the folder extracted into
        waitFor(() -> names(list(activity)).equals(List.of("Sub", "small.txt")));
        // The path button dirbtn3 reads "bundle", the folder now open.
        assertEquals("bundle", text(activity, R.id.dirbtn3));
    }

    /** Job 11: sort by size puts the larger file first, the folder (no size of its own) last. */
    @Test
    public void sortBySize() throws Exception {
        FileBrowserMain activity = open();
        click(activity, R.id.optionpanel_sort);
        AlertDialog sort = shownDialog();
        // Position 1 of the sort dialog is taken as the size order. The expected result is big.txt
        // (20 bytes), then small.txt (1 byte), with the folder Sub last.
        sort.getListView().performItemClick(null, 1, 1);
        waitFor(() -> names(list(activity)).equals(List.of("big.txt", "small.txt", "Sub")));
    }
}
