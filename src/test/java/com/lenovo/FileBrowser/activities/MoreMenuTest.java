/*
 * Tests the type filter and More drop-downs in folder "mixed", which holds a 20-byte a.txt, the
 * hidden .hidden.txt and Folder with a 10-byte x.txt. pick opens a panel button's popup, finds the
 * row whose title equals a string resource and clicks it. The tests then compare the listed names
 * after each pick. Labels are taken from resources, so the lookup follows the app's strings.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FileItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MoreMenuTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /** Picks the entry labelled label in the drop-down the panel button opened. */
    private static void pick(FileBrowserMain activity, int button, String label) throws Exception {
        // The click opens the popup, and the latest popup window recorded by the application
        // shadow is the one searched.
        click(activity, button);
        ListView options = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.fileTypeList);
        // Each row view is built fresh through getView, and its viewTitle text is compared. The
        // matching row is clicked with position and id both equal to i.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            TextView title = options.getAdapter().getView(i, null, options).findViewById(R.id.viewTitle);
            if (label.equals(title.getText().toString())) {
                options.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // A missing label fails the test with its name instead of silently picking nothing.
        throw new AssertionError(label + " not offered");
    }

    private FileBrowserMain open() throws Exception {
        File dir = new File(root(), "mixed");
        // The 20 and 10 byte contents make the size order certain: a.txt at 20 bytes sorts ahead
        // of Folder at 10.
        CoreTestSupport.write(new File(dir, "a.txt"), "aaaaaaaaaaaaaaaaaaaa");
        CoreTestSupport.write(new File(dir, ".hidden.txt"), "h");
        CoreTestSupport.write(new File(dir, "Folder/x.txt"), "xxxxxxxxxx");
        FileBrowserMain activity = start().get();
        tap(list(activity), "mixed");
        waitFor(() -> names(list(activity)).contains("a.txt"));
        return activity;
    }

    /** Job 11: the type filter keeps folders or files; More turns hidden files on and off, and quits. */
    @Test
    public void typeFilterHiddenFilesAndQuit() throws Exception {
        FileBrowserMain activity = open();
        pick(activity, R.id.optionpanel_type, activity.getString(R.string.File_TypeDir));
        // The folder filter leaves only Folder. The file a.txt and the hidden file are both gone.
        waitFor(() -> names(list(activity)).equals(List.of("Folder")));
        pick(activity, R.id.optionpanel_type, activity.getString(R.string.File_TypeAll));
        waitFor(() -> names(list(activity)).equals(List.of("Folder", "a.txt")));

        pick(activity, R.id.optionpanel_more, activity.getString(R.string.File_ShowHideFile));
        waitFor(() -> names(list(activity)).contains(".hidden.txt"));
        pick(activity, R.id.optionpanel_more, activity.getString(R.string.File_UnShowHideFile));
        waitFor(() -> !names(list(activity)).contains(".hidden.txt"));

        pick(activity, R.id.optionpanel_more, activity.getString(R.string.File_quit));
        assertTrue(activity.isFinishing());
    }

    /** More > folder size sums each folder and orders the list by size; it turns off again. */
    @Test
    public void folderSizes() throws Exception {
        FileBrowserMain activity = open();
        pick(activity, R.id.optionpanel_more, activity.getString(R.string.File_Show_folder_size));
        // With sizes on, a.txt (20 bytes) comes before Folder (10 bytes), the reverse of the
        // normal folder-first order.
        waitFor(() -> names(list(activity)).equals(List.of("a.txt", "Folder")));
        // Adapter position 2 is expected to hold Folder, whose summed size is x.txt's 10 bytes.
        assertEquals(10, ((FileItem) list(activity).getAdapter().getItem(2)).getSize());
        pick(activity, R.id.optionpanel_more, activity.getString(R.string.File_Unshow_folder_size));
        // Turning sizes off restores the folder-first order.
        waitFor(() -> names(list(activity)).equals(List.of("Folder", "a.txt")));
    }
}
