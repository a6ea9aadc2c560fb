/*
 * Checks the phone-space text and the coloured bar on MemoryInfo, reached by tapping the space
 * detail icon on CleanMainActivity. The test sizes /data and installs a system app and a user app
 * whose APK files make up fixed fractions of it. It then draws the bar into an 800 by 20 bitmap
 * and samples one pixel in each coloured section.
 */
package com.lenovo.cleanmanager;

import static com.lenovo.cleanmanager.CleanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoryInfoTest {

    /**
     * Registers a package whose sourceDir is the given file, marked with FLAG_SYSTEM when system
     * is true; the test expects the app sections of the bar to follow these file sizes.
     */
    private static void installApk(String name, File apk, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Lays the bar out at 800 by 20, draws it into a bitmap of that size and returns the color at
     * x on the middle row; NATIVE graphics mode makes the drawing produce real pixels.
     */
    private static int colorAt(View bar, int x) {
        Bitmap bitmap = Bitmap.createBitmap(800, 20, Bitmap.Config.ARGB_8888);
        bar.layout(0, 0, 800, 20);
        bar.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, 10);
    }

    @Test
    public void phoneBarShowsSystemAppsUserAppsOtherAndFree() throws Exception {
        File root = mountStorage();
        // the package under test is a user app too; its file is whatever the build made
        long own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir).length();
        // /data: 2500 blocks of 4096 bytes, 625 free; a system app of 1/8 and a user app of 1/4
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2500, 625, 625);
        // 1280000 bytes is 1/8 of 2500 * 4096 = 10240000, so system apps fill the first 100 of 800
        // pixels; the 2560000-byte user APK is 1/4, another 200 pixels.
        installApk("com.example.system", write(new File(root, "apps/system.apk"), 1280000), true);
        installApk("com.example.user", write(new File(root, "apps/user.apk"), 2560000), false);
        CleanMainActivity main = org.robolectric.Robolectric.buildActivity(CleanMainActivity.class).setup().get();
        view(main, "iv_space_detail").performClick();
        MemoryInfo activity = org.robolectric.Robolectric.buildActivity(MemoryInfo.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();

        TextView phone = view(activity, "tv_phone_space_detail");
        // Used is 2500 - 625 = 1875 blocks.
        assertEquals(Formatter.formatFileSize(activity, 1875 * 4096) + " used of "
                + Formatter.formatFileSize(activity, 2500 * 4096), phone.getText().toString());
        View bar = view(activity, "percent_bar_phone_space");
        // x = 50 lies inside the system section, 0 to 100.
        assertEquals(activity.getResources().getColor(ResourceHelper.getResourceId(activity, "color", "memory_green")), colorAt(bar, 50));
        // x = 200 lies inside the user section, which starts at 100.
        assertEquals(activity.getResources().getColor(ResourceHelper.getResourceId(activity, "color", "memory_blue")), colorAt(bar, 200));
        // The user section ends at 300 plus this package's own share; used space ends at 1875 /
        // 2500 * 800 = 600, so other data fills userEnd to 600 and the midpoint falls in it.
        int userEnd = 300 + (int) (own * 800 / (2500 * 4096));
        assertEquals(activity.getResources().getColor(ResourceHelper.getResourceId(activity, "color", "memory_yellow")), colorAt(bar, (userEnd + 600) / 2));
        // x = 700 lies past 600, in the free part.
        assertEquals(activity.getResources().getColor(ResourceHelper.getResourceId(activity, "color", "gray1")), colorAt(bar, 700));
    }
}
