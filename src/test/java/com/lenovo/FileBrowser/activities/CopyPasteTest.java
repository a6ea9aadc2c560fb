/*
 * Drives the wide-screen browser through copy, cut, paste and cancel on a small tree under the
 * test root, and checks both the files on disk and what the list and toasts show. start writes the
 * fixture files, opens src, enters multi-select and taps the given names. Each test then picks
 * copy or cut, and pasteInto walks into the target folders and presses paste. The src and dst
 * fields are set in start and read by the assertions, so every test calls start first; finish
 * calls stop after each test.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The qualifiers give Robolectric a 1280x800dp landscape configuration, so resources are resolved
 * for that screen size and orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CopyPasteTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /**
     * Both stay null until start assigns them.
     */
    private File src, dst;

    /**
     * Writes src/a.txt, src/Album/x.txt, src/move.txt and dst/a.txt holding "old". The last one is
     * the name clash the copy test relies on.
     */
    private FileBrowserMain start(String... names) throws Exception {
        src = new File(root(), "src");
        dst = new File(root(), "dst");
        CoreTestSupport.write(new File(src, "a.txt"), "alpha");
        CoreTestSupport.write(new File(src, "Album/x.txt"), "x");
        CoreTestSupport.write(new File(src, "move.txt"), "m");
        CoreTestSupport.write(new File(dst, "a.txt"), "old");
        FileBrowserMain activity = BrowserTestSupport.start().get();
        tap(list(activity), "src");
        // a.txt showing up marks that the src listing has loaded, so the taps below land on real
        // rows.
        waitFor(() -> names(list(activity)).contains("a.txt"));
        click(activity, R.id.optionpanel_mulsel);
        for (String name : names) {
            tap(list(activity), name);
        }
        // The copy button being shown marks that the selection registered.
        waitFor(() -> activity.findViewById(R.id.optionmenu_copy).isShown());
        return activity;
    }

    /**
     * Taps each folder in turn and waits until its own name leaves the list, which marks that the
     * listing has moved inside it. For example, from the root, "dst" disappears once dst's
     * contents are shown.
     */
    private void pasteInto(FileBrowserMain activity, String... folders) throws Exception {
        for (String folder : folders) {
            waitFor(() -> names(list(activity)).contains(folder));
            tap(list(activity), folder);
            waitFor(() -> !names(list(activity)).contains(folder));
        }
        click(activity, R.id.multi_paste_button_sel);
        // The paste bar going GONE marks that the paste has ended, so the assertions see finished
        // files.
        waitFor(() -> activity.findViewById(R.id.multi_pastebutton_root).getVisibility() == View.GONE);
    }

    /** Job 5: copy then paste in another folder; a clashing name gets a new name and a toast. */
    @Test
    public void copyPasteKeepsSourcesAndRenamesClash() throws Exception {
        FileBrowserMain activity = start("a.txt", "Album");
        click(activity, R.id.optionmenu_copy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multi_pastebutton_root).getVisibility());
        // Back leaves src so that dst is in the list that pasteInto waits for.
        click(activity, R.id.optionpanel_back);
        pasteInto(activity, "dst");

        assertEquals("old", read(new File(dst, "a.txt")));
        // On the clash the existing "old" file is kept and the copy is written under the name "a
        // 1.txt".
        assertEquals("alpha", read(new File(dst, "a 1.txt")));
        assertEquals("x", read(new File(dst, "Album/x.txt")));
        assertTrue(new File(src, "a.txt").exists());
        assertEquals("An item with that name exists; the copy was renamed", ShadowToast.getTextOfLatestToast());
        waitFor(() -> names(list(activity)).contains("a 1.txt"));
    }

    /** Cut then paste moves the file: it leaves its folder. The categories are off until the paste ends. */
    @Test
    public void cutPasteMovesFile() throws Exception {
        FileBrowserMain activity = start("move.txt");
        click(activity, R.id.optionmenu_cut);
        // while a target is chosen the categories are off; the storage entries stay on
        assertFalse(activity.findViewById(R.id.dirlist_doc).isEnabled());
        assertTrue(activity.findViewById(R.id.dirlist_native).isEnabled());
        click(activity, R.id.optionpanel_back);
        pasteInto(activity, "dst");
        assertEquals("m", read(new File(dst, "move.txt")));
        assertFalse(new File(src, "move.txt").exists());
        waitFor(() -> names(list(activity)).contains("move.txt"));
        assertTrue(activity.findViewById(R.id.dirlist_doc).isEnabled());
    }

    /** Pasting a folder into itself is refused with its message. */
    @Test
    public void pasteFolderIntoItselfIsRefused() throws Exception {
        FileBrowserMain activity = start("Album");
        click(activity, R.id.optionmenu_copy);
        // There is no back first: Album is tapped from inside src, so the target is the copied
        // folder itself.
        pasteInto(activity, "Album");
        assertEquals("A folder cannot be pasted into itself", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(src, "Album/Album").exists());
    }

    /** Cancel on the paste bar drops the clipboard: nothing is pasted. */
    @Test
    public void cancelPasteLeavesTargetAlone() throws Exception {
        FileBrowserMain activity = start("move.txt");
        click(activity, R.id.optionmenu_copy);
        // Cancel is pressed before any target is chosen.
        click(activity, R.id.multi_paste_button_cancel);
        assertEquals(View.GONE, activity.findViewById(R.id.multi_pastebutton_root).getVisibility());
        click(activity, R.id.optionpanel_back);
        waitFor(() -> names(list(activity)).contains("dst"));
        tap(list(activity), "dst");
        waitFor(() -> names(list(activity)).contains("a.txt"));
        // The bar is still gone inside dst, which shows the clipboard was dropped and not just
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.multi_pastebutton_root).getVisibility());
        assertFalse(new File(dst, "move.txt").exists());
    }

    /**
     * Reads the whole file and decodes it as UTF-8 for comparison with the written text.
     */
    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
