/*
 * Covers multi-select in folder "pick", which holds one.txt, two.txt and three.txt. It tests the
 * select button, taps that toggle a row, select-all that toggles every row, the count in the
 * header, long press, and back. Each step is checked through the header's visibility and its count
 * text.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MultiSelectTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    private FileBrowserMain openFolderWithThreeFiles() throws Exception {
        File dir = new File(root(), "pick");
        CoreTestSupport.write(new File(dir, "one.txt"), "1");
        CoreTestSupport.write(new File(dir, "two.txt"), "2");
        CoreTestSupport.write(new File(dir, "three.txt"), "3");
        FileBrowserMain activity = start().get();
        tap(list(activity), "pick");
        waitFor(() -> names(list(activity)).contains("one.txt"));
        return activity;
    }

    /** Job 4: the select button, taps, select-all and the count in the header. */
    @Test
    public void selectButtonTapsAndSelectAll() throws Exception {
        FileBrowserMain activity = openFolderWithThreeFiles();
        click(activity, R.id.optionpanel_mulsel);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multiHeadIDEdit).getVisibility());
        // With nothing chosen, the header reads "Select items" and not "0 selected".
        assertEquals("Select items", text(activity, R.id.multiHeadSelNum));

        tap(list(activity), "one.txt");
        tap(list(activity), "two.txt");
        assertEquals("2 selected", text(activity, R.id.multiHeadSelNum));
        // A second tap on two.txt deselects it, so the count drops from 2 to 1.
        tap(list(activity), "two.txt");
        assertEquals("1 selected", text(activity, R.id.multiHeadSelNum));

        // With one row chosen, select-all picks all three. The second click clears them all back
        // to "Select items".
        click(activity, R.id.multiHeadSel);
        assertEquals("3 selected", text(activity, R.id.multiHeadSelNum));
        click(activity, R.id.multiHeadSel);
        assertEquals("Select items", text(activity, R.id.multiHeadSelNum));

        click(activity, R.id.multiHeadCancel);
        assertEquals(View.GONE, activity.findViewById(R.id.multiHeadIDEdit).getVisibility());
        // Leaving multi-select brings the common option panel back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optionpanel_common).getVisibility());
    }

    /** A long press on a row enters multi-select; one on the search header does not. */
    @Test
    public void longPressEntersMultiSelect() throws Exception {
        FileBrowserMain activity = openFolderWithThreeFiles();
        ListView list = list(activity);
        // Child 0 is expected to be the search header, so a long press there leaves multi-select
        // off. Child 2 is a file row, and its long press turns it on.
        list.showContextMenuForChild(list.getChildAt(0));
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.multiHeadIDEdit).getVisibility());
        list.showContextMenuForChild(list.getChildAt(2));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multiHeadIDEdit).getVisibility());
    }

    /** Back in multi-select only leaves the selection; the folder stays. */
    @Test
    public void backLeavesMultiSelectFirst() throws Exception {
        FileBrowserMain activity = openFolderWithThreeFiles();
        click(activity, R.id.optionpanel_mulsel);
        tap(list(activity), "one.txt");
        back(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.multiHeadIDEdit).getVisibility());
        // The folder's listing is unchanged after back, in name order.
        assertEquals(java.util.List.of("one.txt", "three.txt", "two.txt"), names(list(activity)));
        tap(list(activity), "one.txt");
        // After leaving multi-select, a tap opens the file and starts an activity, so taps no
        // longer select.
        org.junit.Assert.assertNotNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
