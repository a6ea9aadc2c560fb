/*
 * One test checks that the browser's toolbar opens the FTP screen, reading the started component
 * through Robolectric's shadow; tearDown calls the shared stop().
 */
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

/** Job 6 from the browser: its toolbar starts the FTP screen (the storage pane's entries: StorageInfoTest). */
@RunWith(RobolectricTestRunner.class)
public class ToolsEntriesTest {
    @After
    public void tearDown() throws Exception {
        BrowserTestSupport.stop();
    }

    private String started(FileBrowserMain browser) {
        Intent intent = shadowOf(browser).getNextStartedActivity();
        // Yields null when nothing was started, so the assertion reports a mismatch instead of
        // throwing a NullPointerException.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void toolbarOpensFtp() throws Exception {
        FileBrowserActivity browser = BrowserTestSupport.start().get();
        BrowserTestSupport.click(browser, R.id.toolbar_icon_open);
        BrowserTestSupport.click(browser, R.id.FTPImage);
        assertEquals(FTPActivity.class.getName(), started(browser));
    }
}
