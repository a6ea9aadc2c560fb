/*
 * Robolectric tests, on a landscape tablet-sized screen, check the browser's floating tools
 * button. The button opens the toolbar, Back closes the toolbar without finishing the activity,
 * the FTP icon starts FTPActivity and closes the toolbar, and multi-select hides the button until
 * it is cancelled. finish() calls the shared stop() after each test.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.swiftp.FTPActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ToolbarTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /** The tools button opens the toolbar; Back closes it before anything else; an icon starts its tool. */
    @Test
    public void toolbarOpensClosesOnBackAndStartsTools() throws Exception {
        FileBrowserMain activity = start().get();
        click(activity, R.id.toolbar_icon_open);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolslayoutmain).getVisibility());
        // While the toolbar is open, the button that opened it and the clean entry are both
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_icon_open).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.filelistclean).getVisibility());
        // The first Back only closes the toolbar; the activity is not finishing.
        back(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.toolslayoutmain).getVisibility());
        assertFalse(activity.isFinishing());

        click(activity, R.id.toolbar_icon_open);
        // Starting a tool from the toolbar also closes the toolbar.
        activity.findViewById(R.id.FTPImage).performClick();
        assertEquals(FTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.toolslayoutmain).getVisibility());
    }

    /** Multi-select hides the tools button; leaving it shows the button again. */
    @Test
    public void multiSelectHidesToolsButton() throws Exception {
        FileBrowserMain activity = start().get();
        click(activity, R.id.optionpanel_mulsel);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_icon_open).getVisibility());
        // Cancelling multi-select from its header shows the tools button again.
        click(activity, R.id.multiHeadCancel);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_icon_open).getVisibility());
    }
}
