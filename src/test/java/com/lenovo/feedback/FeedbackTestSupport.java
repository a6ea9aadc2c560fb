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
import java.util.concurrent.Callable;

/** The stand-in feedback server, fresh feedback singletons per test, and waiting helpers. */
public final class FeedbackTestSupport {
    static int port;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the singletons that keep the previous test's context (the process lives on between
     * tests), starts the stand-in server on a free port and points the app's host setting at it.
     */
    public static FeedbackServer startServer(String appKey) throws Exception {
        setStatic(TopicApi.class, "instance", null);
        setStatic(FeedbackManager.class, "instance", null);
        setStatic(ContactsStorage.class, "instance", null);
        setStatic(FeedbackDatabase.class, "database", null);
        setStatic(RPSFeedback.class, "isInitialized", false);
        setStatic(RPSFeedback.class, "receiver", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FeedbackServer server = new FeedbackServer(Files.createTempDirectory("fbserver").toFile(), appKey);
        port = server.start(0);
        pointAt("http://127.0.0.1:" + port);
        return server;
    }

    public static FeedbackServer startServer() throws Exception {
        return startServer(context().getString(com.lenovo.FileBrowser.Pad.R.string.fb_rps_app_key));
    }

    /** The setting that names the feedback server. */
    public static void pointAt(String host) {
        context().getSharedPreferences("RPSFeedbackLocal", Context.MODE_PRIVATE).edit()
                .putString("host", host).commit();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (the requests run on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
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
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small JPEG picture on the storage card. */
    public static File picture(String name, int color) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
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
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }
}
