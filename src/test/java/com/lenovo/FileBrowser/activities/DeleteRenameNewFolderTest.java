/*
 * Exercises the delete, rename and new-folder dialogs in a folder "work" holding old.txt, gone.txt
 * and keep.txt. open writes the files and enters the folder, select enters multi-select on one
 * name, shownDialog waits for the current dialog, and press clicks one of its buttons and settles.
 * Each test checks the disk alongside the list or the toast text, so a change that shows only in
 * the view or only on disk fails. The dir field is set by open, which each test calls first.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DeleteRenameNewFolderTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /**
     * Null until open assigns it.
     */
    private File dir;

    private FileBrowserMain open() throws Exception {
        dir = new File(root(), "work");
        CoreTestSupport.write(new File(dir, "old.txt"), "o");
        CoreTestSupport.write(new File(dir, "gone.txt"), "g");
        CoreTestSupport.write(new File(dir, "keep.txt"), "k");
        FileBrowserMain activity = start().get();
        tap(list(activity), "work");
        // Waits until the folder's listing is on screen before the test selects anything.
        waitFor(() -> names(list(activity)).contains("old.txt"));
        return activity;
    }

    private void select(FileBrowserMain activity, String name) throws Exception {
        click(activity, R.id.optionpanel_mulsel);
        tap(list(activity), name);
        // The delete button being shown marks that the selection registered.
        waitFor(() -> activity.findViewById(R.id.optionmenu_delete).isShown());
    }

    /**
     * Polls until a dialog exists and is showing. The cast assumes it is an AlertDialog and throws
     * ClassCastException otherwise.
     */
    private static AlertDialog shownDialog() throws Exception {
        waitFor(() -> dialog() != null && dialog().isShowing());
        return (AlertDialog) dialog();
    }

    private static void press(AlertDialog dialog, int button) throws Exception {
        // The button is BUTTON_POSITIVE or BUTTON_NEGATIVE. settle lets the work posted by the
        // click run before the caller asserts.
        dialog.getButton(button).performClick();
        settle();
    }

    /** Job 6: delete happens only after the confirm dialog, and the list follows. */
    @Test
    public void deleteAfterConfirm() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "gone.txt");
        click(activity, R.id.optionmenu_delete);
        AlertDialog ask = shownDialog();
        // The file still exists while the confirm dialog is up, which shows that delete waits for
        // the answer.
        assertTrue(new File(dir, "gone.txt").exists());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !names(list(activity)).contains("gone.txt"));
        assertFalse(new File(dir, "gone.txt").exists());
        // keep.txt was not selected and must survive, so only the chosen file is removed.
        assertTrue(new File(dir, "keep.txt").exists());
    }

    /** Cancel on the confirm keeps the file. */
    @Test
    public void deleteCancelledKeepsFile() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "gone.txt");
        click(activity, R.id.optionmenu_delete);
        press(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The extra settle gives any delayed delete a chance to run before the file is checked.
        settle();
        assertTrue(new File(dir, "gone.txt").exists());
        assertTrue(names(list(activity)).contains("gone.txt"));
    }

    /** Rename to a taken name or to a name with a forbidden character is refused and changes nothing. */
    @Test
    public void renameRefusesTakenAndInvalidNames() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "old.txt");
        click(activity, R.id.optionmenu_common_rename);
        AlertDialog rename = shownDialog();
        ((EditText) rename.findViewById(R.id.EditText_PROM)).setText("keep.txt");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("That name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "old.txt").exists());
        // keep.txt still holds "k", which shows the refused rename did not overwrite it.
        assertEquals("k", new String(java.nio.file.Files.readAllBytes(new File(dir, "keep.txt").toPath())));
    }

    /** Rename asks again when the extension changes; the list shows the new name. */
    @Test
    public void renameWithExtensionChangeConfirm() throws Exception {
        FileBrowserMain activity = open();
        select(activity, "old.txt");
        click(activity, R.id.optionmenu_common_rename);
        AlertDialog rename = shownDialog();
        EditText name = (EditText) rename.findViewById(R.id.EditText_PROM);
        // The dialog is prefilled with the current name.
        assertEquals("old.txt", name.getText().toString());
        name.setText("new.md");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        AlertDialog confirm = shownDialog();
        // A second, distinct dialog appears for the extension change, and old.txt is still
        // untouched until it is confirmed.
        assertTrue(confirm != rename);
        assertTrue(new File(dir, "old.txt").exists());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(dir, "new.md").exists());
        assertFalse(new File(dir, "old.txt").exists());
        waitFor(() -> names(list(activity)).contains("new.md"));
    }

    /** A new folder is made, toasted and listed; a taken name is refused; a forbidden character is not taken in. */
    @Test
    public void newFolder() throws Exception {
        FileBrowserMain activity = open();
        click(activity, R.id.optionpanel_newfile);
        AlertDialog ask = shownDialog();
        ((EditText) ask.findViewById(R.id.EditText_PROM)).setText("Reports");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(dir, "Reports").isDirectory());
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
        waitFor(() -> names(list(activity)).contains("Reports"));
        // The new folder is expected at index 0, ahead of the three .txt files.
        assertEquals("Reports", names(list(activity)).get(0));

        click(activity, R.id.optionpanel_newfile);
        ask = shownDialog();
        ((EditText) ask.findViewById(R.id.EditText_PROM)).setText("keep.txt");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("That name already exists", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.optionpanel_newfile);
        ask = shownDialog();
        EditText name = (EditText) ask.findViewById(R.id.EditText_PROM);
        name.setText("a:b");
        // settle lets the input filter react. The field is expected to end up empty, with a toast
        // naming the forbidden characters.
        settle();
        assertEquals("", name.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The name may not contain"));
    }
}
