/*
 * Runs the slideshow activity under Robolectric and checks it by the colour at the centre of the
 * switcher's current child. The first test creates red, green and blue pictures and opens the
 * viewer on the middle one through ImagePreviewLauncher. It then starts the slideshow from the
 * viewer's menu and follows it through the timed advance and swipes in both directions. The second
 * test fills ImagePreviewLauncher.previewList itself and starts the slideshow at a damaged file.
 */
package com.lenovo.imageview;

import static com.lenovo.imageview.ImageTestSupport.BLUE;
import static com.lenovo.imageview.ImageTestSupport.GREEN;
import static com.lenovo.imageview.ImageTestSupport.RED;
import static com.lenovo.imageview.ImageTestSupport.idle;
import static com.lenovo.imageview.ImageTestSupport.picture;
import static com.lenovo.imageview.ImageTestSupport.shownColor;
import static com.lenovo.imageview.ImageTestSupport.touch;
import static com.lenovo.imageview.ImageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageSwitcher;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics give decoded bitmaps real pixels for shownColor to read. The RealViewAnimator
 * shadow lets ImageSwitcher fill its two children in turn, which the colour checks after each
 * change rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealViewAnimator.class)
public class ImageViewSliderTest {

    @Test
    public void slideshowStartsOnCurrentAdvancesAndSwipes() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        List<FileItem> list = new ArrayList<FileItem>();
        int[] colors = {RED, GREEN, BLUE};
        for (int i = 0; i < 3; i++) {
            // Names 0.png, 1.png and 2.png take the PNG branch of picture(), so the pixels stay
            // exactly RED, GREEN and BLUE and assertEquals can compare them directly.
            File f = picture(new File(dir, i + ".png"), colors[i]);
            FileItem item = new FileItem(f.getPath(), null);
            item.setText(f.getName());
            list.add(item);
        }
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is the green picture, so the slideshow is expected to begin on GREEN rather than
        // on the first entry.
        ImagePreviewLauncher.openPreviewList(browser, list, 1);
        final ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().visible().get();
        // The slideshow item is clicked only after it reports enabled, with the looper polled in
        // between.
        waitFor(() -> viewer.findViewById(R.id.imageview_menu_slideview).isEnabled());

        viewer.findViewById(R.id.imageview_menu_slideview).performClick();
        // Robolectric records the started intent instead of launching it, so the slider is built
        // from that intent and receives whatever extras the viewer put there.
        Intent slide = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageViewSliderActivity.class.getName(), slide.getComponent().getClassName());
        ImageViewSliderActivity slider = Robolectric.buildActivity(ImageViewSliderActivity.class, slide)
                .setup().visible().get();
        // The slideshow window must carry FLAG_KEEP_SCREEN_ON; the mask test ignores all other
        // flags.
        assertTrue((slider.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        final ImageSwitcher switcher = (ImageSwitcher) slider.findViewById(R.id.switcher);
        waitFor(() -> shownColor(switcher.getCurrentView()) == GREEN);
        assertEquals(GREEN, shownColor(switcher.getCurrentView()));

        // Timing window: after 4000 ms of looper time the picture is still green, and after 1000
        // ms more the next one (blue) must arrive. The advance therefore falls after 4 s and no
        // later than 5 s.
        idle(4000);
        assertEquals(GREEN, shownColor(switcher.getCurrentView()));
        idle(1000);
        waitFor(() -> shownColor(switcher.getCurrentView()) == BLUE);
        assertEquals(BLUE, shownColor(switcher.getCurrentView()));

        float y = switcher.getHeight() / 2f;
        // Two points make a down at x=50 and an up at x=250, a rightward swipe, which must go back
        // to the previous picture. The swipe two lines below runs leftward and must go forward
        // again.
        touch(switcher, 0, y, 50, 250);
        waitFor(() -> shownColor(switcher.getCurrentView()) == GREEN);
        assertEquals(GREEN, shownColor(switcher.getCurrentView()));
        touch(switcher, 0, y, 250, 50);
        waitFor(() -> shownColor(switcher.getCurrentView()) == BLUE);
        assertEquals(BLUE, shownColor(switcher.getCurrentView()));
    }

    @Test
    public void damagedPictureIsSkipped() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mixed");
        File bad = new File(dir, "bad.png");
        dir.mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(bad);
        // Text bytes under a .png name, so decoding this entry fails.
        out.write("not a picture".getBytes("UTF-8"));
        out.close();
        List<FileItem> list = new ArrayList<FileItem>();
        // The list order is red, damaged, blue, so start position 1 lands on the damaged file.
        for (File f : new File[] {picture(new File(dir, "a.png"), RED), bad, picture(new File(dir, "c.png"), BLUE)}) {
            list.add(new FileItem(f.getPath(), null));
        }
        // Setting the static list directly skips the launcher and viewer; "image_sel_pos" in the
        // intent then chooses the start entry.
        ImagePreviewLauncher.previewList = list;

        ImageViewSliderActivity slider = Robolectric.buildActivity(ImageViewSliderActivity.class,
                new Intent().putExtra("image_sel_pos", 1)).setup().visible().get();
        final ImageSwitcher switcher = (ImageSwitcher) slider.findViewById(R.id.switcher);
        // BLUE, not RED: the damaged entry at index 1 must be passed over forward to index 2.
        waitFor(() -> shownColor(switcher.getCurrentView()) == BLUE);
        assertEquals(BLUE, shownColor(switcher.getCurrentView()));
    }
}
