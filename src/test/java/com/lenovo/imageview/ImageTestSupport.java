package com.lenovo.imageview;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Image files, a media table, touches and waiting, shared by the viewer and slideshow tests. */
final class ImageTestSupport {

    static final int RED = 0xFFFF0000;
    static final int GREEN = 0xFF00FF00;
    static final int BLUE = 0xFF0000FF;

    static File picture(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /** An animated GIF of 8x8 px, one solid frame per colour (palette red, green, blue, white). */
    static File gif(File file, int... colorIndexes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes("US-ASCII"));
        out.write(new byte[] {8, 0, 8, 0, (byte) 0xF1, 0, 0});
        out.write(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255});
        out.write(new byte[] {0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[] {3, 1, 0, 0, 0});
        for (int color : colorIndexes) {
            out.write(new byte[] {0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0});
            out.write(new byte[] {0x2C, 0, 0, 0, 0, 8, 0, 8, 0, 0, 2});
            // 3-bit codes: a clear code before each pixel keeps the code size from growing
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int bits = 0;
            int count = 0;
            for (int i = 0; i <= 64; i++) {
                int[] codes = i < 64 ? new int[] {4, color} : new int[] {5};
                for (int code : codes) {
                    bits |= code << count;
                    count += 3;
                    while (count >= 8) {
                        data.write(bits & 0xFF);
                        bits >>= 8;
                        count -= 8;
                    }
                }
            }
            if (count > 0) {
                data.write(bits & 0xFF);
            }
            byte[] bytes = data.toByteArray();
            out.write(bytes.length);
            out.write(bytes);
            out.write(0);
        }
        out.write(0x3B);
        file.getParentFile().mkdirs();
        FileOutputStream f = new FileOutputStream(file);
        f.write(out.toByteArray());
        f.close();
        return file;
    }

    /** Colour at the centre of the picture an ImageView shows, 0 when it shows no bitmap. */
    static int shownColor(View view) {
        Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Runs the main looper until the condition holds, giving worker threads time (at most 20 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper frame by frame for ms: a page fling reposts itself at once, which a plain
     * idle() would run without end since the clock stands still meanwhile.
     */
    static void frames(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 5) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            for (int i = 0; i < 20 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** Sends a finger path through the view: down at the first point, up at the last. */
    static void touch(View view, long startMs, float y, float... xs) {
        long down = SystemClock.uptimeMillis() + startMs;
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The platform media table for image rows: _id and _data, selectable and deletable by where. */
    static MediaTable mediaTable() {
        return Robolectric.setupContentProvider(MediaTable.class, MediaStore.AUTHORITY);
    }

    public static class MediaTable extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        Uri add(File file) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        boolean has(File file) {
            Cursor c = db.query("files", null, "_data = ?", new String[] {file.getPath()}, null, null, null);
            boolean found = c.getCount() > 0;
            c.close();
            return found;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String last = uri.getLastPathSegment();
            if (last != null && last.matches("\\d+")) {
                selection = "_id = ?";
                args = new String[] {last};
            }
            return db.query("files", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return db.delete("files", where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return db.update("files", values, where, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private ImageTestSupport() {
    }
}
