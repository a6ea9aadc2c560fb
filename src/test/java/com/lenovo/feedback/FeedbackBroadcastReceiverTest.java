/*
 * Sends the submit broadcast that other apps use and waits for the response broadcast. Its
 * "response" extra is "1" when the server stored the message and "0" otherwise. On success the
 * stored topic is read back over the server's query endpoint to check body, label and attachment
 * kinds. Each test starts its own server and stops it in finally.
 */
package com.lenovo.feedback;

import static com.lenovo.feedback.FeedbackTestSupport.context;
import static com.lenovo.feedback.FeedbackTestSupport.get;
import static com.lenovo.feedback.FeedbackTestSupport.picture;
import static com.lenovo.feedback.FeedbackTestSupport.startServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.lenovo.feedback.server.FeedbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Feedback sent by another app through the broadcast, answered by a response broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackBroadcastReceiverTest {

    /**
     * images holds picture paths on storage; an empty list sends no picture.
     */
    private static Intent submit(ArrayList<String> images) {
        return new Intent("com.lenovo.feedback.notificationsubmit")
                .putExtra("message", "Music stops in the background")
                .putExtra("pkgName", context().getPackageName())
                .putExtra("type", "exception")
                .putExtra("appName", "Music")
                .putExtra("versionCode", Integer.valueOf(7))
                .putExtra("versionName", "7.0")
                .putExtra("image", images);
    }

    /** Sends the broadcast and waits for the answer; returns its "response". */
    private static String sendAndAwait(Intent intent) throws Exception {
        context().sendBroadcast(intent);
        List<String> answers = new ArrayList<String>();
        // Polls the recorded broadcasts; the first response broadcast found is taken, so earlier
        // ones must be cleared between sends.
        waitFor(() -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.lenovo.feedback.response".equals(sent.getAction())) {
                    answers.add(sent.getStringExtra("response"));
                    return true;
                }
            }
            return false;
        });
        return answers.get(0);
    }

    @Test
    public void messageIsSentAndAnsweredWithOne() throws Exception {
        FeedbackServer server = startServer();
        try {
            ArrayList<String> images = new ArrayList<String>();
            images.add(picture("bc/screen.jpg").getPath());
            assertEquals("1", sendAndAwait(submit(images)));

            // Filters topics by the label built from the type extra.
            JsonObject topic = get("/query?fetchType=TOPIC&user=ALL&matchField=LABEL&matchValue=type(exception)")
                    .getAsJsonArray("messages").get(0).getAsJsonObject();
            assertEquals("Music stops in the background", topic.get("body").getAsString());
            assertTrue(topic.get("label").getAsString().contains("versionCode(7)"));
            // a log was captured since none was given
            assertEquals("[\"LOG\",\"PIC\"]", topic.getAsJsonObject("file").getAsJsonArray("dataType").toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedOrUnreachableServerIsAnsweredWithZero() throws Exception {
        // A server started with a different app key refuses the message.
        FeedbackServer server = startServer("another-app");
        try {
            assertEquals("0", sendAndAwait(submit(new ArrayList<String>())));
        } finally {
            server.stop();
        }
        // Cleared so the next sendAndAwait cannot pick up the "0" already recorded.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // the setting still names the stopped server: nothing listens there now
        assertEquals("0", sendAndAwait(submit(new ArrayList<String>())));
    }

    @Test
    public void withoutStorageTheMessageGoesWithoutLog() throws Exception {
        FeedbackServer server = startServer();
        try {
            // Set after startServer, which marks storage mounted; with storage removed the topic
            // carries no attachment kinds.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            assertEquals("1", sendAndAwait(submit(new ArrayList<String>())));
            JsonObject topic = get("/query?fetchType=TOPIC&user=ALL").getAsJsonArray("messages").get(0).getAsJsonObject();
            assertEquals("[]", topic.getAsJsonObject("file").getAsJsonArray("dataType").toString());
        } finally {
            server.stop();
        }
    }
}
