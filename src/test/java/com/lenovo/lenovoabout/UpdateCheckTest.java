/*
 * Tests the about screen's update row against a local HTTP server that serves whatever publish
 * writes into a temp directory. setUp starts the server, which also points the app's update_server
 * preference at it, and then builds the activity. tearDown stops whichever server the field holds
 * at the end. A first click on the row runs a check, whose outcome shows as the row's title or as
 * a toast. Once a newer version is found, a second click downloads it, shows a notification and
 * starts the package installer.
 */
package com.lenovo.lenovoabout;

import static com.lenovo.lenovoabout.AboutTestSupport.aboutIntent;
import static com.lenovo.lenovoabout.AboutTestSupport.context;
import static com.lenovo.lenovoabout.AboutTestSupport.publish;
import static com.lenovo.lenovoabout.AboutTestSupport.startServer;
import static com.lenovo.lenovoabout.AboutTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The about screen's update row against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * JUnit makes a new instance for each test method, so these fields start fresh in every test.
     */
    File dir;
    UpdateServer server;
    LenovoAboutActivity activity;
    ListItemView row;
    /**
     * install is a field because the waitFor lambda assigns it, and a lambda cannot assign a local
     * variable.
     */
    Intent install;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("updates").toFile();
        server = startServer(dir);
        activity = Robolectric.buildActivity(LenovoAboutActivity.class,
                aboutIntent(null, null, "000000000", null)).setup().get();
        row = (ListItemView) activity.findViewById(R.id.tivCheckUpdate);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String rowText() {
        return row.getTitle().getText().toString();
    }

    private void checkAndWait() throws Exception {
        row.performClick();
        // The wait ends when the title leaves the checking text. AboutTestSupport.waitFor gives up
        // after 800 rounds of 25 ms, about 20 s.
        waitFor(() -> !rowText().equals(context().getString(R.string.ab_checking_update)));
    }

    @Test
    public void newerVersionOffersUpdateNow() throws Exception {
        // Version code 2 is newer than the app's own, which is 1 here: publishing 1 in the next
        // test counts as already latest.
        publish(dir, 2, "2.0", "Faster lists", 1000);
        checkAndWait();
        assertEquals(context().getString(R.string.lenovo_about_update_now), rowText());
    }

    @Test
    public void equalOrOlderVersionIsAlreadyLatest() throws Exception {
        publish(dir, 0, "0.9", "older", 10);
        checkAndWait();
        assertEquals(context().getString(R.string.ab_already_latest), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts keeps the second check from passing on the first check's message.
        ShadowToast.reset();
        publish(dir, 1, "1.0", "same", 10);
        checkAndWait();
        assertEquals(context().getString(R.string.ab_already_latest), ShadowToast.getTextOfLatestToast());
        assertEquals(context().getString(R.string.lenovo_about_update), rowText());
    }

    @Test
    public void noNetworkToastsAndDoesNotAsk() throws Exception {
        publish(dir, 2, "2.0", "x", 10);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the toast appears after a single idle of the main looper, so no
        // wait is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        row.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(context().getString(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE), ShadowToast.getTextOfLatestToast());
        assertEquals(context().getString(R.string.lenovo_about_update), rowText());
    }

    @Test
    public void serverDownToastsNetworkError() throws Exception {
        server.stop();
        checkAndWait();
        assertEquals(context().getString(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE), ShadowToast.getTextOfLatestToast());
        assertEquals(context().getString(R.string.lenovo_about_update), rowText());
        // A new server is started so tearDown has one to stop, and its port is again written to
        // the preference.
        server = startServer(dir);
    }

    @Test
    public void updateNowDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        File apk = publish(dir, 3, "3.0", "New", 200000);
        checkAndWait();
        // The first click found version 3, so this second click starts the download.
        row.performClick();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The progress notification uses a 0 to 100 scale and shows the new version name as its
        // sub-text.
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("3.0", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        assertEquals(context().getString(R.string.ab_downloading_update), rowText());

        waitFor(() -> (install = findInstall()) != null);
        File downloaded = new File(Uri.parse(install.getDataString()).getPath());
        // The 200000 bytes published as i cast to byte, a repeating 0 to 255 pattern, must arrive
        // unchanged.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertEquals(context().getString(R.string.SUS_MSG_DOWNLOADCOMPLETE), ShadowToast.getTextOfLatestToast());
        // The notification is gone once the download completes.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        File apk = publish(dir, 3, "3.0", "New", 1000);
        checkAndWait();
        // The check has already seen version 3, so deleting the APK now makes only the download
        // fail.
        apk.delete();
        row.performClick();
        waitFor(() -> context().getString(R.string.SUS_MSG_UPDATE_EXCEPTION).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(findInstall());
        assertEquals(0, shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    private Intent findInstall() {
        Intent intent;
        // Drains the queue of started activities and returns the first one with the APK MIME type.
        // Any other intents read on the way are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                return intent;
            }
        }
        return null;
    }
}
