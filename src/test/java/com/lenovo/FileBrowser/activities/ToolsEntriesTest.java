package com.lenovo.FileBrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.swiftp.FTPActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 6 from the browser: the storage-info pane's entries and the toolbar start the tools. */
@RunWith(RobolectricTestRunner.class)
public class ToolsEntriesTest {
    private ActivityController<FileBrowserActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String started(FileBrowserMain browser) {
        Intent intent = shadowOf(browser).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void toolbarOpensFtp() throws Exception {
        controller = BrowserTestSupport.start();
        FileBrowserActivity browser = controller.get();
        BrowserTestSupport.click(browser, R.id.toolbar_icon_open);
        BrowserTestSupport.click(browser, R.id.FTPImage);
        assertEquals(FTPActivity.class.getName(), started(browser));
    }
}
