/*
 * Gives the feedback tests a local feedback server, fresh feedback singletons and waiting helpers.
 * startServer must run first: it clears static instances by reflection, starts the server on a
 * free port, stores the port and writes the host setting. get then reads from that port.
 * sendTopicAs and replyAs switch the user, call TopicApi, and wait for the success callback by
 * polling with waitFor. waitFor idles the main looper on each round because results are delivered
 * there.
 */
package com.lenovo.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lenovo.RPSFeedback.sdk.api.RPSFeedback;
import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.feedback.util.api.ReplyListener;
import com.lenovo.feedback.util.api.TopicListener;
import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.feedback.FeedbackManager;
import com.lenovo.feedback.server.FeedbackServer;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.util.api.TopicApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The stand-in feedback server, fresh feedback singletons per test, and waiting helpers. */
public final class FeedbackTestSupport {
    /**
     * Set by startServer and read by get; stays at the last started server's port.
     */
    static int port;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the singletons that keep the previous test's context (the process lives on between
     * tests), starts the stand-in server on a free port and points the app's host setting at it.
     */
    public static FeedbackServer startServer(String appKey) throws Exception {
        // Each cleared singleton would otherwise keep the previous test's context; the database is
        // initialised again right after it is cleared.
        setStatic(TopicApi.class, "instance", null);
        setStatic(FeedbackManager.class, "instance", null);
        setStatic(ContactsStorage.class, "instance", null);
        setStatic(FeedbackDatabase.class, "database", null);
        FeedbackDatabase.init(context());
        setStatic(RPSFeedback.class, "isInitialized", false);
        setStatic(RPSFeedback.class, "receiver", null);
        // Reset because a test may have marked storage removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FeedbackServer server = new FeedbackServer(Files.createTempDirectory("fbserver").toFile(), appKey);
        // Port 0 lets the server choose a free port, which start returns.
        port = server.start(0);
        pointAt("http://127.0.0.1:" + port);
        return server;
    }

    public static FeedbackServer startServer() throws Exception {
        // Uses the app's own key from resources, which the server accepts; startServer with
        // another key gives a refusing server.
        return startServer(context().getString(com.lenovo.FileBrowser.Pad.R.string.fb_rps_app_key));
    }

    /** The setting that names the feedback server. */
    public static void pointAt(String host) {
        // commit writes synchronously, so the host is in place before the next request.
        context().getSharedPreferences("RPSFeedbackLocal", Context.MODE_PRIVATE).edit()
                .putString("host", host).commit();
    }

    /**
     * Writes a static field even when private; a renamed field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Sends a topic (with a picture when one is given) as the given user, through the app's API. */
    public static void sendTopicAs(String userId, String text, File picture) throws Exception {
        sendTopicAs(userId, text, picture, context().getPackageName());
    }

    /** Sends a topic about the given package. */
    public static void sendTopicAs(String userId, String text, File picture, String pkg) throws Exception {
        // Switches the user before sending, so the topic is stored under userId.
        actAs(userId);
        List<FileAttachment> files = new ArrayList<FileAttachment>();
        if (picture != null) {
            FileAttachment file = new FileAttachment();
            file.setFilePath(picture.getPath());
            file.setType(FileAttachment.FileType.PIC);
            files.add(file);
        }
        // A one-element array lets the anonymous listener set a flag that the waiting lambda can
        // read.
        final boolean[] done = new boolean[1];
        TopicApi.getInstance(context()).sendTopic(text, pkg, null, null, 1, "1.0",
                null, null, null, files, new TopicListener() {
                    public void onSuccess(String id) {
                        done[0] = true;
                    }

                    public void onFail(String id, int error) {
                        // A failure callback throws instead of setting done, so a failed send
                        // never satisfies waitFor.
                        throw new AssertionError("send failed " + error);
                    }
                });
        waitFor(() -> done[0]);
    }

    /** Sends a reply to a stored topic as the given user. */
    public static void replyAs(String userId, String topicId, String text) throws Exception {
        actAs(userId);
        final boolean[] done = new boolean[1];
        TopicApi.getInstance(context()).sendReply(topicId, text, null, new ReplyListener() {
            public void onSuccess(String id) {
                done[0] = true;
            }

            public void onFail(String id, int error) {
                throw new AssertionError("reply failed " + error);
            }
        });
        waitFor(() -> done[0]);
    }

    /** Makes userId the app's own (anonymous) user. */
    public static void actAs(String userId) {
        ContactsStorage contacts = ContactsStorage.getInstance(context());
        // Sets both values on the shared ContactsStorage instance that startServer cleared.
        contacts.setAccountType(2);
        contacts.setUserId(userId);
    }

    /** Runs the main looper until the condition holds (the requests run on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 seconds; each round idles the main looper, checks the condition, then
        // sleeps 25 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** Clicks the positive button of the dialog on top. */
    public static void confirmDialog() {
        // Takes the most recently shown dialog, which must be an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small JPEG picture on the storage card. */
    public static File picture(String name, int color) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        // An 80 × 60 bitmap filled with one colour, stored as JPEG at quality 90; parent folders
        // are created first.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public static File picture(String name) throws IOException {
        return picture(name, Color.BLUE);
    }

    /** GET on the stand-in server, as JSON. */
    public static JsonObject get(String pathAndQuery) throws IOException {
        return JsonParser.parseString(new String(bytes("http://127.0.0.1:" + port + pathAndQuery), "UTF-8"))
                .getAsJsonObject();
    }

    public static byte[] bytes(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop; the buffer is 8192 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }
}
