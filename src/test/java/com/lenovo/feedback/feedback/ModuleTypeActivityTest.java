/*
 * Checks the module picker that comes before a feedback. The picker's list comes either from what
 * the app has without a download or from a list the server sends and the app keeps on external
 * storage. Clicking a module starts FeedbackActivity with that module's key in bugModuleType. Any
 * data URI the picker was opened with is passed on to it. The specific-app entry opens a second
 * chooser, which ends the same way. The list, nameAt and click helpers lay out a list and capture
 * the next started activity, so the same steps work for both choosers.
 */
package com.lenovo.feedback.feedback;

import static com.lenovo.feedback.FeedbackTestSupport.context;
import static com.lenovo.feedback.FeedbackTestSupport.startServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.bean.ModuleBean;
import com.lenovo.feedback.server.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Choosing the module a feedback is about. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTypeActivityTest {
    FeedbackServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Measuring and laying out the list creates its row views, so getChildAt can return the row
     * that gets clicked.
     */
    private static ListView list(android.app.Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.moduleListView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String nameAt(ListView list, int i) {
        return ((ModuleBean) list.getAdapter().getItem(i)).name;
    }

    private static Intent click(android.app.Activity activity, ListView list, int i) {
        list.performItemClick(list.getChildAt(i), i, i);
        // Returns the activity the click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shippedModulesOpenFeedbackWithTheModule() {
        // a picture comes in as the intent's data (the entry offers no share)
        Uri picture = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "shot.png"));
        // No activity in the app answers a png ACTION_SEND, so the picture has to arrive as plain
        // intent data.
        assertTrue(context().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType("image/png"), 0).isEmpty());
        ModuleTypeActivity types = Robolectric.buildActivity(ModuleTypeActivity.class,
                new Intent().setData(picture)).setup().get();
        ListView list = list(types);
        // Without a downloaded list there are four entries: "Storage" at index 1 and the
        // specific-app entry at index 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Storage", nameAt(list, 1));
        assertEquals(context().getString(R.string.fb_specific_app), nameAt(list, 3));

        Intent feedback = click(types, list, 1);
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The module key is the lower-case "storage", not the name shown on screen.
        assertEquals("storage", feedback.getStringExtra("bugModuleType"));
        // The picture's URI is passed on unchanged as the data of the feedback intent.
        assertEquals(picture, feedback.getData());

        Intent apps = click(types, list, 3);
        assertEquals(ModuleAppChooseActivity.class.getName(), apps.getComponent().getClassName());
        ModuleAppChooseActivity chooser = Robolectric.buildActivity(ModuleAppChooseActivity.class, apps).setup().get();
        ListView appList = list(chooser);
        assertEquals("Camera", nameAt(appList, 0));
        // A chosen app ends at the feedback screen in the same way, with its own key, here
        // "camera".
        assertEquals("camera", click(chooser, appList, 0).getStringExtra("bugModuleType"));
    }

    @Test
    public void newerServerListIsKeptAndUsedNextTime() throws Exception {
        File modules = Files.createTempFile("module", ".txt").toFile();
        try (FileOutputStream out = new FileOutputStream(modules)) {
            // The list has version "2" and one module whose shown name is "Wi-Fi" and whose
            // component is "wifi". The component is the value expected back in bugModuleType.
            out.write(("{\"ret\":0,\"data\":{\"version\":\"2\",\"catalogs\":[{\"name\":\"system\",\"modules\":["
                    + "{\"name\":\"Wi-Fi\",\"name_zh\":\"Wi-Fi\",\"name_tw\":\"Wi-Fi\",\"name_en\":\"Wi-Fi\","
                    + "\"component\":\"wifi\",\"packageName\":[]}]}]}}").getBytes("UTF-8"));
        }
        server.setModuleFile(modules);
        File kept = new File(Environment.getExternalStorageDirectory(), ".modules.json");
        // Deleting the kept file first means its appearance can only come from this run's
        // download.
        kept.delete();

        Robolectric.buildActivity(ModuleTypeActivity.class).setup();
        // The first picker only triggers the download; waiting for the file makes sure the list
        // was written before the second picker reads it.
        waitFor(() -> kept.exists());

        ModuleTypeActivity next = Robolectric.buildActivity(ModuleTypeActivity.class).setup().get();
        ListView list = list(next);
        // The downloaded list replaces the four default entries, leaving two: the one server
        // module at index 0 and one more entry.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Wi-Fi", nameAt(list, 0));
        assertEquals("wifi", click(next, list, 0).getStringExtra("bugModuleType"));
    }
}
