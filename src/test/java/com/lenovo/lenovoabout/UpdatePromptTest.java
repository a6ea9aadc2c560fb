/*
 * Covers update checks started by broadcasts rather than by the about screen: a connectivity
 * change with Wi-Fi up, and the repeating alarm set from AboutConfig. setUp serves a temp
 * directory on a local server and sets up a connected Wi-Fi network. Each check is awaited through
 * the package's UpdateStatus, after which nextPrompt looks for the LenovoUpdateInfoActivity
 * intent. The tests then build that activity from the intent and work its dialog's buttons and
 * checkbox. The last test instead feeds it stored update details directly.
 */
package com.lenovo.lenovoabout;

import static com.lenovo.lenovoabout.AboutTestSupport.context;
import static com.lenovo.lenovoabout.AboutTestSupport.publish;
import static com.lenovo.lenovoabout.AboutTestSupport.startServer;
import static com.lenovo.lenovoabout.AboutTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.update.UpdateStatus;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** Background checks (Wi-Fi receiver, alarm) and the update prompt they open. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    File dir;
    UpdateServer server;
    Intent prompt;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("updates").toFile();
        server = startServer(dir);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network is set both as the TYPE_WIFI entry and as the
        // active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent nextPrompt() {
        Intent intent;
        // Reads and discards started intents until one targets LenovoUpdateInfoActivity. It
        // returns null when the queue runs out, which the tests take to mean no prompt.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (LenovoUpdateInfoActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Sends the broadcast and waits for the background check to finish. */
    private Intent broadcastAndWait(Intent broadcast) throws Exception {
        context().sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast to its receiver before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The poll ends when the package's UpdateStatus reads 1. A check that never gets there
        // fails through waitFor's timeout.
        waitFor(() -> UpdateStatus.get(context().getPackageName()).getStatus() == 1);
        return nextPrompt();
    }

    private Intent wifiConnected() throws Exception {
        // Auto-check on Wi-Fi is turned on and committed before the broadcast, so the setting is
        // already stored when the broadcast goes out.
        new AboutConfig(context()).edit().setAutoCheckUpdateOnWifiConnected(true).commit();
        return broadcastAndWait(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void wifiCheckPromptsWithVersionsSizeAndDescriptionAndUpdates() throws Exception {
        publish(dir, 5, "5.0", "Big new release", 2048);
        prompt = wifiConnected();
        assertEquals(context().getPackageName(), prompt.getStringExtra("package_name"));

        LenovoUpdateInfoActivity activity = Robolectric.buildActivity(LenovoUpdateInfoActivity.class, prompt).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String versions = ((TextView) dialog.findViewById(R.id.tvVersionInfo)).getText().toString();
        // The version line holds the installed 1.0, the offered 5.0 and the size: 2048 bytes in
        // units of 1000 shows as 2.05 kB.
        assertTrue(versions, versions.contains("1.0") && versions.contains("5.0") && versions.contains("2.05 kB"));
        assertEquals("Big new release", ((TextView) dialog.findViewById(R.id.tvDescription)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Each poll takes one started intent off the queue, so the wait lasts until the installer
        // intent with the APK MIME type turns up.
        waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && "application/vnd.android.package-archive".equals(started.getType());
        });
    }

    @Test
    public void updateWithoutNetworkKeepsThePromptOpen() throws Exception {
        publish(dir, 5, "5.0", "x", 10);
        prompt = wifiConnected();
        LenovoUpdateInfoActivity activity = Robolectric.buildActivity(LenovoUpdateInfoActivity.class, prompt).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The network is removed after the dialog is shown, so it is the update button's click
        // that finds it missing.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a network the dialog stays up and the activity does not finish.
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dontPromptAgainIsStoredAndHonouredUntilANewerVersion() throws Exception {
        publish(dir, 5, "5.0", "x", 10);
        prompt = wifiConnected();
        Robolectric.buildActivity(LenovoUpdateInfoActivity.class, prompt).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbNewVersionPrompt)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new UpdatePreferences(context(), context().getPackageName()).isPromptEnabled());

        // The same version 5 on the next Wi-Fi check opens no prompt.
        assertNull(wifiConnected());
        publish(dir, 6, "6.0", "y", 10);
        // Publishing a higher version code brings the prompt back, even though prompting was
        // turned off.
        assertEquals(context().getPackageName(), wifiConnected().getStringExtra("package_name"));
    }

    @Test
    public void alarmCheckPromptsAndAZeroAlarmTimeSchedulesNothing() throws Exception {
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        new AboutConfig(context()).edit().setAutoCheckUpdateAlarmTime(0).commit();
        // Committing an alarm time of 0 leaves no alarm scheduled.
        assertNull(shadowOf(am).getNextScheduledAlarm());
        new AboutConfig(context()).edit().setAutoCheckUpdateAlarmTime(3600000).commit();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // 3600000 ms is one hour, and the committed time becomes the alarm's repeat interval.
        assertEquals(3600000, alarm.getIntervalMs());

        // The alarm fires its broadcast: the receiver checks and prompts.
        publish(dir, 7, "7.0", "x", 10);
        // The alarm's PendingIntent holds the broadcast it would send, and the test sends that
        // broadcast by hand in place of the alarm going off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(context().getPackageName(), broadcastAndWait(fired).getStringExtra("package_name"));
    }

    @Test
    public void badSizeClosesThePromptWithoutADialog() {
        UpdateInfo info = new UpdateInfo();
        info.packageName = context().getPackageName();
        info.versionCode = 9;
        info.versionName = "9.0";
        // A size that is not a number makes the activity finish without ever showing a dialog.
        info.fileSize = "about 2 MB";
        info.description = "x";
        info.downloadUrl = "http://127.0.0.1:1/apk/x-9.apk";
        // The update details are stored straight into the package's UpdatePreferences. The
        // activity is built without an intent, so these stored details are the only ones set up
        // for it.
        new UpdatePreferences(context(), info.packageName).setUpdateInfo(info);
        ActivityController<LenovoUpdateInfoActivity> controller = Robolectric.buildActivity(LenovoUpdateInfoActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
