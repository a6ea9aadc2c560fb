/*
 * Checks the tools screen without the browser harness. Each test mounts or removes an external
 * card through CoreTestSupport.mountStorage, builds FileToolsMoreActivity with Robolectric, and
 * inspects what a click starts through clickAndGetStarted. app is the application Robolectric
 * runs, so its shadow records the started intents and delivers the broadcasts.
 */
package com.lenovo.FileBrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.activity.FileCleanMainActivity;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.keytransfer.activity.FilekeytransferMainActivity;
import com.lenovo.swiftp.FTPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileToolsMoreActivityTest {
    /**
     * This is the application whose shadow queues the activities that the tools screen starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the view and takes the next started intent off the shadow's queue. It returns that
     * intent's class name, or null when the click started nothing. Because the intent is consumed,
     * each call sees only what its own click started.
     */
    private String clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Clean, key transfer and FTP each open their screen. */
    @Test
    public void toolEntriesStartTheirScreens() {
        // The card is mounted as "sdcard1", a sibling of the external storage directory, so key
        // transfer has external storage to offer.
        CoreTestSupport.mountStorage(new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1"));
        Activity tools = Robolectric.buildActivity(FileToolsMoreActivity.class).setup().get();
        assertEquals(FileCleanMainActivity.class.getName(), clickAndGetStarted(tools, R.id.toolsmore_clean));
        assertEquals(FilekeytransferMainActivity.class.getName(), clickAndGetStarted(tools, R.id.toolsmore_keytransfer));
        assertEquals(FTPActivity.class.getName(), clickAndGetStarted(tools, R.id.toolsmore_ftp));
    }

    /** Without an external card key transfer is hidden and, clicked anyway, only says so. */
    @Test
    public void keyTransferNeedsExternalStorage() {
        CoreTestSupport.mountStorage(null);
        Activity tools = Robolectric.buildActivity(FileToolsMoreActivity.class).setup().get();
        assertEquals(View.GONE, tools.findViewById(R.id.toolsmore_keytransfer).getVisibility());
        // Null means the click started no screen.
        assertNull(clickAndGetStarted(tools, R.id.toolsmore_keytransfer));
        // Idling the main looper lets the posted toast appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.File_NoExternalStorage), ShadowToast.getTextOfLatestToast());
    }

    /** A path opened elsewhere (properties' link) closes the tools screen. */
    @Test
    public void closesOnEnterPath() {
        CoreTestSupport.mountStorage(null);
        Activity tools = Robolectric.buildActivity(FileToolsMoreActivity.class).setup().get();
        // Sends "update_enter_path" with a file URI for the storage directory. After the looper
        // idles, the tools screen is expected to be finishing.
        app.sendBroadcast(new Intent("update_enter_path",
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tools.isFinishing());
    }
}
