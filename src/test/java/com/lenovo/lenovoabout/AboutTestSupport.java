package com.lenovo.lenovoabout;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.lenovoabout.utils.AboutItem;
import com.lenovo.updateserver.UpdateServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The about screen's intent as the settings screen builds it, and the stand-in update server. */
final class AboutTestSupport {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent FileSettingFragment starts, with the contacts given. */
    static Intent aboutIntent(String email, String weibo, String qq, String weiboUrl) {
        Intent intent = new Intent(context(), LenovoAboutActivity.class);
        ArrayList<AboutItem> items = new ArrayList<AboutItem>();
        items.add(new AboutItem("all", email, weibo, qq, weiboUrl, 0, false, false, false));
        intent.putParcelableArrayListExtra("key_about_list", items);
        return intent;
    }

    /** Starts the stand-in server on a free port over dir and points the app's setting at it. */
    static UpdateServer startServer(File dir) throws IOException {
        UpdateServer server = new UpdateServer(dir);
        int port = server.start(0);
        context().getSharedPreferences("about_config", Context.MODE_PRIVATE).edit()
                .putString("update_server", "http://127.0.0.1:" + port).commit();
        return server;
    }

    /** Puts version code of this app's package on the server, with an APK of size bytes. */
    static File publish(File dir, int versionCode, String versionName, String description, int size)
            throws IOException {
        dir.mkdirs();
        String base = context().getPackageName() + "-" + versionCode;
        File apk = new File(dir, base + ".apk");
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, base + ".properties"))) {
            out.write(("versionName=" + versionName + "\ndescription=" + description + "\n").getBytes("UTF-8"));
        }
        return apk;
    }

    /** Runs the main looper until the condition holds (work happens on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }
}
