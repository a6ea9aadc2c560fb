package com.lenovo.feedback.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Bitmap helpers of the feedback screens.
 */
public class BitmapUtils {

    public enum MergeMode {
        MERGE_HORIZONTAL, MERGE_VERTICAL
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Decodes the file at path, sampled down by powers of two until it fits in width x height
     * (a bound of 0 or less does not limit). Returns null if the file cannot be decoded.
     */
    public static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while ((width > 0 && options.outWidth / (sample * 2) >= width)
                || (height > 0 && options.outHeight / (sample * 2) >= height)) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.close(in);
        }
    }

    /**
     * Re-encodes the bitmap as JPEG, lowering the quality until it takes at most maxKb kilobytes
     * (or the lowest quality is reached), and returns the decoded result. Null stays null.
     */
    public static Bitmap compress(Bitmap bitmap, int maxKb) {
        if (bitmap == null) {
            return null;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return result != null ? result : bitmap;
    }

    /**
     * Copies the picture at path into the app cache and returns the copy's path, or null.
     */
    public static String copyToTemp(Context context, String path) {
        File src = new File(path);
        if (!src.isFile()) {
            return null;
        }
        File tmp = new File(context.getCacheDir(), "fb_" + System.nanoTime() + "_" + src.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return tmp.getAbsolutePath();
        } catch (Exception e) {
            Logger.e(BitmapUtils.class, "copyToTemp " + path, e);
            tmp.delete();
            return null;
        } finally {
            StreamUtils.close(in);
            StreamUtils.close(out);
        }
    }

    /**
     * Draws the non-null bitmaps side by side (or one under the other); null when there is none.
     */
    public static Bitmap mergeBitmaps(List<Bitmap> bitmaps, MergeMode mode) {
        int width = 0;
        int height = 0;
        for (Bitmap b : bitmaps) {
            if (b == null) {
                continue;
            }
            if (mode == MergeMode.MERGE_HORIZONTAL) {
                width += b.getWidth();
                height = Math.max(height, b.getHeight());
            } else {
                width = Math.max(width, b.getWidth());
                height += b.getHeight();
            }
        }
        if (width == 0 || height == 0) {
            return null;
        }
        Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        int offset = 0;
        for (Bitmap b : bitmaps) {
            if (b == null) {
                continue;
            }
            if (mode == MergeMode.MERGE_HORIZONTAL) {
                canvas.drawBitmap(b, offset, 0, null);
                offset += b.getWidth();
            } else {
                canvas.drawBitmap(b, 0, offset, null);
                offset += b.getHeight();
            }
        }
        return merged;
    }

    /**
     * Writes the bitmap as a JPEG to path; does nothing for a null bitmap.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.e(BitmapUtils.class, "saveBitmap " + path, e);
        } finally {
            StreamUtils.close(out);
        }
    }
}
