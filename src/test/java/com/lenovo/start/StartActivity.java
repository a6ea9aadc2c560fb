package com.lenovo.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.lenovo.cleanmode.CleanTestSupport;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.feedback.server.FeedbackServer;
import com.lenovo.updateserver.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts one manifest entry as Android would, in Robolectric: -Dactivity=class (default the
 * browser's launcher entry), optional -Daction= and -Ddata=. Prints the text shown on screen and
 * writes target/start.png. Run: mvn test -Dtest=StartActivity -Dactivity=...
 * It first mounts the primary storage, with a few folders and files, and a removable card; a data Uri under /sdcard/
 * names a file there (each also in a stand-in media index) (picture.png, photo.jpg, notes.txt, Music/song.mp3). The stand-in update
 * server (port 8780, the APKs of -Dupdates=dir) and feedback server (port 8090) run meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivity {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity");
        Intent intent = new Intent();
        String action = System.getProperty("action", "");
        String data = System.getProperty("data", "");
        intent.setAction(action.isEmpty() ? Intent.ACTION_MAIN : action);
        File storage = Environment.getExternalStorageDirectory();
        CoreTestSupport.mountStorage(new File(storage.getParentFile(), "card"));
        makeFiles(storage);
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 40000, 40000);
        startServers();
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data.replace("/sdcard/", storage.getPath() + "/")));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        for (int i = 0; i < 30; i++) { // 3 s pass: delayed work and background loads arrive
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + name + " shows:\n" + text);
        int width = root.getWidth() > 0 ? root.getWidth() : 1280;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== picture: " + out.getAbsolutePath());
    }

    private static void startServers() {
        File updates = new File(System.getProperty("updates", "target/updates"));
        updates.mkdirs();
        try {
            new UpdateServer(updates).start(8780);
            new FeedbackServer(new File("target/feedback-server"), "filebrowser-pad").start(8090);
        } catch (IOException e) {
            System.out.println("== a stand-in server did not start: " + e);
        }
    }

    private static void makeFiles(File storage) throws Exception {
        new File(storage, "Download").mkdirs();
        com.lenovo.FileBrowser.activities.MediaTablesProvider media = CleanTestSupport.mediaIndex();
        media.add(CoreTestSupport.write(new File(storage, "notes.txt"), "notes"), 0, 5);
        media.add(CleanTestSupport.sized(new File(storage, "Music/song.mp3"), 2 * 1024 * 1024), 2, 2 * 1024 * 1024);
        int[] colors = {Color.BLUE, Color.RED};
        String[] names = {"picture.png", "photo.jpg"};
        for (int i = 0; i < names.length; i++) {
            // a little noise on the colour keeps each file over the browser's 50 KiB small-picture filter
            int[] pixels = new int[320 * 240];
            java.util.Random noise = new java.util.Random(i);
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = colors[i] ^ (noise.nextInt() & 0x3F3F3F);
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888);
            File file = new File(storage, names[i]);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(i == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
            }
            media.add(file, 1, file.length());
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
