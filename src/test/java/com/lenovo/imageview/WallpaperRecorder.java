package com.lenovo.imageview;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;

/**
 * Takes the place of Robolectric's wallpaper shadow, whose class needs an API 36 type and fails to
 * load on API 35: keeps the picture a stream sets.
 */
@Implements(WallpaperManager.class)
public class WallpaperRecorder {
    static Bitmap wallpaper;

    @Implementation
    protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = BitmapFactory.decodeStream(data);
        return 1;
    }
}
